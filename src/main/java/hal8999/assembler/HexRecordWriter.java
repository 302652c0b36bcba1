/*
 * Writes a memory image, indexed by address with negative entries for unused addresses, in a
 * format chosen by number: 1 a TK-80/BS binary with address header, 2 Intel HEX, 3 Motorola
 * S-records, anything else raw bytes. getExtension maps the same numbers to file extensions. Both
 * text formats walk each run of defined bytes, splitting it into records of at most 16 bytes, and
 * finish with a fixed end record. write converts nothing: a thrown IOException escapes through
 * rethrow without being declared.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;

public final class HexRecordWriter {
	private static final int HEX_DIGITS[] = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	/**
	 * Intel end-of-file record (type 01, zero length, check byte FF).
	 */
	private static final int INTEL_END_RECORD[] = {
		':', '0','0','0','0','0','0','0','1','F','F', '\r','\n'
	};
	/**
	 * S9 termination record with address 0100; its check byte FB is ~(03+01+00) & 0xFF.
	 */
	private static final int MOTOROLA_END_RECORD[] = {
		'S', '9','0','3','0','1','0','0','F','B', '\r','\n'
	};
	private static final String FILE_EXTENSIONS[] = {
		".raw", ".bin", ".hex", ".mot"
	};
	
	
	/**
	 * Indexes the table directly, so only 0–3 are valid here, unlike write, which maps other
	 * numbers to raw output.
	 */
	public static String getExtension(int _hexFileType) {
		return FILE_EXTENSIONS[_hexFileType];
	}
	
	public static void write(BufferedOutputStream _output,int[] _machineCodes,int _hexFileType) {
		try {
			switch (_hexFileType) {
			case 1:
				writeTK80BS_TXT(_output,_machineCodes);
				break;
			case 2:
				writeIntelHex(_output,_machineCodes);
				break;
			case 3:
				writeMotorolaSrec(_output,_machineCodes);
				break;
			default:
				writeRaw(_output,_machineCodes);
			}
		} catch (Throwable thrown) {
			// IOException を宣言せずにそのまま呼び出し元へ送出する
			throw rethrow(thrown);
		}
	}
	
	
	/**
	 * Leading unused entries are skipped, gaps are filled with zeros, and trailing unused entries
	 * are dropped, since zeros are written only before a later defined byte: [-1,5,-1,-1,7,-1]
	 * gives 05 00 00 07.
	 */
	private static void writeRaw(BufferedOutputStream _output,int[] _machineCodes) throws IOException {
		int machineCodes_LftPtr = 0;
		
		// GO PAST THE EMPTY CHUNK
		for (; machineCodes_LftPtr < _machineCodes.length && _machineCodes[machineCodes_LftPtr] < 0; machineCodes_LftPtr++) {}
		
		int zeroCount = 0; // 未出力の空き領域のバイト数 (0 で埋める)
		for (; machineCodes_LftPtr < _machineCodes.length; ) {
			int machineCode;
			if ((machineCode = _machineCodes[machineCodes_LftPtr++]) < 0) {
				zeroCount += 1;
				continue;
			}
			
			while (zeroCount > 0) {
				_output.write(0);
				if (--zeroCount <= 0) break;
			}
			
			_output.write(machineCode);
		}
	}
	
	private static void writeTK80BS_TXT(BufferedOutputStream _output,int[] _machineCodes) throws IOException {
		String ranges = null; // 連続領域の一覧 ("開始-終了")
		int machineCodes_LftPtr = 0;
		
		// GO PAST THE EMPTY CHUNK
		for (; machineCodes_LftPtr < _machineCodes.length && _machineCodes[machineCodes_LftPtr] < 0; machineCodes_LftPtr++) {}
		
		// CHUNK CHARACTERS
		int startAddr = machineCodes_LftPtr;
		// Ends as the address of the last defined byte; stays -1 when none is defined.
		int endAddr = -1;
		int head = -1;
		while (machineCodes_LftPtr < _machineCodes.length) {
			if (_machineCodes[machineCodes_LftPtr++] >= 0) {
				if (head == -1) {
					head = machineCodes_LftPtr - 1;
				}
				continue;
			}
			if (head >= 0) {
				// Minus 2 because the pointer has already moved past the unused entry that ended
				// the run.
				endAddr = machineCodes_LftPtr - 2;
				if (ranges == null) {
					ranges = ByteUtil.toHex(head,2) + "-" + ByteUtil.toHex(endAddr,2);
				} else {
					ranges = ranges + "," + ByteUtil.toHex(head,2) + "-" + ByteUtil.toHex(endAddr,2);
				}
				head = -1;
			}
		}
		if (head >= 0) {
			endAddr = machineCodes_LftPtr - 1;
			if (ranges == null) {
				ranges = ByteUtil.toHex(head,2) + "-" + ByteUtil.toHex(endAddr,2);
			} else {
				ranges = ranges + "," + ByteUtil.toHex(head,2) + "-" + ByteUtil.toHex(endAddr,2);
			}
		}
		
		// An image with no defined byte yields the header 00 00 00 00 and no data.
		if (endAddr == -1) {
			startAddr = 0;
		}
		endAddr++;
		
		// HEADER: START_ADDRESS(LO,HI), END_ADDRESS+1(LO,HI)
		_output.write(startAddr & 0xFF);
		_output.write(startAddr >>> 8);
		_output.write(endAddr & 0xFF);
		_output.write(endAddr >>> 8);
		
		// 空き領域は 0 で埋める
		for (int i=startAddr; i < endAddr; i++) {
			int machineCode = _machineCodes[i];
			_output.write(machineCode < 0 ? 0 : machineCode);
		}
	}
	
	private static void writeIntelHex(BufferedOutputStream _output,int[] _machineCodes) throws IOException {
		int machineCodes_RgtPtr = 0;
		while (machineCodes_RgtPtr < _machineCodes.length) {
			// GO PAST THE EMPTY CHUNK
			if (_machineCodes[machineCodes_RgtPtr++] < 0) continue;
			
			// CHUNK CHARACTERS
			int head = machineCodes_RgtPtr - 1;
			for (; machineCodes_RgtPtr < _machineCodes.length && _machineCodes[machineCodes_RgtPtr] >= 0; machineCodes_RgtPtr++) {}
			
			int cnt;
			for (int len = machineCodes_RgtPtr - head; len > 0; len -= cnt) {
				cnt = len;
				// Long runs are cut at 16-byte address boundaries: a run 0x8005–0x8024 gives
				// records of 11, 16 and 5 bytes at 0x8005, 0x8010 and 0x8020.
				if (len > 16) cnt = 16 - (head & 0x000F);
				
				// INTEL-HEX FORMAT: [':', DATA_LENGTH(2chars), START_ADDRESS(4chars), RECORD_TYPE("00"), DATA(DATA_LENGTH*2chars), CHECK_DIGIT(2chars), "\r\n"]
				_output.write(':');
				_output.write(HEX_DIGITS[cnt >>> 4]);
				_output.write(HEX_DIGITS[cnt & 0x0F]);
				int checksum = cnt;
				int adrHi = head >>> 8;
				_output.write(HEX_DIGITS[adrHi >>> 4]);
				_output.write(HEX_DIGITS[adrHi & 0x0F]);
				checksum += adrHi;
				int adrLo = head & 0xFF;
				_output.write(HEX_DIGITS[adrLo >>> 4]);
				_output.write(HEX_DIGITS[adrLo & 0x0F]);
				checksum += adrLo;
				
				_output.write('0');
				_output.write('0');
				for (int i=0; i < cnt; i++) {
					// head advances with each byte, so it already holds the next record's address.
					int m = _machineCodes[head++];
					_output.write(HEX_DIGITS[m >>> 4]);
					_output.write(HEX_DIGITS[m & 0x0F]);
					checksum += m;
				}
				
				// Two's complement makes all record bytes, including the check byte, sum to zero
				// modulo 256.
				int checksum_hex = -checksum & 0xFF;
				_output.write(HEX_DIGITS[checksum_hex >>> 4]);
				_output.write(HEX_DIGITS[checksum_hex & 0x0F]);
				
				_output.write('\r');
				_output.write('\n');
			}
		}
		
		for (int i=0; i < INTEL_END_RECORD.length; i++) {
			_output.write(INTEL_END_RECORD[i]);
		}
	}
	
	private static void writeMotorolaSrec(BufferedOutputStream _output,int[] _machineCodes) throws IOException {
		int machineCodes_RgtPtr = 0;
		while (machineCodes_RgtPtr < _machineCodes.length) {
			// GO PAST THE EMPTY CHUNK
			if (_machineCodes[machineCodes_RgtPtr++] < 0) continue;
			
			// CHUNK CHARACTERS
			int head = machineCodes_RgtPtr - 1;
			for (; machineCodes_RgtPtr < _machineCodes.length && _machineCodes[machineCodes_RgtPtr] >= 0; machineCodes_RgtPtr++) {}
			
			int cnt;
			for (int len = machineCodes_RgtPtr - head; len > 0; len -= cnt) {
				cnt = len;
				if (len > 16) cnt = 16 - (head & 0x000F);
				
				// MOTOROLA S-RECORD FORMAT: ['S', '1', BYTE_COUNT(2chars), START_ADDRESS(4chars), DATA(DATA_LENGTH*2chars), CHECK_DIGIT(2chars), "\r\n"]
				_output.write('S');
				_output.write('1');
				// The S1 count also covers the two address bytes and the check byte, e.g. 16 data
				// bytes give 0x13.
				int byteCount = cnt + 3; // ADDRESS(2) + CHECKSUM(1)
				_output.write(HEX_DIGITS[byteCount >>> 4]);
				_output.write(HEX_DIGITS[byteCount & 0x0F]);
				int checksum = byteCount;
				int adrHi = head >>> 8;
				_output.write(HEX_DIGITS[adrHi >>> 4]);
				_output.write(HEX_DIGITS[adrHi & 0x0F]);
				checksum += adrHi;
				int adrLo = head & 0xFF;
				_output.write(HEX_DIGITS[adrLo >>> 4]);
				_output.write(HEX_DIGITS[adrLo & 0x0F]);
				checksum += adrLo;
				
				for (int i=0; i < cnt; i++) {
					int m = _machineCodes[head++];
					_output.write(HEX_DIGITS[m >>> 4]);
					_output.write(HEX_DIGITS[m & 0x0F]);
					checksum += m;
				}
				
				// S-records use the one's complement of the byte sum, not the negation used for
				// Intel HEX.
				int checksum_hex = ~checksum & 0xFF;
				_output.write(HEX_DIGITS[checksum_hex >>> 4]);
				_output.write(HEX_DIGITS[checksum_hex & 0x0F]);
				
				_output.write('\r');
				_output.write('\n');
			}
		}
		
		for (int i=0; i < MOTOROLA_END_RECORD.length; i++) {
			_output.write(MOTOROLA_END_RECORD[i]);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
