package hal8999.convert.obj;

import hal8999.assembler.AssemblerBase;

/**
 * Assembler for the 8080 instructions, written in Zilog mnemonics.
 */
public final class I8080Processor extends AssemblerBase
{
	public final String getSyntaxMarker()
	{
		return "*ASZ\t";
	}
	public final String getTargetLine()
	{
		return "\ttgt=8080";
	}
}
