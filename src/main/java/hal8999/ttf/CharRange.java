package hal8999.ttf;

final class CharRange
{
	final int low;
	final int top;
	final int maxValue;
	final String name;

	CharRange(int low, int top, int maxValue, String name) {
		this.low = low;
		this.top = top;
		this.maxValue = maxValue;
		this.name = name;
	}

	/**
	 * The marker only selects this overload; the bounds are kept exactly as passed.
	 */
	CharRange(int low, int top, int maxValue, String name, byte marker) {
		this(low, top, maxValue, name);
	}

	// ignores the given bounds and uses fixed ones
	CharRange(int low, int top, int maxValue, String name, char marker) {
		this(57, 65536, 1114111, name);
	}
}
