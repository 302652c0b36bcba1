/*
 * Dumps OS/2 in field order. It checks yStrikeoutSize against post's underline thickness, the four
 * Unicode range words against cmap, and the typo metrics against hhea. The constructor stores
 * strikeoutSize in fontInfo. The version then gates the tail: the code pages need version 1, the x
 * height through usMaxContext need version 2, and the optical sizes need version 5.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

final class Os2Table extends RequiredTable
{
	private static final String[] scriptNames = { "ySubscriptXSize", "ySubscriptYSize", "ySubscriptXOffset",
			"ySubscriptYOffset", "ySuperscriptXSize", "ySuperscriptYSize", "ySuperscriptXOffset", "ySuperscriptYOffset" };

	static boolean accepts(int tag)
	{
		return tag == 0x4F532F32; // 'OS/2'
	}

	Os2Table(FontInfo fontInfo, BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x4F532F32, checksum, offset, length);
		pos = 26;
		// yStrikeoutSize sits at byte 26: five 2-byte fields plus eight 2-byte script fields, 10 +
		// 16.
		fontInfo.strikeoutSize = readShort();
	}

	private String hex(int bytes)
	{
		// Reads bytes bytes and shows them in that many hex bytes; pos moves on as with the other
		// reads.
		return "0x" + ByteUtil.toHex(read(bytes), bytes);
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		pos = 0;
		int version = readUShort();
		Log.printNumber("version", version);
		Log.printNumber("xAvgCharWidth", readShort());
		Log.printNumber("usWeightClass", readUShort());
		Log.printNumber("usWidthClass", readUShort());
		Log.printValue("fsType", hex(2));
		for (String name : scriptNames)
			Log.printNumber(name, readShort());
		// The compared value is fontInfo.postUnderlineThickness, not the strikeoutSize stored in
		// the constructor.
		Log.printCompare("yStrikeoutSize", readShort(), fontInfo.postUnderlineThickness, "post", true);
		Log.printNumber("yStrikeoutPosition", readShort());
		Log.printValue("sFamilyClass", hex(2));
		// formatBytes is given pos but does not move it, so the skip(10) after it steps past the
		// ten panose bytes.
		Log.printValue("panose", ByteUtil.formatBytes(data, pos, pos + 10));
		skip(10);
		for (int i = 0; i < 4; i++)
			Log.printCompare("ulUnicodeRange" + (i + 1), readInt(), fontInfo.unicodeRange[i], "cmap", false);
		// Four single bytes are shown as characters between quotes.
		Log.printValue("achVendID", "'" + (char)readByte() + (char)readByte() + (char)readByte() + (char)readByte() + "'");
		Log.printValue("fsSelection", hex(2));
		Log.printValue("usFirstCharIndex", hex(2));
		Log.printValue("usLastCharIndex", hex(2));
		Log.printCompare("sTypoAscender", readShort(), fontInfo.ascender, "hhea", true);
		Log.printCompare("sTypoDescender", readShort(), fontInfo.descender, "hhea", true);
		Log.printCompare("sTypoLineGap", readShort(), fontInfo.lineGap, "hhea", true);
		Log.printNumber("usWinAscent", readUShort());
		Log.printNumber("usWinDescent", readUShort());
		// A version-0 table stops at usWinDescent.
		if (version < 1)
			return;

		Log.printValue("ulCodePageRange1", hex(4));
		Log.printValue("ulCodePageRange2", hex(4));
		if (version < 2)
			return;

		Log.printNumber("sxHeight", readShort());
		Log.printNumber("sCapHeight", readShort());
		Log.printValue("usDefaultChar", hex(2));
		Log.printValue("usBreakChar", hex(2));
		Log.printNumber("usMaxContext", readUShort());
		// Versions 2 to 4 stop at usMaxContext.
		if (version < 5)
			return;

		Log.printNumber("usLowerOpticalPointSize", readUShort());
		Log.printNumber("usUpperOpticalPointSize", readUShort());
	}
}
