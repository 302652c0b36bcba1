/*
 * Base for all parsed tables. It reads a table's bytes into an int-per-byte array padded to a
 * 4-byte multiple, and it gives subclasses big-endian readers that advance the shared cursor pos.
 */
package hal8999.ttf;

import java.io.BufferedInputStream;
import java.io.IOException;

abstract class TableData
{
	int[] data;
	int pos;
	String name;
	int checksum;
	int offset; // pos in BufferedInputStream file
	int length; // real length

	private static String tagToString(int tag) {
		StringBuffer buffer = new StringBuffer();
		// Takes the low byte on each pass and inserts it at the front, so the highest byte ends up
		// as the first character.
		for (int i = 0; i < 4; i++) {
			buffer.insert(0, (char)(tag & 0xFF));
			tag >>>= 8;
		}
		return buffer.toString();
	}

	TableData(BufferedInputStream ttfIn, int tag, int checksum, int offset, int length) throws IOException
	{
		this.name = tagToString(tag);
		this.checksum = checksum;
		this.offset = offset;
		this.length = length;
		if (length < 0 || length > Integer.MAX_VALUE - 3)
			throw new IOException("table length out of range: " + length);
		// Rounds up to a multiple of 4, for example length 5 gives 8. The bytes past length are
		// still read from the stream, so it stays aligned for the next table, and they are then
		// zeroed.
		data = new int[((length + 3) / 4) << 2];
		for (int i = 0; i < data.length; i++)
			data[i] = ttfIn.read();
		for (int i = length; i < data.length; i++)
			data[i] = 0;
	}

	abstract boolean isRequired();

	void collectInfo(FontInfo fontInfo) {
	}

	protected final void skip(int count) {
		pos += count;
	}

	protected final int readByte() {
		return data[pos++];
	}

	protected final int readUShort() {
		return read(2);
	}

	protected final int readInt() {
		return read(4);
	}

	protected final int read(int byteCount) {
		int value = 0;
		for (int i = 0; i < byteCount; i++)
			value = (value << 8) | readByte();
		return value;
	}

	protected final int readShort() {
		int value = 0;
		for (int i = 0; i < 2; i++)
			value = (value << 8) | readByte();
		// Sign-extends 16 bits: 0xFFFE becomes 0x7FFE-0x8000 = -2.
		return (value & 0x7FFF) - (value & 0x8000);
	}

	protected final long readLong() {
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | readByte();
		return value;
	}

	int computeChecksum()
	{
		int logicalCheckSum = 0;
		// Sums big-endian 32-bit words with int wraparound, relying on data.length being a
		// multiple of 4.
		for (int i = 0; i < data.length; i += 4)
			logicalCheckSum += (data[i] << 24) | (data[i + 1] << 16) | (data[i + 2] << 8) | data[i + 3];
		return logicalCheckSum;
	}

	void printInfo(FontInfo fontInfo)
	{
	}
}
