package hal8999.ttf;

/**
 * One line per field of the table dump: the name, its value and, for a checked value, what it was
 * checked against. A mismatch is marked with !!!.
 */
final class Log
{
	private static void print(String name, String value)
	{
		System.out.println("\t" + ByteUtil.pad(name, ' ', 22) + " : " + value);
	}

	private static String format(int value, boolean decimal)
	{
		return decimal ? Integer.toString(value) : "0x" + ByteUtil.toHex(value, 4);
	}

	static void printValue(String name, String value)
	{
		print(name, value);
	}

	static void printNumber(String name, int value)
	{
		print(name, Integer.toString(value));
	}

	/** A value worked out by the dumper, not read from the file. */
	static void info(String name, String value)
	{
		System.out.println("\t# " + name + " : " + value);
	}

	/**
	 * value of a field size bytes wide against the value the format fixes; printed in hex with
	 * hexBytes bytes, or in decimal when hexBytes is null.
	 */
	static void printExpected(String name, int value, int expected, int size, Integer hexBytes)
	{
		if (size < 4) {
			value &= (1 << (size * 8)) - 1;
			expected &= (1 << (size * 8)) - 1;
		}
		String text = (hexBytes == null) ? Integer.toString(value) : "0x" + ByteUtil.toHex(value, hexBytes);
		if (value != expected)
			text += "  !!! expected " + ((hexBytes == null) ? Integer.toString(expected) : "0x" + ByteUtil.toHex(expected, hexBytes));
		print(name, text);
	}

	/** value against the one otherTable gives for it; in decimal, or else as 4 hex bytes. */
	static void printCompare(String name, int value, int other, String otherTable, boolean decimal)
	{
		if (value == other)
			print(name, format(value, decimal) + "  (= " + otherTable + ")");
		else
			print(name, format(value, decimal) + "  !!! " + otherTable + " : " + format(other, decimal));
	}
}
