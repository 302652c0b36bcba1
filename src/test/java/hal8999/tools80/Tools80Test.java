/*
 * Runs the tools80 command in a child JVM, with the test's classpath and the temporary folder as
 * working folder, on inputs built here. Each test then checks the files written next to the input
 * or the text printed. The byte helpers build both the inputs and the expected outputs, and d88
 * builds a whole N88 Disk BASIC image whose layout the disk tests read back at fixed offsets. The
 * jobs covered are tape conversions from .bas, .bin, .cmt, .t88, .cas, .cmu, .n80, .tk8 and .dmp,
 * Intel HEX scanning, assembly, fonts, and folders turned into scripts and disk images, along with
 * their error messages.
 */
package hal8999.tools80;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every job of tools80 as a user runs it: main in a child JVM (main ends with System.exit) on
 * input made here, then the files it wrote beside the input or what it printed.
 */
class Tools80Test {

	@TempDir
	File dir;

	/** 10 PRINT "HI" */
	static final byte[] P_BAS = bytes( 0x2B, 0x80, 0x0A, 0x00, 0x91, 0x22, 0x48, 0x49, 0x22, 0x00, 0x00, 0x00 );
	/** C000-C002: 01 02 03 */
	static final byte[] P_BIN = bytes( 0x00, 0xC0, 0x03, 0xC0, 0x01, 0x02, 0x03 );
	/**
	 * The monitor tape of P_BIN is the address block 3A C0 00 40, the data block 3A 03 01 02 03 F7
	 * (3+1+2+3+0xF7 = 0x100) and the end block 3A 00 00. Each checksum brings its block's sum to 0
	 * modulo 256.
	 */
	static final byte[] P_BIN_CMT = bytes( 0x3A, 0xC0, 0x00, 0x40, 0x3A, 0x03, 0x01, 0x02, 0x03, 0xF7, 0x3A, 0x00, 0x00 );

	static byte[] bytes( int... values ) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)values[i];
		}
		return b;
	}

	static byte[] concat( byte[]... parts ) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] b = new byte[length];
		length = 0;
		for (byte[] part : parts) {
			System.arraycopy( part, 0, b, length, part.length );
			length += part.length;
		}
		return b;
	}

	static byte[] fill( int value, int count ) {
		byte[] b = new byte[count];
		Arrays.fill( b, (byte)value );
		return b;
	}

	File write( String name, byte[] data ) throws IOException {
		File f = new File( dir, name );
		// Creates the parent folder first, so names such as dd/p.bas make a subfolder.
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), data );
		return f;
	}

	File write( String name, String text ) throws IOException {
		return write( name, text.getBytes( StandardCharsets.UTF_8 ) );
	}

	byte[] read( String name ) throws IOException {
		return Files.readAllBytes( new File( dir, name ).toPath() );
	}

	String text( String name ) throws IOException {
		return new String( read( name ), "Windows-31J" );
	}

	/**
	 * An N88 Disk BASIC 2D image with write-protect byte protect: 80 tracks of 16 sectors,
	 * directory C18 H1 R1-12 all 0xFF, FAT R14-16 with clusters 0, 1, 74, 75, 160- reserved.
	 * With an entry, it is the first directory entry and data fills its one-sector cluster 2.
	 */
	static byte[] d88( int protect, byte[] entry, byte[] data ) {
		final int sectorSize = 16 + 256;
		// The 0x2B0 header plus 80 tracks of 16 sectors of 272 bytes comes to 348848 bytes, and
		// that size is also written at 0x1C.
		byte[] image = new byte[0x2B0 + 80 * 16 * sectorSize];
		image[0x1A] = (byte)protect;
		putInt( image, 0x1C, image.length );
		for (int t = 0; t < 80; t++) {
			putInt( image, 0x20 + 4 * t, 0x2B0 + t * 16 * sectorSize );
			for (int r = 0; r < 16; r++) {
				int at = 0x2B0 + (t * 16 + r) * sectorSize;
				// Each sector header gives C, H, R counted from 1, size code 1, 16 sectors per
				// track, and the data length 256 in its last two bytes. The 256 data bytes after
				// it are set to 0xFF.
				System.arraycopy( bytes( t >> 1, t & 1, r + 1, 1, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 ), 0, image, at, 16 );
				Arrays.fill( image, at + 16, at + sectorSize, (byte)0xFF );
			}
		}
		byte[] fat = fill( 0xFF, 256 );
		for (int n : new int[] { 0, 1, 74, 75 }) {
			fat[n] = (byte)0xFE;
		}
		Arrays.fill( fat, 160, 256, (byte)0xFE );
		// This is where the data of C18 H1 R1 starts: that sector is on track 37, so it lies
		// (37*16)*272 bytes past the header, plus 16 for its own sector header.
		int directory = 0x2B0 + (18 * 2 + 1) * 16 * sectorSize + 16;
		if (entry != null) {
			System.arraycopy( entry, 0, image, directory, entry.length );
			// Cluster 2 is linear sectors 16 to 23, so its data starts 16 sector strides in. The
			// FAT value 0xC1 ends the chain at cluster 2 with one sector in use.
			System.arraycopy( data, 0, image, 0x2B0 + 2 * 8 * sectorSize + 16, data.length );
			fat[2] = (byte)0xC1;
		}
		for (int r = 13; r < 16; r++) {
			// Counting r = 13 to 15 from the data start of R1 lands on R14 to R16. The FAT is
			// therefore written three times, and only after entry 2 has been set.
			System.arraycopy( fat, 0, image, directory + r * sectorSize, 256 );
		}
		return image;
	}

	static void putInt( byte[] b, int at, int v ) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte)(v >>> (8 * i));
		}
	}

	/** Runs tools80 in dir with the arguments and returns what it printed. */
	String run( String... args ) throws Exception {
		List<String> command = new ArrayList<>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
			"-cp", System.getProperty( "java.class.path" ), "hal8999.tools80.tools80" ) );
		command.addAll( Arrays.asList( args ) );
		Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
		// All output is read before waitFor, so the child cannot block on a full pipe; the exit
		// status is not used.
		String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		process.waitFor();
		return output;
	}

	@Test
	void bannerAndUsage() throws Exception {
		String detail = run( "-version" );
		assertTrue( detail.contains( "6.53 (Ver. 6.6.71)" ), detail );
		assertTrue( detail.contains( "+ Chr2Fon : Version 6.0.4" ), detail );
		assertFalse( detail.contains( "usage" ), detail );
		assertTrue( run().contains( "usage : java -jar" ) );
		assertTrue( run( "-help" ).contains( "usage : java -jar" ) );
	}

	@Test
	void basicToCmtAndCheck() throws Exception {
		write( "p.bas", P_BAS );
		run( "p.bas" );
		// The BASIC tape is ten 0xD3 bytes, the name j80 padded with three zeros, the program, and
		// then ten zero bytes.
		assertArrayEquals( concat( fill( 0xD3, 10 ), bytes( 0x6A, 0x38, 0x30, 0, 0, 0 ), P_BAS, fill( 0, 10 ) ), read( "p.bas.cmt" ) );
		assertTrue( run( "p.bas", "-chk" ).contains( "p.bas [OK]" ) );
		assertTrue( run( "p.bas.cmt", "-chk" ).contains( "p.bas.cmt [OK]" ) );
	}

	@Test
	void cmtToCasListsItsBlocks() throws Exception {
		write( "t.cmt", concat( fill( 0xD3, 10 ), bytes( 0x6A, 0x38, 0x30, 0, 0, 0 ), P_BAS, fill( 0, 10 ), P_BIN_CMT ) );
		run( "t.cmt" );
		String cas = text( "t.cmt.cas" );
		// Each block is listed with its first and last offset: the 16-byte header at 0x0-0xF, the
		// 22 bytes of program and trailing zeros at 0x10-0x25, and the 13 monitor bytes at
		// 0x26-0x32.
		assertTrue( cas.contains( "\tt.cmt\t0x0\t0xF\t" ), cas );
		assertTrue( cas.contains( "\tt.cmt\t0x10\t0x25\t" ), cas );
		assertTrue( cas.contains( "\tt.cmt\t0x26\t0x32\t" ), cas );
	}

	@Test
	void hexRecordsAreScanned() throws Exception {
		// The first record's checksum 44 matches its bytes (0x08+0x80+0x10+36 = 0xBC, and
		// 0xBC+0x44 = 0x100). The second record gives 00 where its bytes need 3C.
		write( "h.hex", ":08801000010203040506070844\r\n:08801800010203040506070800\r\n:00000001FF\r\n" );
		String output = run( "h.hex" );
		// Record two starts at offset 29, after the 27 characters and CR LF of record one. Its
		// checksum characters therefore sit at 29 + 25 = 54 = 0x36 and are shown with their codes
		// 0x30.
		assertTrue( output.contains( "CheckSUM Error (000036:00[0x30,0x30]) != 3C" ), output );
		assertEquals( 1, output.split( "CheckSUM Error" ).length - 1, output );
	}

	@Test
	void aShortRecordWithABadByteCountIsReportedAndTheScanGoesOn() throws Exception {
		write( "s.hex", ":ZZ1234\r\n:00000001FF\r\n" );
		String output = run( "s.hex" );
		// The byte count ZZ is not hex: it is reported at offset 1 with both characters, taken as
		// 00, and scanning still reaches the end record.
		assertTrue( output.contains( "ByteCountError (000001:??[0x5A,0x5A]) -> 00" ), output );
		assertTrue( output.contains( " :00000001FF<0D><0A>[EOF]" ), output );
	}

	@Test
	void t88ToCmtAndCas() throws Exception {
		byte[] header = "PC-8801 Tape Image(T88)\0".getBytes( StandardCharsets.US_ASCII );
		// One T88 record with tag 01 01 and length 12 + 13 = 25. It holds 8 zero bytes, the tape
		// data length 13, the word CC 00, and then the 13 bytes of P_BIN_CMT; four zero bytes end
		// the file.
		byte[] data = concat( bytes( 0x01, 0x01, 12 + P_BIN_CMT.length, 0 ), fill( 0, 8 ), bytes( P_BIN_CMT.length, 0, 0xCC, 0 ), P_BIN_CMT );
		write( "x.t88", concat( header, data, bytes( 0, 0, 0, 0 ) ) );
		run( "x.t88" );
		// The output names drop the .t88 extension: x.cmt gets exactly the tape bytes and x.cas
		// gets the listing.
		assertArrayEquals( P_BIN_CMT, read( "x.cmt" ) );
		assertTrue( text( "x.cas" ).contains( "MONITOR" ) );
	}

	@Test
	void casScriptToCmt() throws Exception {
		write( "p.bin", P_BIN );
		write( "p.bas", P_BAS );
		write( "s.cas", "//\tdemo\n\t*BAS\tp.bas\tname=ABC\n\t*SPACE\t1sec\n\tp.bin\n" );
		run( "s.cas" );
		// name=ABC replaces j80 in the BASIC header, *SPACE adds no bytes to the .cmt, and the
		// bare p.bin line is converted into a monitor tape.
		assertArrayEquals( concat( fill( 0xD3, 10 ), bytes( 'A', 'B', 'C', 0, 0, 0 ), P_BAS, fill( 0, 10 ), P_BIN_CMT ), read( "s.cas.cmt" ) );
	}

	@Test
	void casScriptWithObjWritesOneCmtEach() throws Exception {
		write( "p.bin", P_BIN );
		write( "o.cas", "\t*OBJ\ta.cmt\n\t*BIN\tp.bin\n\t*OBJ\tb.cmt\n\tp.bin\n" );
		// With -obj, each *OBJ line starts a new output file, and both the *BIN line and the bare
		// line give the same monitor tape.
		run( "o.cas", "-obj" );
		assertArrayEquals( P_BIN_CMT, read( "a.cmt" ) );
		assertArrayEquals( P_BIN_CMT, read( "b.cmt" ) );
	}

	@Test
	void compuMusicToCmt() throws Exception {
		byte[] music = concat( bytes( 0xFE, 0, 0, 0xFE, 0, 0, 0xFE, 0, 0, 0xFE, 0, 0, 0xFE, 0, 0 ), bytes( 0xFE, 0, 0, 0xFE, 0, 0, 0xFE, 0, 0, 0xFE, 0, 0, 0xFE, 0, 0 ), bytes( 0xFF ) );
		write( "s.cmu", music );
		run( "s.cmu" );
		// The tape is ten 0xAA bytes, J80 followed by 0x0D, and twelve zeros. Then comes a data
		// block 3A 1F with checksum F6, since 0x1F + 10*0xFE + 0xFF = 0xB0A and 0x0A + 0xF6 =
		// 0x100, and finally the end block.
		assertArrayEquals( concat( fill( 0xAA, 10 ), bytes( 'J', '8', '0', 0x0D ), fill( 0, 12 ), bytes( 0x3A, 31 ), music, bytes( 0xF6, 0x3A, 0, 0 ) ), read( "s.cmu.cmt" ) );
	}

	@Test
	void n80ToLoaderAndImageAndAShortOneIsRefused() throws Exception {
		write( "m.n80", new byte[0x7F40] );
		run( "m.n80" );
		byte[] cmt = read( "m.cmt" );
		assertEquals( 33127, cmt.length );
		// The tape begins with the address block 3A EA 68 AE, whose bytes sum to 0x200.
		assertArrayEquals( bytes( 0x3A, 0xEA, 0x68, 0xAE ), Arrays.copyOf( cmt, 4 ) );
		write( "b.n80", new byte[1] );
		assertTrue( run( "b.n80" ).contains( "Bad N80 File" ) );
	}

	@Test
	void tk80ImageToCmtAndAShortOneIsRefused() throws Exception {
		byte[] rom = new byte[1024];
		rom[0] = 0x12;
		write( "r.tk8", rom );
		run( "r.tk8" );
		// The tape holds start 8000 and last address 83FF high byte first, then the 1024 bytes,
		// then EC: 0x80+0x83+0xFF+0x12 = 0x214, and 0x14 + 0xEC = 0x100. An image one byte short
		// is refused.
		assertArrayEquals( concat( bytes( 0x80, 0x00, 0x83, 0xFF ), rom, bytes( 0xEC ) ), read( "r.cmt" ) );
		write( "b.tk8", new byte[1023] );
		assertTrue( run( "b.tk8" ).contains( "Bad TK8 File" ) );
	}

	@Test
	void dumpToCmtAndLog() throws Exception {
		write( "t.dmp", "8010 : 01 02 03 04 05 06 07 08 : 24\n" );
		run( "t.dmp" );
		// The same layout as the type 0 dump tape, but without a name block.
		assertArrayEquals( bytes( 0x3A, 0x80, 0x10, 0x70, 0x3A, 8, 1, 2, 3, 4, 5, 6, 7, 8, 0xD4, 0x3A, 0, 0 ), read( "t.cmt" ) );
		assertTrue( text( "t.log" ).contains( "8010-8017" ) );
	}

	@Test
	void dumpToIntelHex() throws Exception {
		write( "t.dmp", "8010 : 01 02 03 04 05 06 07 08 : 24\n" );
		run( "t.dmp", "-hex" );
		// trim drops the final line end, and Windows line ends are turned into \n before
		// comparing.
		assertEquals( ":08801000010203040506070844\n:00000001FF", text( "t.hex" ).trim().replace( "\r\n", "\n" ) );
	}

	@Test
	void dumpDataAfterTheLastSumLineWithTheSumTypeOpenIsAnError() throws Exception {
		// Row 0000 sums to 00 whether or not the address bytes count, so the sum type is still
		// open at the sum line. The row after it sums to 08, which counts the address byte 08.
		write( "u.dmp", "0000 : 00 00 00 00 00 00 00 00 : 00\nsum  : 00 00 00 00 00 00 00 00 : 00\n0008 : 00 00 00 00 00 00 00 00 : 08\n" );
		String output = run( "u.dmp" );
		assertTrue( output.contains( "## Missing" ) && output.contains( "H SUM : ERROR\n" ), output );
	}

	@Test
	void assembleToCmtAndAnUnknownMnemonicReportsItsLine() throws Exception {
		write( "x.asz", "\tORG\t8000H\nMAIN:\tLD\tHL,MAIN\n\tRST\t38H\n" );
		run( "x.asz" );
		// After ORG 8000H, LD HL,MAIN assembles to 21 00 80 and RST 38H to FF. The data block ends
		// in 5C, because 4+0x21+0x80+0xFF = 0x1A4 and 0xA4+0x5C = 0x100.
		assertArrayEquals( bytes( 0x3A, 0x80, 0x00, 0x80, 0x3A, 4, 0x21, 0x00, 0x80, 0xFF, 0x5C, 0x3A, 0, 0 ), read( "x.cmt" ) );
		write( "y.asm", "\tORG\t0\n\tMVI\tA,1\n\tFOO\tA\n" );
		String output = run( "y.asm", "-raw" );
		// The unknown mnemonic FOO is on the third line, and the error names that line.
		assertTrue( output.contains( "Line(3)" ), output );
	}

	@Test
	void characterPatternsToFont() throws Exception {
		// 8 lines of 8 glyphs side by side: glyph g, row r is the bit pattern (g << 4) | r; a height
		// that is not a number keeps 8
		StringBuffer chr = new StringBuffer( "// font\n*H=x\n" );
		byte[] font = new byte[64];
		for (int r = 0; r < 8; r++) {
			for (int g = 0; g < 8; g++) {
				font[g * 8 + r] = (byte)((g << 4) | r);
				// OR-ing in 0x100 keeps the leading zeros, and substring(1) drops that extra bit.
				// For example, glyph 2, row 3 is 0x23, giving 100100011 and then ..#...##.
				String bits = Integer.toBinaryString( 0x100 | font[g * 8 + r] ).substring( 1 );
				chr.append( bits.replace( '0', '.' ).replace( '1', '#' ) ).append( (g < 7) ? "\t" : "\n" );
			}
		}
		write( "f.chr", chr.toString() );
		run( "f.chr" );
		// The font file holds one glyph after another, eight row bytes each, so byte g*8 + r is
		// row r of glyph g.
		assertArrayEquals( font, read( "f.FON" ) );
	}

	@Test
	void trueTypeFontIsDumped() throws Exception {
		// Reads a font from a fixed system path, so this test needs that font installed.
		String output = run( "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf" );
		assertFalse( output.contains( "CHECK SUM ERROR" ), output );
		assertTrue( Pattern.compile( "checkSumAdjustment +: 0x[0-9A-F]{8}  \\(= font\\)" ).matcher( output ).find(), output );
		assertTrue( Pattern.compile( "numGlyphs +: \\d+  \\(= loca\\)" ).matcher( output ).find(), output );
		assertTrue( output.contains( "nameID 1 (3,1,1033)    : DejaVu Sans\n" ), output );
		assertTrue( output.contains( "platform 3,1           : format 4 at 0x0000002C\n" ), output );
	}

	@Test
	void binaryToMonitorCmtAndAnUnknownOptionGoesOn() throws Exception {
		write( "p.bin", P_BIN );
		// The unknown option is reported, and the conversion still runs.
		assertTrue( run( "p.bin", "-bogus" ).contains( "Unknown Option : -bogus" ) );
		assertArrayEquals( P_BIN_CMT, read( "p.bin.cmt" ) );
	}

	@Test
	void tapeIsSplitIntoAFolder() throws Exception {
		write( "t.cmt", concat( fill( 0xD3, 10 ), bytes( 0x6A, 0x38, 0x30, 0, 0, 0 ), P_BAS, fill( 0, 10 ), P_BIN_CMT ) );
		run( "t.cmt", "-ext" );
		assertArrayEquals( P_BIN, read( "t/00000002.bin" ) );
		String cas = text( "t/t.cas" );
		assertTrue( cas.contains( "\t*BAS\t00000001.bas\tname=j80" ), cas );
		run( "t/t.cas" );
		// Running the extracted script rebuilds a tape equal to the original.
		assertArrayEquals( read( "t.cmt" ), read( "t/t.cas.cmt" ) );
	}

	@Test
	void folderToCasScript() throws Exception {
		write( "dd/p.bas", P_BAS );
		write( "dd/p.bin", P_BIN );
		run( "dd" );
		String cas = text( "dd.cas" );
		assertTrue( cas.contains( "\tp.bas\t" ), cas );
		assertTrue( cas.contains( "\tp.bin\t" ), cas );
	}

	@Test
	void diskImageIsExtractedIntoAFolder() throws Exception {
		byte[] entry = concat( "HELLO    ".getBytes( StandardCharsets.US_ASCII ), bytes( 0x80, 2 ) );
		write( "test.d88", d88( 0, entry, P_BAS ) );
		String output = run( "test.d88", "-ext", "-fmt=11" );
		// Attribute 0x80 gives a .bas file, and 02(1) is the start cluster with the one sector
		// that 0xC1 leaves in use.
		assertTrue( output.contains( "00000000 BAS : HELLO     : 02(1)" ), output );
		assertArrayEquals( P_BAS, Arrays.copyOf( read( "test/00000000.bas" ), P_BAS.length ) );
		assertTrue( text( "test/test.cas" ).contains( "\t*BAS\t00000000.bas" ) );
		write( "cut.d88", Arrays.copyOf( read( "test.d88" ), 20 ) );
		assertTrue( run( "cut.d88", "-ext" ).contains( "[ERROR]\nDskUtil : Bad D88 File" ) );
	}

	@Test
	void folderIsWrittenIntoACopyOfADiskImage() throws Exception {
		write( "blank.d88", d88( 0, null, null ) );
		write( "src/p.bin", P_BIN );
		run( "src", "-d88=blank.d88", "-fmt=11" );
		byte[] image = read( "src.d88" );
		int directory = 0x2B0 + ((18 * 2 + 1) * 16) * (16 + 256) + 16;
		// The first entry gets the name p, padded to nine characters, and attribute 0x01.
		assertEquals( "p        ", new String( image, directory, 9, StandardCharsets.US_ASCII ) );
		assertEquals( 0x01, image[directory + 9] );
		int cluster = image[directory + 10];
		// Cluster c begins at linear sector c*8, since a track has 16 sectors, so its data starts
		// 0x2B0 + c*8*272 + 16 bytes into the image.
		assertArrayEquals( P_BIN, Arrays.copyOfRange( image, 0x2B0 + cluster * 8 * (16 + 256) + 16, 0x2B0 + cluster * 8 * (16 + 256) + 16 + P_BIN.length ) );
	}

	@Test
	void folderWithAnEmptyFirstFileIsWrittenIntoACpmImage() throws Exception {
		// CP/M: directory C2 H0 R1-16 with every entry free (0xE5); block 2 is sectors 0x50-0x57
		byte[] blank = d88( 0, null, null );
		// C2 H0 R1 is on track 4, at linear sector 64 = 0x40.
		int directory = 0x2B0 + (2 * 2 * 16) * (16 + 256) + 16;
		for (int r = 0; r < 16; r++) {
			Arrays.fill( blank, directory + r * (16 + 256), directory + r * (16 + 256) + 256, (byte)0xE5 );
		}
		write( "cpm.d88", blank );
		write( "cp/a.txt", new byte[0] );
		write( "cp/b.txt", P_BAS );
		run( "cp", "-d88=cpm.d88", "-fmt=9" );
		byte[] image = read( "cp.d88" );
		// The empty a.txt does not appear in the first entry, which holds B.TXT; byte 0 of the
		// entry is skipped.
		assertEquals( "B       TXT", new String( image, directory + 1, 11, StandardCharsets.US_ASCII ) );
		assertArrayEquals( P_BAS, Arrays.copyOfRange( image, 0x2B0 + 0x50 * (16 + 256) + 16, 0x2B0 + 0x50 * (16 + 256) + 16 + P_BAS.length ) );
	}
}
