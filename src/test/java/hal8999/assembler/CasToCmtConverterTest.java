/*
 * Runs two CAS jobs against files in a temporary folder. The first writes a .bin and a script with
 * *OBJ and *OUT lines, then compares the .cmt files made with copies of a known record. The second
 * lists a folder as a script, checks its lines, then feeds the script back through CasConverter
 * and CmtConverter.writeCmt to get the tape bytes again.
 */
package hal8999.assembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.bas.CasConverter;
import hal8999.bas.CmtConverter;
import hal8999.bas.T88Writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * x.cas -obj (8) and DIR (20) as tools80 calls them: CasToCmtConverter.convertCasFile and
 * DirToCasConverter.convertDirectory.
 */
class CasToCmtConverterTest {

	@TempDir
	File tmp;

	/**
	 * P_BIN_CMT is the tape record the converter must make from P_BIN; both tests compare whole
	 * byte arrays against it.
	 */
	static final byte[] P_BIN = {0x00, (byte) 0xC0, 0x01, (byte) 0xC0, 0x55};
	static final byte[] P_BIN_CMT = {0x3A, (byte) 0xC0, 0x00, 0x40, 0x3A, 0x01, 0x55, (byte) 0xAA, 0x3A, 0, 0};

	@Test
	void eachObjGetsItsRecordsAcrossOut() throws Exception {
		Files.write(new File(tmp, "p.bin").toPath(), P_BIN);
		File cas = new File(tmp, "o.cas");
		// After *OUT sub, the file named by *OBJ b.cmt must land in the sub folder.
		Files.write(cas.toPath(), ("\t*OBJ\ta.cmt\n\tp.bin\n\t*OUT\tsub\n\tp.bin\n\t*OBJ\tb.cmt\n\tp.bin\n\tp.bin\n").getBytes("SJIS"));
		// A null result means the script ran without error.
		assertNull(CasToCmtConverter.convertCasFile(cas));
		assertArrayEquals(P_BIN_CMT, Files.readAllBytes(new File(tmp, "a.cmt").toPath()));
		byte[] two = new byte[22];
		System.arraycopy(P_BIN_CMT, 0, two, 0, 11);
		System.arraycopy(P_BIN_CMT, 0, two, 11, 11);
		// sub/b.cmt must hold exactly two copies of the record, and a.cmt just one.
		assertArrayEquals(two, Files.readAllBytes(new File(tmp, "sub/b.cmt").toPath()));
	}

	@Test
	void folderListsTapeBlocksThatReadBack() throws Exception {
		File dir = new File(tmp, "d");
		dir.mkdirs();
		byte[] tape = new byte[P_BIN_CMT.length + 3];
		System.arraycopy(P_BIN_CMT, 0, tape, 0, P_BIN_CMT.length);
		// Three bytes follow the record, 'x' and two zeros, which must show up as a separate data
		// block.
		tape[P_BIN_CMT.length] = 'x';
		Files.write(new File(dir, "t.cmt").toPath(), tape);
		Files.write(new File(dir, "notes.txt").toPath(), new byte[] {1});
		File cas = new File(tmp, "d.cas");
		StringWriter text = new StringWriter();
		BufferedWriter out = new BufferedWriter(text);
		DirToCasConverter.convertDirectory(out, dir, tmp.getPath());
		out.close();
		assertTrue(text.toString().contains("\t*TITLE\tt\n"), text.toString());
		// Ranges are inclusive: the 11-byte record spans 0x0 to 0xA, and the 3-byte trailer spans
		// 11 to 13, which is 0xB to 0xD.
		assertTrue(text.toString().contains("\tt.cmt\t0x0\t0xA\t// t.cmt : MONITOR<*,8N> [C000-C000]\n"), text.toString());
		assertTrue(text.toString().contains("\tt.cmt\t0xB\t0xD\t// t.cmt : DATA<*,8N> (3byte)\n"), text.toString());
		// A file that is not read as tape goes last, as a comment line.
		assertTrue(text.toString().endsWith("//\tnotes.txt\n"), text.toString());

		// Reading the listing back must give the tape byte for byte, trailer included.
		Files.write(cas.toPath(), text.toString().getBytes("SJIS"));
		T88Writer t88 = new T88Writer();
		CasConverter.convertFile(t88, cas, null);
		File back = new File(tmp, "back.cmt");
		CmtConverter.writeCmt(back, t88);
		assertArrayEquals(tape, Files.readAllBytes(back.toPath()));
	}
}
