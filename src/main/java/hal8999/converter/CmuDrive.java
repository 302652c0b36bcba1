/*
 * Reads and writes a disk image with a 15-sector directory read through seek(17, 0, 2, 1) and a
 * one-sector block chain table read through seek(17, 0, 1, 1). The constructor loads both into
 * memory. printInfo walks each entry's chain of 8-sector blocks and writes the bytes to a host
 * file, while load and addFile copy host files into free blocks. The directory and fat arrays are
 * shared state: each added file updates them and then rewrites both to the image, so a later
 * addFile sees earlier allocations. The data array is a scratch buffer reused for every file.
 */
package hal8999.converter;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Arrays;

import lombok.SneakyThrows;

public final
class CmuDrive extends DiskImage
{
  /** Directory entries, 32 values each. */
  private int[] directory = new int[0xf00];

  /** Block chain table. */
  private int[] fat       = new int[ 256];

  /**
   * Holds the 16 name bytes that fillNameAndExt builds for the file being added; they are copied
   * into bytes 0 to 15 of its directory entry.
   */
  private int[] nameBuf   = new int[  16];

  /**
   * Scratch buffer for one file's bytes, filled from index 0 both when extracting and when
   * inserting.
   */
  private int[] data      = new int[0x10000];

  CmuDrive(FileConverter medium, int formatIndex) throws ConverterException
  {
    super(medium, formatIndex);
    
    if (medium.getMode() != 0)
    {
      throw new ConverterException("CmuDrive", "Unsupported Disk");
    }

    seek(17, 0, 2, 1);
    for (int i = 0, p = 0; i < 0xf; ++i)
    {
       p = readSector(directory, p);
    }

    seek(17, 0, 1, 1);
               readSector(fat, 0);

    // When fat[255] holds 0x53 and the image is not reported as single sided, doubleSided is
    // cleared so only one surface is used, and a banner reports it.
    if ((0x53 == fat[255]) && !isSingleSided())
    {
      doubleSided = 0;

      ByteUtil.println("\n");
      ByteUtil.println("    ***************************");
      ByteUtil.println("    ** SINGLE SURFACE ACCESS **");
      ByteUtil.println("    ***************************");
    }
  }

  @SneakyThrows
  public final void printInfo(File targetDir, BufferedWriter log, boolean lenient)
  {
    // Entries are 32 values apart, so f is i << 5, and 0x78 entries cover all 0xf00 values. The
    // walk stops at the first entry whose byte 1 is zero, while a zero in byte 0 alone marks a
    // deleted entry that is listed and skipped.
    for (int i = 0, f = 0; i < 0x78; ++i, f = i << 5)
    {
      if (0 == directory[f + 1]) break;

      String entryName = ByteUtil.pad('0', i, 8);
      ByteUtil.print(entryName);
      if (0 == directory[f])
      {//: *** DELETED ***
        ByteUtil.println("     : *** DELETED ***");
        continue;
      }

      String  path;
      int     attribute;

      // Byte 31 picks the output extension: 0 gives .cmu, 0xff gives .bas, and any other value
      // gives .dat and is shown in hex.
      switch (attribute = directory[f + 31])
      {
      case    0: //: CMU file
        ByteUtil.print(" CMU : ");
        path = new StringBuffer().append(entryName)
                                 .append(".cmu")
                                 .toString();
               break;

      case 0xff: //: BASIC file
        ByteUtil.print(" BAS : ");
        path = new StringBuffer().append(entryName)
                                 .append(".bas")
                                 .toString();
               break;

      default  : //: others
        StringBuffer b = new StringBuffer();
                     b.append(" ?");
                     b.append(ByteUtil.toHex(attribute, 1));
                     b.append(" : ");
        ByteUtil.print(b.toString());
        path = new StringBuffer().append(entryName)
                                 .append(".dat")
                                 .toString();
      }

      // The title is taken from the first 16 values, the name field that addFile writes.
      String title = D88Image.decodeTitleRange(directory, f, f + 0x10);

      log.write(new StringBuffer().append("\n\t*TITLE\t")
                                  .append(title)
                                  .append("\n")
                                  .toString());
      ByteUtil.print(new StringBuffer().append(title)
                                       .append(" : ")
                                       .toString());

      try
      {
        // Byte 18 holds the first block, and each block spans 8 sectors from sector blockIndex <<
        // 3, so block 5 starts at sector 40. fat[block] names the next block and 0xfd ends the
        // chain; every block in the chain is read whole into data.
        int blockIndex = directory[f + 18];
        ByteUtil.print(ByteUtil.toHex(blockIndex, 1));

        for (int p = 0 ; ; )
        {
          int next = fat[blockIndex];

          seekSector(blockIndex << 3, 1);

          for (int j = 0; j < 8; ++j)
          {
            p = readSector(data, p);
          }

          if (0xfd == next) break;

          blockIndex = next;
          ByteUtil.print(new StringBuffer().append(" ")
                                           .append(ByteUtil.toHex(blockIndex, 1))
                                           .toString());
        }

        File file = new File(targetDir, path);

        // The length is little-endian in bytes 20 and 21: 0x34 and 0x12 give 0x1234. Only that
        // many bytes are written out, even though whole blocks were read.
        int dataLength = directory[f + 20] | (directory[f + 21] << 8);

        switch (attribute)
        {
        case    0: //: CMU file
          DiskFormats.dumpBlocks(file, data, 0, dataLength);
          log.write(new StringBuffer().append("\t*CMU\t")
                                      .append(path)
                                      .append("\t//\tname=\n")
                                      .toString());
          break;

        case 0xff: //: BASIC file
          DiskFormats.dumpText(file, data, 0, dataLength);
          log.write(new StringBuffer().append("\t*BAS\t")
                                      .append(path)
                                      .append("\t//\tname=\n")
                                      .toString());
          break;

        default  : //: others
          DiskFormats.writeRaw(file, data, 0, dataLength);
          log.write(new StringBuffer().append("//\t")
                                      .append(path)
                                      .append("\n")
                                      .toString());
        }
      }
      catch (ConverterException ce)
      {
        // Without lenient, one bad entry aborts the listing. With lenient, the message goes to the
        // console and, prefixed with //, into the log, and the next entry is tried.
        if (!lenient) throw ce;

        String msg  = ce.getMessage();

        ByteUtil.print(new StringBuffer().append("\n\t")
                                         .append(msg)
                                         .toString());
        log.write(new StringBuffer().append(ByteUtil.prefixLines(msg, "//\t"))
                                    .append("\n")
                                    .toString());
      }

      ByteUtil.print("\n");
    }
  }

  public final void load(File src) throws ConverterException
  {
    // A directory is copied in sorted name order with .BAS files in any case first; each addFile
    // takes the next free entry after the previous one and starts allocating after the previous
    // file's last block.
    if (src.isDirectory())
    {
      File[] listSrc = src.listFiles();

      Arrays.sort(listSrc);

      File[]    arranged = new File[listSrc.length];
      boolean[] done     = new boolean[listSrc.length];

      int c = 0;

      // BASIC files first, then the rest
      for (int i = 0; i < listSrc.length; ++i)
      {
        String name = listSrc[i].getName().toUpperCase();

        if (name.endsWith(".BAS"))
        {
          arranged[c++] = listSrc[i];
          done[i] = true;
        }
      }

      for (int i = 0; i < listSrc.length; ++i)
      {
        if (!done[i]) arranged[c++] = listSrc[i];
      }

      int dirIndex   = -1;
      int blockIndex = -1;

      for (int i = 0, p; i < arranged.length; ++i)
      {
        if (arranged[i].isFile())
        {
          p = addFile(arranged[i], dirIndex, blockIndex);

          // The low byte of the packed result is the last block written and the rest is the entry
          // index, so 0x32a gives entry 3 and block 0x2a.
          blockIndex =  p & 0xff;
          dirIndex   =  p >>> 8 ;
        }
      }
    }
    else
    {
      addFile(src, -1, -1);
    }
  }

  /**
   * Returns the directory index in the upper bits and the last block in the lowest byte.
   */
  private int addFile(File src, int dirIndex, int blockIndex) throws ConverterException
  {
    // Searching starts one entry after dirIndex, so -1 starts at entry 0. An entry is free only
    // when bytes 0 and 1 are both zero, and running past 0xf00 throws Too Many Files.
    ++dirIndex;

    for (int entry = dirIndex << 5; entry < 0xf00; entry += 0x20)
    {
      if ((0 != directory[entry]) || (0 != directory[entry + 1])) continue;
      
      int fcbIndex = entry / 0x20;
      
      String name = src.getName();
      int pointIndex = name.lastIndexOf(".");

      String baseName = (-1 == pointIndex) ?
                       name : name.substring(0, pointIndex);

      int attribute;

      ByteUtil.print(new StringBuffer().append(name).append(" ->").toString());

      String upperName;
      
      // Names ending in .BAS in any case become attribute 0xff; every other name, including
      // unknown extensions, is stored with a .CMU extension and attribute 0.
      if ((upperName = name.toUpperCase()).endsWith(".BAS"))
      {
        ByteUtil.println(" BAS");
        DiskFormats.fillNameAndExt(nameBuf, baseName, ".BAS");
        attribute = 0xff;
      }
      else if (upperName.endsWith(".CMU"))
      {
        ByteUtil.println(" CMU");
        DiskFormats.fillNameAndExt(nameBuf, baseName, ".CMU");
        attribute = 0;
      }
      else
      {
        ByteUtil.println(" ???");
        DiskFormats.fillNameAndExt(nameBuf, baseName, ".CMU");
        attribute = 0;
      }

      final int dataLength = DiskFormats.readFile(data, src, 0);
      // Lengths round up to units of 256, then to groups of 8 of those. lastSectors counts the
      // sectors in the final block: 5000 bytes give 20 sectors, 3 blocks and 4 last sectors. A
      // zero-length file gives 0 blocks and lastSectors 8, so one block is still written.
      final int sectors    = (int) Math.ceil(dataLength / (double) 256);
      final int blocks     = (int) Math.ceil(sectors / (double) 8);
      final int lastSectors = sectors - ((blocks - 1) << 3);
      
      // make sure there are enough free blocks
      int prev = -1;

      // Finds as many distinct free blocks as the file needs, scanning from block 0, so a full
      // table throws before the directory or any block is changed.
      for (int i = 0; i < blocks; ++i)
      {
        prev = findFreeBlock(prev + 1);
      }

ByteUtil.print("\t");
ByteUtil.print(D88Image.decodeTitle(nameBuf));
ByteUtil.print(" : ");
      
      // Allocation itself starts after the previous file's last block, keeping one load run's
      // blocks in ascending order.
      int start = findFreeBlock(blockIndex + 1);

      /*
       *    0 -   15   name
       *   18 -   18   start block
       *   20 -   21   data length
       *   31 -   31   0xff: BASIC, 0: CMU
       */
      final int f = fcbIndex << 5;
      for (int i = 0; i < nameBuf.length; ++i)
      {
        directory[f + i] = nameBuf[i];
      }
      directory[f + 16] =  0x00;
      directory[f + 17] =  0x00;
      // Start block and little-endian length sit where printInfo reads them back, in bytes 18, 20
      // and 21.
      directory[f + 18] = start;
      directory[f + 19] =  0x00;
      directory[f + 20] =  dataLength & 0x00ff;
      directory[f + 21] = (dataLength >>> 8) & 0xff;
      directory[f + 22] =  0x59;
      directory[f + 23] =  0x59;
      directory[f + 24] =  0x23;
      directory[f + 25] =  0x31;
      directory[f + 26] =  0x12;
      directory[f + 27] =  0x99;
      directory[f + 28] =  0x00;
      directory[f + 29] =  0x00;
      directory[f + 30] =  0x00;
      directory[f + 31] = attribute;


      // Each full block is written as 8 sectors, then its fat slot gets the next free block above
      // it. The current slot is still 0xff at that moment, so the search must begin at start + 1
      // to skip it.
      seekSector(start << 3, 1);

      int p = 0;
      for (int i = 1; i < blocks; ++i)
      {
for (int j = 0; j < 8; ++j)
{
        p = writeSector(data, p);
}
ByteUtil.print(ByteUtil.toHex(start, 1)+" ");
        start = fat[start] = findFreeBlock(start + 1);
        seekSector(start << 3, 1);
      }
for (int i = 0; i < lastSectors; ++i)
{
        p = writeSector(data, p);
}
ByteUtil.print(ByteUtil.toHex(start, 1)+"("+lastSectors+")");
      // 0xfd ends the chain, matching the stop test in printInfo.
      fat[start] = 0xfd; //: last block

      // Directory and fat are rewritten after every file, so files already added remain on the
      // image if a later one fails.
      seek(17, 0, 2, 1);
      for (int i = 0, q = 0; i < 0xf; ++i)
      {
         q = writeSector(directory, q);
      }

      seek(17, 0, 1, 1);
                  writeSector(fat, 0);

ByteUtil.print("\n");
      // start is a fat index below 256, so it fits the low byte of the packed result.
      return (fcbIndex << 8) | start;
    }

    throw new ConverterException("CmuDrive", "Too Many Files");
  }

  private int findFreeBlock(int blockIndex) throws ConverterException
  {
    // 0xff marks a free block. The scan runs from the given index to 255, and an index of 256 or
    // more throws Disk(Image) FULL at once.
    for (int i = blockIndex; i < fat.length; i++) if (0xff == fat[i]) return i;

    throw new ConverterException("CmuDrive", "Disk(Image) FULL");
  }
}
