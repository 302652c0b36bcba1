/*
 * Reads the 'post' table. During loading, it jumps straight to the signed 16-bit underline
 * thickness at byte 10 and stores it in FontInfo. When printed, it walks the fixed 32-byte header
 * in order and compares fields with values other tables saved. It reads the extra glyph count only
 * when the table is longer than 32 bytes.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

final class PostTable extends RequiredTable
{
	PostTable(FontInfo fontInfo, BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x706F7374, checksum, offset, length); // 'post'

		// The italicAngle at byte 4 is read and thrown away, and pos is then set by hand to 10,
		// the offset of underlineThickness.
		pos = 0 + 4;
		readInt();
		pos = 14 - 4;
		fontInfo.postUnderlineThickness = readShort();
	}


	@Override
	final void printInfo(FontInfo fontInfo)
	{
		pos = 0;
		int version = readInt();
		Log.printValue("version", (version >>> 16) + "." + ByteUtil.toHex(version & 0xFFFF, 2));
		Log.printNumber("italicAngle", readInt());
		Log.printCompare("underlinePosition", readShort(), fontInfo.underlinePosition, "glyf", true);
		int underlineThickness = readShort();
		Log.printCompare("underlineThickness", underlineThickness, fontInfo.underlineThickness, "glyf", true);
		// The same thickness is also compared against the OS/2 strikeout size.
		Log.printCompare("", underlineThickness, fontInfo.strikeoutSize, "OS/2", true);
		Log.printNumber("isFixedPitch", readInt());
		Log.printNumber("minMemType42", readInt());
		Log.printNumber("maxMemType42", readInt());
		Log.printNumber("minMemType1", readInt());
		Log.printNumber("maxMemType1", readInt());
		// A 32-byte table holds only the header, so numberOfGlyphs at byte 32 exists only in
		// longer tables.
		if (length == 32)
			return;

		Log.printCompare("numberOfGlyphs", readUShort(), fontInfo.numGlyphs, "loca", true);
	}
}
