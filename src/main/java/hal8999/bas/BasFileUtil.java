/*
 * Converts a BASIC program image into two blocks written through a T88Writer, and decodes such an
 * image into a report of line links and line pointers. convertFile checks the file and options,
 * builds a tab-separated block label and passes the stream to writeBasicStream. writeBasicStream
 * writes a header block holding the six name codes, then copies the program line by line, checking
 * each later line's link against the base address found from the first line. decodeFile reads up
 * to 65536 bytes into an int array for decodeBuffer, which lets resolveLinks record link
 * mismatches and pointer operands in two maps, then prints each entry and rewrites the array in
 * place. Both paths read the same line layout: a two-byte little-endian link, a two-byte line
 * number, then type bytes whose operand lengths come from one switch, ending with a zero byte.
 */
package hal8999.bas;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import lombok.SneakyThrows;

public final class BasFileUtil {
  
  public static final String[] BANNER = {
    "BasUtil : Version 6.1.2",
    "**********************",
    "*    Analyse Mode    *",
    "**********************"
  };

  /**
   * Throws a ConverterException with the given message.
   */
  private static void throwError(String msg) throws ConverterException {
    throw new ConverterException("BasUtil", msg);
  }

  /**
   * 外部Method - 変換メインメソッド
   */
  @SneakyThrows
  public static String convertFile(T88Writer writer,
      final File src,
      final long offset,
      String fName,
      final int rem, final boolean binFlag) {
    final long fsize;
    // File.length returns 0 for a missing file as well as an empty one, hence the combined
    // message.
    if ((fsize = src.length()) == 0L) {
      throw new ConverterException("BasUtil", "No Data / File Not Found", src);
    }

    final boolean defFlag;
    // A null or empty name falls back to "j80", and defFlag then keeps the name out of the block
    // label.
    defFlag = fName == null || fName.equals("");
    if (defFlag) {
      fName = "j80";
    }
    final int[] nameCodes;
    try {
      // writeBasicStream reads nameCodes[0] to nameCodes[5], so this array must hold at least six
      // codes.
      nameCodes = ByteUtil.toCodeArray(fName, 6, 0);
    } catch (NumberFormatException e) {
      throw new ConverterException("BasUtil", e);
    }

    long offset_val;
    // -1 means no offset and acts as 0. The offset must leave at least one byte: a 100-byte file
    // accepts 0 to 99, and the error reports End : 99.
    if ((offset_val = offset) == -1L) {
      offset_val = 0L;
    }
    if (fsize <= offset_val) {
      throw new ConverterException("BasUtil",
          "Illegal Parameter", "Start : " + offset_val + '\n' + "End : " + (fsize - 1), src);
    }

    final String rootPath = src.getParent();
    // The label records only non-default options, e.g. offset 0x10, name AB, rem 100 and binFlag
    // give "*BAS\tfile\t0x10\tname=AB\trem=100\t-all".
    final String srcName = "*BAS\t" + src.getName()
        + (offset_val == 0L ? "" : "\t0x" + Long.toHexString(offset_val).toUpperCase())
        + (defFlag ? "" : "\tname=" + fName) + (rem == -1 ? "" : ("\trem=" + rem))
        + (binFlag ? "\t-all" : "");
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(src));
      return writeBasicStream(writer, bis, offset_val, nameCodes, rem, binFlag, srcName, rootPath);
    } catch (IOException e) {
      throw new ConverterException("BasUtil", e, src);
    } catch (ConverterException e) {
      // ConverterExceptions from writeBasicStream are rethrown with the source file attached.
      throw new ConverterException(e, src);
    } finally {
      // The writer is closed here on success and failure alike, after writeBasicStream returns or
      // throws.
      writer.close();
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException e) {
          ByteUtil.logError("BasUtil", e);
        }
      }
    }
  }

  /**
   * convertFile method - Body<br>
   * Returns the file name in brackets.
   */
  static String writeBasicStream(T88Writer writer,
      BufferedInputStream bis, final long offset, final int[] nameCodes,
      final int rem, final boolean binFlag, final String blockName, final String rootPath)
      throws ConverterException, IOException {
    // convertFile has already ensured offset is below the file size, so these skipped reads stay
    // inside the data.
    for (long index = 0L; index < offset; index++) {
      bis.read();
    }

    writer.addSpace(-1);
    writer.addMark(-1);
    writer.setMode(-1);
    writer.startBlock(blockName, rootPath, -1L);
    final String nameText = ByteUtil.toCodeString(nameCodes);
    // The header block body is ten bytes of 211 followed by the six name codes.
    for (int i = 0; i < 10; i++) {
      writer.write(211);
    }
    for (int i = 0; i < 6; i++) {
      writer.write(nameCodes[i]);
    }
    writer.endBlock(T88Writer.appendCodeAndSuffix("BASIC", -1, T88Writer.describeText(nameText)));
    writer.addMark(960);
    writer.startBlock("//\t" + blockName, rootPath, -1L);

    // byteCount counts every byte written into the data block. linkOffset becomes the program's
    // base address once the first line ends. remFlag lets only the first replaced byte become 143.
    int link,
      byteCount = 0,
      operandLength,
      linkOffset = -1,
      remFlag = -1,
      value,
      high,
      line,
      type;
    Loop: do {
      // link address of the next line
      if ((value = bis.read()) == -1) {
        throwError("Bad BAS File");
      }
      if ((high = bis.read()) == -1) {
        throwError("Bad BAS File");
      }
      link = value | (high << 8);
      writer.write(value);
      writer.write(high);
      byteCount += 2;

      // For each trailing byte, a nonzero byte resets zeroCount to 0 and a zero byte raises it, so
      // the padding makes a run of 13 zeros after the last nonzero byte. Without binFlag,
      // zeroCount stays 3 and exactly 10 zeros follow the link. Reading 10 counted zeros stops the
      // copy early.
      if (link == 0) {
        // end of program: with -all copy the trailing data, then pad with zeros
        int zeroCount = 3;
        while (binFlag && (value = bis.read()) != -1) {
          writer.write(value);
          byteCount++;
          if (value != 0) {
            zeroCount = 0;
            continue;
          }
          if (++zeroCount == 10) {
            break;
          }
        }
        for (int i = 0; i < 13 - zeroCount; i++) {
          writer.write(0);
          byteCount++;
        }
        writer.endBlock(T88Writer.appendCodeAndSuffix("BASIC", -1, T88Writer.describeByteCount(byteCount)));
        writer.addMark(-1);
        writer.addSpace(-1);
        writer.addLeader(-1);
        return "[" + nameText + "]";
      }

      /*
       * 行目処理
       */
      if ((value = bis.read()) == -1) {
        throwError("Bad BAS File");
      }
      if ((high = bis.read()) == -1) {
        throwError("Bad BAS File");
      }
      line = value | (high << 8);
      writer.write(value);
      writer.write(high);
      byteCount += 2;

      /*
       * 行中
       */
      do {
        if ((type = bis.read()) == -1) {
          throwError("Bad BAS File");
        }
        // byteCount is raised before the switch, so at a zero type it equals the line's end offset
        // from the program start.
        byteCount++;
        switch (type) {
          case 0: /* end of line */
            writer.write(type);
            if (linkOffset == -1) {
              // Example: a first line of 10 bytes with link 0x802B gives base 0x8021. The next
              // line must then end at byteCount 20 with link 0x8035.
              linkOffset = link - byteCount;
            } else if (linkOffset + byteCount != link) {
              throwError("BASIC Link Error");
            }
            continue Loop;
          case 11:
          case 12:
            operandLength = 2;
            break;
          case 13: /* line pointer */
          case 14: /* line number */
            operandLength = 2;
            break;
          case 15:
            operandLength = 1;
            break;
          case 28:
            operandLength = 2;
            break;
          case 29:
            operandLength = 4;
            break;
          case 30:
          case 31:
            operandLength = 8;
            break;
          default:
            operandLength = 0;
            break;
        }
        // On the line numbered rem, the first byte replaced in the whole run becomes 143 and every
        // later type or operand byte becomes 236. Operands are still read so the stream stays in
        // step. The closing zero is kept because case 0 leaves the loop first, and rem of -1
        // matches no line.
        if (line == rem) {
          // blank out the line given by rem
          writer.write(remFlag++ == -1 ? 143 : 236);
          for (int i = 0; i < operandLength; i++) {
            if (bis.read() == -1) {
              throwError("Bad BAS File");
            }
            writer.write(236);
          }
        } else {
          writer.write(type);
          for (int i = 0; i < operandLength; i++) {
            if ((value = bis.read()) == -1) {
              throwError("Bad BAS File");
            }
            writer.write(value);
          }
        }
        byteCount += operandLength;
      } while (true);
    } while (true);
  }

  /**
   * デコード
   */
  public static String decodeFile(StringBuffer output, final File src, final boolean binFlag)
      throws ConverterException {
    final long fsize;
    if ((fsize = src.length()) == 0L) {
      throw new ConverterException("BasUtil", "No Data / File Not Found", src);
    }

    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(src));
      // With binFlag the first 16 bytes are skipped before the program.
      if (binFlag) {
        for (int i = 0; i < 16; i++) {
          bis.read();
        }
      }
      // Holds at most 65536 bytes after the optional 16-byte header skip, as much as a program in
      // memory can take; any bytes after them are not read.
      final int[] body = new int[65536];
      int index = 0;

      // Slots past the bytes read stay zero, so resolveLinks scanning beyond the data sees zeros,
      // and a zero link ends its scan.
      for (int data; index < body.length && (data = bis.read()) != -1; body[index++] = data);

      return decodeBuffer(output, body, 0, index, "\t");
    } catch (IOException e) {
      throw new ConverterException("BasUtil", e, src);
    } catch (ConverterException e) {
      throw new ConverterException(e, src);
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException e) {
          ByteUtil.logError("BasUtil", e);
        }
      }
    }
  }

  /**
   * Resolves the entries found in body from fromIndex to toIndex, appends one newline-separated
   * report line per entry to output, and returns "" when nothing was found, else the two counts.
   */
  public static String decodeBuffer(StringBuffer output, final int[] body,
      final int fromIndex, final int toIndex, final String tab)
      throws ConverterException {
    final int[][] maps;
    // maps[0] maps a line's address minus one to its line number, and maps[1] is indexed by array
    // position. A value of -1 marks an empty slot.
    Arrays.fill((maps = new int[2][65536])[0], -1);
    Arrays.fill(maps[1], -1);
    final int result;
    // A result of 0 means no link fixes and no pointers, and output is left untouched.
    if ((result = resolveLinks(maps, body, fromIndex)) == 0) {
      return "";
    }

    int addr,
      ptr = fromIndex;
    final int[] refs = maps[1];
    while (ptr < toIndex) {
      // Filled slots come in pairs of value then line number, and both are consumed so a line
      // number is never read as an address.
      if ((addr = refs[ptr++]) == -1) {
        continue;
      }
      final int line;
      line = refs[ptr++];

      if (output.length() != 0) {
        output.append('\n');
      }

      // Pointer targets are below 65536, while link fixes carry bit 16.
      if (addr < 65536) {
        output.append(tab).append(ByteUtil.pad(' ', line, 5));
        output.append(" - Jump=0x").append(ByteUtil.toHex(addr, 2))//$NON-NLS-1$
        .append(" -> ");
        int lineNumber;
        // Example: a pointer holding 0x8020 resolves through maps[0][0x8020], which holds the
        // number of the line starting at 0x8021.
        if ((lineNumber = maps[0][addr]) == -1) {
          output.append("Missing");//$NON-NLS-1$
        } else {
          output.append(ByteUtil.pad(' ', lineNumber, 5));
          // The type-13 pointer becomes a type-14 line number, the maps[0] entry for the
          // pointed address. The caller's array is changed.
          body[ptr - 3] = 14;
          body[ptr - 2] = lineNumber & 255;
          body[ptr - 1] = lineNumber >>> 8;
        }
      } else {
        // After the flag is stripped, the report shows the stored link and then the expected
        // address, and the link bytes are overwritten with that address.
        addr &= 65535;
        output.append(tab).append(ByteUtil.pad(' ', line, 5))
        .append(" - Link=0x").append(ByteUtil.toHex(body[ptr - 2] | (body[ptr - 1] << 8), 2))
        .append(" -> 0x").append(ByteUtil.toHex(addr, 2));
        body[ptr - 2] = addr & 255;
        body[ptr - 1] = addr >>> 8;
      }
    }
    // Example: a result of 0x10002 gives "[LinkERR:1 / JumpERR:2]".
    return new StringBuffer("[LinkERR:").append(result >>> 16)
        .append(" / JumpERR:").append(result & 65535).append("]").toString();
  }

  /**
   * Link<->Jump<br>
   * Returns the number of link fixes in the upper 16 bits and the number of
   * line pointers in the lower 16 bits.
   */
  static int resolveLinks(final int[][] maps,
      final int[] body, final int begin) throws ConverterException {
    // lineAddress is the address of the current line, -1 until the first line ends, and linkOffset
    // is the base address.
    int lineAddress = -1,
      link,
      ptr = begin,
      linkOffset = -1,
      lineNumber,
      errcount = 0;
    try {
      Loop: do {
        // Java evaluates the left operand first, so the low byte is read before the high byte.
        if ((link = body[ptr++] | (body[ptr++] << 8)) == 0) {
          return errcount;
        }
        lineNumber = body[ptr++] | (body[ptr++] << 8);
        do {
          switch (body[ptr++]) {
            case 0: /* end of line */
              if (linkOffset == -1) {
                // Example: begin 0 and a 10-byte first line with link 0x802B leave ptr at 10, so
                // the base and first line address are 0x8021.
                lineAddress = linkOffset = link - ptr + begin;
              } else {
                final int addr;
                // A mismatch is tolerated once, and only when the link is the byte-swapped
                // expected address, e.g. 0x8035 stored as 0x3580. A second mismatch, or any other
                // value, throws.
                if ((addr = linkOffset + ptr - begin) != link) {
                  if (errcount > 65535
                      || ((addr & 255) << 8 | (addr >>> 8)) != link) {
                    throwError("BASIC Link Error");
                  }
                  errcount += 65536;
                  // This index is the body position of the current line's link field: its offset
                  // from the base plus begin.
                  maps[1][begin + lineAddress - linkOffset] = addr | 0x10000;
                  maps[1][begin + lineAddress - linkOffset + 1] = lineNumber;
                }
              }
              // The entry is keyed by line address minus one, matching how decodeBuffer looks up
              // pointer values.
              maps[0][lineAddress - 1] = lineNumber;
              lineAddress = linkOffset + ptr - begin;
              continue Loop;
            case 11:
            case 12:
              ptr += 2;
              break;
            case 13: /* line pointer */
              // The low 16 bits of errcount count pointers and the high bits count link fixes.
              errcount++;
              // The index is taken before both reads, so the target lands at the first operand
              // byte's position and the line number at the second's.
              maps[1][ptr] = body[ptr++] | (body[ptr++] << 8);
              maps[1][ptr - 1] = lineNumber;
              break;
            case 14: /* line number */
              ptr += 2;
              break;
            case 15:
              ptr += 1;
              break;
            case 28:
              ptr += 2;
              break;
            case 29:
              ptr += 4;
              break;
            case 30:
            case 31:
              ptr += 8;
              break;
            default:
              break;
          }
        } while (true);
      } while (true);
    } catch (IndexOutOfBoundsException e) {
      throwError("Bad BAS File");
      return errcount;
    }
  }
}
