package hal8999.assembler;

import hal8999.ttf.ConverterException;

import java.io.IOException;

/**
 * Assembler for the 8080 instructions, written in Zilog mnemonics. Each mnemonic code indexes
 * operandTables; a code without a table is a one-byte instruction from singleOpcodes.
 */
public abstract class AssemblerBase extends Assembler
{
	// registerCode values: B C D E H L (HL) A are 0-7, as in the opcodes
	protected static final int AF		= 8;
	protected static final int BC_IND	= 11;
	protected static final int DE_IND	= 12;
	protected static final int SP_IND	= 13;
	protected static final int BC		= 16;
	protected static final int DE		= 17;
	protected static final int HL		= 18;
	protected static final int SP		= 19;
	// conditions NZ Z NC C PO PE P M are 0x20 + cc; C is the register code 1
	protected static final int[] conditionCodes	= {0x20, 0x21, 0x22, 1, 0x24, 0x25, 0x26, 0x27};

	// operand types read by Assembler.matchForm
	protected static final int ADDRESS	= 0x20000;	// (nn)
	protected static final int BYTE		= 0x30000;	// n
	protected static final int WORD		= 0x40000;	// nn
	protected static final int RELATIVE	= 0x50000;	// e, from the next instruction
	protected static final int CONSTANT	= 0x60000;	// a number the opcode itself holds
	protected static final int PORT		= 0x100000;	// (n)

	private static final String[] mnemonics =
	{
		"EX", "LD", "ADD", "ADC", "SUB", "SBC", "AND", "XOR", "OR", "CP", "INC", "DEC", "PUSH", "POP", "IN", "OUT",
		"CALL", "JP", "RET", "NOP", "HALT", "DI", "EI", "DAA", "CPL", "CCF", "SCF", "RLCA", "RLA", "RRCA", "RRA", "RST"
	};
	private static final int[] singleOpcodes =
	{
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, 0x00, 0x76, 0xF3, 0xFB, 0x27, 0x2F, 0x3F, 0x37, 0x07, 0x17, 0x0F, 0x1F, -1
	};

	protected static final int[][] loadOperandTable			= loadRows();
	protected static final int[][] arithmeticOperandTable	= arithmeticRows(0x90, 0xD6);
	protected static final int[][] jumpOperandTable			= conditionRows(new int[][] {{0xC3, 0, WORD}, {0xE9, 0, 6}}, 0xC2, WORD);
	protected static final int[][] restartOperandTable		=
	{
		{0xC7, 0, CONSTANT}, {0xCF, 0, CONSTANT | 0x08}, {0xD7, 0, CONSTANT | 0x10}, {0xDF, 0, CONSTANT | 0x18},
		{0xE7, 0, CONSTANT | 0x20}, {0xEF, 0, CONSTANT | 0x28}, {0xF7, 0, CONSTANT | 0x30}, {0xFF, 0, CONSTANT | 0x38}
	};

	/**
	 * Indexed by mnemonic code.
	 */
	protected static final int[][][] operandTables =
	{
		{{0xEB, 0, DE, HL}, {0xE3, 0, SP_IND, HL}},
		loadOperandTable,
		joinRows(arithmeticRows(0x80, 0xC6), pairRows(0x09, 0x10, HL, new int[] {BC, DE, HL, SP})),
		arithmeticRows(0x88, 0xCE),
		arithmeticOperandTable,
		arithmeticRows(0x98, 0xDE),
		arithmeticRows(0xA0, 0xE6),
		arithmeticRows(0xA8, 0xEE),
		arithmeticRows(0xB0, 0xF6),
		arithmeticRows(0xB8, 0xFE),
		joinRows(registerRows(0x04, 8), pairRows(0x03, 0x10, -1, new int[] {BC, DE, HL, SP})),
		joinRows(registerRows(0x05, 8), pairRows(0x0B, 0x10, -1, new int[] {BC, DE, HL, SP})),
		pairRows(0xC5, 0x10, -1, new int[] {BC, DE, HL, AF}),
		pairRows(0xC1, 0x10, -1, new int[] {BC, DE, HL, AF}),
		{{0xDB, 0, 7, PORT}},
		{{0xD3, 0, PORT, 7}},
		conditionRows(new int[][] {{0xCD, 0, WORD}}, 0xC4, WORD),
		jumpOperandTable,
		conditionRows(new int[][] {{0xC9, 0}}, 0xC0, -1),
		null, null, null, null, null, null, null, null, null, null, null, null,
		restartOperandTable
	};

	private static int[][] loadRows()
	{
		int[][] rows = new int[63 + 8][];
		int n = 0;
		for (int d = 0; d < 8; d++)
		{
			for (int s = 0; s < 8; s++)
			{
				// LD (HL),(HL) would be HALT
				if (d != 6 || s != 6) rows[n++] = new int[] {0x40 + d * 8 + s, 0, d, s};
			}
			rows[n++] = new int[] {0x06 + d * 8, 0, d, BYTE};
		}
		int[][] others =
		{
			{0x0A, 0, 7, BC_IND}, {0x1A, 0, 7, DE_IND}, {0x02, 0, BC_IND, 7}, {0x12, 0, DE_IND, 7},
			{0x3A, 0, 7, ADDRESS}, {0x32, 0, ADDRESS, 7}, {0x2A, 0, HL, ADDRESS}, {0x22, 0, ADDRESS, HL},
			{0xF9, 0, SP, HL}, {0x01, 0, BC, WORD}, {0x11, 0, DE, WORD}, {0x21, 0, HL, WORD}, {0x31, 0, SP, WORD}
		};
		return joinRows(rows, others);
	}

	/**
	 * "SUB r", "SUB n", and the same with A written first.
	 */
	protected static int[][] arithmeticRows(int registerOpcode, int immediateOpcode)
	{
		int[][] rows = registerRows(registerOpcode, 1);
		int[][] withA = new int[rows.length][];
		for (int i = 0; i < rows.length; i++)
		{
			withA[i] = new int[] {rows[i][0], 0, 7, rows[i][2]};
		}
		return joinRows(joinRows(rows, new int[][] {{immediateOpcode, 0, BYTE}}), joinRows(withA, new int[][] {{immediateOpcode, 0, 7, BYTE}}));
	}

	/**
	 * One row per register B C D E H L (HL) A, the register in bits step*r of the opcode.
	 */
	protected static int[][] registerRows(int opcode, int step)
	{
		int[][] rows = new int[8][];
		for (int r = 0; r < 8; r++)
		{
			rows[r] = new int[] {opcode + r * step, 0, r};
		}
		return rows;
	}

	/**
	 * One row per register pair; first, when not -1, is an operand written before the pair.
	 */
	protected static int[][] pairRows(int opcode, int step, int first, int[] pairs)
	{
		int[][] rows = new int[pairs.length][];
		for (int i = 0; i < pairs.length; i++)
		{
			rows[i] = (first == -1) ? new int[] {opcode + i * step, 0, pairs[i]} : new int[] {opcode + i * step, 0, first, pairs[i]};
		}
		return rows;
	}

	/**
	 * The given rows, then one row per condition NZ Z NC C PO PE P M with an optional operand after
	 * it.
	 */
	protected static int[][] conditionRows(int[][] rows, int opcode, int operand)
	{
		int[][] conditions = new int[8][];
		for (int cc = 0; cc < 8; cc++)
		{
			conditions[cc] = (operand == -1) ? new int[] {opcode + cc * 8, 0, conditionCodes[cc]} : new int[] {opcode + cc * 8, 0, conditionCodes[cc], operand};
		}
		return joinRows(rows, conditions);
	}

	protected static int[][] joinRows(int[][] first, int[][] second)
	{
		int[][] rows = new int[first.length + second.length][];
		System.arraycopy(first, 0, rows, 0, first.length);
		System.arraycopy(second, 0, rows, first.length, second.length);
		return rows;
	}

	public String[] getDescriptions()
	{
		String[] descriptionsBase = super.getDescriptions();

		String[] descriptions = new String[descriptionsBase.length + 1];
		System.arraycopy(descriptionsBase, 0, descriptions, 0, descriptionsBase.length);
		descriptions[descriptionsBase.length] = " + 8080 - ZilogMnemonic";
		return descriptions;
	}

	protected boolean matchOperandType(int opType)
		throws ConverterException, IOException
	{
		if (operandTables[opType] == null) return emitInstruction(singleOpcodes[opType], false);
		return matchOperandTable(operandTables[opType]);
	}

	/**
	 * Codes 0 to 31 are the index in mnemonics; -1 means the mnemonic is unknown here.
	 */
	protected int mnemonicCode(String mnemonic)
	{
		return indexOf(mnemonics, mnemonic);
	}

	protected int registerCode(String value)
	{
		String valueUC = value.toUpperCase();

		final String[] names = {"B", "C", "D", "E", "H", "L", "(HL)", "A", "AF", "", "", "(BC)", "(DE)", "(SP)", "", "", "BC", "DE", "HL", "SP"};
		int code;
		if ((code = indexOf(names, valueUC)) >= 0) return code;
		final String[] conditions = {"NZ", "Z", "NC", "", "PO", "PE", "P", "M"};
		if ((code = indexOf(conditions, valueUC)) >= 0) return 0x20 + code;
		if (isParenthesized(value, 0, value.length()))
		{
			return encodeOffset(value.substring(1, value.length() - 1), ADDRESS);
		}
		return 0x10000;
	}

	/**
	 * The value of text with type ORed in, bit 24 set while it is unresolved in pass 1.
	 */
	protected final int encodeOffset(String text, int type)
	{
		try
		{
			return resolveSymbol(text, type);
		}
		catch (ConverterException e)
		{
			throw rethrow(e);
		}
	}
}
