/*
 * Holds the values that table parsers write into one shared object while a FontReader loads a
 * file, so that later printouts can compare one table against another. The min fields start at
 * 32767 and the max fields at -32768, which are the signed 16-bit limits, so the first real value
 * compared replaces them.
 */
package hal8999.ttf;

import java.io.File;
import java.io.IOException;

public final class FontInfo {
	int checkSumAdjustment;
	int xMin = 32767;
	int xMax = -32768;
	int yMin = 32767;
	int yMax = -32768;
	int indexToLocFormat;
	int[] glyphIds;
	int[] glyphMetrics;
	int[] locaOffsets;
	int numGlyphs;
	int numberOfHMetrics;
	int ascender;
	int descender;
	int lineGap;
	int advanceWidthMax;
	int minLeftSideBearing;
	int minRightSideBearing;
	int xMaxExtent;
	int glyphXMin = 32767;
	int glyphXMax = -32768;
	int[] unicodeRange = new int[4];
	int scale = 0x00010000;
	int glyphCountHint = 0;
	int cmapIndex = -1;
	int underlinePosition;
	int underlineThickness;
	int strikeoutSize;
	int postUnderlineThickness;
	int locaIndex = -1;
	int headIndex = -1;
	int maxPoints;
	int postIndex = -1;
	int maxContours;

	/** Dumps the font's tables to the console, for callers outside this package. */
	public static void printFont(File file) throws IOException {
		new FontReader(file).printDirectory();
	}
}
