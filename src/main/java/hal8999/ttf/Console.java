package hal8999.ttf;

public final class Console
{
	/**
	 * -3 means at line start, -2 means a partial line is pending, and -1 means the current line is
	 * blanked with a carriage return before printing.
	 */
	private static int printState = -3;
	private static String buffer = null;

	static void print(String message) {
		if (printState > -2)
			System.out.print(printState == -1 ? "\r                                                                               \r" : "\n");
		System.out.print(message);
		// Text ending in \r is a progress line, blanked before the next text.
		if (message.endsWith("\n"))
			printState = -3; // end of line -> new line
		else if (message.endsWith("\r"))
			printState = -1; // carriage return -> blank the line first
		else
			printState = -2; // -2 if not ended with \n
	}

	// System.out.println() equal
	static void println(String message) {
		if (printState > -2)
			System.out.print(printState == -1 ? "\r                                                                               \r" : "\n");
		System.out.println(message);
		printState = -3; // current line has ended
	}

	static void printLine(String message) {
		// Unlike println, a pending partial line (-2) is first ended with a newline, so the
		// message starts a fresh line.
		if (printState > -3)
			System.out.print(printState == -1 ? "\r                                                                               \r" : "\n");
		System.out.println(message);
		printState = -3; // current line has ended
	}

	static void printLineSafe(String message) {
		if (printState > -3)
			System.out.print(printState == -1 ? "\r                                                                               \r" : "\n");
		System.out.println(message);
		printState = -3; // current line has ended
	}

	static void printLineNew(String message) {
		if (printState > -3)
			System.out.print(printState == -1 ? "\r                                                                               \r" : "\n");
		System.out.println(message);
		printState = -3; // current line has ended
	}
}
