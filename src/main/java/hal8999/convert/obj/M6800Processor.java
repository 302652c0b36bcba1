package hal8999.convert.obj;

import hal8999.assembler.Assembler;
import hal8999.ttf.ConverterException;

import java.io.IOException;

/**
 * Assembler for the Motorola 6800. Words are stored high byte first. "#n" is immediate, "n,X"
 * indexed, and an address is direct when it is known and below 256, else extended.
 */
public final class M6800Processor extends Assembler
{
	private static final int X			= 1;

	// operand types read by Assembler.matchForm
	private static final int BYTE		= 0x30000;
	private static final int WORD		= 0x40000;
	private static final int RELATIVE	= 0x50000;
	private static final int IMMEDIATE	= 0x400000;
	private static final int IMMEDIATE8	= 0x410000;
	private static final int IMMEDIATE16 = 0x420000;
	private static final int DIRECT		= 0x430000;
	private static final int EXTENDED	= 0x440000;

	/**
	 * The groups in order: inherent, accumulator A (opcode of the immediate form), the same for
	 * B, 16-bit loads and compares, memory (opcode of the indexed form), branches.
	 */
	private static final String[] mnemonics =
	{
		"NOP", "TAP", "TPA", "INX", "DEX", "CLV", "SEV", "CLC", "SEC", "CLI", "SEI", "SBA", "CBA", "TAB", "TBA", "DAA", "ABA",
		"TSX", "INS", "PULA", "PULB", "DES", "TXS", "PSHA", "PSHB", "RTS", "RTI", "WAI", "SWI",
		"NEGA", "COMA", "LSRA", "RORA", "ASRA", "ASLA", "ROLA", "DECA", "INCA", "TSTA", "CLRA",
		"NEGB", "COMB", "LSRB", "RORB", "ASRB", "ASLB", "ROLB", "DECB", "INCB", "TSTB", "CLRB",
		"SUBA", "CMPA", "SBCA", "ANDA", "BITA", "LDAA", "STAA", "EORA", "ADCA", "ORAA", "ADDA",
		"SUBB", "CMPB", "SBCB", "ANDB", "BITB", "LDAB", "STAB", "EORB", "ADCB", "ORAB", "ADDB",
		"CPX", "LDS", "STS", "LDX", "STX",
		"NEG", "COM", "LSR", "ROR", "ASR", "ASL", "ROL", "DEC", "INC", "TST", "CLR", "JMP", "JSR",
		"BRA", "BHI", "BLS", "BCC", "BCS", "BNE", "BEQ", "BVC", "BVS", "BPL", "BMI", "BGE", "BLT", "BGT", "BLE", "BSR"
	};
	private static final int[] opcodes =
	{
		0x01, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x16, 0x17, 0x19, 0x1B,
		0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x39, 0x3B, 0x3E, 0x3F,
		0x40, 0x43, 0x44, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4C, 0x4D, 0x4F,
		0x50, 0x53, 0x54, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x5C, 0x5D, 0x5F,
		0x80, 0x81, 0x82, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8A, 0x8B,
		0xC0, 0xC1, 0xC2, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xCB,
		0x8C, 0x8E, 0x8F, 0xCE, 0xCF,
		0x60, 0x63, 0x64, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6C, 0x6D, 0x6F, 0x6E, 0xAD,
		0x20, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F, 0x8D
	};
	// the first code of each group in mnemonics
	private static final int ACCUMULATOR	= 51;
	private static final int INDEX			= 73;
	private static final int MEMORY			= 78;
	private static final int BRANCH			= 91;

	public final String[] getDescriptions()
	{
		String[] descriptionsBase = super.getDescriptions();

		String[] descriptions = new String[descriptionsBase.length + 1];
		System.arraycopy(descriptionsBase, 0, descriptions, 0, descriptionsBase.length);
		descriptions[descriptionsBase.length] = " + 6800";
		return descriptions;
	}
	public final String getSyntaxMarker()
	{
		return "*ASM\t";
	}
	public final String getTargetLine()
	{
		return "\ttgt=6800";
	}

	protected final int lowByte(int word)
	{
		return (word >>> 8) & 0xFF;
	}
	protected final int highByte(int word)
	{
		return word & 0xFF;
	}
	// the first byte of an unresolved word is its high byte
	protected final String getLongMediumSuffix(boolean isStore)
	{
		return " h";
	}
	protected final String getHighLowSuffix(boolean high)
	{
		return " l";
	}

	/**
	 * For the accumulator and 16-bit groups the opcode is the immediate one, and direct, indexed
	 * and extended follow at +0x10, +0x20 and +0x30. Stores have no immediate form, and JSR
	 * (indexed 0xAD) is the one memory instruction with other than +0x10 to extended.
	 */
	protected final boolean matchOperandType(int opType)
		throws ConverterException, IOException
	{
		final int op = opcodes[opType];

		if (opType < ACCUMULATOR) return emitOpcode(op);
		if (opType >= BRANCH) return matchOperandTable(new int[][] {{op, 0, RELATIVE}});
		if (opType >= MEMORY)
		{
			return matchOperandTable(new int[][] {{op, 0, BYTE, X}, {(op == 0xAD) ? 0xBD : op + 0x10, 0, WORD}});
		}

		final boolean store = (op & 0x0F) == 0x07 || (op & 0x0F) == 0x0F;
		final int immediate = (opType >= INDEX && !store) ? IMMEDIATE16 : IMMEDIATE8;
		return matchOperandTable(new int[][]
		{
			{store ? -1 : op, 0, immediate}, {op + 0x10, 0, DIRECT}, {op + 0x20, 0, BYTE, X}, {op + 0x30, 0, EXTENDED}
		});
	}

	/**
	 * The index in mnemonics; -1 means the mnemonic is unknown here.
	 */
	protected final int mnemonicCode(String mnemonic)
	{
		return indexOf(mnemonics, mnemonic);
	}

	/**
	 * X is 1; "#n" is IMMEDIATE with its value in the low bits.
	 */
	protected final int registerCode(String value)
	{
		if (value.equalsIgnoreCase("X")) return X;
		if (value.startsWith("#"))
		{
			try
			{
				return resolveSymbol(value.substring(1), IMMEDIATE);
			}
			catch (ConverterException e)
			{
				throw rethrow(e);
			}
		}
		return 0x10000;
	}
}
