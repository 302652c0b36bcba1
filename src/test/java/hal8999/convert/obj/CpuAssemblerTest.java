package hal8999.convert.obj;

import static hal8999.assembler.AssemblerTest.assemble;
import static hal8999.assembler.AssemblerTest.assertAssembles;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hal8999.ttf.ConverterException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 14 for each -tgt and syntax: the instruction groups of each CPU class against the CPU's
 * documented encodings. A line's "; XX XX" comment lists its bytes, from 100H on.
 */
class CpuAssemblerTest {

	@TempDir
	File tmp;

	@Test
	void asmAssemblesThe8080InZilogMnemonics() throws Exception {
		assertAssembles(new Asm(), tmp,
			"\tLD\tB,C\t; 41", "\tLD\t(HL),A\t; 77", "\tLD\tA,(HL)\t; 7E", "\tLD\tE,12H\t; 1E 12", "\tLD\t(HL),0FFH\t; 36 FF",
			"\tLD\tA,(BC)\t; 0A", "\tLD\tA,(DE)\t; 1A", "\tLD\t(BC),A\t; 02", "\tLD\t(DE),A\t; 12",
			"\tLD\tA,(1234H)\t; 3A 34 12", "\tLD\t(1234H),A\t; 32 34 12", "\tLD\tHL,(1234H)\t; 2A 34 12", "\tLD\t(1234H),HL\t; 22 34 12",
			"\tLD\tBC,1234H\t; 01 34 12", "\tLD\tSP,1234H\t; 31 34 12", "\tLD\tSP,HL\t; F9",
			"\tADD\tA,B\t; 80", "\tADC\tA,0AH\t; CE 0A", "\tSUB\tL\t; 95", "\tSUB\t1\t; D6 01", "\tSBC\tA,(HL)\t; 9E", "\tAND\t0FH\t; E6 0F",
			"\tXOR\tA\t; AF", "\tOR\tC\t; B1", "\tCP\t'0'\t; FE 30", "\tADD\tHL,DE\t; 19",
			"\tINC\tA\t; 3C", "\tDEC\t(HL)\t; 35", "\tINC\tSP\t; 33", "\tDEC\tBC\t; 0B",
			"\tPUSH\tAF\t; F5", "\tPOP\tDE\t; D1", "\tEX\tDE,HL\t; EB", "\tEX\t(SP),HL\t; E3",
			"\tJP\t1234H\t; C3 34 12", "\tJP\tNZ,1234H\t; C2 34 12", "\tJP\tPE,1234H\t; EA 34 12", "\tJP\t(HL)\t; E9",
			"\tCALL\t1234H\t; CD 34 12", "\tCALL\tC,1234H\t; DC 34 12", "\tRET\t; C9", "\tRET\tM\t; F8", "\tRST\t28H\t; EF",
			"\tIN\tA,(0F0H)\t; DB F0", "\tOUT\t(0F1H),A\t; D3 F1",
			"\tNOP\t; 00", "\tHALT\t; 76", "\tDI\t; F3", "\tEI\t; FB", "\tDAA\t; 27", "\tCPL\t; 2F", "\tCCF\t; 3F", "\tSCF\t; 37",
			"\tRLCA\t; 07", "\tRLA\t; 17", "\tRRCA\t; 0F", "\tRRA\t; 1F");
	}

	@Test
	void disasm2AssemblesThe8080InIntelMnemonics() throws Exception {
		assertAssembles(new Disasm2(), tmp,
			"\tMOV\tB,C\t; 41", "\tMOV\tM,A\t; 77", "\tMOV\tA,M\t; 7E", "\tMVI\tE,12H\t; 1E 12", "\tMVI\tM,0FFH\t; 36 FF",
			"\tLXI\tB,1234H\t; 01 34 12", "\tLXI\tH,1234H\t; 21 34 12", "\tLXI\tSP,1234H\t; 31 34 12",
			"\tLDA\t1234H\t; 3A 34 12", "\tSTA\t1234H\t; 32 34 12", "\tLHLD\t1234H\t; 2A 34 12", "\tSHLD\t1234H\t; 22 34 12",
			"\tLDAX\tB\t; 0A", "\tLDAX\tD\t; 1A", "\tSTAX\tB\t; 02", "\tSTAX\tD\t; 12", "\tXCHG\t; EB",
			"\tADD\tB\t; 80", "\tADC\tM\t; 8E", "\tSUB\tL\t; 95", "\tSBB\tA\t; 9F", "\tANA\tC\t; A1", "\tXRA\tD\t; AA", "\tORA\tE\t; B3", "\tCMP\tH\t; BC",
			"\tADI\t1\t; C6 01", "\tACI\t2\t; CE 02", "\tSUI\t3\t; D6 03", "\tSBI\t4\t; DE 04",
			"\tANI\t5\t; E6 05", "\tXRI\t6\t; EE 06", "\tORI\t7\t; F6 07", "\tCPI\t'A'+1\t; FE 42",
			"\tINR\tA\t; 3C", "\tDCR\tM\t; 35", "\tINX\tSP\t; 33", "\tDCX\tB\t; 0B", "\tDAD\tD\t; 19",
			"\tDAA\t; 27", "\tCMA\t; 2F", "\tSTC\t; 37", "\tCMC\t; 3F", "\tRLC\t; 07", "\tRRC\t; 0F", "\tRAL\t; 17", "\tRAR\t; 1F",
			"\tJMP\t1234H\t; C3 34 12", "\tJNZ\t1234H\t; C2 34 12", "\tJZ\t1234H\t; CA 34 12", "\tJNC\t1234H\t; D2 34 12",
			"\tJC\t1234H\t; DA 34 12", "\tJPO\t1234H\t; E2 34 12", "\tJPE\t1234H\t; EA 34 12", "\tJP\t1234H\t; F2 34 12", "\tJM\t1234H\t; FA 34 12",
			"\tCALL\t1234H\t; CD 34 12", "\tCNZ\t1234H\t; C4 34 12", "\tCZ\t1234H\t; CC 34 12", "\tCNC\t1234H\t; D4 34 12",
			"\tCC\t1234H\t; DC 34 12", "\tCPO\t1234H\t; E4 34 12", "\tCPE\t1234H\t; EC 34 12", "\tCP\t1234H\t; F4 34 12", "\tCM\t1234H\t; FC 34 12",
			"\tRET\t; C9", "\tRNZ\t; C0", "\tRZ\t; C8", "\tRNC\t; D0", "\tRC\t; D8", "\tRPO\t; E0", "\tRPE\t; E8", "\tRP\t; F0", "\tRM\t; F8",
			"\tRST\t0\t; C7", "\tRST\t7\t; FF", "\tPCHL\t; E9", "\tSPHL\t; F9", "\tXTHL\t; E3",
			"\tPUSH\tPSW\t; F5", "\tPUSH\tD\t; D5", "\tPOP\tH\t; E1", "\tPOP\tB\t; C1",
			"\tIN\t0F0H\t; DB F0", "\tOUT\t1\t; D3 01", "\tEI\t; FB", "\tDI\t; F3", "\tHLT\t; 76", "\tNOP\t; 00");
	}

	@Test
	void i8085DisassemblerAddsThe8085InstructionsInIntelMnemonics() throws Exception {
		assertAssembles(new I8085Disassembler(), tmp,
			"T:\tMOV\tA,B\t; 78", "\tRIM\t; 20", "\tSIM\t; 30", "\tDSUB\t; 08", "\tARHL\t; 10", "\tRDEL\t; 18",
			"\tLDHI\t4\t; 28 04", "\tLDSI\t4\t; 38 04", "\tSHLX\t; D9", "\tLHLX\t; ED",
			"\tJNX5\tT\t; DD 00 01", "\tJNK\tT\t; DD 00 01", "\tJX5\tT\t; FD 00 01", "\tJK\tT\t; FD 00 01", "\tRSTV\t; CB");
	}

	@Test
	void z80ProcessorAssemblesTheWholeZ80() throws Exception {
		assertAssembles(new Z80Processor(), tmp,
			"\tLD\tA,B\t; 78", "\tLD\tA,(IX+5)\t; DD 7E 05", "\tLD\tH,(IY-2)\t; FD 66 FE", "\tLD\t(IX),B\t; DD 70 00",
			"\tLD\t(IY-2),0AAH\t; FD 36 FE AA", "\tLD\tIX,1234H\t; DD 21 34 12", "\tLD\tIY,(1234H)\t; FD 2A 34 12",
			"\tLD\t(1234H),IX\t; DD 22 34 12", "\tLD\tSP,IY\t; FD F9",
			"\tLD\tA,I\t; ED 57", "\tLD\tA,R\t; ED 5F", "\tLD\tI,A\t; ED 47", "\tLD\tR,A\t; ED 4F",
			"\tLD\tBC,(1234H)\t; ED 4B 34 12", "\tLD\tDE,(1234H)\t; ED 5B 34 12", "\tLD\t(1234H),SP\t; ED 73 34 12",
			"\tADD\tIX,IX\t; DD 29", "\tADD\tIY,BC\t; FD 09", "\tADC\tHL,SP\t; ED 7A", "\tSBC\tHL,DE\t; ED 52",
			"\tADD\tA,(IX+1)\t; DD 86 01", "\tSUB\t(IX+2)\t; DD 96 02", "\tXOR\t(IY+7)\t; FD AE 07", "\tCP\t(IY)\t; FD BE 00",
			"\tINC\t(IX+0)\t; DD 34 00", "\tDEC\tIY\t; FD 2B", "\tPUSH\tIX\t; DD E5", "\tPOP\tIY\t; FD E1",
			"\tEX\t(SP),IX\t; DD E3", "\tEX\tAF,AF'\t; 08", "\tEXX\t; D9", "\tJP\t(IX)\t; DD E9", "\tJP\t(IY)\t; FD E9",
			"\tRLC\tB\t; CB 00", "\tRRC\tC\t; CB 09", "\tRL\tD\t; CB 12", "\tRR\tE\t; CB 1B", "\tSLA\tH\t; CB 24",
			"\tSRA\tL\t; CB 2D", "\tSRL\tA\t; CB 3F", "\tRLC\t(HL)\t; CB 06", "\tRR\t(IX+1)\t; DD CB 01 1E",
			"\tBIT\t7,(IY+3)\t; FD CB 03 7E", "\tBIT\t0,B\t; CB 40", "\tSET\t0,A\t; CB C7", "\tRES\t3,(HL)\t; CB 9E",
			"\tSET\t7,(IX-1)\t; DD CB FF FE",
			"\tIM\t0\t; ED 46", "\tIM\t1\t; ED 56", "\tIM\t2\t; ED 5E",
			"\tIN\tA,(C)\t; ED 78", "\tIN\tB,(C)\t; ED 40", "\tOUT\t(C),E\t; ED 59", "\tIN\tA,(0FEH)\t; DB FE",
			"\tNEG\t; ED 44", "\tRETI\t; ED 4D", "\tRETN\t; ED 45", "\tRLD\t; ED 6F", "\tRRD\t; ED 67",
			"\tLDI\t; ED A0", "\tLDIR\t; ED B0", "\tLDD\t; ED A8", "\tLDDR\t; ED B8",
			"\tCPI\t; ED A1", "\tCPIR\t; ED B1", "\tCPD\t; ED A9", "\tCPDR\t; ED B9",
			"\tINI\t; ED A2", "\tINIR\t; ED B2", "\tIND\t; ED AA", "\tINDR\t; ED BA",
			"\tOUTI\t; ED A3", "\tOTIR\t; ED B3", "\tOUTD\t; ED AB", "\tOTDR\t; ED BB",
			"\tJR\t$\t; 18 FE", "\tJR\tNZ,$+2\t; 20 00", "\tJR\tZ,$+4\t; 28 02", "\tJR\tNC,$-1\t; 30 FD", "\tJR\tC,FWD\t; 38 02",
			"\tDJNZ\t$\t; 10 FE",
			"FWD:\tHALT\t; 76");
	}

	/** A memory reference is relative to pc+1, a jump to pc+2; @d(PC) is the immediate form, refused. */
	@Test
	void scmpProcessorAssemblesTheScmp() throws Exception {
		assertAssembles(new ScmpProcessor(), tmp,
			"\tHALT\t; 00", "\tXAE\t; 01", "\tCCL\t; 02", "\tSCL\t; 03", "\tDINT\t; 04", "\tIEN\t; 05", "\tCSA\t; 06", "\tCAS\t; 07",
			"\tNOP\t; 08", "\tSIO\t; 19", "\tSR\t; 1C", "\tSRL\t; 1D", "\tRR\t; 1E", "\tRRL\t; 1F",
			"\tLDE\t; 40", "\tANE\t; 50", "\tORE\t; 58", "\tXRE\t; 60", "\tDAE\t; 68", "\tADE\t; 70", "\tCAE\t; 78",
			"\tLD\t5(P1)\t; C1 05", "\tST\t@-1(P2)\t; CE FF", "\tAND\t0(P3)\t; D3 00", "\tOR\t(P1)\t; D9 00",
			"\tXOR\t@2(P3)\t; E7 02", "\tDAD\t3(PC)\t; E8 03", "\tADD\t-128(P2)\t; F2 80", "\tCAD\t@1(P1)\t; FD 01",
			"\tLD\t$+10\t; C0 09", "\tILD\t2(P3)\t; AB 02", "\tDLD\tDATA\t; B8 1D",
			"\tLDI\tX'55'\t; C4 55", "\tANI\t1\t; D4 01", "\tORI\t2\t; DC 02", "\tXRI\t3\t; E4 03",
			"\tDAI\t4\t; EC 04", "\tADI\t5\t; F4 05", "\tCAI\t6\t; FC 06", "\tDLY\t10\t; 8F 0A",
			"\tJMP\t$\t; 90 FE", "\tJP\t4(P3)\t; 97 04", "\tJZ\t$+5\t; 98 03", "\tJNZ\tDATA\t; 9C 04",
			"\tXPAL\tP1\t; 31", "\tXPAH\tP2\t; 36", "\tXPPC\tP3\t; 3F", "\tXPAL\tPC\t; 30",
			"DATA:\tDB\t0\t; 00");
		assertThrows(ConverterException.class, () -> assemble(new ScmpProcessor(), tmp, null, "\tLD\t@1(PC)"));
		assertThrows(ConverterException.class, () -> assemble(new ScmpProcessor(), tmp, null, "\tILD\t@1(P1)"));
		assertThrows(ConverterException.class, () -> assemble(new ScmpProcessor(), tmp, null, "\tLD\t$+200"));
	}

	/** Big-endian words; an address known in pass 1 and below 256 is direct, a forward one extended. */
	@Test
	void m6800ProcessorAssemblesThe6800() throws Exception {
		assertAssembles(new M6800Processor(), tmp,
			"\tNOP\t; 01", "\tTAP\t; 06", "\tTPA\t; 07", "\tINX\t; 08", "\tDEX\t; 09", "\tCLV\t; 0A", "\tSEV\t; 0B", "\tCLC\t; 0C",
			"\tSEC\t; 0D", "\tCLI\t; 0E", "\tSEI\t; 0F", "\tSBA\t; 10", "\tCBA\t; 11", "\tTAB\t; 16", "\tTBA\t; 17", "\tDAA\t; 19",
			"\tABA\t; 1B", "\tTSX\t; 30", "\tINS\t; 31", "\tPULA\t; 32", "\tPULB\t; 33", "\tDES\t; 34", "\tTXS\t; 35", "\tPSHA\t; 36",
			"\tPSHB\t; 37", "\tRTS\t; 39", "\tRTI\t; 3B", "\tWAI\t; 3E", "\tSWI\t; 3F",
			"\tNEGA\t; 40", "\tCOMA\t; 43", "\tLSRA\t; 44", "\tRORA\t; 46", "\tASRA\t; 47", "\tASLA\t; 48", "\tROLA\t; 49",
			"\tDECA\t; 4A", "\tINCA\t; 4C", "\tTSTA\t; 4D", "\tCLRA\t; 4F", "\tNEGB\t; 50", "\tCLRB\t; 5F",
			"\tSUBA\t#1\t; 80 01", "\tCMPA\t$10\t; 91 10", "\tSBCA\t2,X\t; A2 02", "\tANDA\t$1234\t; B4 12 34", "\tBITA\t#1\t; 85 01",
			"\tLDAA\t#$41\t; 86 41", "\tSTAA\t$40\t; 97 40", "\tEORA\t0,X\t; A8 00", "\tADCA\t#1\t; 89 01", "\tORAA\t$1234\t; BA 12 34",
			"\tADDA\t$FF\t; 9B FF", "\tSUBB\t#1\t; C0 01", "\tCMPB\t$1234\t; F1 12 34", "\tLDAB\t#'B'\t; C6 42", "\tSTAB\t,X\t; E7 00",
			"\tADDB\t3,X\t; EB 03", "\tLDAA\tZP\t; B6 00 40",
			"\tCPX\t#$1234\t; 8C 12 34", "\tLDS\t#$7F\t; 8E 00 7F", "\tSTS\t$20\t; 9F 20", "\tLDX\t$1234\t; FE 12 34", "\tSTX\t5,X\t; EF 05",
			"\tNEG\t3,X\t; 60 03", "\tCOM\t$1234\t; 73 12 34", "\tLSR\t0,X\t; 64 00", "\tROR\t$1234\t; 76 12 34", "\tASR\t1,X\t; 67 01",
			"\tASL\t$12\t; 78 00 12", "\tROL\t2,X\t; 69 02", "\tDEC\t$1234\t; 7A 12 34", "\tINC\t4,X\t; 6C 04", "\tTST\t$1234\t; 7D 12 34",
			"\tCLR\t5,X\t; 6F 05", "\tJMP\t$1234\t; 7E 12 34", "\tJSR\t0,X\t; AD 00", "\tJSR\t$1234\t; BD 12 34",
			"\tBRA\t$\t; 20 FE", "\tBHI\t$\t; 22 FE", "\tBLS\t$\t; 23 FE", "\tBCC\t$\t; 24 FE", "\tBCS\t$\t; 25 FE", "\tBNE\t$\t; 26 FE",
			"\tBEQ\t$\t; 27 FE", "\tBVC\t$\t; 28 FE", "\tBVS\t$\t; 29 FE", "\tBPL\t$\t; 2A FE", "\tBMI\t$\t; 2B FE", "\tBGE\t$\t; 2C FE",
			"\tBLT\t$\t; 2D FE", "\tBGT\t$\t; 2E FE", "\tBLE\t$\t; 2F FE", "\tBSR\tLAST\t; 8D 03",
			"\tFDB\t$1234\t; 12 34", "\tFCB\t1\t; 01",
			"LAST\tFCC\t\"A\"\t; 41",
			"ZP\tEQU\t$40");
		assertThrows(ConverterException.class, () -> assemble(new M6800Processor(), tmp, null, "\tSTAA\t#1"));
	}
}
