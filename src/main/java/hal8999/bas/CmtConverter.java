package hal8999.bas;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * CMT files: the bytes of the data blocks back to back, with no gaps or modes.
 */
public final class CmtConverter {

  /**
   * Writes every data block of writer, in order.
   */
  public static void writeCmt(File cmtFile, T88Writer writer) throws ConverterException {
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(cmtFile, false));
      for (int i = 0; i < writer.getDataCount(); i++) {
        int[] data = writer.getData(i);
        for (int j = 0; j < data.length; j++) {
          os.write(data[j]);
        }
      }
      os.flush();
    } catch (IOException e) {
      throw new ConverterException("CmtUtil", e, cmtFile);
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          ByteUtil.logError("CmtUtil", e);
        }
      }
    }
  }

  /**
   * Reads the range start..end (exclusive, -1: whole file) of a CMT file into writer, one data
   * block per tape block: BASIC header and body, monitor name block and body, COMPU-MUSIC header
   * and body, TK-80, anything else raw up to the next known block. Each block is named after the
   * file with its offset, so the CAS line written for it reads the same bytes back.
   *
   * @return always ""
   */
  public static String convertCmt(T88Writer writer, File cmtFile, long start, long end)
      throws ConverterException {
    long length;
    if ((length = cmtFile.length()) == 0) {
      throw new ConverterException("CmtUtil", "No Data / File Not Found", cmtFile);
    }
    // The range is clamped as FileConverter.exportDat clamps it.
    if (start == -1) {
      start = 0;
    }
    if (end == -1 || end > length) {
      end = length;
    }
    if (end <= start) {
      throw new ConverterException("CmtUtil", "Illegal Parameter",
          "Start : " + start + "\nEnd : " + (end - 1), cmtFile);
    }
    String fileName = cmtFile.getName();
    // as FileConverter.writeDat names its block
    String blockName = fileName.toLowerCase().endsWith(".cmt") ? fileName : "*CMT\t" + fileName;
    try {
      T88Reader reader = new T88Reader(cmtFile, end);
      int[][] buffers = TapeConverter.newBuffers();
      int mode = writer.getMode();
      for (long pos = start, next; pos < end; pos = next) {
        if ((next = blockEnd(reader, pos, end, buffers[1][0], true)) < 0) {
          for (next = pos + 1; next < end && blockEnd(reader, next, end, 0, false) < 0; next++);
        }
        writer.startBlock(blockName, cmtFile.getParent(), pos);
        reader.seek(pos);
        int count = 0;
        for (long i = pos; i < next; i++) {
          int value = reader.read();
          writer.write(value);
          if (count < buffers[0].length) {
            buffers[0][count++] = value;
          }
        }
        // sets buffers[1][0], the format the next block may continue
        writer.endBlock(TapeConverter.matchFormat(buffers, count, (int) (next - pos), mode, fileName));
      }
      return "";
    } catch (IOException e) {
      throw new ConverterException("CmtUtil", e, cmtFile);
    } finally {
      writer.close();
    }
  }

  /**
   * End of the block at pos, or -1 when it is none the tape formats know. format is the code of
   * the block before (22 BASIC header, 18 COMPU-MUSIC header); tk80 also tries a TK-80 block.
   */
  private static long blockEnd(T88Reader reader, long pos, long end, int format, boolean tk80) {
    reader.seek(pos);
    if (format == 22) {
      // BASIC body: up to the ten zero bytes in a row that end it, and the zeros after them
      if (reader.findRun(0, 10)) {
        return end;
      }
      long runEnd = reader.getFilePointer();
      return runEnd + reader.countZeros((int) end);
    }
    if (format == 18 && skipRecords(reader)) {
      return reader.getFilePointer();
    }
    reader.seek(pos);
    if (!reader.verifyRepeated(0xD3, 10)) {
      return Math.min(pos + 16, end);
    }
    reader.seek(pos);
    if (!reader.verifyRepeated(0xAA, 10)) {
      return Math.min(pos + 26, end);
    }
    reader.seek(pos);
    if (!reader.verifyRepeated('$', 3)) {
      return Math.min(pos + 9, end);
    }
    reader.seek(pos);
    if (reader.read() == 0x3A && !reader.verifyDiffSum(2) && skipRecords(reader)) {
      return reader.getFilePointer();
    }
    reader.seek(pos);
    int first = reader.readShortBE(), last = reader.readShortBE();
    if (tk80 && first >= 0 && last >= first) {
      reader.seek(pos);
      if (!reader.verifyDiffSum(last - first + 5)) {
        return reader.getFilePointer();
      }
    }
    return -1;
  }

  /**
   * Reads records 3A n d1..dn C up to 3A 00 00; false when one breaks.
   */
  private static boolean skipRecords(T88Reader reader) {
    int n;
    while (reader.read() == 0x3A) {
      if ((n = reader.read()) == 0) {
        return reader.read() == 0;
      }
      if (n < 0 || reader.verifyDiffChecksum(n, -n)) {
        return false;
      }
    }
    return false;
  }

  private CmtConverter() {}
}
