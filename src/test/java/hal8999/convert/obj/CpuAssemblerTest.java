package hal8999.convert.obj;

import static hal8999.assembler.AssemblerTest.assemble;
import static hal8999.assembler.AssemblerTest.assertAssembles;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.assembler.Assembler;
import hal8999.ttf.ConverterException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * x.asm / x.asz for each -tgt and syntax: one line per operand form or table-row builder of each
 * CPU class, and the last mnemonic of each table, against the CPU's documented encodings. A line's
 * "; XX XX" comment lists its bytes, from 100H on.
 */
class CpuAssemblerTest {

	@TempDir
	File tmp;

	/** The message of the error that assembling line on cpu ends in. */
	static String error(Assembler cpu, File dir, String line) {
		return assertThrows(ConverterException.class, () -> assemble(cpu, dir, null, line)).getMessage();
	}

	@Test
	void i8080ProcessorAssemblesThe8080InZilogMnemonics() throws Exception {
		assertAssembles(new I8080Processor(), tmp,
			"\tLD\tB,C\t; 41", "\tLD\t(HL),0FFH\t; 36 FF", "\tLD\tA,(DE)\t; 1A", "\tLD\t(1234H),HL\t; 22 34 12", "\tLD\tSP,1234H\t; 31 34 12",
			"\tSUB\tL\t; 95", "\tSUB\t1\t; D6 01", "\tADD\tA,B\t; 80", "\tADC\tA,0AH\t; CE 0A", "\tADD\tHL,DE\t; 19",
			"\tINC\tA\t; 3C", "\tDEC\tBC\t; 0B", "\tPUSH\tAF\t; F5", "\tEX\t(SP),HL\t; E3",
			"\tJP\tPE,1234H\t; EA 34 12", "\tJP\t(HL)\t; E9", "\tCALL\tC,1234H\t; DC 34 12", "\tRET\tM\t; F8",
			"\tIN\tA,(0F0H)\t; DB F0", "\tOUT\t(0F1H),A\t; D3 F1", "\tHALT\t; 76", "\tRST\t28H\t; EF");
	}

	@Test
	void i8080IntelProcessorAssemblesThe8080InIntelMnemonics() throws Exception {
		assertAssembles(new I8080IntelProcessor(), tmp,
			"\tMOV\tM,A\t; 77", "\tMVI\tE,12H\t; 1E 12", "\tLXI\tSP,1234H\t; 31 34 12", "\tLDA\t1234H\t; 3A 34 12",
			"\tLDAX\tD\t; 1A", "\tXCHG\t; EB", "\tCMP\tH\t; BC", "\tCPI\t'A'+1\t; FE 42", "\tINR\tA\t; 3C",
			"\tINX\tSP\t; 33", "\tPUSH\tPSW\t; F5", "\tRST\t7\t; FF", "\tIN\t0F0H\t; DB F0", "\tNOP\t; 00");
	}

	@Test
	void i8085IntelProcessorAddsThe8085InstructionsInIntelMnemonics() throws Exception {
		assertAssembles(new I8085IntelProcessor(), tmp,
			"T:\tMOV\tA,B\t; 78", "\tRIM\t; 20", "\tDSUB\t; 08", "\tLDHI\t4\t; 28 04", "\tJNK\tT\t; DD 00 01", "\tRSTV\t; CB");
	}

	@Test
	void z80ProcessorAssemblesTheWholeZ80() throws Exception {
		assertAssembles(new Z80Processor(), tmp,
			"\tLD\tA,B\t; 78", "\tLD\tA,(IX+5)\t; DD 7E 05", "\tLD\t(IY-2),0AAH\t; FD 36 FE AA", "\tLD\t(IX),B\t; DD 70 00",
			"\tLD\tIX,1234H\t; DD 21 34 12", "\tADD\tIX,IX\t; DD 29", "\tJP\t(IY)\t; FD E9",
			"\tLD\tA,I\t; ED 57", "\tLD\tDE,(1234H)\t; ED 5B 34 12", "\tSBC\tHL,DE\t; ED 52", "\tEX\tAF,AF'\t; 08",
			"\tIN\tA,(C)\t; ED 78", "\tOUT\t(C),E\t; ED 59", "\tIM\t2\t; ED 5E", "\tEXX\t; D9", "\tOTDR\t; ED BB",
			"\tRLC\tB\t; CB 00", "\tRES\t3,(HL)\t; CB 9E", "\tSET\t7,(IX-1)\t; DD CB FF FE",
			"\tJR\t$\t; 18 FE", "\tJR\tC,FWD\t; 38 02", "\tDJNZ\t$\t; 10 FE",
			"FWD:\tHALT\t; 76");
	}

	/** A memory reference is relative to pc+1, a jump to pc+2; @d(PC) is the immediate form, refused. */
	@Test
	void scmpProcessorAssemblesTheScmp() throws Exception {
		assertAssembles(new ScmpProcessor(), tmp,
			"\tCAE\t; 78", "\tLD\t5(P1)\t; C1 05", "\tST\t@-1(P2)\t; CE FF", "\tOR\t(P1)\t; D9 00", "\tDAD\t3(PC)\t; E8 03",
			"\tLD\t$+10\t; C0 09", "\tILD\t2(P3)\t; AB 02", "\tLDI\tX'55'\t; C4 55", "\tDLY\t10\t; 8F 0A",
			"\tJMP\t$\t; 90 FE", "\tJP\t4(P3)\t; 97 04", "\tJNZ\tDATA\t; 9C 02", "\tXPAL\tPC\t; 30", "\tXPPC\tP3\t; 3F",
			"DATA:\tDB\t0\t; 00");
		assertTrue(error(new ScmpProcessor(), tmp, "\tLD\t@1(PC)").contains("Missing Operand"));
		assertTrue(error(new ScmpProcessor(), tmp, "\tILD\t@1(P1)").contains("Missing Operand"));
		assertTrue(error(new ScmpProcessor(), tmp, "\tLD\t$+200").contains("Offset Out of Range"));
	}

	/** Big-endian words; an address known in pass 1 and below 256 is direct, a forward one extended. */
	@Test
	void m6800ProcessorAssemblesThe6800() throws Exception {
		assertAssembles(new M6800Processor(), tmp,
			"\tNOP\t; 01", "\tCLRB\t; 5F",
			"\tSUBA\t#1\t; 80 01", "\tCMPA\t$10\t; 91 10", "\tSBCA\t2,X\t; A2 02", "\tANDA\t$1234\t; B4 12 34",
			"\tSTAA\t$40\t; 97 40", "\tSTAB\t,X\t; E7 00", "\tLDAA\tZP\t; B6 00 40", "\tADDB\t3,X\t; EB 03",
			"\tCPX\t#$1234\t; 8C 12 34", "\tSTX\t5,X\t; EF 05",
			"\tNEG\t3,X\t; 60 03", "\tASL\t$12\t; 78 00 12", "\tJSR\t$1234\t; BD 12 34",
			"\tBRA\t$\t; 20 FE", "\tBSR\tLAST\t; 8D 02",
			"\tFDB\t$1234\t; 12 34",
			"LAST\tFCC\t\"A\"\t; 41",
			"ZP\tEQU\t$40");
		assertTrue(error(new M6800Processor(), tmp, "\tSTAA\t#1").contains("Missing Operand"));
	}
}
