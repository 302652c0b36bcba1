/*
 * Builds one tape block that loads the chosen model's boot code table followed by the bytes parsed
 * from an IPL string. encode checks the string and parses it under the model's line limit.
 * writeBlock then places the bytes after the boot code and writes them as ':'-framed records, each
 * with its own checksum. It closes the block with a description of the loaded address range. The
 * model index selects the matching entry from each parallel table.
 */
package hal8999.bas;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

public final class IplEncoder
{

  /**
   * All five tables are indexed by model, so model must be 0, 1 or 2.
   */
  private static final String[] modelNames    = {"IPL/N", "IPL/NSR", "IPL/N88"};
  private static final String[] modelOptions  = {"", "\t-nsr", "\t-n88"};
  private static final int[]    loadAddresses = {60008, 59008, 61389};
  private static final int[]    lineLimits    = {0x5b, 0x5b, 0x1f};

  private static final int[][] bootCodes = {
                                            {
                                             1, 0, 0, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 121, 9, 0, 0, 0, 0, 0,
                                             0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 97, 117, 116, 111, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 103, 111, 32, 116,
                                             111, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 108, 105, 115, 116, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 114, 117,
                                             110, 13},
                                            {
                                             1, 108, 111, 97, 100, 32, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 119, 105, 100, 116, 104, 32, 0, 0, 0, 0, 0, 0,
                                             0, 0, 0, 0, 103, 111, 32, 116, 111, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 108, 105, 115, 116, 32, 0, 0, 0, 0, 0,
                                             0, 0, 0, 0, 0, 0, 114, 117, 110, 13},
                                            {
                                             0x1E,0x1F,0x00,0x1F,0xD9,0xEF,0x0F,0x10,
                                             0x00,0x7F,0xD3,0xF0,},
                                           };

  public static String encode (T88Writer writer, String iplString, int model) throws ConverterException
  {
    if ((iplString == null) || (iplString.length() == 0)) {
      throw new ConverterException("IplUtil", "No Data", "IPL String Not Found");
    }
    int[] buffer;
    try {
      buffer = ByteUtil.parseBytes(iplString, lineLimits[model], -1);
    } catch (NumberFormatException exception) {
      throw new ConverterException("IplUtil", exception);
    }
    // A null result from parseBytes is reported as the string being too long.
    if (buffer == null) {
      throw new ConverterException("IplUtil", "IPL String Too Long", new StringBuffer("IPL : ").append(iplString).toString());
    }
    return writeBlock(writer, buffer, model, new StringBuffer("*IPL\t").append(iplString).append(modelOptions[model]).toString(), null);
  }

  private static String writeBlock (T88Writer writer, int[] buffer, int model, String program, String base)
  {
    int[] bootCode;
    int length, indexOfBuf, i, checksum, loadAddress, loadEnd;

    loadAddress = loadAddresses[model];
    bootCode    = bootCodes[model];

    // One slot past the boot code and data stays zero, so 12 boot bytes and 10 data bytes load 23
    // bytes, ending at loadAddress + 22.
    length =  bootCode.length + buffer.length + 1;
    loadEnd = loadAddress + length - 1;

    int[] tmpBuf = new int[length];

    System.arraycopy(buffer, 0, tmpBuf, bootCode.length, buffer.length);
    System.arraycopy(bootCode, 0, tmpBuf, 0, bootCode.length);
    buffer = tmpBuf;

    writer.addSpace(-1);      // nul padding
    writer.addMark(-1);       // start marker
    writer.setMode(0);
    writer.startBlock(program, null, -1L);

    writer.write(':');        // Intel hex block begin
    writer.write(loadAddress >>> 8);
    writer.write(loadAddress & 0xFF);
    // The header checksum is the negated sum of the two address bytes; for 61389 (0xEFCD) this is
    // -(0xEF + 0xCD) & 0xFF = 0x44.
    writer.write((-loadAddress - (loadAddress >>> 8)) & 0xFF);

    indexOfBuf = 0;
    while (length > 0) {
      checksum = 0;
      // Data goes out in records of at most 255 bytes, each preceded by ':' and its length; 300
      // bytes give records of 255 and 45.
      i = (length > 255) ? 255 : length;
      writer.write(':');
      writer.write(i);
      for (int j = 0; j < i; j++) {
        writer.write(buffer[indexOfBuf]);
        // Each record's checksum sums 0xFF minus every byte and keeps the low 8 bits; bytes 0x01
        // and 0x02 give 0x1FB, written as 0xFB.
        checksum += (0xFF - buffer[indexOfBuf++]);
      }
      writer.write(checksum & 0xFF);
      length -= i;
    }
    // A record of length zero ends the data.
    writer.write(':');
    writer.write(0);
    writer.write(0);

    writer.endBlock(T88Writer.appendCodeAndSuffix(new StringBuffer("MONITOR:").append(modelNames[model]).toString(), 0, T88Writer.describeRange(loadAddress, loadEnd + 1)));

    writer.addMark(-1);       // stop marker
    writer.addSpace(-1);      // nul padding
    writer.addLeader(-1);     // stop leader

    return (new StringBuffer("[").append(modelNames[model]).append("]").toString());
  }
}
