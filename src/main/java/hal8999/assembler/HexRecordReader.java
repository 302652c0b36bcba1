/*
 * Checks colon-prefixed hex record text read one byte at a time, echoing each line into rawText
 * (prefixed with its stream position) and collecting diagnostics in message, which flushLine
 * prints side by side and then clears. parseRecord is given a line's first byte, already read, and
 * returns the first byte of the following line, or -1 at end of stream, so its result feeds the
 * next call. Hex pairs go through readHexByte, decodeByte and decodeNibble, which return 0–255, -1
 * at end of stream or -2 for a non-hex digit. Each decoded field is subtracted from a running
 * checksum.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class HexRecordReader {
	/**
	 * Indexed by a nibble to give that digit's character code, so diagnostics can show the codes a
	 * correct digit pair would have.
	 */
	private static final int HEX_DIGITS[] = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};
	
	private BufferedInputStream input;
	/**
	 * When 1, a record with a zero byte count is accepted as an end record and no checksum is
	 * read.
	 */
	private int variant; // 1:TK-80/BS
	/**
	 * Index of the last byte read; starts at -1 so the first byte read is position 0.
	 */
	private int pos;
	private int lineCount;
	/**
	 * Echo of the current line: CR and LF appear as <hh>, a non-hex digit as '?', and end of
	 * stream as [EOF].
	 */
	private StringBuffer rawText;
	/**
	 * Errors begun by beginError leave an open "(" that a later ")" or beginError closes.
	 */
	private StringBuffer message;
	/**
	 * Both characters of the last decoded pair, kept so decodeByte can report their codes.
	 */
	private int[] lastDigits;
	
	
	public HexRecordReader(BufferedInputStream _input,int _variant) {
		input = _input; variant = _variant;
		pos = -1;
		rawText = new StringBuffer();
		message = new StringBuffer();
		lastDigits = new int[2];
	}
	
	public final int parseRecord(int _firstByte) throws IOException {
		appendLinePrefix();
		
		// CR / LF を読み飛ばす
		int firstByte = _firstByte;
		{
			// Consumes CR, LF or CRLF; a CR not followed by LF counts as a line by itself, is
			// flushed, and the byte after it is tested again.
			for (;;) {
				boolean flgCR = false;
				if (firstByte == '\r') {
					appendRawChar(firstByte); flgCR = true;
					if ((firstByte=read())==-1) break; // EOF
				}
				if (firstByte == '\n') {
					appendRawChar(firstByte); lineCount++;
					break;
				}
				if (flgCR == false) {
					break; // line_stream 終端
				}
				
				// CR のみの行: 1行として出力し、同じ文字で判定を続ける
				lineCount++; flushLine();
				appendLinePrefix();
			}
		}
		if (firstByte == -1) return firstByte; // EOF
		
		if (firstByte == '\n') {
			// 空行
			return read();
		}
		
		// コロンセパレータをチェック
		if (firstByte != ':') {
			// TK-80/BS <filename>
			{
				// A line not starting with ':' is copied as text up to its terminator and only
				// earns a warning.
				for (;;) {
					boolean flgCR = false;
					if (firstByte == '\r') {
						appendRawChar(firstByte); flgCR = true;
						if ((firstByte=read()) == -1) break; // EOF
					}
					if (firstByte == '\n') {
						appendRawChar(firstByte); lineCount++;
						firstByte=read(); break;
					}
					if (flgCR == true) {
						lineCount++;
						break;
					}
					
					rawText.append((char)firstByte);
					
					firstByte = read();
					if (firstByte == -1) break;
				}
				message.append("WARNING : TK-80/BS <filename>");
			}
			return firstByte;
		}
		rawText.append((char)firstByte);
		
		// BYTE_COUNT
		int byteCount;
		// A bad byte count means the record length is unknown, so the rest of the line is read
		// pair by pair and each bad pair is reported.
		if ((byteCount = decodeByte(read(),"*ERROR* : ByteCountError (")) < 0) {
			if (byteCount == -1) return byteCount; // EOF
			
			// 1レコード行の終端まで読み飛ばす
			{
				int len = 0;
				final int start = message.length();
				StringBuffer err_msg = new StringBuffer();
				for (;;) {
					boolean flgCR = false;
					if ((firstByte=read()) <= 0) return firstByte; // EOF or NUL
					
					if (firstByte == '\r') {
						appendRawChar(firstByte); flgCR = true;
						if ((firstByte=read()) == -1) return firstByte; // EOF
					}
					if (firstByte == '\n') {
						appendRawChar(firstByte);
						
						// err_msg と message を連結する
						int err_char = Math.max(len - 8, 0) / 2;
						err_msg.append(") -> ").append(ByteUtil.toHex(err_char,1)).append("[0x")
						.append(ByteUtil.toHex(HEX_DIGITS[err_char >>> 4],1)).append(',')
						.append("0x").append(ByteUtil.toHex(HEX_DIGITS[err_char & 0x0F],1)).append(']');
						
						if (message.length() == start) {
							message.insert(start,(Object)err_msg);
						} else { // 複数行にわたる
							// Later errors began with ")" at start; the suggestion is placed after
							// that ")", the ")" is removed, and the last error is closed.
							message.insert(start + 1,(Object)err_msg);
							message.delete(start,start + 1);
							message.append(')');
						}
						
						lineCount++;
						return read();
					}
					if (flgCR == true) { lineCount++; break; } // CR のみで行終端
					
					// UNEXPECTED CHAR.
					if ((firstByte = decodeByte(firstByte,"*ERROR* : UnExpectedChar (")) == -1) break; // EOF
					len += 2;
				}
			}
			return firstByte;
		}
		
		// Masking the negated sum to 8 bits gives the expected check byte: for :0300300002337A1E
		// the bytes sum to 0xE2 and -0xE2 & 0xFF = 0x1E.
		int checkSum = -byteCount;
		// Number of bad bytes; they are left out of checkSum so the checksum can still be used to
		// suggest a value.
		int err = 0;
		
		// START_ADDRESS_HI
		int startAddrHi;
		if ((startAddrHi = readHexByte()) < 0) {
			if (startAddrHi == -1) return startAddrHi; // EOF
			
			err++;
		} else {
			checkSum -= startAddrHi;
		}
		
		// START_ADDRESS_LO
		int startAddrLo;
		if ((startAddrLo = readHexByte()) < 0) {
			if (startAddrLo == -1) return startAddrLo; // EOF
			
			err++;
		} else {
			checkSum -= startAddrLo;
		}
		
		// RECORD_TYPE
		int recordType;
		if ((recordType = readHexByte()) < 0) {
			if (recordType == -1) return recordType; // EOF
			
			err++;
		} else {
			checkSum -= recordType;
		}
		
		// CODE_SEGMENT
		for (int i=0; i < byteCount; i++) {
			int cs;
			if ((cs = readHexByte()) < 0) {
				if (cs == -1) return cs; // EOF
				
				err++;
			} else {
				checkSum -= cs;
			}
		}
		checkSum &= 0xFF;
		
		if (byteCount == 0 && variant == 1) { // TK-80/BS <END REC.>
			appendError("WARNIMG : TK-80/BS <END REC.>");
			return read();
		}
		
		// CHECK_SUM
		int checkSum_hex;
		if ((checkSum_hex = readHexByte()) < 0) {
			if (checkSum_hex == -1) return checkSum_hex; // EOF
			
			err++;
			// With one error, the bad field is the checksum itself, so the computed checksum is
			// offered as its value.
			if (err == 1) {
				message.append(") -> ").append(ByteUtil.toHex(checkSum,1)).append("[0x")
				.append(ByteUtil.toHex(HEX_DIGITS[checkSum >>> 4],1)).append(',')
				.append("0x").append(ByteUtil.toHex(HEX_DIGITS[checkSum & 0x0F],1)).append(']');
			} else {
				message.append(')');
			}
		} else {
			if (err > 0) { // 途中のバイトにエラーあり
				if (err == 1) {
					// The value the single bad byte needs for the record to balance: in the
					// example above with 0x33 unreadable, checkSum is 0x51 and 0x51 - 0x1E = 0x33.
					int chk_neg = (checkSum - checkSum_hex) & 0xFF;
					message.append(") -> ").append(ByteUtil.toHex(chk_neg,1)).append("[0x")
					.append(ByteUtil.toHex(HEX_DIGITS[chk_neg >>> 4],1)).append(',')
					.append("0x").append(ByteUtil.toHex(HEX_DIGITS[chk_neg & 0x0F],1)).append(']');
				} else {
					message.append(')');
				}
			} else if (checkSum != checkSum_hex) {
				// pos-1 is the position of the checksum's first digit, since pos points at its
				// second.
				message.append("*ERROR* : CheckSUM Error (")
				.append(ByteUtil.toHex(pos-1,3)).append(':').append(ByteUtil.toHex(checkSum_hex,1))
				.append("[0x").append(ByteUtil.toHex(HEX_DIGITS[checkSum_hex >>> 4],1)).append(',')
				.append("0x").append(ByteUtil.toHex(HEX_DIGITS[checkSum_hex & 0x0F],1))
				.append(']').append(") != ").append(ByteUtil.toHex(checkSum,1)).append("[0x")
				.append(ByteUtil.toHex(HEX_DIGITS[checkSum >>> 4],1)).append(',')
				.append("0x").append(ByteUtil.toHex(HEX_DIGITS[checkSum & 0x0F],1)).append(']');
			}
		}
		
		
		// EOL_CHAR(S)
		// UNIX : LF  : 0x0A
		// DOS  : CRLF: 0x0D/0x0A
		// ( MAC : CR  : 0x0D )
		int eol = read(); // theEndOfLineChar_s
		
		boolean flgCR = false;
		if (eol == '\r') {
			appendRawChar(eol); flgCR = true;
			if ((eol = read()) == -1) return eol;
		}
		if (eol == '\n') {
			// *** 1レコード行の処理終端 ***
			appendRawChar(eol);
			lineCount++;
			
			// 次の行頭を読みそれを返す
			return read();
		}
		if (flgCR == true) {
			// CR followed directly by ':' is taken as a CR-only line end, and the ':' starts the
			// next call.
			if (eol == ':') {
				// 1レコード行の終端(CR のみ)
				lineCount++;
				return eol;
			}
			
			appendRawChar(eol);
			appendError("*ERROR* : UnExpectedCode (")
			.append(ByteUtil.toHex(pos,3)).append(":0x").append(ByteUtil.toHex(eol,1))
			.append(")           -> 0x0A");
			// The byte after the CR is consumed as a stray character and the line is treated as if
			// LF had been present.
			return read(); // 改行文字の補完
		}
		
		// UNEXPECTED EOL_CHAR(S)
		int cLF;
		if ((cLF = read()) == -1) return cLF;
		
		// An LF after one stray byte means that byte stood where CR belonged.
		if (cLF == '\n') {
			appendRawChar(eol);
			appendRawChar(cLF);
			appendError("*ERROR* : UnExpectedCode (")
			.append(ByteUtil.toHex(pos-1,3)).append(":0x").append(ByteUtil.toHex(eol,1))
			.append(")           -> 0x0D");
			return read(); // キャリッジリターン文字の補完
		}
		
		appendRawChar(eol);
		appendError("*ERROR* : UnExpectedCode (")
		.append(ByteUtil.toHex(pos-1,3)).append(":0x").append(ByteUtil.toHex(eol,1))
		.append(")           -> 0x0D/0x0A");
		// Neither CR nor LF follows: the stray byte is dropped, and cLF is returned as the next
		// line's first byte.
		return cLF;
	}
	
	
	private int readHexByte() throws IOException {
		int c0 = read();
		return decodeByte(c0,"*ERROR* : UnExpectedChar (");
	}
	
	/**
	 * Both digits are always read, even when the first is bad, so the pair is consumed as a unit;
	 * returns -1 if either read hits end of stream.
	 */
	private int decodeByte(int c0,String _err_msg) throws IOException {
		int digit0,digit1;
		
		if ((digit0 = decodeNibble(0,c0)) == -1) return -1;
		if ((digit1 = decodeNibble(1,read())) == -1) return -1;
		if (digit0 >= 0 && digit1 >= 0) return (digit0 << 4) | digit1;
		
		beginError(_err_msg)
		.append(ByteUtil.toHex(pos-1,3)).append(':').append(rawText.substring(rawText.length() - 2))
		.append("[0x").append(ByteUtil.toHex(lastDigits[0],1))
		.append(",0x").append(ByteUtil.toHex(lastDigits[1],1)).append(']');
		return -2;
	}
	
	/**
	 * Only uppercase digits are accepted; a lowercase 'a' becomes '?' and -2.
	 */
	private int decodeNibble(int _i,int ch) {
		if (ch == -1) { // EOF
			beginError("*ERROR* : EOF");
			return ch;
		}
		
		lastDigits[_i] = ch;
		int digit;
		if ((digit = "0123456789ABCDEF".indexOf((char)ch)) < 0) {
			rawText.append('?');
			return -2;
		}
		
		rawText.append((char)ch);
		return digit;
	}
	
	/**
	 * pos advances only on a real byte, so [EOF] takes no position.
	 */
	public final int read() throws IOException {
		int ch = input.read();
		if (ch == -1) {
			rawText.append("[EOF]");
		} else {
			pos++;
		}
		return ch;
	}
	
	
	// *** Utility ***
	private void appendLinePrefix() {
		// Called at line start, when pos is the index of the line's first byte, already read.
		rawText.append(' ').append(ByteUtil.toHex(pos,3)).append(' ');
	}
	
	private void appendRawChar(int ch) {
		rawText.append('<').append(ByteUtil.toHex(ch,1)).append('>');
	}
	
	/**
	 * Closes the previous error's "(" before starting a new one on an indented continuation line.
	 */
	private StringBuffer beginError(String _err_msg) {
		if (message.length() > 0) {
			message.append(")\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		}
		return message.append(_err_msg);
	}
	
	private StringBuffer appendError(String _err_msg) {
		if (message.length() > 0) {
			message.append('\n').append("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		}
		return message.append(_err_msg);
	}
	
	public final void flushLine() {
		// Measured before rawText is cleared; with 50 echoed characters the message is preceded by
		// ceil(14/4) = 4 tabs, and at 64 or more it moves to the next line.
		int indent = 64 - rawText.length();
		
		if (rawText.length() > 0) {
			System.out.print(rawText.toString());
			rawText.delete(0,rawText.length());
		}
		
		if (message.length() > 0) {
			if (indent > 0) {
				// タブ文字を使用して字句を桁揃え
				for (int i=(indent / 4 + (indent % 4 > 0 ? 1 : 0));;) {
					System.out.print('\t');
					if (--i <= 0) break;
				}
			} else {
				// 拡張部が長い場合は次の行に表示
				System.out.print('\n');
				System.out.print("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
			}
			
			System.out.print(message.toString());
			message.delete(0,message.length());
		}
		
		System.out.print("\n");
	}
}
