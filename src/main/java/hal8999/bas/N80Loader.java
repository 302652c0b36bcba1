/*
 * Writes a 0x7F40-byte memory image file to tape as two blocks. The first holds the fixed
 * loaderCode table placed at 0xEA68, and the second holds the file's bytes placed from 0x8000 up
 * to 0xFF3F. Both blocks use ':'-framed records of at most 255 bytes, each with its own checksum,
 * and end with a zero-length record. load opens the file and lets writeImage emit both blocks.
 * Once the file passes the length check, load closes the writer whatever the outcome.
 */
package hal8999.bas;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.SneakyThrows;

public final class N80Loader
{
  private static final int[] loaderCode = {
                                             1, 49, 0, 0, 33, 199, 234, 17, 64, 255, 1, 55, 0, 237, 176, 58, 102, 234, 230, 7,
                                             246, 12, 50, 101, 255, 211, 48, 219, 64, 230, 4, 40, 250, 205, 20, 13, 62, 78, 211, 33, 62, 20, 211, 33,
                                             219, 32, 219, 33, 230, 2, 40, 250, 219, 33, 230, 48, 32, 231, 219, 32, 254, 58, 32, 225, 205, 158, 95, 103,
                                             79, 205, 158, 95, 111, 129, 79, 205, 158, 95, 129, 202, 64, 255, 195, 95, 255, 0, 0, 0, 71, 69, 65, 54, 57,
                                             13, 0, 205, 158, 95, 254, 58, 32, 24, 205, 158, 95, 71, 79, 167, 40, 17, 205, 158, 95, 119, 129, 79, 35, 5,
                                             32, 246, 205, 158, 95, 129, 40, 225, 55, 245, 205, 130, 12, 62, 255, 230, 247, 246, 4, 211, 48, 241, 218,
                                             94, 92, 237, 123, 62, 255, 195, 61, 255
                                          };
  /**
   * One past the last loader address; the first block's loop stops here.
   */
  private static final int loaderEnd = 0xEA68 + loaderCode.length;

  /**
   * SneakyThrows lets the checked ConverterException leave without a throws clause; IO failures
   * and conversion errors are both rethrown tied to the file.
   */
  @SneakyThrows
  public static String load (T88Writer writer, File n80File) {
    // 0x7F40 is exactly 0xFF40 - 0x8000, the number of bytes the second block reads.
    if (n80File.length() != 0x7F40) throw new ConverterException("N80Util", "Bad N80 File", n80File);
    String directory = n80File.getParent();
    String blockName = new StringBuffer("*N80\t").append(n80File.getName()).toString();
    String tapeSite  = null;
    BufferedInputStream input = null;
    try {
      input = new BufferedInputStream(new FileInputStream(n80File));
      tapeSite = writeImage(writer, input, blockName, directory);
    } catch (IOException ex) {
      throw new ConverterException("N80Util", ex, n80File);
    } catch (ConverterException ex) {
      throw new ConverterException(ex, n80File);
    } finally {
      // Once past the length check, the writer is closed whether or not writing succeeded.
      writer.close();
      if (input != null) {
        try {
          input.close();
        } catch (IOException ex) {
          ByteUtil.logError("N80Util", ex);
        }
      }
    }
    return (tapeSite);
  }

  private static String writeImage (T88Writer writer, BufferedInputStream input, String blockName, String directory) throws IOException, ConverterException {
    int value, checksum, length;
    int index = 0;

    writer.addSpace(-1);    // nul padding
    writer.addMark(-1);     // start marker
    writer.setMode(5);
    writer.startBlock("//\t(N80IPL)", null, -1L);

    writer.write(':');       // Intel hex block begin
    writer.write(0xEA);
    writer.write(0x68);
    // The header checksum of the load address is -(0xEA + 0x68) & 0xFF = 0xAE.
    writer.write(0xAE);

    for (int address = 0xEA68; address < loaderEnd; address += length) {
      checksum = 0;
      length = (loaderEnd - address > 255) ? 255 : loaderEnd - address;

      writer.write(':');
      writer.write(length);
      for (int j = 0; j < length; j++) {
        value = loaderCode[index++];
        writer.write(value);
        // The checksum sums 0xFF minus each byte, and only its low 8 bits are written.
        checksum += (0xFF - value);
      }
      writer.write(checksum & 0xFF);
    }

    writer.write(':');
    writer.write(0);
    writer.write(0);
 
    writer.endBlock(T88Writer.appendCodeAndSuffix("MONITOR:IPL.N80", 5, T88Writer.describeRange(0xEA68, loaderEnd)));
    writer.addMark(-1);     // stop marker
    writer.addSpace(-1);    // nul padding

    writer.addMark(-1);     // start marker
    writer.startBlock(blockName, directory, -1L);

    writer.write(':');

    // Address 0x8000 followed by its header checksum, -(0x80 + 0x00) & 0xFF = 0x80.
    writer.write(0x80);
    writer.write(0x00);
    writer.write(0x80);

    // The same 255-byte records: 0x7F40 bytes give 127 full records and one of 191 bytes.
    for (int address = 0x8000; address < 0xFF40; address += length) {
      checksum = 0;
      length = (0xFF40 - address > 255) ? 255 : 0xFF40 - address;
      writer.write(':');
      writer.write(length);
      for (int j = 0; j < length; j++) {
        value = input.read();
        writer.write(value);
        checksum += (0xFF - value);
      }
      writer.write(checksum & 0xFF);
    }
    writer.write(':');
    writer.write(0);
    writer.write(0);

    // The range text is given literally here, unlike the loader block's computed range.
    writer.endBlock(T88Writer.appendCodeAndSuffix("MONITOR", 5, T88Writer.describeText("8000-FF3F")));

    writer.addMark(-1);     // stop marker
    writer.addSpace(-1);    // nul padding
    writer.addLeader(-1);   // stop leader

    return ("[IPL.N80+N80]");
  }
}
