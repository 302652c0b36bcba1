/*
 * Runs FileConverter's tape exports into a T88Writer and checks either the .cmt bytes
 * CmtConverter.writeCmt makes from it or the listing and files that exportCmtToDir writes. The
 * helpers write input files into the temporary folder, build dump text with row sums, and
 * concatenate expected byte runs. Each test then compares a whole tape layout at once, with its
 * block marks, addresses and checksums. Some layouts are checked against a second path that should
 * give the same tape, such as dump text against the x.bas and x.cmu conversions.
 */
package hal8999.converter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.bas.BasFileUtil;
import hal8999.bas.CmtConverter;
import hal8999.bas.T88Writer;
import hal8999.bas.TapeConverter;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileConverter's tape jobs as tools80 calls them: x.bin, x.tk8, x.dmp -cmt= and x.cmt -ext,
 * each written out by CmtConverter.writeCmt.
 */
class FileConverterTapeTest {

	@TempDir
	File tmp;

	/**
	 * The same 12 bytes that Tools80Test describes as 10 PRINT "HI".
	 */
	static final byte[] P_BAS = {0x2B, (byte) 0x80, 0x0A, 0x00, (byte) 0x91, 0x22, 0x48, 0x49, 0x22, 0x00, 0x00, 0x00};

	File file(String name, byte[] bytes) throws IOException {
		File f = new File(tmp, name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	static byte[] cmu() {
		byte[] c = new byte[31];
		// 0xFE at every third byte from 0 to 27, ten in all, with zeros between them and 0xFF as
		// the 31st byte.
		for (int i = 0; i < 30; i += 3) c[i] = (byte) 0xFE;
		c[30] = (byte) 0xFF;
		return c;
	}

	byte[] cmt(T88Writer t88) throws Exception {
		// Every call writes and reads back the same out.cmt, replacing the one before.
		File f = new File(tmp, "out.cmt");
		CmtConverter.writeCmt(f, t88);
		return Files.readAllBytes(f.toPath());
	}

	/** A dump listing of bytes from addr, 8 to a line with the plain row sum, or with the address bytes added. */
	static String dump(int addr, byte[] bytes, boolean addressInSum) {
		StringBuffer text = new StringBuffer();
		for (int a = 0; a < bytes.length; a += 8) {
			// With addressInSum, the row sum starts from the high and low address bytes, for
			// example 0x80 + 0x21 = 0xA1 for row 8021. Cells past the end of the data print as 00
			// and add nothing.
			int sum = addressInSum ? ((addr + a) >> 8) + ((addr + a) & 0xFF) : 0;
			text.append(String.format("%04X :", addr + a));
			for (int i = a; i < a + 8; i++) {
				int v = (i < bytes.length) ? bytes[i] & 0xFF : 0;
				text.append(String.format(" %02X", v));
				sum += v;
			}
			// For row 8010 holding 01 to 08, the plain sum is 36, printed as 24.
			text.append(String.format(" : %02X\n", sum & 0xFF));
		}
		return text.toString();
	}

	byte[] dumpToTape(String text, int type, String name, StringWriter log) throws Exception {
		File dmp = file("t.dmp", text.getBytes("SJIS"));
		T88Writer t88 = new T88Writer();
		TapeConverter.writeFileInfo(t88, "DmpUtil : Version 6.2.3", null, null, false, dmp);
		BufferedWriter out = new BufferedWriter(log);
		FileConverter.exportDump(t88, type, out, true, dmp, name);
		out.flush();
		return cmt(t88);
	}

	@Test
	void namedBinHasANameBlockAndAShortOneIsRefused() throws Exception {
		File bin = file("p.bin", b(0x00, 0xC0, 0x03, 0xC0, 1, 2, 3));
		T88Writer t88 = new T88Writer();
		FileConverter.exportBin(t88, bin, -1L, -1L, -1, "AB");
		// The name block is "$$$" followed by the name padded to six characters. After it comes
		// the address block 3A C0 00 40, whose checksum 0x40 makes C0 + 00 + 40 = 0x100, which is
		// 0 modulo 256.
		assertArrayEquals(b('$', '$', '$', 'A', 'B', ' ', ' ', ' ', ' ', 0x3A, 0xC0, 0x00, 0x40), java.util.Arrays.copyOf(cmt(t88), 13));
		assertEquals(2, t88.getDataCount());

		ConverterException e = assertThrows(ConverterException.class,
				() -> FileConverter.exportBin(new T88Writer(), file("s.bin", b(0, 0xC0, 3)), -1L, -1L, -1, null));
		assertTrue(e.getMessage().contains("Bad BIN File"), e.getMessage());
	}

	@Test
	void dumpInEachTapeLayout() throws Exception {
		byte[] data = b(1, 2, 3, 4, 5, 6, 7, 8);
		String t = dump(0x8010, data, false);
		// Type 0 writes the name block, the address block 3A 80 10 70, and a data block 3A 08 with
		// checksum D4 (8 + 36 = 0x2C, and 0x2C + 0xD4 = 0x100), then the end block 3A 00 00.
		byte[] pc80 = cat(b('$', '$', '$', 'A', 'B', ' ', ' ', ' ', ' ', 0x3A, 0x80, 0x10, 0x70, 0x3A, 8), data, b(0xD4, 0x3A, 0, 0));
		StringWriter log = new StringWriter();
		assertArrayEquals(pc80, dumpToTape(t, 0, "AB", log));
		assertTrue(log.toString().contains("CHECK SUM : I/O"), log.toString());
		// Type 4 writes start 8010 and last address 8017 high byte first, then the data, then B5,
		// which brings 0x80+0x10+0x80+0x17+36 = 0x14B up to 0x200. Type 5 writes start 8010 and
		// end 8018 low byte first, with no checksum.
		assertArrayEquals(cat(b(0x80, 0x10, 0x80, 0x17), data, b(0xB5)), dumpToTape(t, 4, null, new StringWriter()));
		assertArrayEquals(cat(b(0x10, 0x80, 0x18, 0x80), data), dumpToTape(t, 5, null, new StringWriter()));

		// the BASIC and COMPU-MUSIC layouts are those of x.bas and x.cmu
		log = new StringWriter();
		// The row sums of this dump include the address bytes, and for it the log reports an ASCII
		// sum.
		byte[] basic = dumpToTape(dump(0x8021, P_BAS, true), 1, null, log);
		assertTrue(log.toString().contains("CHECK SUM : ASCII"), log.toString());
		T88Writer t88 = new T88Writer();
		BasFileUtil.convertFile(t88, file("p.bas", P_BAS), -1L, null, -1, false);
		assertArrayEquals(cmt(t88), basic);
		byte[] music = dumpToTape(dump(0x9000, cmu(), false), 2, null, new StringWriter());
		t88 = new T88Writer();
		SectorDrive.saveCmu(t88, file("s.cmu", cmu()), -1L, -1L, null);
		assertArrayEquals(cmt(t88), music);
	}

	@Test
	void cmtToDirPairsHeadersWithBodies() throws Exception {
		T88Writer t88 = new T88Writer();
		BasFileUtil.convertFile(t88, file("p.bas", P_BAS), -1L, null, -1, false);
		FileConverter.exportBin(t88, file("p.bin", b(0x00, 0xC0, 0x03, 0xC0, 1, 2, 3)), -1L, -1L, -1, "ABC");
		SectorDrive.saveCmu(t88, file("s.cmu", cmu()), -1L, -1L, null);
		// A 1024-byte TK8 image, which comes back as a .cmt of 4 address bytes, 1024 data bytes
		// and 1 checksum byte, 1029 in all.
		FileConverter.exportTk8(t88, file("r.tk8", new byte[1024]));
		File tape = new File(tmp, "x.cmt");
		CmtConverter.writeCmt(tape, t88);

		File dir = new File(tmp, "x");
		dir.mkdirs();
		StringWriter log = new StringWriter();
		BufferedWriter out = new BufferedWriter(log);
		FileConverter.exportCmtToDir(dir, out, TapeConverter.convertFile(tape), false);
		out.flush();
		String text = log.toString();
		// Where no name is given, the BASIC and COMPU-MUSIC blocks show j80 and J80; the bodies of
		// the first three files are expected as files 1, 3 and 5.
		assertTrue(text.contains("\t*BAS\t00000001.bas\tname=j80\t"), text);
		assertTrue(text.contains("\t*BIN\t00000003.bin\tname=ABC\t"), text);
		assertTrue(text.contains("\t*CMU\t00000005.cmu\tname=J80\t"), text);
		assertTrue(text.contains("\t*CMT\t00000006.cmt\t"), text);
		// The BASIC body comes back with seven zero bytes after the program.
		assertArrayEquals(cat(P_BAS, new byte[7]), Files.readAllBytes(new File(dir, "00000001.bas").toPath()));
		assertArrayEquals(b(0x00, 0xC0, 0x03, 0xC0, 1, 2, 3), Files.readAllBytes(new File(dir, "00000003.bin").toPath()));
		assertArrayEquals(cmu(), Files.readAllBytes(new File(dir, "00000005.cmu").toPath()));
		assertEquals(1029, new File(dir, "00000006.cmt").length());
	}

	@Test
	void sourceGivenByABareNameShowsTheWorkingFolder() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a capture and restored in finally, so later tests print
		// normally even if printSource throws.
		System.setOut(new PrintStream(printed, true));
		try {
			FileConverter.printSource(new File("p.bin"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("#     DIR : " + System.getProperty("user.dir")), printed.toString());
	}
}
