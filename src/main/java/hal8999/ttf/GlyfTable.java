package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

final class GlyfTable extends RequiredTable
{
	private int simpleGlyphs;
	private int compositeGlyphs;
	private int emptyGlyphs;

	GlyfTable(BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x676C7966, checksum, offset, length); // 'glyf'
	}

	/**
	 * Runs after loca and hmtx: reads each glyph's header for the box of all glyphs (head), the
	 * side bearings and extent (hhea), the largest simple glyph (maxp), and the underscore's box as
	 * the underline (post).
	 */
	@Override
	void collectInfo(FontInfo fontInfo)
	{
		int minRightSideBearing = 32767;
		int xMaxExtent = -32768;
		for (int i = 0; i < fontInfo.numGlyphs; i++) {
			pos = fontInfo.locaOffsets[i];
			if (fontInfo.locaOffsets[i + 1] <= pos) {
				emptyGlyphs++;
				continue;
			}
			int numberOfContours = readShort();
			int xMin = readShort();
			int yMin = readShort();
			int xMax = readShort();
			int yMax = readShort();
			fontInfo.xMin = Math.min(fontInfo.xMin, xMin);
			fontInfo.yMin = Math.min(fontInfo.yMin, yMin);
			fontInfo.xMax = Math.max(fontInfo.xMax, xMax);
			fontInfo.yMax = Math.max(fontInfo.yMax, yMax);
			int leftSideBearing = fontInfo.glyphMetrics[i * 2 + 1];
			minRightSideBearing = Math.min(minRightSideBearing, fontInfo.glyphMetrics[i * 2] - leftSideBearing - (xMax - xMin));
			xMaxExtent = Math.max(xMaxExtent, leftSideBearing + (xMax - xMin));
			if (numberOfContours < 0) {
				compositeGlyphs++;
				continue;
			}
			simpleGlyphs++;
			fontInfo.maxContours = Math.max(fontInfo.maxContours, numberOfContours);
			// the last contour's end point + 1 is the number of points
			if (numberOfContours > 0) {
				skip((numberOfContours - 1) * 2);
				fontInfo.maxPoints = Math.max(fontInfo.maxPoints, readUShort() + 1);
			}
		}
		fontInfo.minRightSideBearing = minRightSideBearing;
		fontInfo.xMaxExtent = xMaxExtent;
		int underscore = fontInfo.glyphIds['_'];
		if (underscore != 0 && fontInfo.locaOffsets[underscore + 1] > fontInfo.locaOffsets[underscore]) {
			pos = fontInfo.locaOffsets[underscore] + 4;
			int yMin = readShort();
			skip(2);
			int yMax = readShort();
			fontInfo.underlinePosition = yMax;
			fontInfo.underlineThickness = yMax - yMin;
		}
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		Log.printNumber("simple glyphs", simpleGlyphs);
		Log.printNumber("composite glyphs", compositeGlyphs);
		Log.printNumber("empty glyphs", emptyGlyphs);
	}
}
