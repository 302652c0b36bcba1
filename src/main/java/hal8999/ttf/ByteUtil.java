package hal8999.ttf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers shared by every converter: console output, hex and padding, array growth, parsing,
 * files and readers, text, and the PC-8001 character set.
 */
public final class ByteUtil
{
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * PC-8001 character codes to Unicode. '▪' marks a code that is dropped from text (control
	 * codes), '▯' a code that has no glyph here.
	 */
	public static final char[] charTable = new char[256];

	static {
		for (int i = 0; i < 256; i++)
			charTable[i] = '▯';
		for (int i = 0; i < 0x20; i++)
			charTable[i] = '▪';
		for (int i = 0x20; i < 0x7F; i++)
			charTable[i] = (char)i;
		charTable[0x7F] = '▪';
		"▁▂▃▄▅▆▇█▏▎▍▌▋▊▉┼┴┬┤├▔─│▕┌┐└┘╭╮╰╯".getChars(0, 32, charTable, 0x80);
		// 0xA1-0xDF: half-width katakana
		for (int i = 0xA1; i < 0xE0; i++)
			charTable[i] = (char)(0xFF61 + i - 0xA1);
		"═╞╪╡◢◣◥◤♠♥♦♣●○╱╲╳円年月日時分秒".getChars(0, 24, charTable, 0xE0);
	}

	/** The table that source text is encoded through: a character's index is its code. */
	public static final String inputTable = new String(charTable);
	public static final char[] inputChars = inputTable.toCharArray();

	// ---- console

	public static void print(String message) {
		Console.print(message);
	}

	public static void println(String message) {
		Console.println(message);
	}

	public static void printItem(String label, String value) {
		println("# " + label + " : " + value);
	}

	public static void showError(String title, String message) {
		println("[ERROR] " + title + " : " + message);
	}

	public static void showMessage(String title, String message) {
		println((title == null) ? message : title + " : " + message);
	}

	/** Reports the exception and goes on. */
	public static void logError(String tag, IOException e) {
		println(((tag == null) ? "" : tag + " : ") + e);
	}

	// ---- hex and numbers

	/** The low n bytes of v as 2n upper-case hex digits. */
	public static String toHex(int v, int n) {
		return toHexDigits(v, n * 2);
	}

	/** The low digits hex digits of v, upper case. */
	public static String toHexDigits(int v, int digits) {
		char[] text = new char[digits];
		for (int i = digits - 1; i >= 0; i--, v >>>= 4)
			text[i] = HEX.charAt(v & 0x0F);
		return new String(text);
	}

	/** The bytes from offset up to end (exclusive) as hex, separated by spaces. */
	public static String formatBytes(int[] data, int offset, int end) {
		StringBuffer buffer = new StringBuffer();
		for (int i = offset; i < end; i++) {
			if (i > offset)
				buffer.append(' ');
			buffer.append(toHex(data[i], 1));
		}
		return buffer.toString();
	}

	/** v in decimal, filled on the left to width w; never cut. */
	public static String pad(char fill, int v, int w) {
		String text = Integer.toString(v);
		return (text.length() < w) ? repeat(fill, w - text.length()) + text : text;
	}

	/** s filled on the right to width w; never cut. */
	public static String pad(String s, char fill, int w) {
		return (s.length() < w) ? s + repeat(fill, w - s.length()) : s;
	}

	public static String repeat(char c, int n) {
		char[] text = new char[Math.max(n, 0)];
		java.util.Arrays.fill(text, c);
		return new String(text);
	}

	// ---- arrays: a copy n entries longer

	public static int[] growInts(int[] a, int n) {
		return java.util.Arrays.copyOf(a, a.length + n);
	}

	public static long[] growLongs(long[] a, int n) {
		return java.util.Arrays.copyOf(a, a.length + n);
	}

	public static boolean[] growFlags(boolean[] a, int n) {
		return java.util.Arrays.copyOf(a, a.length + n);
	}

	public static String[] growStrings(String[] a, int n) {
		return java.util.Arrays.copyOf(a, a.length + n);
	}

	public static int[][] growIntRows(int[][] a, int n) {
		return java.util.Arrays.copyOf(a, a.length + n);
	}

	public static String[][] growStringRows(String[][] a, int n) {
		return java.util.Arrays.copyOf(a, a.length + n);
	}

	// ---- parsing

	/** The number after '=' in "key=value" (decimal, 0x, # or 0 prefixed). */
	public static int getInt(String text) {
		return Integer.decode(text.substring(text.indexOf('=') + 1).trim());
	}

	/** As getInt, or def when the text has no value or it is not a number. */
	public static int getInt(String text, int def) {
		try {
			return getInt(text);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The text as character codes, padded with pad up to limit unless pad is negative. Null when
	 * the text is longer than limit; NumberFormatException on a character with no code.
	 */
	public static int[] parseBytes(String text, int limit, int pad) {
		if (text.length() > limit)
			return null;
		return toCodeArray(text, (pad < 0) ? text.length() : limit, pad);
	}

	// ---- files

	public static String resolvePath(String dir, String path) {
		File file = new File(path);
		return (file.isAbsolute() || dir == null) ? file.getPath() : new File(dir, path).getPath();
	}

	public static File resolveFile(String dir, String name) {
		return new File(resolvePath(dir, name));
	}

	/** path relative to the folder base, "." for base itself. */
	public static String relativePath(String base, String path) {
		if (base == null)
			return path;
		String relative = new File(base).getAbsoluteFile().toPath().normalize()
			.relativize(new File(path).getAbsoluteFile().toPath().normalize()).toString();
		return (relative.length() == 0) ? "." : relative;
	}

	/** ext has its dot; "" strips the extension. */
	public static String changeExtension(String path, String ext) {
		int dot = path.lastIndexOf('.');
		if (dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)))
			dot = path.length();
		return path.substring(0, dot) + ext;
	}

	/** Renames file to newPath, replacing what is there, and returns the new file. */
	public static File renameFile(File file, String newPath) {
		File target = new File(newPath);
		target.delete();
		file.renameTo(target);
		return target;
	}

	/** A reader of the file in Shift-JIS, the encoding of .cas scripts. */
	public static BufferedReader openReader(File file) throws IOException {
		return openReader(file, "Windows-31J");
	}

	public static BufferedReader openReader(File file, String charset) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
	}

	/** The reader splits lines at CR, LF and CR LF alike, so lineSeparator needs no setting. */
	public static BufferedReader openReader(File file, String charset, String lineSeparator) throws IOException {
		return openReader(file, charset);
	}

	/** "UTF-8" for a file with a BOM or valid UTF-8 text, else "Windows-31J". */
	public static String detectEncoding(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
			return "UTF-8";
		try {
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "Windows-31J";
		}
	}

	/** The first line end of the file: "\r\n", "\r" or "\n" ("\n" when there is none). */
	public static String detectLineSeparator(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '\n')
				return "\n";
			if (bytes[i] == '\r')
				return (i + 1 < bytes.length && bytes[i + 1] == '\n') ? "\r\n" : "\r";
		}
		return "\n";
	}

	/** Skips a byte order mark; returns the number of lines consumed, 0. */
	public static int findStartLine(BufferedReader reader, String lineSeparator) throws IOException {
		reader.mark(1);
		if (reader.read() != '\uFEFF')
			reader.reset();
		return 0;
	}

	// ---- text

	/** Every line of text with prefix in front, without a trailing newline. */
	public static String prefixLines(String text, String prefix) {
		StringBuffer buffer = new StringBuffer();
		String[] lines = text.split("\r\n|\r|\n", -1);
		int count = lines.length;
		if (count > 1 && lines[count - 1].length() == 0)
			count--;
		for (int i = 0; i < count; i++) {
			if (i > 0)
				buffer.append('\n');
			buffer.append(prefix).append(lines[i]);
		}
		return buffer.toString();
	}

	// ---- PC-8001 character set

	/** The code of c in table; control characters are their own code; absent ones give 0x10000 | c. */
	public static int toCharCode(String table, char c) {
		int code = (c < 0x20) ? c : table.indexOf(c);
		return (code >= 0) ? code : 0x10000 | c;
	}

	public static boolean isPrintable(String table, int code) {
		if (code < 0x20 || code >= table.length())
			return false;
		char c = table.charAt(code);
		return c != '▪' && c != '▯';
	}

	/** Exactly n codes of s, cut or padded with pad; NumberFormatException on a character with no code. */
	public static int[] toCodeArray(String s, int n, int pad) {
		int[] codes = new int[n];
		for (int i = 0; i < n; i++) {
			if (i >= s.length()) {
				codes[i] = pad;
				continue;
			}
			if ((codes[i] = toCharCode(inputTable, s.charAt(i))) >= 256)
				throw new NumberFormatException("Invalid CHR <U+" + toHex(s.charAt(i), 2) + "> : " + s);
		}
		return codes;
	}

	/** The codes as text up to the first 0; 0x0D stays '\r', dropped codes are left out. */
	public static String toCodeString(int[] codes) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < codes.length && codes[i] != 0; i++) {
			char c = (codes[i] == 0x0D) ? '\r' : charTable[codes[i] & 0xFF];
			if (c == '▪')
				continue;
			buffer.append((c == '▯') ? '?' : c);
		}
		return buffer.toString();
	}

	private ByteUtil() {}
}
