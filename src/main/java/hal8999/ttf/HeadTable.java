/*
 * Reads the font's head table. The constructor pulls indexToLocFormat out at once, and
 * computeChecksum counts checkSumAdjustment as zero. printInfo walks every field from byte 0 in
 * file order. It checks the font box against what glyf gathered into fontInfo, and
 * checkSumAdjustment against the whole-font value held in fontInfo.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

final class HeadTable extends RequiredTable
{
	static boolean accepts(int tag)
	{
		return tag == 0x68656164; // 'head'
	}

	HeadTable(FontInfo fontInfo, BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x68656164, checksum, offset, length);
		// indexToLocFormat sits at byte 50. It is read here in the constructor because loca's
		// collectInfo chooses 2- or 4-byte offsets from it, so head must be built before loca
		// collects.
		pos = 50;
		fontInfo.indexToLocFormat = readShort();
	}

	/**
	 * The checkSumAdjustment word at offset 8 counts as 0, both in this table's checksum and in the
	 * whole-font sum the adjustment is worked out from.
	 */
	@Override
	int computeChecksum()
	{
		pos = 8;
		// The base sum minus the word at byte 8 leaves that word out; e.g. a sum of 0x00121234
		// with an adjustment of 0x00001000 gives 0x00120234, and int overflow wraps like the
		// 32-bit sum itself.
		return super.computeChecksum() - readInt();
	}

	/** LONGDATETIME counts seconds since 1904-01-01 00:00, 2082844800 seconds before 1970. */
	private static String toDate(long seconds)
	{
		// Example: 2082844800 seconds gives 1970-01-01T00:00, and 0 gives 1904-01-01T00:00.
		return LocalDateTime.ofEpochSecond(seconds - 2082844800L, 0, ZoneOffset.UTC).toString();
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		pos = 0;
		// Each read moves pos forward, so these calls must stay in the table's field order.
		Log.printExpected("version", readInt(), 0x10000, 4, 4);
		Log.printValue("fontRevision", String.format("%.3f", readInt() / 65536.0));
		Log.printCompare("checkSumAdjustment", readInt(), fontInfo.checkSumAdjustment, "font", false);
		Log.printExpected("magicNumber", readInt(), 0x5F0F3CF5, 4, 4);
		Log.printValue("flags", "0x" + ByteUtil.toHex(readUShort(), 2));
		Log.printNumber("unitsPerEm", readUShort());
		Log.printValue("created", toDate(readLong()));
		Log.printValue("modified", toDate(readLong()));
		// The stored box is compared in decimal with the union of every non-empty glyph's box that
		// glyf worked out.
		Log.printCompare("xMin", readShort(), fontInfo.xMin, "glyf", true);
		Log.printCompare("yMin", readShort(), fontInfo.yMin, "glyf", true);
		Log.printCompare("xMax", readShort(), fontInfo.xMax, "glyf", true);
		Log.printCompare("yMax", readShort(), fontInfo.yMax, "glyf", true);
		Log.printValue("macStyle", "0x" + ByteUtil.toHex(readUShort(), 2));
		Log.printNumber("lowestRecPPEM", readUShort());
		Log.printNumber("fontDirectionHint", readShort());
		Log.printNumber("indexToLocFormat", readShort());
		Log.printExpected("glyphDataFormat", readShort(), 0, 2, null);
	}
}
