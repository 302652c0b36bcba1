package hal8999.convert.obj;

import hal8999.assembler.Assembler;
import hal8999.ttf.ConverterException;

import java.io.IOException;

/**
 * Assembler for the National SC/MP. The program counter points at the last byte fetched, so a
 * memory reference to a label gets the displacement label-(pc+1), and a jump, whose target is
 * fetched after one more increment, label-(pc+2).
 */
public final class ScmpProcessor extends Assembler
{
	// operand types read by Assembler.matchForm
	private static final int BYTE		= 0x30000;
	private static final int JUMP		= 0x300000;	// label, from pc+2
	private static final int PC_OFFSET	= 0x200000;	// d(PC), or a label from pc+1
	private static final int P1_OFFSET	= 0x310000;	// d(P1); @d(P1) is 0x350000

	private static final String[] pointerNames = {"PC", "P1", "P2", "P3"};

	private static final String[] mnemonics =
	{
		"HALT", "XAE", "CCL", "SCL", "DINT", "IEN", "CSA", "CAS", "NOP", "SIO", "SR", "SRL", "RR", "RRL",
		"LDE", "ANE", "ORE", "XRE", "DAE", "ADE", "CAE",
		"LD", "ST", "AND", "OR", "XOR", "DAD", "ADD", "CAD", "ILD", "DLD",
		"LDI", "ANI", "ORI", "XRI", "DAI", "ADI", "CAI", "DLY",
		"JMP", "JP", "JZ", "JNZ", "XPAL", "XPAH", "XPPC"
	};
	private static final int[] opcodes =
	{
		0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x19, 0x1C, 0x1D, 0x1E, 0x1F,
		0x40, 0x50, 0x58, 0x60, 0x68, 0x70, 0x78,
		0xC0, 0xC8, 0xD0, 0xD8, 0xE0, 0xE8, 0xF0, 0xF8, 0xA8, 0xB8,
		0xC4, 0xD4, 0xDC, 0xE4, 0xEC, 0xF4, 0xFC, 0x8F,
		0x90, 0x94, 0x98, 0x9C, 0x30, 0x34, 0x3C
	};
	// the first code of each group in mnemonics
	private static final int MEMORY		= 21;
	private static final int INCREMENT	= 29;
	private static final int IMMEDIATE	= 31;
	private static final int JUMPS		= 39;
	private static final int POINTERS	= 43;

	/**
	 * Set while a memory reference reads its operands, so that a label becomes a displacement
	 * from pc+1.
	 */
	private boolean memoryReference;

	public final String[] getDescriptions()
	{
		String[] descriptionsBase = super.getDescriptions();

		String[] descriptions = new String[descriptionsBase.length + 1];
		System.arraycopy(descriptionsBase, 0, descriptions, 0, descriptionsBase.length);
		descriptions[descriptionsBase.length] = " + SC/MP";
		return descriptions;
	}
	public final String getSyntaxMarker()
	{
		return "*ASM\t";
	}
	public final String getTargetLine()
	{
		return "\ttgt=scmp";
	}

	protected final boolean matchOperandType(int opType)
		throws ConverterException, IOException
	{
		final int op = opcodes[opType];

		if (opType < MEMORY) return emitOpcode(op);
		if (opType >= IMMEDIATE && opType < JUMPS) return matchOperandTable(new int[][] {{op, 0, BYTE}});
		if (opType >= POINTERS) return matchOperandTable(new int[][] {{op, 0, 0}, {op + 1, 0, 1}, {op + 2, 0, 2}, {op + 3, 0, 3}});

		int[][] rows =
		{
			{op, 0, PC_OFFSET}, {op + 1, 0, P1_OFFSET}, {op + 2, 0, P1_OFFSET + 0x10000}, {op + 3, 0, P1_OFFSET + 0x20000},
			// auto-indexed, LD to CAD only
			{(opType < INCREMENT) ? op + 5 : -1, 0, P1_OFFSET + 0x40000}, {(opType < INCREMENT) ? op + 6 : -1, 0, P1_OFFSET + 0x50000},
			{(opType < INCREMENT) ? op + 7 : -1, 0, P1_OFFSET + 0x60000},
			{op, 0, JUMP}
		};
		memoryReference = opType < JUMPS;
		try
		{
			return matchOperandTable(rows);
		}
		finally
		{
			memoryReference = false;
		}
	}

	/**
	 * The index in mnemonics; -1 means the mnemonic is unknown here.
	 */
	protected final int mnemonicCode(String mnemonic)
	{
		return indexOf(mnemonics, mnemonic);
	}

	/**
	 * P0 to P3 (P0 also as PC) are 0 to 3. "d(Pn)" gives the type 0x30+n and "@d(Pn)" 0x34+n, with
	 * d in the low bits, except that d(PC) is PC_OFFSET; @d(PC) matches no row.
	 */
	protected final int registerCode(String value)
	{
		String valueUC = value.toUpperCase();

		for (int n = 0; n < 4; n++)
		{
			if (valueUC.equals(pointerNames[n]) || valueUC.equals("P" + n)) return n;
		}
		try
		{
			final int open = value.lastIndexOf('(');
			if (open >= 0 && value.endsWith(")"))
			{
				String pointer = valueUC.substring(open + 1, value.length() - 1).trim();
				for (int n = 0; n < 4; n++)
				{
					if (!pointer.equals(pointerNames[n]) && !pointer.equals("P" + n)) continue;

					boolean autoIndexed = value.startsWith("@");
					String displacement = value.substring(autoIndexed ? 1 : 0, open).trim();
					int type = (n == 0 && !autoIndexed) ? PC_OFFSET : JUMP + (autoIndexed ? 0x40000 : 0) + n * 0x10000;
					return resolveSymbol(displacement.length() == 0 ? "0" : displacement, type);
				}
			}
			if (!memoryReference) return 0x10000;

			final int offset = resolveSymbol("(" + value + ")-$-1", PC_OFFSET);
			if ((offset & 0x1000000) == 0 && (offset & 0xFFFF) > 127 && (offset & 0xFFFF) < 0xFF80)
			{
				throw new ConverterException("Offset Out of Range");
			}
			return offset;
		}
		catch (ConverterException e)
		{
			throw rethrow(e);
		}
	}
}
