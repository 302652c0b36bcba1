/*
 * Reads and writes a disk image whose directory, 16 sectors read through seek(2, 0, 1, 1), holds
 * 128 entries of 32 values with 16 block slots each. printInfo decodes each live entry's name and
 * hands it to extractEntry, which reads the entry's blocks and writes them into a host file at the
 * offset its extent byte gives, so several entries of one large file fill one output. load feeds
 * host files to addFile, which splits each into entries of up to 32K in consecutive 2K blocks. The
 * directory array is shared state and is rewritten after each entry.
 */
package hal8999.converter;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import lombok.SneakyThrows;

public final
class CpmDrive extends DiskImage
{
  /** Directory entries, 32 values each. */
  private int[] directory = new int[0x1000];

  /**
   * Holds the 11 name and extension bytes built by fillFileName, copied to bytes 1 to 11 of every
   * entry of the file.
   */
  private int[] nameBuf   = new int[  11];

  private int[] data      = new int[0x20000];

  CpmDrive(FileConverter medium, int formatIndex) throws ConverterException
  {
    super(medium, formatIndex);

    if (medium.getMode() != 0)
    {
      throw new ConverterException("CpmDrive", "Unsupported Disk");
    }

    seek(2, 0, 1, 1);
    for (int i = 0, p = 0; i < 16; ++i)
    {
       p = readSector(directory, p);
    }
  }

  public final void printInfo(File targetDir, BufferedWriter log, boolean lenient)
  {
    for (int i = 0, f = 0; i < 0x80; ++i, f = i << 5)
    {
      // 0xe5 in byte 0 marks an unused entry; name and extension stop at the first space in their
      // 8- and 3-byte fields.
      if (0xe5 == directory[f]) continue;
      
      String name = "";
      for (int j = f + 1; j < f + 9; ++j)
      {
        if (0x20 == directory[j]) break;
        
        name += (char) directory[j];
      }

      String ext = "";
      for (int j = f + 9; j < f + 12; ++j)
      {
        if (0x20 == directory[j]) break;
        
        ext += (char) directory[j];
      }

      if (!ext.equals("")) name += "." + ext;

      extractEntry(targetDir, name, f, lenient);
    }
  }

  @SneakyThrows
  private void extractEntry(File dstDir,String name, int f, boolean lenient)
  {
    // Bit 0 of byte 12 adds 128 records to the count in byte 15, and counter turns that into
    // 256-byte sectors rounded up, so 5 records give 3. The even part of byte 12 times 16384 is
    // this entry's offset in the file: 2 gives 32768.
    int dataLength = (128 * (directory[f + 12] & 0x1)) + directory[f + 15];
    
    int counter = (dataLength + 1)/ 2;
    
    int fileOffset = 16384 * (directory[f + 12] & 0xfe);
    
    // Only a file's first entry prints the name; later ones print their 1-based entry number, byte
    // 12 >>> 1 plus one.
    if (0 == fileOffset)
    {
      ByteUtil.println(name + " <-");
    }
    ByteUtil.print("\t" + D88Image.decodeTitleRange(directory, f + 1, f + 12));
    if (fileOffset > 0)
    {
      ByteUtil.print(" (" + ((directory[f + 12] >>> 1) + 1) + ") :");
    }
    else if (0x80 == directory[f + 15])
    {
      ByteUtil.print(" (1) :");
    }
    else
    {
      ByteUtil.print("     :");
      
    }
    
    int data_p = 0;

    try
    {
      int p = f + 0x10;
      
      // A zero block number ends the list. Each block starts at sector 0x40 + block * 8, and only
      // min(counter, 8) of its sectors are read, so a 3-sector remainder reads 3.
      for (int i = p, blockIndex; i < p + 16; ++i)
      {
        if (0 == (blockIndex = directory[i])) break;
        
        int t =   (0x40 + (blockIndex << 3))
              + ((counter < 8) ? counter : 8)
        ;

        ByteUtil.print(" " + ByteUtil.toHex(blockIndex, 1));
        
        
        
        for (int j = 0x40 + (blockIndex << 3); j < t; ++j)
        {
        
        seekSector(j, 1);
        data_p = readSector(data, data_p);
        
        }
        
        counter -= 8;
      }

      // The written length is the record count times 128, so bytes read past the last record are
      // dropped.
      dataLength = 128 * (128 * (directory[f + 12] & 0x1)
                            + directory[f     + 15])
      ;
      DiskFormats.writeSectors(fileInside(dstDir, name), fileOffset,data, 0, dataLength);
    }
    catch (ConverterException ce)
    {
      if (lenient)
      {
        String msg  = ce.getMessage();
        
        ByteUtil.print(new StringBuffer().append("\n\t")
                                         .append(msg)
                                         .toString());
      }
      else
      {
        throw ce;
      }
    }
    
     ByteUtil.print("\n");
  }

  private static File fileInside(File dir, String name) throws ConverterException, IOException
  {
    // Both paths are made canonical before comparing, so a name resolving to the directory itself
    // or outside it, such as ../x, is rejected. The returned File is built from the unresolved dir
    // and name.
    File base = dir.getCanonicalFile();
    File file = new File(base, name).getCanonicalFile();

    if (file.equals(base) || !file.toPath().startsWith(base.toPath()))
    {
      throw new ConverterException("CpmDrive", "Invalid File Name: " + name);
    }

    return new File(dir, name);
  }

  public final void load(File src) throws ConverterException
  {
    if (src.isDirectory())
    {
      File[] listSrc = src.listFiles();
      
      Arrays.sort(listSrc);
      
      // Each addFile returns the last entry it wrote, so the next file's scan begins there.
      int dirIndex   = 0;
      
      for (int i = 0; i < listSrc.length; ++i)
      {
        if (listSrc[i].isFile()) dirIndex = addFile(listSrc[i], dirIndex);
      }
    }
    else
    {
      addFile(src, 0);
    }
  }

  /**
   * Returns the index of the last directory entry written or in use, 0 when there is none.
   */
  private int addFile(File src, int dirIndex) throws ConverterException
  {
    if (medium.getMode() != 0)
    {
      throw new ConverterException("CpmDrive", "Unsupported Disk");
    }

    // Block numbers start at 2. The scan raises blockIndex past every block listed in the in-use
    // entries it meets from dirIndex on, and leaves dirIndex one past the last of them.
    int blockIndex = 2;

    for (int i = dirIndex, f = i << 5; i < 0x80; ++i, f = i << 5)
    {
      if (0xe5 == directory[f]) continue;
      
      for (int j = f + 16; j < f + 32; ++j) 
      {
        if (0 == directory[j]) break;
        if (directory[j] >= blockIndex) blockIndex = directory[j] + 1;
      }
      
      dirIndex = i + 1;
    }
    
    String name = src.getName().toUpperCase();
    
    DiskFormats.fillFileName(nameBuf, name, false);
    
    // A .COM file's partial last 128-byte record is padded with 0x1a, others with 0: 300 bytes
    // become 384, with bytes 300 to 383 filled. The rest of data is set to 0xff, so unused sectors
    // of the last block are written as 0xff.
    int fill   = name.endsWith(".COM") ? 0x1a : 0;
    
    int len    = DiskFormats.readFile(data, src, -1);
    int length = len - (len % 0x80);

    if (length < len)
    {
      length += 0x80;
      for (int i = len; i < length; ++i) data[i] = fill;
      
    }
    
    for (int i = length; i < data.length; ++i) data[i] = 0xff;

    ByteUtil.println(name + " ->");
    
    int dataLength = 0;
    // Each pass writes one entry covering up to 0x8000 bytes; a zero-length file makes no entry.
    while (dataLength < len)
    {
      ByteUtil.print("\t" + D88Image.decodeTitle(nameBuf));

      if (dirIndex >= 0x80) throw new ConverterException("CpmDrive", "Too Many Files");

      int prev     = dataLength;
      dataLength   = (((len - prev) > 0x8000) ? prev + 0x8000 : len);
      int dataSize = (dataLength - prev);
      
      int f = dirIndex << 5;
      
      directory[f]     = 0;
      
      for (int i = 0; i < nameBuf.length; ++i) directory[f + 1 + i] = nameBuf[i];
      
      /*
       *    0 -   0   0: normal, 0xe5: deleted
       *    1 -   8   file name
       *    9 -  11   file ext.
       *   12 -  12   extent num. (&0xfe: 16k unit, &0x01: 128 unit)
       *   13 -  14   zero
       *   15 -  15   last data size  / 128
       *   16 -  31   block numbers
       */

      int extent   = (dataSize < 0x4000) ? 0 : 1;

      // Byte 12 joins the even entry number from prev with extent: prev 0x8000 and size 0x5000
      // give 3. Byte 15 counts records beyond the first 16K: (0x1000 + 0x7f) / 0x80 = 0x20, and a
      // full 0x8000 entry gives 0x80.
      directory[f + 12] = (prev >>> 14) & 0x00fe | extent;
      directory[f + 13] =  0;
      directory[f + 14] =  0;
      directory[f + 15] = ((dataSize - (0x4000 * extent)) + 0x7f) / 0x80 & 0xff;
      
      // Blocks hold 0x800 bytes, so a full entry uses all 16 slots; unused slots are zeroed.
      int blocks = (dataSize + 0x7ff) / 0x800;
      
      if (prev > 0)
      {
        ByteUtil.print(" (" + ((directory[f + 12] >>> 1) + 1) + ") :");
      }
      else if (0x80 == directory[f + 15])
      {
        ByteUtil.print(" (1) :");
      }
      else
      {
        ByteUtil.print("     :");
      }

      int k = f + 0x10;

      int i = 0;
      for (     ; i < blocks; ++i) directory[k + i] = blockIndex + i;
      for (     ; i < 0x10; ++i) directory[k + i] = 0;
      
      int p = prev;
      for (i  = 0; i < blocks; ++i)
      {
        ByteUtil.print(" " + ByteUtil.toHex(blockIndex + i, 1));

        // Block 0x97 is the highest allowed; reaching 0x98 counts as a full disk.
        if ((blockIndex + i) >= 0x98)
        {
          throw new ConverterException("CpmDrive", "Disk(Image) FULL");
        }
        
        seekSector(0x40 + ((blockIndex + i) << 3), 1);
        
        for  (int j = 0; j < 8; ++j)
        {
          p = writeSector(data, p);
        }
      }
      
      // The whole directory is rewritten after each entry, so entries already written remain on
      // the image if a later one fails.
      seek(2, 0, 1, 1);
      for (int j = 0, q = 0; j < 0x10; ++j)
      {
        q = writeSector(directory, q);
      }
      
      blockIndex += blocks;
      dirIndex += 1;
      
      ByteUtil.print("\n");
    }
      
    // Returns the last entry written or found in use, or 0 when there is none, which load passes
    // back in.
    return Math.max(dirIndex - 1, 0);
  }
}
