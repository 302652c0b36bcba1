/*
 * Loads a font file into one TableData per directory entry and then prints the tables. The
 * constructor reads the 12-byte offset table and the 16-byte directory entries. It then reads the
 * table bodies in ascending file order, choosing a parser by tag, and adds every 32-bit word it
 * reads into a running checksum. The parsers for cmap, head, hhea, post and OS/2 fill the shared
 * FontInfo as they are built. After all tables are loaded, loca, hmtx and glyf add their values
 * through collectInfo. printDirectory relies on the tables and fontInfo that the constructor sets
 * up.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class FontReader
{
	private int sfntVersion; // 0x0001 0000
	private int numTables;
	private int searchRange;
	private int entrySelector;
	private int rangeShift;

	private TableData[] tables;
	private int checkSum;
	private FontInfo fontInfo;

	static {
		// cmap, glyf, head, hhea, hmtx, loca, maxp, name, post, OS/2
		int[] tags = {
				0x636D6170, 0x676C7966, 0x68656164, 0x68686561, 0x686D7478, 0x6C6F6361, 0x6D617870, 0x6E616D65,
				0x706F7374, 0x4F532F32 };
	}

	/**
	 * Builds a big-endian value from byteCount bytes by shifting earlier bytes left; for example,
	 * 00 01 00 00 read with 4 gives 0x10000. Four bytes can give a negative int.
	 */
	private static int readBytes(BufferedInputStream in, int byteCount) throws IOException
	{
		int value = 0;
		for (int i = 0; i < byteCount; i++) {
			int c = in.read();
			if (c == -1)
				c &= 0xFF;
			value = (value << 8) | c;
		}
		return value;
	}

	FontReader(File file) throws IOException
	{
		System.out.println("======================================================================");
		System.out.println(file);
		System.out.println("======================================================================");
		// Offset Table
		BufferedInputStream in = null;
		fontInfo = new FontInfo();
		int fileOffset = 0;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			sfntVersion = readBytes(in, 4); //Array[0] 32
			numTables = readBytes(in, 2); //Array[4] 16
			searchRange = readBytes(in, 2); //Array[6] 16
			entrySelector = readBytes(in, 2); //Array[8] 16
			rangeShift = readBytes(in, 2); //Array[10] 16
			long fileLength = file.length();
			// The directory needs 16 bytes per table after the 12-byte header; the long cast keeps
			// the subtraction from wrapping for large files.
			if ((long)numTables * 16 > fileLength - 12)
				throw new IOException("numTables out of range: " + numTables);
			// Adds the header as the three 32-bit words it forms in the file, with each pair of
			// 16-bit fields packed high/low.
			checkSum += sfntVersion + ((numTables << 16) | searchRange) + ((entrySelector << 16) | rangeShift);
			// Table Directory
			fileOffset += 12;
			int[][] tableDirectory = new int[numTables][4];
			int locaIndex = -1;
			int glyfIndex = -1;
			int hmtxIndex = -1;
			for (int i = 0; i < numTables; i++) {
				int[] entry = tableDirectory[i];
				entry[0] = readBytes(in, 4); //Array[0] 32 Tag
				checkSum += entry[0];
				entry[1] = readBytes(in, 4); //Array[4] 32 CheckSum
				checkSum += entry[1];
				entry[2] = readBytes(in, 4); //Array[8] 32 Offset
				checkSum += entry[2];
				entry[3] = readBytes(in, 4); //Array[12] 32 Length
				checkSum += entry[3];
				fileOffset += 16;
			}
			// The tables array keeps directory order: each body is stored at its directory index
			// j, even though bodies are read in file order.
			tables = new TableData[numTables];
			for (int i = 0; i < numTables; i++) {
				int[] entry = null;
				int j;
				// find the table stored at the current file offset
				for (j = 0; j < numTables; j++) {
					if (tables[j] == null && tableDirectory[j][2] == fileOffset) {
						entry = tableDirectory[j];
						break;
					}
				}
				if (entry == null) {
					System.out.println(" *** TtfData:ERROR ***");
					throw new IOException("no table at offset 0x" + ByteUtil.toHex(fileOffset, 4));
				}

				int tag = entry[0];
				if (entry[3] < 0 || entry[3] > fileLength - fileOffset)
					throw new IOException("table length out of range: " + entry[3]);
				TableData table;
				if (CmapTable.accepts(tag))
					table = new CmapTable(fontInfo, in, entry[1], entry[2], entry[3]);
				else if (tag == 0x676C7966) // 'glyf'
					table = new GlyfTable(in, entry[1], entry[2], entry[3]);
				else if (HeadTable.accepts(tag))
					table = new HeadTable(fontInfo, in, entry[1], entry[2], entry[3]);
				else if (tag == 0x68686561) // 'hhea'
					table = new HheaTable(fontInfo, in, entry[1], entry[2], entry[3]);
				else if (tag == 0x686D7478) // 'hmtx'
					table = new HmtxTable(in, entry[1], entry[2], entry[3]);
				else if (tag == 0x6C6F6361) // 'loca'
					table = new LocaTable(in, entry[1], entry[2], entry[3]);
				else if (tag == 0x6D617870) // 'maxp'
					table = new MaxpTable(in, entry[1], entry[2], entry[3]);
				else if (NameTable.accepts(tag))
					table = new NameTable(in, entry[1], entry[2], entry[3]);
				else if (tag == 0x706F7374) // 'post'
					table = new PostTable(fontInfo, in, entry[1], entry[2], entry[3]);
				else if (Os2Table.accepts(tag))
					table = new Os2Table(fontInfo, in, entry[1], entry[2], entry[3]);
				else
					table = new OtherTable(in, tag, entry[1], entry[2], entry[3]);
				// fileOffset advances by the padded data length, because TableData also consumed
				// the padding bytes; a 5-byte table therefore moves the offset by 8, to where the
				// next table must start.
				tables[j] = table;
				checkSum += tables[j].computeChecksum();
				fileOffset += tables[j].data.length;
				switch( entry[0] )
				{
					case 0x676C7966: // 'glyf'
						glyfIndex = j;
						break;
					case 0x686D7478: // 'hmtx'
						hmtxIndex = j;
						break;
					case 0x6C6F6361: // 'loca'
						locaIndex = j;
						break;
					default:
						break;
				}
			}
			// The adjustment is this constant minus the whole-file sum, using wrapping int
			// arithmetic, so adding it back into the file total gives the constant.
			fontInfo.checkSumAdjustment = -1313820742 - checkSum;
			// collect results
			if (locaIndex >= 0)
				tables[locaIndex].collectInfo(fontInfo);
			if (hmtxIndex >= 0)
				tables[hmtxIndex].collectInfo(fontInfo);
			if (glyfIndex >= 0)
				tables[glyfIndex].collectInfo(fontInfo);
		} catch( IOException ex ) {
			// Any read error ends construction and goes on to the caller, after the stream is closed.
			throw ex;
		} finally {
			if( in != null )
				try {
					in.close();
				} catch (IOException ex) {
				}
		}
	}

	final void printDirectory()
	{
		// Rebuilds the standard directory search fields to compare with the stored ones: for 11
		// tables, the largest power of two not above 11 is 8, giving searchRange 8*16=128,
		// entrySelector log2(8)=3 and rangeShift 176-128=48.
		int searchRangeHint = 1 << (int)(Math.log(numTables) / Math.log(2));
		searchRangeHint <<= 4; // *= 16
		int entrySelectorHint = (int)(Math.log(searchRangeHint >> 4) / Math.log(2));
		int rangeShiftHint = (numTables << 4) - searchRangeHint;

		Log.printExpected("sfntVersion", sfntVersion, 0x10000, 4, 4);
		Log.printNumber("numTables", numTables);
		Log.printExpected("searchRange", searchRange, searchRangeHint, 2, null);
		Log.printExpected("entrySelector", entrySelector, entrySelectorHint, 2, null);
		Log.printExpected("rangeShift", rangeShift, rangeShiftHint, 2, null);
		Log.info("checkSumAdjustment", "0x" + ByteUtil.toHex(fontInfo.checkSumAdjustment, 4));

		for (int k = 0; k < tables.length; k++) {
			TableData item = tables[k];
			System.out.println("======================================================================");
			System.out.print(" TBL " + ByteUtil.pad(' ', k, 2) + ".  '" + item.name + "' ");
			System.out.print(item.isRequired() ? "*" : "-");
			System.out.print("  sum = 0x" + ByteUtil.toHex(item.checksum, 4));
			System.out.print("  pos = 0x" + ByteUtil.toHex(item.offset, 4) + " - 0x" + ByteUtil.toHex(item.offset + item.length - 1, 4));
			// data is padded to a multiple of 4, so when the real length differs, the end of the
			// padded area is printed in parentheses.
			if (item.length == item.data.length)
				System.out.print("\n");
			else
				System.out.println("(0x" + ByteUtil.toHex(item.offset + item.data.length - 1, 4) + ")");
			int logicalCheckSum;
			// The checksum is recomputed over the padded bytes, whose zero padding adds nothing,
			// and is flagged when it differs from the directory value.
			if ((logicalCheckSum = item.computeChecksum()) != item.checksum)
				System.out.println("\t!!! CHECK SUM ERROR = 0x" + ByteUtil.toHex(logicalCheckSum, 4));

			// data
			tables[k].printInfo(fontInfo);
		}
		System.out.println("======================================================================");
	}
}
