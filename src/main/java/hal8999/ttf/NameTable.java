/*
 * Dumps name. A header gives format, count and stringOffset, followed by count records of six
 * uint16 values each. Each record's text is copied from the storage area and decoded by platform,
 * and printed with its ids.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class NameTable extends RequiredTable
{
	static boolean accepts(int tag)
	{
		return tag == 0x6E616D65; // 'name'
	}

	NameTable(BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x6E616D65, checksum, offset, length);
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		pos = 0;
		Log.printNumber("format", readUShort());
		int count = readUShort();
		Log.printNumber("count", count);
		int stringOffset = readUShort();
		Log.printNumber("stringOffset", stringOffset);
		for (int i = 0; i < count; i++) {
			int platformID = readUShort();
			int encodingID = readUShort();
			int languageID = readUShort();
			int nameID = readUShort();
			// The record holds the length before the offset, so the array is sized before the
			// start is read.
			byte[] text = new byte[readUShort()];
			int start = stringOffset + readUShort();
			// Offsets count from the table start; e.g. stringOffset 42 and a record offset 4 start
			// the copy at byte 46.
			for (int j = 0; j < text.length; j++)
				text[j] = (byte)data[start + j];
			// Macintosh (1) names are 8-bit, read here as Latin-1; Unicode (0) and Windows (3) ones UTF-16BE.
			String value = new String(text, (platformID == 1) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16BE);
			// The ids stay in the label so the same nameID on different platforms or languages can
			// be told apart.
			Log.printValue("nameID " + nameID + " (" + platformID + "," + encodingID + "," + languageID + ")", value);
		}
	}
}
