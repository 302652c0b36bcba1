/*
 * Dumps maxp. numGlyphs is checked against loca's count. maxPoints and maxContours are checked
 * against the largest values glyf found over simple glyphs. A 6-byte table stops after numGlyphs.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

final class MaxpTable extends RequiredTable
{
	/**
	 * These are the 11 uint16 fields after maxContours, printed unchecked in this order, which
	 * must match their layout.
	 */
	private static final String[] names = { "maxCompositePoints", "maxCompositeContours", "maxZones",
			"maxTwilightPoints", "maxStorage", "maxFunctionDefs", "maxInstructionDefs", "maxStackElements",
			"maxSizeOfInstructions", "maxComponentElements", "maxComponentDepth" };

	MaxpTable(BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x6D617870, checksum, offset, length); // 'maxp'
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		pos = 0;
		// Version 0.5 holds numGlyphs only, in 6 bytes.
		Log.printExpected("version", readInt(), (length == 6) ? 0x5000 : 0x10000, 4, 4);
		Log.printCompare("numGlyphs", readUShort(), fontInfo.numGlyphs, "loca", true);
		// At length 6 there is nothing after numGlyphs to read.
		if (length == 6)
			return;

		Log.printCompare("maxPoints", readUShort(), fontInfo.maxPoints, "glyf", true);
		Log.printCompare("maxContours", readUShort(), fontInfo.maxContours, "glyf", true);
		for (String name : names)
			Log.printNumber(name, readUShort());
	}
}
