package hal8999.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.convert.obj.I8080Processor;
import hal8999.convert.obj.Z80Processor;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * x.asm / x.asz: Assembler.assemble as FileConverter calls it, on a source written after
 * "ORG 100H". A line's "; XX XX" comment lists the bytes it must give, in order from 100H.
 */
public class AssemblerTest {

	@TempDir
	File tmp;

	public static int[] assemble(Assembler asm, File dir, BufferedWriter listing, String... lines) throws Exception {
		File src = new File(dir, "test.asm");
		Files.write(src.toPath(), ("\tORG\t100H\n" + String.join("\n", lines) + "\n").getBytes(Charset.forName("Windows-31J")));
		int[] image = new int[65536];
		assertEquals("", asm.assemble(image, null, listing, src));
		return image;
	}

	public static void assertAssembles(Assembler asm, File dir, String... lines) throws Exception {
		int[] image = assemble(asm, dir, null, lines);
		int pc = 0x100;
		for (String line : lines) {
			int comment = line.lastIndexOf(';');
			if (comment < 0) continue;
			for (String hex : line.substring(comment + 1).trim().split(" +")) {
				assertEquals(Integer.parseInt(hex, 16), image[pc++], line);
			}
		}
		assertEquals(-1, image[pc], "nothing after the last line");
	}

	@Test
	void i8085ProcessorAddsThe8085InstructionsInZilogMnemonics() throws Exception {
		assertAssembles(new I8085Processor(), tmp,
			"T:\tLD\tA,B\t; 78",
			"\tLD\tDE,HL+4\t; 28 04",
			"\tLD\tDE,HL\t; 28 00",
			"\tLD\tDE,SP+10H\t; 38 10",
			"\tLD\tDE,SP\t; 38 00",
			"\tLD\t(DE),HL\t; D9",
			"\tLD\tHL,(DE)\t; ED",
			"\tSUB\tBC\t; 08",
			"\tSUB\tB\t; 90",
			"\tSRA\tHL\t; 10",
			"\tRL\tDE\t; 18",
			"\tJP\tNX5,T\t; DD 00 01",
			"\tJP\tX5,T\t; FD 00 01",
			"\tJP\tX,T\t; FD 00 01",
			"\tJP\tNZ,T\t; C2 00 01",
			"\tRST\tV\t; CB",
			"\tRST\t8\t; CF",
			"\tRIM\t; 20",
			"\tSIM\t; 30",
			"\tDSUB\t; 08",
			"\tARHL\t; 10",
			"\tRDEL\t; 18",
			"\tLDHI\t5\t; 28 05",
			"\tLDSI\t5\t; 38 05",
			"\tSHLX\t; D9",
			"\tLHLX\t; ED",
			"\tJNX5\tT\t; DD 00 01",
			"\tJX5\tT\t; FD 00 01",
			"\tRSTV\t; CB");
	}

	/** emitInstruction's flag marks only the undocumented instructions with '*' in the listing. */
	@Test
	void listingFlagsOnlyUndocumentedInstructions() throws Exception {
		StringWriter text = new StringWriter();
		BufferedWriter listing = new BufferedWriter(text);
		assemble(new I8085Processor(), tmp, listing, "\tNOP", "\tDSUB", "\tLD\tA,B", "\tLD\tDE,SP");
		listing.flush();
		String out = text.toString();
		assertTrue(out.contains("\n  0100  00 "), out);
		assertTrue(out.contains("\n* 0101  08 "), out);
		assertTrue(out.contains("\n  0102  78 "), out);
		assertTrue(out.contains("\n* 0103  3800"), out);
	}

	/**
	 * Forward references are settled in pass 2; each macro expansion gets its own #W label;
	 * REPT and IRP repeat their bodies.
	 */
	@Test
	void forwardReferencesMacroLocalLabelsAndRepeats() throws Exception {
		assertAssembles(new I8080Processor(), tmp,
			"\tJP\tSTART\t; C3 0A 01",
			"DELAY\tMACRO\tCOUNT",
			"\tLD\tB,COUNT",
			"#W:\tDEC\tB",
			"\tJP\tNZ,#W",
			"\tENDM",
			"TEXT:\tDB\t\"HI\",0\t; 48 49 00",
			"\tREPT\t2",
			"\tNOP",
			"\tENDM\t; 00 00",
			"\tIRP\tN,1,2",
			"\tDB\tN*3",
			"\tENDM\t; 03 06",
			"START:\tDELAY\t1\t; 06 01 05 C2 0C 01",
			"\tDELAY\t2\t; 06 02 05 C2 12 01",
			".LOOP:\tLD\tHL,TEXT\t; 21 03 01",
			"\tJP\t.LOOP\t; C3 16 01",
			"\tDW\tSTART,LAST\t; 0A 01 20 01",
			"LAST:");
	}

	/** A vararg parameter may not take the name of an earlier parameter. */
	@Test
	void varargParameterRepeatingAnEarlierName() throws Exception {
		ConverterException e = assertThrows(ConverterException.class, () -> assemble(new I8080Processor(), tmp, null, "M\tMACRO\tX,Y,*X", "\tENDM"));
		assertTrue(e.getMessage().contains("Duplicate Parameter"), e.getMessage());
	}

	@Test
	void conditionalAssemblyTakesOneBranch() throws Exception {
		assertAssembles(new I8080Processor(), tmp,
			"VER\tEQU\t2",
			"\tIF\tVER == 1",
			"\tDB\t1",
			"\tELSEIF\tVER == 2",
			"\tDB\t2\t; 02",
			"\tIF\t0",
			"\tDB\t3",
			"\tELSE",
			"\tDB\t4\t; 04",
			"\tENDIF",
			"\tELSE",
			"\tDB\t5",
			"\tENDIF",
			"\tIFNDEF\tVER",
			"\tDB\t6",
			"\tENDIF",
			"\tIFDEF\tLATER",
			"\tDB\t7",
			"\tENDIF",
			"LATER:\tDB\t8\t; 08");
	}

	/** Names read from a SYMBOL file count as defined in both passes. */
	@Test
	void ifdefOnASymbolFileName() throws Exception {
		Files.write(new File(tmp, "ext.sym").toPath(), "1234 EXTRN\t5678 OTHER\t\n".getBytes("US-ASCII"));
		assertAssembles(new I8080Processor(), tmp,
			"\tSYMBOL\t\"ext.sym\"",
			"\tIFDEF\tEXTRN",
			"\tDB\t1\t; 01",
			"\tELSE",
			"\tDB\t2",
			"\tENDIF",
			"\tIFNDEF\tOTHER",
			"\tDB\t3",
			"\tENDIF",
			"\tDW\tEXTRN,OTHER\t; 34 12 78 56");
	}

	/** Only "AF'" ends an operand at its apostrophe, not an A with a later F. */
	@Test
	void quotedCharacterAfterAnAWithALaterF() throws Exception {
		assertAssembles(new I8080Processor(), tmp,
			"ALF\tEQU\t1",
			"\tLD\tA,ALF+'0'\t; 3E 31");
	}

	/** A relative offset must lie in -128..127 from the next instruction. */
	@Test
	void relativeBranchOutOfRange() throws Exception {
		assertAssembles(new Z80Processor(), tmp,
			"\tJR\t$+129\t; 18 7F",
			"\tDJNZ\t$-126\t; 10 80");
		ConverterException e = assertThrows(ConverterException.class, () -> assemble(new Z80Processor(), tmp, null, "\tJR\t$+130"));
		assertTrue(e.getMessage().contains("Offset Out of Range"), e.getMessage());
		e = assertThrows(ConverterException.class, () -> assemble(new Z80Processor(), tmp, null, "\tJR\tNZ,$-127"));
		assertTrue(e.getMessage().contains("Offset Out of Range"), e.getMessage());
	}

	/** A user error on END fails its own run only, not the next run of the same assembler. */
	@Test
	void userErrorIsNotCarriedIntoTheNextRun() throws Exception {
		I8080Processor asm = new I8080Processor();
		File src = new File(tmp, "stop.asm");
		Files.write(src.toPath(), "\tEND\t\"STOP\"\n".getBytes("US-ASCII"));
		assertEquals(null, asm.assemble(new int[65536], null, null, src));
		assertAssembles(asm, tmp, "\tNOP\t; 00");
	}

	/** promoteKind turns an entry of the given kind into the given new kind. */
	@Test
	void promoteKindStoresTheGivenKind() {
		EntryList list = new EntryList();
		list.addKind(0x300001);
		list.promoteKind(0, 0x300001, 0x700000);
		assertTrue(list.kindIs(0, 0x700000));
	}
}
