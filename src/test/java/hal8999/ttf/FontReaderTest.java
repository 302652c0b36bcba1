/*
 * Runs FontUtil.convertTtf on real and hand-built font files, capturing what it prints to standard
 * output and splitting that at " TBL " into a header and one block per table. Helpers find a
 * table's block, a field's line within that block, or a table's offset in the raw bytes. One test
 * lowers a byte in maxp and checks which blocks and fields report errors; the other builds a
 * minimal font and expects an IOException.
 */
package hal8999.ttf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.util.FontUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TrueType dump (tools80 x.ttf) of a DejaVu font from Debian's fonts-dejavu-core. */
class FontReaderTest
{
	private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	/** The dump of file: [0] the font header, then one block per table in directory order. */
	private static String[] dump(File file) throws IOException
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			FontUtil.convertTtf(file);
		} finally {
			// Restoring System.out in finally keeps later output going to the console even when
			// the conversion throws.
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8).split(" TBL ");
	}

	private static String block(String[] blocks, String table)
	{
		for (String block : blocks)
			if (block.contains("'" + table + "'"))
				return block;
		throw new AssertionError("no table " + table);
	}

	/** The line of field in table's block. */
	private static String field(String[] blocks, String table, String field)
	{
		for (String line : block(blocks, table).split("\n"))
			if (line.startsWith("\t" + field + " "))
				return line;
		throw new AssertionError("no " + field + " in " + table);
	}

	private static int tableOffset(byte[] font, String tag)
	{
		ByteBuffer buffer = ByteBuffer.wrap(font);
		// The table count is the big-endian short at byte 4; each 16-byte directory record starts
		// at 12 + i * 16 with its 4-byte tag, and its offset sits 8 bytes into the record.
		for (int i = 0; i < buffer.getShort(4); i++)
			if (new String(font, 12 + i * 16, 4, StandardCharsets.ISO_8859_1).equals(tag))
				return buffer.getInt(12 + i * 16 + 8);
		throw new AssertionError("no table " + tag);
	}

	@Test
	void aChangedByteIsAChecksumErrorOfItsTableAndOfTheFont(@TempDir Path dir) throws Exception
	{
		byte[] font = Files.readAllBytes(FONT.toPath());
		font[tableOffset(font, "maxp") + 5]--; // the low byte of numGlyphs
		File damaged = dir.resolve("damaged.ttf").toFile();
		Files.write(damaged.toPath(), font);
		String[] blocks = dump(damaged);

		// Block 0 is the font header, so only table blocks are checked, and exactly the maxp block
		// must report a checksum error.
		for (int i = 1; i < blocks.length; i++)
			assertEquals(blocks[i].contains("'maxp'"), blocks[i].contains("\t!!! CHECK SUM ERROR"), blocks[i]);
		assertTrue(field(blocks, "head", "checkSumAdjustment").contains("!!! font"));
		assertTrue(field(blocks, "maxp", "numGlyphs").contains("!!! loca"));
	}

	@Test
	void aTableThatDoesNotFollowTheDirectoryIsAnError(@TempDir Path dir) throws Exception
	{
		// one table 'abcd' of 4 bytes at 32, 4 bytes past the end of the directory
		ByteBuffer font = ByteBuffer.allocate(36).putInt(0x10000).putShort((short)1).putShort((short)16);
		// The record's offset field at 20 holds 32 and its length at 24 holds 4, while the
		// directory ends at 12 + 16 = 28, which is 0x1C, the offset the expected message names.
		font.putInt(12, 0x61626364).putInt(20, 32).putInt(24, 4).putInt(32, 0x01020304);
		File gap = Files.write(dir.resolve("gap.ttf"), font.array()).toFile();
		assertEquals("no table at offset 0x0000001C", assertThrows(IOException.class, () -> dump(gap)).getMessage());
	}
}
