package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * A table every TrueType font must hold, marked * in the dump.
 */
abstract class RequiredTable extends TableData
{
	RequiredTable(BufferedInputStream ttfIn, int tag, int checksum, int offset, int length) throws IOException {
		super(ttfIn, tag, checksum, offset, length);
	}

	@Override
	final boolean isRequired()
	{
		return true;
	}
}
