package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

final class HmtxTable extends RequiredTable
{
	HmtxTable(BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x686D7478, checksum, offset, length); // 'hmtx'
	}

	/**
	 * Needs numGlyphs and locaOffsets from loca. Hands on to glyf each glyph's advance width and
	 * left side bearing in glyphMetrics, two entries a glyph; the glyphs past numberOfHMetrics keep the
	 * last advance width.
	 */
	@Override
	void collectInfo(FontInfo fontInfo)
	{
		int[] metrics = new int[fontInfo.numGlyphs * 2];
		int advanceWidth = 0;
		int minLeftSideBearing = 32767;
		pos = 0;
		for (int i = 0; i < fontInfo.numGlyphs; i++) {
			if (i < fontInfo.numberOfHMetrics)
				advanceWidth = readUShort();
			metrics[i * 2] = advanceWidth;
			metrics[i * 2 + 1] = readShort();
			fontInfo.advanceWidthMax = Math.max(fontInfo.advanceWidthMax, advanceWidth);
			// only glyphs with an outline count
			if (fontInfo.locaOffsets[i + 1] > fontInfo.locaOffsets[i])
				minLeftSideBearing = Math.min(minLeftSideBearing, metrics[i * 2 + 1]);
		}
		fontInfo.minLeftSideBearing = minLeftSideBearing;
		fontInfo.glyphMetrics = metrics;
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		Log.printNumber("hMetrics", fontInfo.numberOfHMetrics);
		Log.printNumber("leftSideBearings", fontInfo.numGlyphs - fontInfo.numberOfHMetrics);
		Log.printExpected("length", length, fontInfo.numberOfHMetrics * 4 + (fontInfo.numGlyphs - fontInfo.numberOfHMetrics) * 2, 4, null);
	}
}
