/*
 * Decodes a TrueType cmap table when built: it walks the encoding records, reads format 4 and
 * format 12 Unicode subtables into fontInfo.glyphIds and a set of mapped characters, then sets
 * fontInfo.unicodeRange bits from that set. Every read goes through the inherited position pos, so
 * each record and word is reached by setting pos first. printInfo later rereads the record list
 * and reports the character count kept by the constructor.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.BitSet;

final class CmapTable extends RequiredTable
{
	/**
	 * Distinct characters mapped to a non-zero glyph, including those above the BMP.
	 */
	private int characters;

	static boolean accepts(int tag)
	{
		return tag == 0x636D6170; // 'cmap'
	}

	/**
	 * Reads the Unicode subtables of format 4 and 12: the glyph of each BMP character goes to
	 * glyphIds (glyf looks up the underscore), and each character sets the bit of its Unicode
	 * range in unicodeRange (checked by OS/2).
	 */
	CmapTable(FontInfo fontInfo, BufferedInputStream ttfIn, int checksum, int offset, int length) throws IOException {
		super(ttfIn, 0x636D6170, checksum, offset, length);
		BitSet codes = new BitSet();
		fontInfo.glyphIds = new int[0x10000];
		pos = 2;
		int numTables = readUShort();
		for (int i = 0; i < numTables; i++) {
			// Records are 8 bytes after the 4-byte header, and pos must be reset because reading a
			// subtable moved it.
			pos = 4 + i * 8;
			int platformID = readUShort();
			int encodingID = readUShort();
			int subtable = readInt();
			// Unicode (0), or Windows (3) Unicode BMP (1) or full (10)
			if (platformID != 0 && (platformID != 3 || (encodingID != 1 && encodingID != 10)))
				continue;
			pos = subtable;
			int format = readUShort();
			if (format == 4) {
				// With segCount 3, endCodes sits at subtable+14, startCodes at +22 (past a 2-byte
				// pad), idDeltas at +28 and idRangeOffsets at +34.
				int segCount = wordAt(subtable + 6) / 2;
				int endCodes = subtable + 14;
				int startCodes = endCodes + segCount * 2 + 2;
				int idDeltas = startCodes + segCount * 2;
				int idRangeOffsets = idDeltas + segCount * 2;
				for (int k = 0; k < segCount; k++) {
					int start = wordAt(startCodes + k * 2);
					int end = wordAt(endCodes + k * 2);
					int delta = wordAt(idDeltas + k * 2);
					int rangeOffset = wordAt(idRangeOffsets + k * 2);
					// Stopping below 0xFFFF skips the closing 0xFFFF segment.
					for (int c = start; c <= end && c < 0xFFFF; c++) {
						int glyph = c + delta;
						// A non-zero idRangeOffset points from its own word into glyphIdArray.
						if (rangeOffset != 0 && (glyph = wordAt(idRangeOffsets + k * 2 + rangeOffset + (c - start) * 2)) != 0)
							glyph += delta;
						// Masking keeps the delta arithmetic modulo 65536: c 0x41 with delta
						// 0xFFE0 gives 0x21.
						map(fontInfo, codes, c, glyph & 0xFFFF);
					}
				}
			} else if (format == 12) {
				pos = subtable + 12;
				int numGroups = readInt();
				for (int k = 0; k < numGroups; k++) {
					pos = subtable + 16 + k * 12;
					int start = readInt();
					int end = readInt();
					int glyph = readInt();
					for (int c = start; c <= end; c++)
						map(fontInfo, codes, c, glyph + c - start);
				}
			}
		}
		for (int c = codes.nextSetBit(0); c >= 0; c = codes.nextSetBit(c + 1))
			for (CharRange range : CharRange.unicodeRanges)
				if (c >= range.first && c <= range.last)
					fontInfo.unicodeRange[range.bit >> 5] |= 1 << (range.bit & 31);
		characters = codes.cardinality();
	}

	private int wordAt(int at)
	{
		pos = at;
		return readUShort();
	}

	private static void map(FontInfo fontInfo, BitSet codes, int c, int glyph)
	{
		// Glyph 0 is the missing glyph, so the character counts as unmapped.
		if (glyph == 0)
			return;
		codes.set(c);
		// Characters above 0xFFFF are counted but get no glyphIds entry.
		if (c < 0x10000)
			fontInfo.glyphIds[c] = glyph;
	}

	@Override
	final void printInfo(FontInfo fontInfo)
	{
		pos = 0;
		Log.printNumber("version", readUShort());
		int numTables = readUShort();
		Log.printNumber("numTables", numTables);
		for (int i = 0; i < numTables; i++) {
			pos = 4 + i * 8;
			int platformID = readUShort();
			int encodingID = readUShort();
			int subtable = readInt();
			Log.printValue("platform " + platformID + "," + encodingID, "format " + wordAt(subtable) + " at 0x" + ByteUtil.toHex(subtable, 4));
		}
		Log.info("characters", Integer.toString(characters));
	}
}
