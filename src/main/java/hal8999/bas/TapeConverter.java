package hal8999.bas;

import hal8999.assembler.HexRecordWriter;
import hal8999.converter.FileConverter;
import hal8999.converter.SectorDrive;
import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Tape helpers shared by the converters: the labels and header lines of their outputs, the format
 * judgment of a data block and the tape layouts of a 64K memory image.
 */
public final class TapeConverter {

  private static final String RULE = "------------------------------------------------";

  /**
   * Labels naming the tool, the source and the outputs. f_long labels the source by its path,
   * otherwise by its name.
   */
  public static void writeFileInfo(T88Writer writer, String version, File cas, File cmt,
      boolean f_long, File src) throws ConverterException {
    writer.addLabel(version);
    writer.addLabel("SRC : " + (f_long ? src.getPath() : src.getName()));
    if (cmt != null) {
      writer.addLabel("CMT : " + cmt.getName());
    }
    if (cas != null) {
      writer.addLabel("CAS : " + cas.getName());
    }
  }

  public static void writeRule(T88Writer writer) {
    writer.addLabel(RULE);
  }

  /**
   * Comment lines opening a CAS listing; the first is the encoding line CasConverter.writeFile
   * writes.
   */
  public static void writeHeader(BufferedWriter out, String encoding, String version,
      String outName, String srcName) throws IOException {
    out.write("//\t*encoding\t" + encoding + "\n");
    out.write("//\t" + version + "\n");
    out.write("//\tOBJ : " + outName + "\n");
    out.write("//\tSRC : " + srcName + "\n\n");
  }

  public static void writeSeparator(BufferedWriter out) throws IOException {
    out.write("//\t" + RULE + "\n");
  }

  /**
   * Reads a tape file: a .t88 by its tags, anything else as CMT.
   */
  public static T88Writer convertFile(File src) throws ConverterException {
    T88Writer writer = new T88Writer();
    if (src.getName().toLowerCase().endsWith(".t88")) {
      T88Reader.writeT88(writer, src, -1L, -1L);
    } else {
      CmtConverter.convertCmt(writer, src, -1L, -1L);
    }
    return writer;
  }

  /**
   * {scratch, info}: the scratch holds the first bytes of a block (enough for a 64K body), info
   * the format code and the captured bytes.
   */
  public static int[][] newBuffers() {
    return new int[][] {new int[0x20000], new int[17]};
  }

  /**
   * Description of a block read from a tape: its name and its format.
   */
  public static String matchFormat(int[][] buffers, int count, int length, int mode, String name) {
    return name + " : " + identifyFormat(buffers, count, length, mode);
  }

  /**
   * Judges the format of the first count bytes of a block of length bytes. info[0] gets the code:
   * 22 BASIC header (name in info[1..6]), 25 BASIC body, 4 monitor name block ($$$ and the name in
   * info[1..6]), 7 monitor body and 3 the same at offset 3 (address in info[1..2]), 18 COMPU-MUSIC
   * header (name in info[1..16]), 26 COMPU-MUSIC body, 8 TK-80 and 9 TK-80BS (address in
   * info[1..2]), 0 anything else. A body is claimed only for a complete record or line chain.
   */
  public static String identifyFormat(int[][] buffers, int count, int length, int mode) {
    int[] data = buffers[0];
    int[] info = buffers[1];
    Arrays.fill(info, 0);
    int size;
    if (count >= 16 && isRun(data, 0xD3, 10)) {
      info[0] = 22;
      System.arraycopy(data, 10, info, 1, 6);
      return T88Writer.appendCodeAndSuffix("BASIC", mode, T88Writer.describeText(readName(info)));
    }
    if (count >= 26 && isRun(data, 0xAA, 10)) {
      info[0] = 18;
      System.arraycopy(data, 10, info, 1, 16);
      return T88Writer.appendCodeAndSuffix("AMDEK:COMPU-MUSIC", mode,
          T88Writer.describeText(readName(info).trim()));
    }
    if (count >= 9 && isRun(data, '$', 3)) {
      info[0] = 4;
      System.arraycopy(data, 3, info, 1, 6);
      return T88Writer.appendCodeAndSuffix("MONITOR", mode,
          T88Writer.describeData(Arrays.copyOfRange(data, 3, 9)));
    }
    for (int offset = 0; offset <= 3; offset += 3) {
      // address record 3A AH AL C, then the data records
      if (count >= offset + 4 && data[offset] == 0x3A
          && ((data[offset + 1] + data[offset + 2] + data[offset + 3]) & 0xFF) == 0
          && (size = countRecords(data, offset + 4, count)) >= 0) {
        info[0] = (offset == 0) ? 7 : 3;
        info[1] = data[offset + 1];
        info[2] = data[offset + 2];
        int start = (info[1] << 8) | info[2];
        return T88Writer.appendCodeAndSuffix("MONITOR", mode, T88Writer.describeText(
            ByteUtil.toHex(start, 2) + "-" + ByteUtil.toHex(start + size - 1, 2)));
      }
    }
    if (countRecords(data, 0, count) >= 0) {
      info[0] = 26;
      return T88Writer.appendCodeAndSuffix("COMPU-MUSIC", mode, T88Writer.describeByteCount(length));
    }
    if (count >= 6) {
      // TK-80: start and inclusive end, high byte first, the bytes and a sum making all 0
      int start = (data[0] << 8) | data[1];
      int end = (data[2] << 8) | data[3];
      if (end >= start && end - start + 6 <= count) {
        int sum = 0;
        for (int i = 0; i < end - start + 6; i++) {
          sum += data[i];
        }
        if ((sum & 0xFF) == 0) {
          info[0] = 8;
          info[1] = data[0];
          info[2] = data[1];
          return T88Writer.appendCodeAndSuffix("TK-80:MONITOR", mode, T88Writer.describeText(
              ByteUtil.toHex(start, 2) + "-" + ByteUtil.toHex(end, 2)));
        }
      }
      // TK-80BS: start and exclusive end, low byte first, filling the block
      start = data[0] | (data[1] << 8);
      end = data[2] | (data[3] << 8);
      if (count == length && end > start && end - start + 4 == length) {
        info[0] = 9;
        info[1] = start >>> 8;
        info[2] = start & 0xFF;
        return T88Writer.appendCodeAndSuffix("TK-80BS", mode, T88Writer.describeText(
            ByteUtil.toHex(start, 2) + "-" + ByteUtil.toHex(end - 1, 2)));
      }
    }
    // BASIC body: lines linked up to a 0 link, and ten zero bytes in a row to end it
    size = 0;
    for (int i = 0; i < count && size < 10; i++) {
      size = (data[i] == 0) ? size + 1 : 0;
    }
    if (size == 10 && (data[0] | data[1]) != 0) {
      try {
        BasFileUtil.resolveLinks(new int[2][65536], Arrays.copyOf(data, count), 0);
        info[0] = 25;
        return T88Writer.appendCodeAndSuffix("BASIC", mode, T88Writer.describeByteCount(length));
      } catch (ConverterException e) {
        // not a chain of BASIC lines
      }
    }
    return T88Writer.appendCodeAndSuffix("DATA", mode, T88Writer.describeByteCount(length));
  }

  /**  true if data starts with count bytes of value */
  private static boolean isRun(int[] data, int value, int count) {
    for (int i = 0; i < count; i++) {
      if (data[i] != value) {
        return false;
      }
    }
    return true;
  }

  /**
   * Data bytes of the records 3A n d1..dn C (n + d + C = 0 mod 256) from offset up to 3A 00 00, or
   * -1 when the chain breaks before count.
   */
  private static int countRecords(int[] data, int offset, int count) {
    int size = 0;
    while (offset + 2 < count && data[offset] == 0x3A) {
      int n = data[offset + 1];
      if (n == 0) {
        return (data[offset + 2] == 0) ? size : -1;
      }
      if (offset + n + 2 >= count) {
        return -1;
      }
      int sum = 0;
      for (int i = 1; i <= n + 2; i++) {
        sum += data[offset + i];
      }
      if ((sum & 0xFF) != 0) {
        return -1;
      }
      size += n;
      offset += n + 3;
    }
    return -1;
  }

  /**  name bytes captured in info[1..], up to the first 0 */
  public static String readName(int[] info) {
    return ByteUtil.toCodeString(Arrays.copyOfRange(info, 1, info.length));
  }

  /**  drops the trailing spaces of an n-byte name in info[1..n] */
  public static void trimName(int[] info, int n) {
    for (int i = n; i > 0 && info[i] == ' '; i--) {
      info[i] = 0;
    }
  }

  /**  comment of a header kept alone because the block after it is not its body */
  public static String cmtHeaderComment(String header) {
    return header + " (Header Only)";
  }

  /**  comment of a body written together with the name header before it */
  public static String binHeaderComment(String header) {
    return header + " (Header + Body)";
  }

  /**
   * Writes the used range of a 64K image (entries -1 unused, gaps written as 0) in the layout of
   * cmtType: 1 BASIC, 2 COMPU-MUSIC, 4 TK-80, 5 TK-80BS and the PC-8001 monitor for 0 and for the
   * types whose monitor layout is not known here (3 grace, 6 tk85, 7 mb68, 8 orange).
   */
  @SneakyThrows
  public static void writeTapeFormat(T88Writer writer, int[] image, int cmtType,
      String tapeName, String desc, String dir) {
    int start = 0, end = image.length;
    while (start < end && image[start] < 0) {
      start++;
    }
    while (end > start && image[end - 1] < 0) {
      end--;
    }
    if (start == end) {
      throw new ConverterException("CmtUtil", "No Data");
    }
    byte[] bytes = new byte[end - start];
    for (int i = start; i < end; i++) {
      bytes[i - start] = (byte) Math.max(image[i], 0);
    }
    BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(bytes));
    String name = (tapeName == null || tapeName.equals("")) ? null : tapeName;
    String range = ByteUtil.toHex(start, 2) + "-" + ByteUtil.toHex(end - 1, 2);
    try {
      switch (cmtType) {
        case 1:
          BasFileUtil.writeBasicStream(writer, is, 0, ByteUtil.toCodeArray(name == null ? "j80" : name, 6, 0),
              -1, false, desc, dir);
          break;
        case 2:
          // named as SectorDrive.saveCmu names it
          name = (name == null) ? "J80" : name.toUpperCase();
          if (name.length() >= 16) {
            name = name.substring(0, 15);
          }
          SectorDrive.writeCmuData(writer, is, 0, bytes.length,
              ByteUtil.toCodeArray(name + '\r', 16, 0), desc, dir);
          break;
        case 4: {
          // as FileConverter.writeTk8 writes 8000-83FF
          int[] header = {start >>> 8, start & 0xFF, (end - 1) >>> 8, (end - 1) & 0xFF};
          writer.addMark(19200);
          writer.setMode(1);
          writer.startBlock(desc, dir, -1);
          int checksum = 0;
          for (int i = 0; i < 4; i++) {
            writer.write(header[i]);
            checksum -= header[i];
          }
          for (int i = 0; i < bytes.length; i++) {
            writer.write(bytes[i] & 0xFF);
            checksum -= bytes[i] & 0xFF;
          }
          writer.write(checksum & 0xFF);
          writer.endBlock(T88Writer.appendCodeAndSuffix("TK-80:MONITOR", 1, T88Writer.describeText(range)));
          writer.addMark(-1);
          break;
        }
        case 5: {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          BufferedOutputStream os = new BufferedOutputStream(buffer);
          HexRecordWriter.write(os, image, 1);
          os.flush();
          writer.addSpace(-1);
          writer.addMark(-1);
          writer.setMode(-1);
          writer.startBlock(desc, dir, -1);
          for (byte b : buffer.toByteArray()) {
            writer.write(b & 0xFF);
          }
          writer.endBlock(T88Writer.appendCodeAndSuffix("TK-80BS", -1, T88Writer.describeText(range)));
          writer.addMark(-1);
          writer.addSpace(-1);
          writer.addLeader(-1);
          break;
        }
        default:
          FileConverter.writeBin(writer, is, 0, bytes.length, start,
              (name == null) ? null : ByteUtil.toCodeArray(name, 6, 32), desc, dir);
          break;
      }
    } catch (NumberFormatException e) {
      throw new ConverterException("CmtUtil", e);
    }
  }

  private TapeConverter() {}
}
