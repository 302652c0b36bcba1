package hal8999.convert.obj;

import hal8999.assembler.Assembler;
import hal8999.ttf.ConverterException;

import java.io.IOException;

/**
 * Assembler for the 8080 instructions, written in Intel mnemonics. Each mnemonic code indexes
 * operandTables; an instruction without operands has a row of minimum length 1, so NOP gives 00.
 */
public class I8080IntelProcessor extends Assembler
{
	// registerCode values: B C D E H L M A are 0-7, as in the opcodes
	protected static final int SP		= 8;
	protected static final int PSW		= 9;

	// operand types read by Assembler.matchForm
	protected static final int BYTE		= 0x30000;
	protected static final int WORD		= 0x40000;
	protected static final int CONSTANT	= 0x60000;

	private static final String[] registerNames = {"B", "C", "D", "E", "H", "L", "M", "A", "SP", "PSW"};

	private static final String[] mnemonics =
	{
		"MOV", "MVI", "LXI", "LDA", "STA", "LHLD", "SHLD", "LDAX", "STAX", "XCHG",
		"ADD", "ADC", "SUB", "SBB", "ANA", "XRA", "ORA", "CMP", "ADI", "ACI", "SUI", "SBI", "ANI", "XRI", "ORI", "CPI",
		"INR", "DCR", "INX", "DCX", "DAD", "DAA", "CMA", "STC", "CMC", "RLC", "RRC", "RAL", "RAR",
		"JMP", "JNZ", "JZ", "JNC", "JC", "JPO", "JPE", "JP", "JM",
		"CALL", "CNZ", "CZ", "CNC", "CC", "CPO", "CPE", "CP", "CM",
		"RET", "RNZ", "RZ", "RNC", "RC", "RPO", "RPE", "RP", "RM",
		"RST", "PCHL", "SPHL", "XTHL", "PUSH", "POP", "IN", "OUT", "EI", "DI", "HLT", "NOP"
	};
	private static final int[][][] operandTables =
	{
		moveRows(),
		registerRows(0x06, 8, BYTE),
		{{0x01, 0, 0, WORD}, {0x11, 0, 2, WORD}, {0x21, 0, 4, WORD}, {0x31, 0, SP, WORD}},
		{{0x3A, 0, WORD}}, {{0x32, 0, WORD}}, {{0x2A, 0, WORD}}, {{0x22, 0, WORD}},
		{{0x0A, 0, 0}, {0x1A, 0, 2}}, {{0x02, 0, 0}, {0x12, 0, 2}}, {{0xEB, 1}},
		registerRows(0x80, 1, -1), registerRows(0x88, 1, -1), registerRows(0x90, 1, -1), registerRows(0x98, 1, -1),
		registerRows(0xA0, 1, -1), registerRows(0xA8, 1, -1), registerRows(0xB0, 1, -1), registerRows(0xB8, 1, -1),
		{{0xC6, 0, BYTE}}, {{0xCE, 0, BYTE}}, {{0xD6, 0, BYTE}}, {{0xDE, 0, BYTE}},
		{{0xE6, 0, BYTE}}, {{0xEE, 0, BYTE}}, {{0xF6, 0, BYTE}}, {{0xFE, 0, BYTE}},
		registerRows(0x04, 8, -1), registerRows(0x05, 8, -1),
		pairRows(0x03, SP), pairRows(0x0B, SP), pairRows(0x09, SP),
		{{0x27, 1}}, {{0x2F, 1}}, {{0x37, 1}}, {{0x3F, 1}}, {{0x07, 1}}, {{0x0F, 1}}, {{0x17, 1}}, {{0x1F, 1}},
		{{0xC3, 0, WORD}}, {{0xC2, 0, WORD}}, {{0xCA, 0, WORD}}, {{0xD2, 0, WORD}}, {{0xDA, 0, WORD}},
		{{0xE2, 0, WORD}}, {{0xEA, 0, WORD}}, {{0xF2, 0, WORD}}, {{0xFA, 0, WORD}},
		{{0xCD, 0, WORD}}, {{0xC4, 0, WORD}}, {{0xCC, 0, WORD}}, {{0xD4, 0, WORD}}, {{0xDC, 0, WORD}},
		{{0xE4, 0, WORD}}, {{0xEC, 0, WORD}}, {{0xF4, 0, WORD}}, {{0xFC, 0, WORD}},
		{{0xC9, 1}}, {{0xC0, 1}}, {{0xC8, 1}}, {{0xD0, 1}}, {{0xD8, 1}}, {{0xE0, 1}}, {{0xE8, 1}}, {{0xF0, 1}}, {{0xF8, 1}},
		restartRows(),
		{{0xE9, 1}}, {{0xF9, 1}}, {{0xE3, 1}},
		pairRows(0xC5, PSW), pairRows(0xC1, PSW),
		{{0xDB, 0, BYTE}}, {{0xD3, 0, BYTE}},
		{{0xFB, 1}}, {{0xF3, 1}}, {{0x76, 1}}, {{0x00, 1}}
	};

	// MOV M,M would be HLT
	private static int[][] moveRows()
	{
		int[][] rows = new int[63][];
		int n = 0;
		for (int d = 0; d < 8; d++)
		{
			for (int s = 0; s < 8; s++)
			{
				if (d != 6 || s != 6) rows[n++] = new int[] {0x40 + d * 8 + s, 0, d, s};
			}
		}
		return rows;
	}

	/**
	 * One row per register B C D E H L M A, the register in bits step*r of the opcode, with an
	 * optional operand after it.
	 */
	private static int[][] registerRows(int opcode, int step, int operand)
	{
		int[][] rows = new int[8][];
		for (int r = 0; r < 8; r++)
		{
			rows[r] = (operand == -1) ? new int[] {opcode + r * step, 0, r} : new int[] {opcode + r * step, 0, r, operand};
		}
		return rows;
	}

	/**
	 * The pairs B D H, then SP or PSW.
	 */
	private static int[][] pairRows(int opcode, int last)
	{
		return new int[][] {{opcode, 0, 0}, {opcode + 0x10, 0, 2}, {opcode + 0x20, 0, 4}, {opcode + 0x30, 0, last}};
	}

	private static int[][] restartRows()
	{
		int[][] rows = new int[8][];
		for (int n = 0; n < 8; n++)
		{
			rows[n] = new int[] {0xC7 + n * 8, 0, CONSTANT | n};
		}
		return rows;
	}

	public String[] getDescriptions()
	{
		String[] descriptionsBase = super.getDescriptions();

		String[] descriptions = new String[descriptionsBase.length + 1];
		System.arraycopy(descriptionsBase, 0, descriptions, 0, descriptionsBase.length);
		descriptions[descriptionsBase.length] = " + 8080 - IntelMnemonic";
		return descriptions;
	}
	public String getSyntaxMarker()
	{
		return "*ASM\t";
	}
	public String getTargetLine()
	{
		return "\ttgt=8080";
	}

	protected boolean matchOperandType(int opType)
		throws ConverterException, IOException
	{
		return matchOperandTable(operandTables[opType]);
	}

	/**
	 * The index in mnemonics; -1 means the mnemonic is unknown here.
	 */
	protected int mnemonicCode(String mnemonic)
	{
		return indexOf(mnemonics, mnemonic);
	}

	protected int registerCode(String value)
	{
		int code = indexOf(registerNames, value.toUpperCase());
		return (code >= 0) ? code : 0x10000;
	}
}
