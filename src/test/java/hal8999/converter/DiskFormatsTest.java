/*
 * Builds 2D disk images in memory as 1280 sectors of 256 values and fills in an N88 Disk BASIC
 * blank, a CP/M directory or a format signature. It writes each image as a D88 file with a header
 * on every sector, so DiskFormats can open it the way tools80 does. Each image is opened through
 * open, which calls FileConverter.openConverter and then DiskFormats.openImage with a format
 * number. It is then either extracted with printInfo into a folder, or loaded from a folder and
 * written out as a new image with dumpTo. Every helper indexes sector (C, H, R) as element
 * (C*2+H)*16 + R-1, the same order in which d88 writes tracks.
 */
package hal8999.converter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.ttf.ConverterException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk jobs (x.d88 -ext, DIR -d88=) as tools80 calls them: openConverter, openImage,
 * then printInfo or load + dumpTo; and x.chr through importChr.
 */
class DiskFormatsTest {

	@TempDir
	File tmp;

	/** 2D: 40 cylinders x 2 heads x 16 sectors; sector n is (C*2+H)*16 + R-1. */
	private static int[][] disk(int fill) {
		// Each of the 1280 sectors is its own 256-cell array with every cell set to fill. Cells
		// hold byte values 0 to 255 as ints, and d88 writes each cell as one byte.
		int[][] d = new int[40 * 2 * 16][256];
		for (int[] s : d) Arrays.fill(s, fill);
		return d;
	}

	private static int[] sector(int[][] d, int c, int h, int r) {
		// For example, the N88 directory sector C18 H1 R1 is (18*2+1)*16 + 0 = element 592. R
		// counts from 1, so R=0 or R=17 would reach a sector of the previous or next track.
		return d[(c * 2 + h) * 16 + r - 1];
	}

	private static void put(int[] s, int at, String text) {
		// Stores each character's code in one cell starting at index at, so the text must fit in
		// the sector and use codes below 256 to come out as the same bytes.
		for (int i = 0; i < text.length(); i++) s[at + i] = text.charAt(i);
	}

	/** Puts a format's signature where its FORMAT_TABLES entry looks for it. */
	private static void sign(int[][] d, int format) {
		int[] t = DiskFormats.FORMAT_TABLES[format];
		// Entries 1 to 4 of the table row are read as the cylinder, head, record and byte offset
		// of the signature. Each entry from 5 on is one signature byte, copied from offset t[4]
		// onward.
		for (int p = 5; p < t.length; p++) sector(d, t[1], t[2], t[3])[t[4] + p - 5] = t[p];
	}

	/** N88 Disk BASIC blank: directory C18 H1 R1-12 all 0xFF, FAT R14-16 with reserved clusters 0xFE. */
	private static int[][] n88() {
		int[][] d = disk(0xFF);
		int[] fat = sector(d, 18, 1, 14);
		// Clusters 0, 1, 74 and 75 and every cluster from 160 up are marked 0xFE. All other FAT
		// entries keep the 0xFF fill of the blank disk.
		for (int n : new int[] {0, 1, 74, 75}) fat[n] = 0xFE;
		for (int n = 160; n < 256; n++) fat[n] = 0xFE;
		// The same FAT is copied to R15 and R16, so all three copies agree.
		System.arraycopy(fat, 0, sector(d, 18, 1, 15), 0, 256);
		System.arraycopy(fat, 0, sector(d, 18, 1, 16), 0, 256);
		return d;
	}

	/** A D88 file: 32-byte header, 164 track offsets, then 80 tracks of 16 headed sectors. */
	private File d88(int[][] d, int protect, String name) throws IOException {
		// Each track holds 16 sectors, each a 16-byte sector header plus 256 data bytes, 4352
		// bytes in all.
		final int trackSize = 16 * (16 + 256);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 0x2B0-byte header is 32 bytes plus 164 four-byte track offsets; only the first 80
		// offsets are set and the rest stay 0.
		int[] header = new int[0x2B0];
		header[0x1A] = protect;
		// Offset 0x1C holds the whole image size, 0x2B0 + 80*4352 = 348848.
		putInt(header, 0x1C, 0x2B0 + 80 * trackSize);
		for (int t = 0; t < 80; t++) putInt(header, 0x20 + 4 * t, 0x2B0 + t * trackSize);
		for (int b : header) out.write(b);
		for (int t = 0; t < 80; t++) {
			for (int r = 1; r <= 16; r++) {
				// The sector header gives C = t/2, H = t%2, R, size code 1, the sector count 16 as
				// a little-endian word, and in its last two bytes the data length 0x0100 = 256.
				out.write(new byte[] {(byte) (t >> 1), (byte) (t & 1), (byte) r, 1, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
				// The data for track t, record r is element t*16 + r-1, the same index sector()
				// computes for C = t/2 and H = t%2.
				for (int b : d[t * 16 + r - 1]) out.write(b);
			}
		}
		File f = new File(tmp, name);
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	private static void putInt(int[] a, int at, int v) {
		// Writes v as four little-endian bytes, so 0x2B0 goes in as B0 02 00 00.
		for (int i = 0; i < 4; i++) a[at + i] = (v >>> (8 * i)) & 0xFF;
	}

	private static DiskImage open(File f, int fmt) throws ConverterException {
		// fmt 0 detects the format from its signature, 1 to 11 forces a format without detection,
		// and -N detects but falls back to N when nothing matches, as the first test shows.
		return DiskFormats.openImage(FileConverter.openConverter("test", new FileConverter(), f, -1), fmt);
	}

	/** printInfo into a fresh folder; returns the .cas listing it writes. */
	private static String extract(DiskImage image, File dir, boolean debug) throws IOException {
		dir.mkdirs();
		StringWriter log = new StringWriter();
		BufferedWriter out = new BufferedWriter(log);
		image.printInfo(dir, out, debug);
		// The listing goes through a BufferedWriter, so it has to be flushed before the
		// StringWriter holds all of it.
		out.flush();
		return log.toString();
	}

	private static byte[] filled(int... runs) {
		// runs: value, count, value, count ...
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < runs.length; i += 2)
			for (int n = 0; n < runs[i + 1]; n++) out.write(runs[i]);
		// For example, filled(0x11, 256, 0x22, 128) is 384 bytes: 256 of 0x11 followed by 128 of
		// 0x22.
		return out.toByteArray();
	}

	@Test
	void detectsBySignatureAndFmtForcesOrFallsBack() throws Exception {
		// A CP/M disk filled with 0xE5 that carries format 9's signature; its directory starts at
		// C2 H0 R1, which is element (2*2)*16 = 0x40.
		int[][] cpm = disk(0xE5);
		sign(cpm, 9);
		int[] dir = sector(cpm, 2, 0, 1);
		dir[0] = 0;
		put(dir, 1, "HELLO   TXT");
		dir[12] = 0;
		dir[13] = 0;
		dir[14] = 0;
		dir[15] = 3;                     // 3 records of 128 bytes
		dir[16] = 2;                     // block 2 = sectors 0x40 + 2*8
		Arrays.fill(dir, 17, 32, 0);
		// Block 2 starts at element 0x50. Three 128-byte records take all of 0x50 and half of
		// 0x51, so the file should read as 256 bytes of 0x11 followed by 128 of 0x22.
		Arrays.fill(cpm[0x50], 0x11);
		Arrays.fill(cpm[0x51], 0x22);
		File cpmFile = d88(cpm, 0, "cpm.d88");
		// The N88 blank carries no signature, so it opens only under a forced or fallback format.
		File plain = d88(n88(), 0, "plain.d88");

		DiskImage image = open(cpmFile, 0);
		assertTrue(image instanceof CpmDrive);
		assertEquals("56K CP/M Version 2.2 (for NEC PC-8001) [2D]", image.getFormatName());
		File out = new File(tmp, "cpm");
		extract(image, out, false);
		assertArrayEquals(filled(0x11, 256, 0x22, 128), Files.readAllBytes(new File(out, "HELLO.TXT").toPath()));

		assertEquals(9, open(cpmFile, -11).formatIndex);      // a match wins over the fallback
		assertEquals(11, open(cpmFile, 11).formatIndex);      // 1..11 skips detection
		assertTrue(open(plain, -11) instanceof NecDrive);     // no match: -N falls back to N
		assertTrue(open(plain, 9) instanceof CpmDrive);
		// With fmt 0, no signature matches, so detection fails with Unsupported Format.
		ConverterException e = assertThrows(ConverterException.class, () -> open(plain, 0));
		assertTrue(e.getMessage().contains("Unsupported Format"));
	}

	@Test
	void rawAndSectorWritesStartAtTheGivenPosition() throws Exception {
		int[] buf = {1, 2, 3, 4, 5};
		File raw = new File(tmp, "raw.dat");
		DiskFormats.writeRaw(raw, buf, 2, 5);            // from p up to psize, as dumpText
		assertArrayEquals(new byte[] {3, 4, 5}, Files.readAllBytes(raw.toPath()));
		File sectors = new File(tmp, "sectors.dat");
		DiskFormats.writeSectors(sectors, 1, buf, 3, 2); // count cells from p, at file offset 1
		// Byte 0 of the new file, before offset 1, reads back as 0.
		assertArrayEquals(new byte[] {0, 4, 5}, Files.readAllBytes(sectors.toPath()));
	}

	@Test
	void followsFatChainAndLastClusterSectorCount() throws Exception {
		int[][] d = n88();
		int[] dir = sector(d, 18, 1, 1);
		// Directory entry: a 9-byte padded name, the attribute at byte 9 and the first cluster at
		// byte 10.
		put(dir, 0, "BIG      ");
		dir[9] = 0x00;                   // data
		dir[10] = 2;
		int[] fat = sector(d, 18, 1, 14);
		fat[2] = 5;
		fat[5] = 0xC3;                   // last cluster, 3 sectors
		// Each of elements 16 to 47 is filled with its own index, so the output shows which
		// sectors were read. Cluster c spans elements c*8 to c*8+7, which gives 16-23 for cluster
		// 2 and 40-42 for the three used sectors of cluster 5.
		for (int n = 16; n < 48; n++) Arrays.fill(d[n], n);

		String log = extract(open(d88(d, 0, "chain.d88"), 11), new File(tmp, "chain"), false);

		// Files are numbered from 0, and the one with attribute 0x00 gets the .dat extension.
		assertTrue(log.contains("*TITLE\tBIG"), log);
		assertTrue(log.contains("//\t00000000.dat"), log);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (int n : new int[] {16, 17, 18, 19, 20, 21, 22, 23, 40, 41, 42})
			expected.write(filled(n, 256));
		assertArrayEquals(expected.toByteArray(),
				Files.readAllBytes(new File(tmp, "chain/00000000.dat").toPath()));
	}

	@Test
	void writesFolderIntoBlankTemplateAndReadsItBack() throws Exception {
		File template = d88(n88(), 0, "blank.d88");
		byte[] blank = Files.readAllBytes(template.toPath());
		File src = new File(tmp, "SRC");
		src.mkdirs();
		// 3000 bytes need 12 sectors of 256, more than the 8 sectors of one cluster, so the file
		// spans two clusters.
		byte[] big = new byte[3000];
		for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
		Files.write(new File(src, "A.DAT").toPath(), big);
		// A kana name: Windows-31J bytes 0xB6 0xC5 must reach the title decoder unsigned.
		String kana = "\uFF76\uFF85";
		Files.write(new File(src, kana + ".DAT").toPath(), new byte[] {1, 2, 3});

		// load reads the folder into the opened template in memory, and dumpTo writes the result
		// to a new file; the template on disk has to stay byte for byte the same.
		DiskImage image = open(template, 11);
		image.load(src);
		File disk = new File(tmp, "SRC.d88");
		image.dumpTo(disk);

		assertArrayEquals(blank, Files.readAllBytes(template.toPath()));
		String log = extract(open(disk, 11), new File(tmp, "back"), false);
		assertTrue(log.contains("*TITLE\tA "), log);
		assertTrue(log.contains("*TITLE\t" + kana + " "), log);
		// A.DAT is expected back as file 0 and the kana file as file 1.
		byte[] first = Files.readAllBytes(new File(tmp, "back/00000000.dat").toPath());
		assertEquals(3072, first.length);              // 12 sectors: clusters 2 (8) and 3 (4)
		assertArrayEquals(big, Arrays.copyOf(first, 3000));
		assertEquals(-1, first[3071]);                 // padded with 0xFF
		byte[] second = Files.readAllBytes(new File(tmp, "back/00000001.dat").toPath());
		assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(second, 3));
	}

	@Test
	void leavesWriteProtectedTemplateAsItWas() throws Exception {
		// The value 0x10 at header offset 0x1A marks the image write-protected.
		File template = d88(n88(), 0x10, "protected.d88");
		byte[] before = Files.readAllBytes(template.toPath());
		File src = new File(tmp, "SRC");
		src.mkdirs();
		Files.write(new File(src, "A.DAT").toPath(), new byte[] {1, 2, 3});

		DiskImage image = open(template, 11);
		image.load(src);
		File disk = new File(tmp, "SRC.d88");
		image.dumpTo(disk);

		assertFalse(disk.exists());
		assertArrayEquals(before, Files.readAllBytes(template.toPath()));
	}

	@Test
	void gameDosDebugGoesPastAnUnreadableFile() throws Exception {
		// A zero-filled disk with format 6's signature, which detection opens as an NpcDrive; its
		// directory starts at C17 H0 R1.
		int[][] d = disk(0);
		sign(d, 6);
		int[] dir = sector(d, 17, 0, 1);
		put(dir, 0, "GAME");
		int[] records = sector(d, 17, 0, 3);   // directory byte 512
		records[0] = 200;                       // cluster 200 = track 50: not on the disk
		records[1] = 0x20;
		records[2] = 0x8D;                      // BASIC
		DiskImage image = open(d88(d, 0, "game.d88"), 0);
		assertTrue(image instanceof NpcDrive);

		// With debug true, printInfo logs the unreadable file's error and goes on.
		// assertTimeoutPreemptively runs the extraction on another thread and fails the test if it
		// has not returned within 20 seconds.
		String log = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> extract(image, new File(tmp, "game"), true));
		assertTrue(log.contains("//\tDiskDrive : Sector Not Found"), log);
		// With debug false, the same error ends the extraction as a ConverterException.
		ConverterException e = assertThrows(ConverterException.class, () -> extract(image, new File(tmp, "strict"), false));
		assertTrue(e.getMessage().contains("Sector Not Found"), e.getMessage());
	}

	@Test
	void chrWithAShortLastGlyphIsAnError() throws Exception {
		StringBuilder chr = new StringBuilder("// font\n\n");
		// Seven text rows of eight tab-separated 8-column glyphs, so every glyph has 7 rows where
		// a height of 8 is needed.
		for (int r = 0; r < 7; r++) chr.append("#......#\t".repeat(7)).append("#......#\n");
		File f = new File(tmp, "x.chr");
		Files.write(f.toPath(), chr.toString().getBytes(StandardCharsets.US_ASCII));
		// The font output goes to an in-memory stream that is thrown away, and try-with-resources
		// closes it after the check.
		try (BufferedOutputStream os = new BufferedOutputStream(new ByteArrayOutputStream())) {
			ConverterException e = assertThrows(ConverterException.class, () -> FileConverter.importChr(os, f));
			assertTrue(e.getMessage().contains("Height(7 < 8)"), e.getMessage());
		}
	}
}
