package hal8999.bas;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 Reader for T88 cassette images and for bytes loaded from a file.
 */
public class T88Reader {

 /**
  * data holds bytes 0-255 as ints. Reads past length return -1.
  */
 final long length;
 final int[] data;
 int pos;

 /**  load length bytes of the file */
 T88Reader(File file, long length) throws IOException
       {
    this.length = length;
    BufferedInputStream reader = null;
    try {
       reader = new BufferedInputStream(new FileInputStream(file));
       data = new int[(int) length];
       for (int i = 0; i < data.length; i++) {
          // If the file is shorter than length, the remaining entries are -1 from read().
          data[i] = reader.read();
       }
    } catch (IOException e) {
       throw e;
    } finally {
       if (reader != null) {
          try {
             reader.close();
          } catch (IOException e) {
             throw e;
          }
       }
    }
 }

 /**  seek file position */
 final void seek(long startPos) {
    // There is no bounds check here; a position at or past length makes read return -1.
    pos = (int) startPos;
 }

 /**  read file position */
 final long getFilePointer() {
    return pos;
 }

 /**  read one byte */
 final int read() {
    if (pos < length) {
       return data[pos++];
    } else {
       return -1;
    }
 }

 /**  read one 16-bit number in little endian order. */
 final int readShortLE() {
    int low;
    if ((low = read()) == -1) {
       return -1;
    }
    int high;
    if ((high = read()) == -1) {
       return -1;
    }
    // The bytes 0x34 then 0x12 give 0x1234.
    return low | (high << 8);
 }

 /**  read one 16-bit number in big endian order. */
 final int readShortBE() {
    int high;
    if ((high = read()) == -1) {
       return -1;
    }
    int low;
    if ((low = read()) == -1) {
       return -1;
    }
    // The bytes 0x12 then 0x34 give 0x1234.
    return low | (high << 8);
 }

 /**  count zero bytes; the first non-zero byte is consumed too */
 final int countZeros(int maxCount) {
    int value, count;
    // Counting stops at the first non-zero byte, or at -1 at the end, and that byte is consumed.
    for (count = 0; (value = read()) == 0; count++);
    return count;
 }

 /**  count zero bytes backwards from pos + negativeOffset, up to maxCount */
 final int countTrailingZeros(int offset, int maxCount
          , int negativeOffset) {
    int i, count = 0;
    // Counting runs backwards from pos + negativeOffset and stops once maxCount is reached.
    for (i = pos + negativeOffset; data[i] == 0; i--) {
       if (++count == maxCount) {
          return count;
       }
    }
    return count;
 }

 /**  add bytes to checksum, masked (-1 at end of data) */
 final int checksumAdd(int byteCount
          , int checksum, int mask) {
    int value;
    while (byteCount > 0) {
       if ((value = read()) == -1) {
          return -1;
       }
       checksum += value;
       byteCount--;
    }
    // With mask 0xFF, adding 0xF0 and 0x20 to 0 gives 0x110, returned as 0x10.
    return checksum & mask;
 }

 /**  subtract bytes from checksum, masked (-1 at end of data) */
 final int checksumSub(int byteCount
          , int checksum, int mask) {
    int value;
    while (byteCount > 0) {
       if ((value = read()) == -1) {
          return -1;
       }
       checksum -= value;
       byteCount--;
    }
    return checksum & mask;
 }

 /**  Failure verification: true if the next byte differs */
 final boolean test(int value) {
    return read() != value;
 }

 /**  true if one of the next i bytes differs from value */
 final boolean verifyRepeated(int value, int i) {
    for (; i > 0; i--) {
       if (read() != value) {
          return true;
       }
    }
    return false;
 }

 /**  CMT marker: true if the next big endian word is not 0x3A00 */
 final boolean verifyMarker(int expectedValue) {
    return readShortBE() != 0x3A00;
 }

 /**  true if the next bytes differ from expectedBytes */
 final boolean verifySequence(int[] expectedBytes) {
    for (int i = 0; i < expectedBytes.length; i++) {
       if (read() != expectedBytes[i]) {
          return true;
       }
    }
    return false;
 }

 /**  skipping: true if past the end */
 final boolean skipBytes(int byteCount) {
    // pos may pass length, after which read returns -1.
    pos += byteCount;
    return pos > length;
 }

 /**  read up to runLength equal bytes in a row; true at end of data */
 final boolean findRun(int value, int runLength) {
    int c, count = 0;
    // A mismatch resets the count, so runLength equal bytes must be consecutive; pos is left just
    // after the run.
    do {
       if ((c = read()) == value) {
          count++;
       } else {
          if (c == -1) {
             return true;
          }
          count = 0;
       }
    } while (count < runLength);
    return false;
 }

 /**  true if the byte after byteCount bytes is not their sum */
 final boolean verifySum(int byteCount) {
    return verifyAddChecksum(byteCount, 0);
 }

 final boolean verifyAddChecksum(int byteCount
          , int checksum) {
    int c;
    while (byteCount > 0) {
       if ((c = read()) == -1) {
          return true;
       }
       checksum += c;
       byteCount--;
    }
    // The next byte must equal the low 8 bits of the sum: 0x80 and 0x90 expect 0x10. End of data
    // reads -1 and counts as a mismatch.
    return (read() != (checksum & 0xFF));
 }

 final boolean verifyDiffSum(int byteCount) {
    return verifyDiffChecksum(byteCount, 0);
 }

 final boolean verifyDiffChecksum(int byteCount
          , int checksum) {
    int c;
    while (byteCount > 0) {
       if ((c = read()) == -1) {
          return true;
       }
       checksum -= c;
       byteCount--;
    }
    // Each byte is subtracted from the start value: 0x01 and 0x02 from 0 give -3, which is
    // expected as 0xFD.
    return (read() != (checksum & 0xFF));
 }

 final boolean verifyXorChecksum(int byteCount
          , int checksum) {
    int c;
    while (byteCount > 0) {
       if ((c = read()) == -1) {
          return true;
       }
       checksum ^= c;
       byteCount--;
    }
    return (read() != checksum);
 }

 /** ----
 * search bytes for pattern matching; a negative pattern entry n matches any
 * byte and stores it at matchDatas[-1 - n]
 * @return true if found
 */
 final boolean findPattern(long matchStartOffset
          , long matchEndOffset, int[] matchBytesList
          , int[] matchDatas) {
    // This is the exclusive limit for start offsets where the whole pattern still fits: range
    // 0..10 with a 3-byte pattern tries starts 0 to 7.
    matchEndOffset -= matchBytesList.length - 1;
    search:
    while (matchStartOffset < matchEndOffset) {
       // Each attempt restarts one byte later. On success, pos is just after the match.
       seek(matchStartOffset++);
       for (int i = 0, c; i < matchBytesList.length; i++) {
          if ((c = read()) != matchBytesList[i]) {
             // A negative entry is a wildcard, so the byte read is stored instead of failing the
             // match.
             if (matchBytesList[i] >= 0) {
                continue search;
             } else {
                matchDatas[-1 - matchBytesList[i]] = c;
             }
          }
       }
       return true;
    }
    return false;
 }

 /**  2 hex digits */
 final int readHexByte() {
    int c0;
    if ((c0 = read()) == -1) {
       return -1;
    }
    int c0Index;
    // Both upper and lower case hex digits are accepted, and any other character gives -1.
    if ((c0Index = "0123456789ABCDEF".indexOf(c0)) == -1) {
       if ((c0Index = "0123456789abcdef".indexOf(c0)) == -1) {
          return -1;
       }
    }
    int c1;
    if ((c1 = read()) == -1) {
       return -1;
    }
    int c1Index;
    if ((c1Index = "0123456789ABCDEF".indexOf(c1)) == -1) {
       if ((c1Index = "0123456789abcdef".indexOf(c1)) == -1) {
          return -1;
       }
    }
    // The digits "3f" give 0x3F.
    return (c0Index << 4) | c1Index;
 }

 /**  failure */
 static void fail(String detailText) throws ConverterException {
    throw new ConverterException("T88Util"
       , detailText);
 }

 /** ----
 * read a T88 file into writer
 * @param writer target
 * @param targetFile T88 file
 * @param startAddress first tag offset (at least 24)
 * @param endAddress end offset (-1:file length)
 * @return always ""
 */
 public static String writeT88(T88Writer writer
          , File targetFile, long startAddress
          , long endAddress) throws ConverterException {
    long lengthToRead;
    // Files shorter than 24 bytes are rejected, and the first tag is never read before offset 24.
    if ((lengthToRead = targetFile.length()) < 24) {
       throw new ConverterException("T88Util"
          , "No Data / File Not Found", targetFile);
    }
    if (startAddress < 24) {
       startAddress = 24;
    }
    if (endAddress == -1) {
       endAddress = lengthToRead;
    }
    // The end is clamped to the file length and must lie after the start.
    if (endAddress > lengthToRead) {
       endAddress = lengthToRead;
    }
    if (endAddress <= startAddress) {
       throw new ConverterException("T88Util"
          , "Illegal Parameter", new StringBuffer("Start : ").append(startAddress)
          .append("\nEnd : ").append(endAddress - 1).toString(), targetFile);
    }
    String parentPath = targetFile.getParent();
    String name = targetFile.getName();
    BufferedInputStream bof = null;
    try {
       bof = new BufferedInputStream(new FileInputStream(targetFile));
       // An end inside the file ends the tags there; at the file's end the end tag is still needed.
       return readStream(writer, bof, startAddress
          , (endAddress < lengthToRead) ? endAddress : Long.MAX_VALUE, name, parentPath);
    } catch (IOException e) {
       throw new ConverterException("T88Util"
          , e, targetFile);
    } catch (ConverterException e) {
       // The file is attached to the parser's exception.
       throw new ConverterException(e, targetFile);
    } finally {
       // This closes any open block in the writer, on success or failure.
       writer.close();
       if (bof != null) {
          try {
             bof.close();
          } catch (IOException e) {
             ByteUtil.logError("T88Util", e);
          }
       }
    }
 }

 /** -----
 * read the tags of a T88 stream into writer
 * @throws ConverterException if parsing cannot continue
 * @throws IOException if reading the source fails
 * @return always ""
 */
 static String readStream(T88Writer writer
          , BufferedInputStream bis, long startAddress, long endAddress
          , String fileName, String parentPath)
       throws ConverterException, IOException {
    String result = "";
    // If this is still zero at the end tag, the image held no data bytes and parsing fails.
    long dataBytes = 0;// number of data bytes read
    int[][] buffers = TapeConverter.newBuffers();
    int[] scratch = buffers[0];
    int byteBufferIndex = 0;
    // header starts with "PC-8"
    if (readLittleEndian(bis, 4) != 942490448 || !skipStream(bis, startAddress - 4)) {
       fail("Bad T88 File");
    }
    int mode = 0, dataTagCount = 0, joinedTags = 0, blockLength = 0;
    while (true) {
       int tagLabel;
       // A tag at or after endAddress is read as the end tag.
       if ((tagLabel = (startAddress < endAddress) ? readLittleEndian(bis, 2) : 0) == -1) {
          fail("Bad T88 File");
       }
       // a run of data tags ends at the next other tag
       if (tagLabel != 0x101 && byteBufferIndex > 0) {
          if (joinedTags == 0) {
             writer.endBlock(TapeConverter.matchFormat(
                buffers, byteBufferIndex
                , blockLength, mode
                , new StringBuffer("DataTag#")
                .append(ByteUtil.pad('0', dataTagCount, 3)).toString()));
          } else {
             writer.endBlock(TapeConverter.matchFormat(
                buffers, byteBufferIndex
                , blockLength, mode
                , new StringBuffer("DataTag#")
                .append(ByteUtil.pad('0', dataTagCount - joinedTags, 3))
                .append("-").append(ByteUtil.pad('0', dataTagCount, 3)).toString()));
          }
          byteBufferIndex = 0;
       }
       int tagLength;
       if ((tagLength = (startAddress < endAddress) ? readLittleEndian(bis, 2) : 0) == -1) {
          fail("Bad T88 File");
       }
       // startAddress tracks the tag's file offset. The 2-byte label and 2-byte length put its
       // body 4 bytes further on.
       long bodyStart = startAddress + 4;
       switch (tagLabel) {
          case 0x0000:// end tag
             if (dataBytes == 0) {
                fail("No CMT Data");
             }
             return result;
          case 0x0100:
          case 0x0102:
          case 0x0103: {
             // Gap tags skip 4 bytes and then read a 4-byte length. Lengths of 47 or less are
             // dropped.
             if (!skipStream(bis, 0x00000004)) {
                fail("Bad T88 File");
             }
             int value;
             if ((value = readLittleEndian(bis, 4)) == -1) {
                fail("Bad T88 File");
             }
             if (value > 47) {
                switch (tagLabel) {
                   case 0x0102:
                      writer.addSpace(value);
                      break;
                   case 0x0103:
                      writer.addMark(value);
                      break;
                   default:
                      writer.addLeader(value);
                      break;
                }
             }
             startAddress = bodyStart + tagLength;
             continue;
          }
          case 0x0101: {// data
             // The data tag body is 4 + 4 skipped bytes, a 2-byte data length and two mode bytes,
             // so the data starts 12 bytes in.
             if (!skipStream(bis, 0x00000004)) {
                fail("Bad T88 File");
             }
             if (!skipStream(bis, 0x00000004)) {
                fail("Bad T88 File");
             }
             int dataLength;
             if ((dataLength = readLittleEndian(bis, 2)) == -1) {
                fail("Bad T88 File");
             }
             int value;
             if ((value = bis.read()) == -1) {
                fail("Bad T88 File");
             }
             // Bits 4 and 5 of the first mode byte both set mean parity is on, and bit 6 picks
             // even. Bits 2-3 give 5, 6, 7 or 8 data bits, mapped onto the writer's mode fields,
             // with 8 bits adding nothing.
             if ((value & 0x30) == 0x30) {
                if ((value & 0x40) == 0x40) {
                   mode = 0x200;// even
                } else {
                   mode = 0x100;// odd
                }
             } else {
                mode = 0x000;// none
             }
             switch (value & 0xC) {
                case 0x00:
                   mode |= 0x60;
                   break;// 5bit
                case 0x04:
                   mode |= 0x40;
                   break;// 6bit
                case 0x08:
                   mode |= 0x20;
                   break;// 7bit
                case 0x0C:
                default:
             }
             if ((value = bis.read()) == -1) {
                fail("Bad T88 File");
             }
             // Bit 0 of the second byte picks baud code 6 ("<1200"); otherwise the code is 5
             // ("<600").
             if ((value & 1) == 1) {
                mode |= 0x6;
             } else {
                mode |= 0x5;
             }
             long dataStart = bodyStart + 12;
             // The first tag of a run sets the mode and opens the block, and only its bytes fill
             // the scratch buffer, up to the buffer's length. Later tags just append their bytes.
             if (byteBufferIndex == 0) {
                writer.setMode(mode);
                writer.startBlock(fileName, parentPath, dataStart);
                for (int i = 0; i < dataLength; i++) {
                   if ((value = bis.read()) == -1) {
                      fail("Bad T88 File");
                   }
                   writer.write(value);
                   if (byteBufferIndex < scratch.length) {
                      scratch[byteBufferIndex++] = value;// keyword Judgment
                   }
                   dataBytes++;
                }
                blockLength = dataLength;
                joinedTags = 0;
             } else {
                for (int i = 0; i < dataLength; i++) {
                   if ((value = bis.read()) == -1) {
                      fail("Bad T88 File");
                   }
                   writer.write(value);
                   dataBytes++;
                }
                blockLength += dataLength;
                joinedTags++;
             }
             dataTagCount++;
             // The next tag position comes from dataLength, not from tagLength.
             startAddress = dataStart + dataLength;
             continue;
          }
          default:
             // Unknown tags are skipped by their length.
             if (!skipStream(bis, tagLength)) {
                fail("Bad T88 File");
             }
             startAddress = bodyStart + tagLength;
             continue;
       }
    }
 }

 /**  skip byteCount bytes; false at end of stream */
 static boolean skipStream(BufferedInputStream bis
          , long byteCount) throws IOException {
    // Bytes are read one at a time. The result is false if the stream ends early.
    for (long i = 0; i < byteCount; i++) {
       if (bis.read() == -1) {
          return false;
       }
    }
    return true;
 }

 /**  little endian number of byteCount bytes (-1 at end of stream) */
 static int readLittleEndian(BufferedInputStream bis
          , int byteCount) throws IOException {
    int value;
    switch (byteCount) {
       case 2:
          if ((value = bis.read()) == -1) {
             return -1;
          }
          int second_value;
          if ((second_value = bis.read()) == -1) {
             return -1;
          }
          return value | (second_value << 8);
       case 4:
          if ((value = bis.read()) == -1) {
             return -1;
          }
          if ((second_value = bis.read()) == -1) {
             return -1;
          }
          int third_value;
          if ((third_value = bis.read()) == -1) {
             return -1;
          }
          int fourth_value;
          if ((fourth_value = bis.read()) == -1) {
             return -1;
          }
          // The bytes 0x10 0x27 0x00 0x00 give 10000.
          return value | (second_value << 8) | (third_value << 16)
          | (fourth_value << 24);
       default:
          // Other byte counts are assembled the same way, least significant byte first.
          int result = 0;
          for (int i = 0; i < byteCount; i++) {
             if ((value = bis.read()) == -1) {
                return -1;
             }
             result |= (value << (i * 8));
          }
          return result;
    }
 }
}
