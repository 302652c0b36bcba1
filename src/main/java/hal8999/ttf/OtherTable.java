package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Any table the dumper does not read: only its directory entry and checksum are printed.
 */
final class OtherTable extends TableData
{
	OtherTable(BufferedInputStream ttfIn, int tag, int checksum, int offset, int length) throws IOException {
		super(ttfIn, tag, checksum, offset, length);
	}

	@Override
	final boolean isRequired()
	{
		return false;
	}
}
