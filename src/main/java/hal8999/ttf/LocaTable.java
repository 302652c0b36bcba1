/*
 * Turns loca into fontInfo.locaOffsets, which hmtx and glyf index by glyph id. Glyph i runs from
 * offset i up to offset i + 1, and it counts as empty when the next offset is not past its own.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

final class LocaTable extends RequiredTable
{
	LocaTable(BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x6C6F6361, checksum, offset, length); // 'loca'
	}

	/**
	 * numGlyphs + 1 offsets into glyf, 16-bit halved ones when head's indexToLocFormat is 0, else
	 * 32-bit.
	 */
	@Override
	void collectInfo(FontInfo fontInfo)
	{
		int size = (fontInfo.indexToLocFormat == 0) ? 2 : 4;
		// The count comes from the length: 202 bytes in short format give 101 offsets and so 100
		// glyphs, the extra offset ending the last glyph.
		fontInfo.numGlyphs = length / size - 1;
		fontInfo.locaOffsets = new int[fontInfo.numGlyphs + 1];
		pos = 0;
		// Short entries hold half the offset, so they are doubled here.
		for (int i = 0; i <= fontInfo.numGlyphs; i++)
			fontInfo.locaOffsets[i] = (size == 2) ? readUShort() * 2 : readInt();
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		Log.printValue("format", (fontInfo.indexToLocFormat == 0) ? "short" : "long");
		Log.printNumber("numGlyphs", fontInfo.numGlyphs);
	}
}
