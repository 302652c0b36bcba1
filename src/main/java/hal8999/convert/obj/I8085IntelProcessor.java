/*
 * Extends the Intel-mnemonic 8080 assembler with the 8085 instructions. mnemonicCode tries the
 * base mnemonics first and maps the extra names to codes 128 to 139; matchOperandType turns those
 * codes into opcodes or one-row operand tables and hands any other code to the base class.
 */
package hal8999.convert.obj;

import hal8999.ttf.ConverterException;

import java.io.IOException;

/**
 * Assembler for the 8085 instructions, written in Intel mnemonics.
 */
public final class I8085IntelProcessor extends I8080IntelProcessor
{
	/**
	 * Each table holds one row: LDHI and LDSI take a byte operand, JNX5 and JX5 a word.
	 */
	private static final int[][] ldhiOperands	= {{0x28, 8, BYTE}};
	private static final int[][] ldsiOperands	= {{0x38, 8, BYTE}};
	private static final int[][] jnx5Operands	= {{0xDD, 8, WORD}};
	private static final int[][] jx5Operands	= {{0xFD, 8, WORD}};

	public final String[] getDescriptions()
	{
		String[] descriptionsBase = super.getDescriptions();

		// Adds one label after the base ones, so the list ends with " + 8080 - IntelMnemonic" then
		// " + 8085 - IntelMnemonic".
		String[] descriptions = new String[descriptionsBase.length + 1];
		System.arraycopy(descriptionsBase, 0, descriptions, 0, descriptionsBase.length);
		descriptions[descriptionsBase.length] = " + 8085 - IntelMnemonic";
		return descriptions;
	}
	public final String getTargetLine()
	{
		return "\ttgt=8085";
	}

	/**
	 * Codes from 128 up are the 8085's; the rest go to the base class.
	 */
	protected final boolean matchOperandType(int opType)
		throws ConverterException, IOException
	{
		// Codes 128 to 139 come only from this class's mnemonicCode, so the base operand tables
		// are never indexed with them.
		switch (opType)
		{
			case 128:	return emitOpcode(0x20);			// RIM
			case 129:	return emitOpcode(0x30);			// SIM
			case 130:	return emitInstruction(0x08, true);	// DSUB
			case 131:	return emitInstruction(0x10, true);	// ARHL
			case 132:	return emitInstruction(0x18, true);	// RDEL
			case 133:	return matchOperandTable(ldhiOperands);	// LDHI
			case 134:	return matchOperandTable(ldsiOperands);	// LDSI
			case 135:	return emitInstruction(0xD9, true);	// SHLX
			case 136:	return emitInstruction(0xED, true);	// LHLX
			case 137:	return matchOperandTable(jnx5Operands);	// JNX5
			case 138:	return matchOperandTable(jx5Operands);	// JX5
			case 139:	return emitInstruction(0xCB, true);	// RSTV
		}
		return super.matchOperandType(opType);
	}
	/**
	 * JNK and JK are other names of JNX5 and JX5.
	 */
	protected final int mnemonicCode(String mnemonic)
	{
		int code;
		// Base names are checked first, so an 8085 name only applies when the base lookup returns
		// -1.
		if ((code = super.mnemonicCode(mnemonic)) >= 0) return code;

		if (mnemonic.equals("RIM"))		return 128;
		if (mnemonic.equals("SIM"))		return 129;
		if (mnemonic.equals("DSUB"))	return 130;
		if (mnemonic.equals("ARHL"))	return 131;
		if (mnemonic.equals("RDEL"))	return 132;
		if (mnemonic.equals("LDHI"))	return 133;
		if (mnemonic.equals("LDSI"))	return 134;
		if (mnemonic.equals("SHLX"))	return 135;
		if (mnemonic.equals("LHLX"))	return 136;
		if (mnemonic.equals("JNX5"))	return 137;
		if (mnemonic.equals("JNK"))		return 137;
		if (mnemonic.equals("JX5"))		return 138;
		if (mnemonic.equals("JK"))		return 138;
		if (mnemonic.equals("RSTV"))	return 139;

		// An unknown mnemonic gives -1, the same as in the base class.
		return -1;
	}
}
