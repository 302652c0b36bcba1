package hal8999.convert.obj;

import hal8999.assembler.AssemblerBase;
import hal8999.ttf.ConverterException;

import java.io.IOException;

/**
 * Assembler for the Z80. The 8080 tables of the base class are extended by the Z80 rows, and every
 * row that uses HL or (HL) is repeated for IX and IY.
 */
public final class Z80Processor extends AssemblerBase
{
	// registerCode values beyond the base class
	private static final int AF_ALT		= 9;
	private static final int C_IND		= 10;
	private static final int I			= 14;
	private static final int R			= 15;
	private static final int IX			= 20;
	private static final int IY			= 21;
	private static final int IX_IND		= 22;
	private static final int IY_IND		= 23;
	// (IX+d) and (IY+d)
	private static final int IX_OFFSET	= 0x110000;
	private static final int IY_OFFSET	= 0x120000;

	private static final String[] registerNames	= {"AF'", "(C)", "I", "R", "IX", "IY", "(IX)", "(IY)"};
	private static final int[] registerCodes	= {AF_ALT, C_IND, I, R, IX, IY, IX_IND, IY_IND};

	/**
	 * Codes from 32 up; the ones before IM take no operand and are given by singleOpcodes.
	 */
	private static final String[] mnemonics =
	{
		"EXX", "NEG", "RETI", "RETN", "RLD", "RRD", "LDI", "LDIR", "LDD", "LDDR", "CPI", "CPIR", "CPD", "CPDR",
		"INI", "INIR", "IND", "INDR", "OUTI", "OTIR", "OUTD", "OTDR",
		"IM", "RLC", "RRC", "RL", "RR", "SLA", "SRA", "SRL", "BIT", "RES", "SET", "JR", "DJNZ"
	};
	private static final int[] singleOpcodes =
	{
		0xD9, 0x44ED, 0x4DED, 0x45ED, 0x6FED, 0x67ED, 0xA0ED, 0xB0ED, 0xA8ED, 0xB8ED, 0xA1ED, 0xB1ED, 0xA9ED, 0xB9ED,
		0xA2ED, 0xB2ED, 0xAAED, 0xBAED, 0xA3ED, 0xB3ED, 0xABED, 0xBBED
	};
	private static final int[][][] z80Tables =
	{
		{{0x46ED, 0, CONSTANT}, {0x56ED, 0, CONSTANT | 1}, {0x5EED, 0, CONSTANT | 2}},
		shiftRows(0x00), shiftRows(0x08), shiftRows(0x10), shiftRows(0x18), shiftRows(0x20), shiftRows(0x28), shiftRows(0x38),
		bitRows(0x40), bitRows(0x80), bitRows(0xC0),
		{{0x18, 0, RELATIVE}, {0x20, 0, 0x20, RELATIVE}, {0x28, 0, 0x21, RELATIVE}, {0x30, 0, 0x22, RELATIVE}, {0x38, 0, 1, RELATIVE}},
		{{0x10, 0, RELATIVE}}
	};

	/**
	 * Z80 rows for the base mnemonics, by their code.
	 */
	private static final int[][][] extraTables = new int[32][][];
	static
	{
		extraTables[0] = new int[][] {{0x08, 0, AF, AF_ALT}};
		extraTables[1] = new int[][]
		{
			{0x57ED, 0, 7, I}, {0x5FED, 0, 7, R}, {0x47ED, 0, I, 7}, {0x4FED, 0, R, 7},
			{0x4BED, 0, BC, ADDRESS}, {0x5BED, 0, DE, ADDRESS}, {0x7BED, 0, SP, ADDRESS},
			{0x43ED, 0, ADDRESS, BC}, {0x53ED, 0, ADDRESS, DE}, {0x73ED, 0, ADDRESS, SP}
		};
		extraTables[3] = pairRows(0x4AED, 0x1000, HL, new int[] {BC, DE, HL, SP});
		extraTables[5] = pairRows(0x42ED, 0x1000, HL, new int[] {BC, DE, HL, SP});
		extraTables[14] = new int[7][];
		extraTables[15] = new int[7][];
		for (int r = 0, n = 0; r < 8; r++)
		{
			if (r == 6) continue;
			extraTables[14][n] = new int[] {0x40ED + r * 0x800, 0, r, C_IND};
			extraTables[15][n++] = new int[] {0x41ED + r * 0x800, 0, C_IND, r};
		}
	}

	/**
	 * The row groups tried for each mnemonic code: base rows, Z80 rows, then the IX and IY rows.
	 */
	private static final int[][][][] groups = new int[32 + mnemonics.length][][][];
	static
	{
		for (int code = 0; code < groups.length; code++)
		{
			if (code >= 32 && code - 32 < singleOpcodes.length) continue;
			int[][] rows = (code < 32) ? operandTables[code] : z80Tables[code - 32 - singleOpcodes.length];
			if (rows == null) continue;
			int[][] extra = (code < 32 && extraTables[code] != null) ? extraTables[code] : new int[0][];
			groups[code] = new int[][][] {rows, extra, indexRows(rows, 0xDD, IX, IX_IND, IX_OFFSET), indexRows(rows, 0xFD, IY, IY_IND, IY_OFFSET)};
		}
	}

	/**
	 * RLC RRC RL RR SLA SRA SRL: CB, then the operation plus the register. CB 00 needs the
	 * minimum length 2.
	 */
	private static int[][] shiftRows(int operation)
	{
		int[][] rows = registerRows(0xCB + operation * 0x100, 0x100);
		for (int r = 0; r < rows.length; r++)
		{
			rows[r][1] = 2;
		}
		return rows;
	}

	/**
	 * BIT RES SET: the bit number is matched as a constant.
	 */
	private static int[][] bitRows(int operation)
	{
		int[][] rows = new int[64][];
		for (int b = 0; b < 8; b++)
		{
			for (int r = 0; r < 8; r++)
			{
				rows[b * 8 + r] = new int[] {0xCB + (operation + b * 8 + r) * 0x100, 2, CONSTANT | b, r};
			}
		}
		return rows;
	}

	/**
	 * The rows that use HL or (HL), with IX or IY instead behind the prefix. (HL) becomes (IX+d),
	 * whose offset byte follows the opcode, or follows CB before the operation byte; JP (HL)
	 * becomes JP (IX). EX DE,HL has no such form.
	 */
	private static int[][] indexRows(int[][] rows, int prefix, int register, int indirect, int offset)
	{
		int[][] indexed = new int[rows.length][];
		int n = 0;
		for (int i = 0; i < rows.length; i++)
		{
			int[] row = rows[i].clone();
			int opcode = row[0];
			boolean uses = false;
			if (opcode == 0xEB || opcode > 0xFF && (opcode & 0xFF) != 0xCB) continue;
			for (int k = 2; k < row.length; k++)
			{
				if (row[k] == 6)
				{
					row[k] = (opcode == 0xE9) ? indirect : offset;
					uses = true;
				}
				else if (row[k] == HL)
				{
					row[k] = register;
					uses = true;
				}
			}
			if (!uses) continue;
			row[0] = (opcode > 0xFF) ? prefix + 0xCB00 + ((opcode >>> 8) << 24) : prefix + (opcode << 8);
			indexed[n++] = row;
		}
		int[][] result = new int[n][];
		System.arraycopy(indexed, 0, result, 0, n);
		return result;
	}

	public final String[] getDescriptions()
	{
		String[] descriptionsBase = super.getDescriptions();

		String[] descriptions = new String[descriptionsBase.length + 1];
		System.arraycopy(descriptionsBase, 0, descriptions, 0, descriptionsBase.length);
		descriptions[descriptionsBase.length] = " + Z80 - ZilogMnemonic";
		return descriptions;
	}
	public final String getSyntaxMarker()
	{
		return "*ASZ\t";
	}
	public final String getTargetLine()
	{
		return "\ttgt=z80";
	}

	protected final boolean matchOperandType(int opType)
		throws ConverterException, IOException
	{
		if (groups[opType] != null) return matchOperandTables(groups[opType]);
		if (opType < 32) return super.matchOperandType(opType);
		return emitOpcode(singleOpcodes[opType - 32]);
	}

	protected final int mnemonicCode(String mnemonic)
	{
		int code;
		if ((code = super.mnemonicCode(mnemonic)) >= 0) return code;

		return ((code = indexOf(mnemonics, mnemonic)) >= 0) ? 32 + code : -1;
	}

	protected final int registerCode(String value)
	{
		String valueUC = value.toUpperCase();

		int code;
		if ((code = indexOf(registerNames, valueUC)) >= 0) return registerCodes[code];
		// (IX+d), (IX-d) and the same for IY
		if (isParenthesized(value, 0, value.length()))
		{
			String inner = value.substring(1, value.length() - 1).trim();
			String innerUC = inner.toUpperCase();
			String offset = inner.substring(Math.min(2, inner.length())).trim();
			if ((innerUC.startsWith("IX") || innerUC.startsWith("IY")) && (offset.startsWith("+") || offset.startsWith("-")))
			{
				return encodeOffset(offset, innerUC.startsWith("IX") ? IX_OFFSET : IY_OFFSET);
			}
		}
		return super.registerCode(value);
	}

	/**
	 * (IX) and (IY) stand for (IX+0) and (IY+0).
	 */
	protected final boolean matchExtra(int operand, int format)
	{
		return operand == IX_IND && format == IX_OFFSET || operand == IY_IND && format == IY_OFFSET;
	}
}
