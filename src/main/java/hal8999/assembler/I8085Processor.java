/*
 * Extends the base assembler's Zilog-style syntax with the 8085's extra instructions and operands.
 * mnemonicCode maps each added mnemonic to a code from 32 to 45 once the base class has declined
 * it. matchOperandType turns those codes into emitted opcodes or operand-table matches.
 * registerCode supplies the condition names and the HL/SP-plus-offset operands those tables refer
 * to. Codes 1, 4, 17 and 31 switch to tables that pair the inherited table with 8085-only rows,
 * and all other codes go to the superclass.
 */
package hal8999.assembler;

import hal8999.ttf.ConverterException;

import java.io.IOException;

/**
 * Assembler for the 8085 instructions, written in Zilog mnemonics.
 */
public final class I8085Processor extends AssemblerBase
{
	/**
	 * Each {inherited, added} pair goes to matchOperandTables. The added rows reuse the 0x140000
	 * and 0x150000 codes that registerCode returns for HL and SP offsets, and the DE_IND rows use
	 * 217 and 237, the values emitted for SHLX and LHLX.
	 */
	private static final int[][][] loadOperands			= {loadOperandTable, {{40,8,DE,0x140000},{40,10,DE,HL},{56,8,DE,0x150000},{56,10,DE,SP},{217,8,DE_IND,HL},{237,8,HL,DE_IND}}};
	private static final int[][][] arithmeticOperands	= {arithmeticOperandTable, {{8,8,BC}}};
	/**
	 * The third value, 40 or 41, equals the register code for NX/NX5 (0x28) or X/X5 (0x29), and
	 * the restart row's 42 equals V (0x2A).
	 */
	private static final int[][][] jumpOperands			= {jumpOperandTable, {{221,8,40,WORD},{253,8,41,WORD}}};
	private static final int[][][] restartOperands		= {restartOperandTable, {{203,8,42}}};

	/**
	 * SRA with HL and RL with DE carry 16 and 24, the same values emitted for ARHL and RDEL.
	 */
	private static final int[][] sraOperands	= {{16,8,HL}};
	private static final int[][] rlOperands		= {{24,8,DE}};
	private static final int[][] ldhiOperands	= {{40,8,BYTE}};
	private static final int[][] ldsiOperands	= {{56,8,BYTE}};
	private static final int[][] jnx5Operands	= {{221,8,WORD}};
	private static final int[][] jx5Operands	= {{253,8,WORD}};

	public final String[] getDescriptions()
	{
		String[] descriptionsBase = super.getDescriptions();

		// Builds a new array one slot longer than the base list, with the 8085 line placed last.
		String[] descriptions = new String[descriptionsBase.length + 1];
		for (int i = 0 ; i < descriptionsBase.length ; i++)
		{
			descriptions[i] = descriptionsBase[i];
		}
		descriptions[descriptionsBase.length] = " + 8085 - ZilogMnemonic : Rev.1b";
		return descriptions;
	}
	public final String getSyntaxMarker()
	{
		return "*ASZ\t";
	}
	public final String getTargetLine()
	{
		return "\ttgt=8085";
	}

	protected final boolean matchOperandType(int opType)
		throws ConverterException, IOException
	{
		switch (opType)
		{
			case 1:		return matchOperandTables(loadOperands);
			case 4:		return matchOperandTables(arithmeticOperands);
			case 17:	return matchOperandTables(jumpOperands);

			case 31:	return matchOperandTables(restartOperands);

			case 32:	return emitOpcode(0x20);			// RIM
			case 33:	return emitOpcode(0x30);			// SIM
			case 34:	return emitInstruction(8, true);	// DSUB
			case 35:	return emitInstruction(16, true);	// ARHL
			case 36:	return emitInstruction(24, true);	// RDEL
			case 37:	return matchOperandTable(ldhiOperands);	// LDHI
			case 38:	return matchOperandTable(ldsiOperands);	// LDSI
			case 39:	return emitInstruction(217, true);	// SHLX
			case 40:	return emitInstruction(237, true);	// LHLX
			case 41:	return matchOperandTable(jnx5Operands);	// JNX5
			case 42:	return matchOperandTable(jx5Operands);	// JX5
			case 43:	return emitInstruction(203, true);	// RSTV

			case 44:	return matchOperandTable(sraOperands);	// SRA
			case 45:	return matchOperandTable(rlOperands);	// RL
		}
		return super.matchOperandType(opType);
	}
	protected final int mnemonicCode(String mnemonic)
	{
		int code;
		// Base mnemonics are checked first, so a name known to both keeps its base code; the
		// comparison here is case-sensitive, unlike in registerCode.
		if ((code = super.mnemonicCode(mnemonic)) >= 0) return code;

		if (mnemonic.equals("SRA"))		return 44;
		if (mnemonic.equals("RL"))		return 45;
		if (mnemonic.equals("RIM"))		return 32;
		if (mnemonic.equals("SIM"))		return 33;
		if (mnemonic.equals("DSUB"))	return 34;
		if (mnemonic.equals("ARHL"))	return 35;
		if (mnemonic.equals("RDEL"))	return 36;
		if (mnemonic.equals("LDHI"))	return 37;
		if (mnemonic.equals("LDSI"))	return 38;
		if (mnemonic.equals("SHLX"))	return 39;
		if (mnemonic.equals("LHLX"))	return 40;
		if (mnemonic.equals("JNX5"))	return 41;
		if (mnemonic.equals("JX5"))		return 42;
		if (mnemonic.equals("RSTV"))	return 43;

		return -1;
	}
	protected final int registerCode(String value)
	{
		String valueUC;

		valueUC = value.toUpperCase();
		// NX and NX5 are aliases with one code, as are X and X5.
		if (valueUC.equals("NX"))		return 0x28;
		if (valueUC.equals("X"))		return 0x29;
		if (valueUC.equals("NX5"))		return 0x28;
		if (valueUC.equals("X5"))		return 0x29;
		if (valueUC.equals("V"))		return 0x2A;

		// Example: "HL + 4" passes isOffsetExpression, so encodeOffset receives " + 4" from the
		// original-case text, with base 0x140000. Plain "HL" has nothing after the name and falls
		// through to the base class.
		if (valueUC.startsWith("HL") && isOffsetExpression(valueUC))
		{
			return encodeOffset(value.substring(2), 0x140000);
		}
		if (valueUC.startsWith("SP") && isOffsetExpression(valueUC))
		{
			return encodeOffset(value.substring(2), 0x150000);
		}
		return super.registerCode(value);
	}

	// true when the first non-blank character after the register name is a sign
	private static boolean isOffsetExpression(String expression)
	{
		int i;
		int size;
		char c;

		// Scanning starts at index 2, just past the two-letter HL or SP prefix.
		size = expression.length();
		i = 2;
		while (i < size)
		{
			c = expression.charAt(i++);
			if (c == ' ' || c == '\t') continue;
			if (c == '+' || c == '-')
			{
				return true;
			}
			// Any other first non-blank character means no offset follows the register name.
			return false;
		}
		return false;
	}
}
