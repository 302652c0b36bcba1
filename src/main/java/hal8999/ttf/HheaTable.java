/*
 * Reads hhea. The constructor stores ascender, descender and lineGap, which OS/2 compares against,
 * and numberOfHMetrics, which hmtx needs before its collectInfo. printInfo dumps the fields in
 * order, checking the four extent fields against the values hmtx and glyf placed in fontInfo.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

final class HheaTable extends RequiredTable
{
	HheaTable(FontInfo fontInfo, BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x68686561, checksum, offset, length); // 'hhea'
		// ascender, descender and lineGap follow each other from byte 4, then the reads jump to
		// numberOfHMetrics at byte 34.
		pos = 4;
		fontInfo.ascender = readShort();
		fontInfo.descender = readShort();
		fontInfo.lineGap = readShort();
		pos = 34;
		fontInfo.numberOfHMetrics = readUShort();
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		pos = 0;
		Log.printExpected("version", readInt(), 0x10000, 4, 4);
		Log.printNumber("ascender", readShort());
		Log.printNumber("descender", readShort());
		Log.printNumber("lineGap", readShort());
		Log.printCompare("advanceWidthMax", readUShort(), fontInfo.advanceWidthMax, "hmtx", true);
		Log.printCompare("minLeftSideBearing", readShort(), fontInfo.minLeftSideBearing, "hmtx", true);
		Log.printCompare("minRightSideBearing", readShort(), fontInfo.minRightSideBearing, "glyf", true);
		Log.printCompare("xMaxExtent", readShort(), fontInfo.xMaxExtent, "glyf", true);
		Log.printNumber("caretSlopeRise", readShort());
		Log.printNumber("caretSlopeRun", readShort());
		Log.printNumber("caretOffset", readShort());
		// These bytes lie between caretOffset and metricDataFormat; skipping them keeps the later
		// reads on their fields.
		skip(8); // reserved
		Log.printExpected("metricDataFormat", readShort(), 0, 2, null);
		Log.printNumber("numberOfHMetrics", readUShort());
	}
}
