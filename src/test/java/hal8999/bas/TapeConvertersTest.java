/*
 * Drives the bas package's tape converters end to end on small files in a temporary folder.
 * Helpers build files from int values, read them back as unsigned bytes, and assemble T88 tags.
 * Each test feeds one input kind through its reader into a T88Writer. It then checks block
 * descriptions, formats and offsets, and the CAS script written from the writer. Where it can, it
 * rebuilds the tape from that script and compares it byte for byte with the start. Failing inputs
 * must raise ConverterException with a known message.
 */
package hal8999.bas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.converter.FileConverter;
import hal8999.converter.SectorDrive;
import hal8999.ttf.ConverterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tape jobs of the bas package as tools80 calls them: x.bas, x.cmt, x.t88 and
 * x.cas, with CmtConverter.writeCmt writing what the converters collected.
 */
class TapeConvertersTest {

	@TempDir
	File tmp;

	/** 10 PRINT "HI" at 0x8021 */
	static final int[] P_BAS = {0x2B, 0x80, 0x0A, 0x00, 0x91, 0x22, 0x48, 0x49, 0x22, 0x00, 0x00, 0x00};

	/**
	 * Each int is written as its low 8 bits.
	 */
	File file(String name, int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		File f = new File(tmp, name);
		Files.write(f.toPath(), b);
		return f;
	}

	/**
	 * Bytes come back as 0 to 255, so they compare directly with the int arrays the tests build.
	 */
	static int[] bytes(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		int[] r = new int[b.length];
		for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xFF;
		return r;
	}

	/**
	 * ByteArrayOutputStream.write keeps the low 8 bits, so 0x100 would be written as 0.
	 */
	static int[] concat(int[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] p : parts) for (int b : p) out.write(b);
		byte[] b = out.toByteArray();
		int[] r = new int[b.length];
		for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xFF;
		return r;
	}

	static int[] fill(int value, int count) {
		int[] r = new int[count];
		Arrays.fill(r, value);
		return r;
	}

	/** convertCmt as tools80 runs it: labels, the reader, the rule, then the CAS listing. */
	T88Writer readCmt(File cmt, File cas) throws ConverterException {
		T88Writer t88 = new T88Writer();
		// The order is labels, then the reader, then the rule, then the script. Bounds of -1 read
		// the whole file, unlike the 16 to 38 range used later.
		TapeConverter.writeFileInfo(t88, "CmtUtil : Version 6.6.2", cas, null, true, cmt);
		CmtConverter.convertCmt(t88, cmt, -1L, -1L);
		TapeConverter.writeRule(t88);
		CasConverter.writeFile(cas, t88, null, null);
		return t88;
	}

	@Test
	void basicLinkIsChecked() throws Exception {
		// a second line whose link does not follow from the first line's length
		File bad = file("bad.bas", 0x2B, 0x80, 10, 0, 0x91, 0x22, 0x48, 0x49, 0x22, 0x00,
				0x40, 0x80, 20, 0, 0x91, 0, 0, 0);
		// The first line starts at 0x8021 and links to 0x802B. The second is 6 bytes long there,
		// so its link should be 0x8031, not 0x8040.
		ConverterException e = assertThrows(ConverterException.class,
				() -> BasFileUtil.convertFile(new T88Writer(), bad, -1L, "AB", -1, false));
		assertTrue(e.getMessage().contains("BASIC Link Error"), e.getMessage());
	}

	@Test
	void checkListsPointersAndRepairsLinks() throws Exception {
		// decodeFile appends one listing line to out for each line it reports.
		StringBuffer out = new StringBuffer();

		// 10 GOTO <pointer to line 10>, 20 with a byte-swapped link, 30 GOTO 10 (line number)
		File g = file("g.bas", 0x2A, 0x80, 10, 0, 0x89, 0x0D, 0x20, 0x80, 0,
				0x80, 0x34, 20, 0, 0x91, 0x22, 0x41, 0x42, 0x22, 0,
				0x3D, 0x80, 30, 0, 0x89, 0x0E, 10, 0, 0, 0, 0);
		assertEquals("[LinkERR:1 / JumpERR:1]", BasFileUtil.decodeFile(out, g, false));
		assertEquals("\t   10 - Jump=0x8020 ->    10\n\t   20 - Link=0x3480 -> 0x8034", out.toString());
	}

	@Test
	void cmtSplitsIntoBlocksAndCasGivesItBack() throws Exception {
		// a tape of every block kind the converters write, and some raw bytes
		T88Writer t88 = new T88Writer();
		BasFileUtil.convertFile(t88, file("p.bas", P_BAS), -1L, null, -1, false);
		FileConverter.exportBin(t88, file("p.bin", 0x00, 0xC0, 0x03, 0xC0, 1, 2, 3), -1, -1, -1, "ABC");
		// The COMPU-MUSIC input: 0xFE at every third byte for 30 bytes, closed by 0xFF.
		int[] cmu = new int[31];
		for (int i = 0; i < 30; i += 3) cmu[i] = 0xFE;
		cmu[30] = 0xFF;
		SectorDrive.saveCmu(t88, file("s.cmu", cmu), -1, -1, null);
		FileConverter.exportTk8(t88, file("r.tk8", new int[1024]));
		File cmt = new File(tmp, "all.cmt");
		CmtConverter.writeCmt(cmt, t88);
		// The junk is added after writing, so it is not any converter's block and must still come
		// back as raw data.
		Files.write(cmt.toPath(), "junk!".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		int[] tape = bytes(cmt);

		File cas = new File(tmp, "all.cmt.cas");
		T88Writer read = readCmt(cmt, cas);
		int[][] buffers = TapeConverter.newBuffers();
		int[] formats = new int[read.getDataCount()];
		// at adds up block lengths, so each block must start where the last ended, and the total
		// must reach the file's length with no gap.
		int at = 0;
		for (int i = 0; i < formats.length; i++) {
			assertEquals(at, read.getOffset(i));
			buffers[0] = read.getData(i);
			// identifyFormat reads buffers[0] and leaves its format code in buffers[1][0].
			TapeConverter.identifyFormat(buffers, buffers[0].length, buffers[0].length, -1);
			formats[i] = buffers[1][0];
			at += read.getDataLength(i);
		}
		assertEquals(tape.length, at);
		// BASIC header + body, $$$ name + monitor body, COMPU-MUSIC header + body, TK-80, raw
		assertArrayEquals(new int[] {22, 25, 4, 7, 18, 26, 8, 0}, formats);
		String text = new String(Files.readAllBytes(cas.toPath()), Charset.forName("SJIS"));
		// The first block spans 0x0 to 0xF inclusive, 16 bytes, so the next starts at offset 16.
		assertTrue(text.contains("\tall.cmt\t0x0\t0xF\t// all.cmt : BASIC<*,8N> [j80]\n"), text);

		File back = new File(tmp, "back.cmt");
		T88Writer again = new T88Writer();
		CasConverter.convertFile(again, cas, null);
		CmtConverter.writeCmt(back, again);
		// Reading the written script back must rebuild the whole file, junk included.
		assertArrayEquals(tape, bytes(back));

		// a range of the file, as a *CMT line with a start reads it
		T88Writer part = new T88Writer();
		// The end bound is exclusive: 16 to 38 gives one block of the 22 bytes 16 to 37.
		CmtConverter.convertCmt(part, cmt, 16, 38);
		assertEquals(1, part.getDataCount());
		assertArrayEquals(Arrays.copyOfRange(tape, 16, 38), part.getData(0));
		// An empty file has no blocks and must fail with No Data.
		ConverterException e = assertThrows(ConverterException.class, () -> CmtConverter.convertCmt(new T88Writer(), file("e.cmt"), -1, -1));
		assertTrue(e.getMessage().contains("No Data"), e.getMessage());
	}

	/**
	 * A tag is a little-endian 2-byte id and 2-byte body length, then the body; e.g. tag(0x101, 3
	 * bytes) starts 01 01 03 00.
	 */
	static int[] tag(int id, int... body) {
		return concat(new int[] {id & 0xFF, id >> 8, body.length & 0xFF, body.length >> 8}, body);
	}

	/**
	 * The body is 8 zero bytes, the data length, two mode bytes, then the data, so it is 12 +
	 * data.length bytes.
	 */
	static int[] dataTag(int mode1, int mode2, int[] data) {
		return tag(0x101, concat(new int[8], new int[] {data.length & 0xFF, data.length >> 8, mode1, mode2}, data));
	}

	@Test
	void t88TagsGiveGapsModesAndBlocks() throws Exception {
		// The signature text is 23 characters plus a 0 byte, 24 bytes in all; the bad file below
		// uses 24 'X' bytes instead.
		int[] header = concat("PC-8801 Tape Image(T88)".chars().toArray(), new int[1]);
		int[] basicHeader = concat(fill(0xD3, 10), new int[] {'A', 0, 0, 0, 0, 0});
		File t88File = file("k.t88", concat(header,
				tag(0x100, 0, 0, 0, 0, 0x80, 0x25, 0, 0),
				dataTag(0x0C, 1, basicHeader),
				tag(0x103, 0, 0, 0, 0, 0xE8, 0x03, 0, 0),
				dataTag(0x78, 0, new int[] {1, 2}),
				dataTag(0x78, 0, new int[] {3}),
				tag(0, new int[0])));
		File cmt = new File(tmp, "k.cmt");
		File cas = new File(tmp, "k.cas");
		T88Writer t88 = new T88Writer();
		TapeConverter.writeFileInfo(t88, "T88Util : Version 6.3.1", cas, cmt, true, t88File);
		// An empty string means the image was read without error.
		assertEquals("", T88Reader.writeT88(t88, t88File, -1L, -1L));
		CmtConverter.writeCmt(cmt, t88);
		CasConverter.writeFile(cas, t88, null, null);
		// Only the data bytes reach the .cmt: the 16 header bytes, then 1, 2, 3, with tags and
		// gaps dropped.
		assertArrayEquals(concat(basicHeader, new int[] {1, 2, 3}), bytes(cmt));
		assertEquals("DataTag#001 : BASIC<1200,8N> [A]", t88.getDescription(0));
		String text = new String(Files.readAllBytes(cas.toPath()), Charset.forName("SJIS"));
		// 0x103 is *MARK, and the even parity 7 bit 600 baud mode of the second run
		assertTrue(text.contains("\t*BLANK\t9600tick\n"), text);
		assertTrue(text.contains("\t*MARK\t1000tick\n\t*USART\t-600\t-7\t-even\n\tk.t88"), text);
		// The two data tags with the same modes come out as one entry, 002-003, of 3 bytes.
		assertTrue(text.contains("// DataTag#002-003 : DATA<600,7E> (3byte)"), text);
		// an end offset at the mark tag (68) ends the image there
		T88Writer head = new T88Writer();
		// The mark tag starts at 68: a 24-byte header, a 12-byte blank tag and a 32-byte data tag.
		T88Reader.writeT88(head, t88File, -1L, 68L);
		assertEquals(1, head.getDataCount());
		assertEquals("DataTag#001 : BASIC<1200,8N> [A]", head.getDescription(0));

		ConverterException e = assertThrows(ConverterException.class,
				() -> T88Reader.writeT88(new T88Writer(), file("x.t88", concat(fill('X', 24), tag(0, new int[0]))), -1, -1));
		assertTrue(e.getMessage().contains("Bad T88 File"), e.getMessage());
		e = assertThrows(ConverterException.class,
				() -> T88Reader.writeT88(new T88Writer(), file("y.t88", concat(header, tag(0, new int[0]))), -1, -1));
		assertTrue(e.getMessage().contains("No CMT Data"), e.getMessage());
	}

	@Test
	void casScriptWordsComeBackAsWritten() throws Exception {
		file("p.bin", 0x00, 0xC0, 0x01, 0xC0, 0x55);
		File cas = new File(tmp, "s.cas");
		Files.write(cas.toPath(), ("//\tcomment\n##\tlabel\n\t*TITLE\tT1\n\t%%\thello\n\t*KEY\tsub\n\t*PNL\tnote\n"
				+ "\t*USART\t-1200\t-7\t-even\n\t*MARK\t100\n\t*SPACE\t1sec\n\t*BLANK\t250msec\n\t*INDEX\t3\n"
				+ "\t*BIN\tp.bin\t0x0\t0x4\taddr=0x9000\n\tp.bin\n\t*IPL\tx\n").getBytes("SJIS"));
		File cmt = new File(tmp, "s.cas.cmt");
		T88Writer t88 = new T88Writer();
		TapeConverter.writeFileInfo(t88, "CasUtil : Version 6.6.5", null, cmt, false, cas);
		assertEquals("", CasConverter.convertFile(t88, cas, null));
		CmtConverter.writeCmt(cmt, t88);
		File out = new File(tmp, "out.cas");
		CasConverter.writeFile(out, t88, null, null);
		// The rewritten script uses fixed forms: 1sec is 4800 ticks, 250msec is 4800 × 250 / 1000
		// = 1200 ticks, and *MARK 100 becomes 200 ticks.
		String text = new String(Files.readAllBytes(out.toPath()), Charset.forName("SJIS"));
		assertTrue(text.contains("##\tlabel\n"), text);
		assertTrue(text.contains("\t*TITLE\tT1\n\t%%\thello\n\t*KEY\tsub\n\t*PNL\tnote\n"), text);
		// *MARK doubles a bare count, the others are ticks at 4800 a second
		assertTrue(text.contains("\t*USART\t-1200\t-7\t-even\n\t*MARK\t200tick\n\t*SPACE\t4800tick\n\t*BLANK\t1200tick\n"), text);
		assertTrue(text.contains("\t*INDEX\t3\n"), text);
		// The *IPL line must come back as a monitor block with this description.
		assertTrue(text.contains("// MONITOR:IPL/N<*,8N> [EA68-EAC1]"), text);
		// *BIN with an address takes the whole range as data; a bare .bin reads its header
		int[] data = bytes(cmt);
		// The first 15 bytes are the *BIN record at 0x9000 holding all 5 bytes of p.bin, and the
		// next 11 equal P_BIN_CMT. Only these 26 bytes are checked.
		assertArrayEquals(new int[] {0x3A, 0x90, 0x00, 0x70, 0x3A, 0x05, 0x00, 0xC0, 0x01, 0xC0, 0x55, 0x25, 0x3A, 0, 0,
				0x3A, 0xC0, 0x00, 0x40, 0x3A, 0x01, 0x55, 0xAA, 0x3A, 0, 0}, Arrays.copyOf(data, 26));
	}
}
