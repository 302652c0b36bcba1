/*
 * Reads and writes 256-byte sectors of an image held by FileConverter, where each track row is a
 * run of sector records found by their C/H/R/N header. seek or seekSector sets the current
 * position, and each readSector or writeSector call advances it, so repeated calls walk through a
 * track and then on to the next side or cylinder. The static methods export a CMU music file
 * through T88Writer. saveCmu checks the arguments and builds the header, then writeCmuData writes
 * a name block and the data as checksummed blocks that each start with 0x3a.
 */
package hal8999.converter;

import hal8999.bas.T88Writer;
import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SectorDrive {

    FileConverter medium;
    private int cylinder;
    private int head;
    private int sector;
    private int sectorSizeCode;
    private int sectorSize;
    private int sectorsPerTrack;
    /**
     * Always 0 or 1. It serves as a mask on the head and as a shift, since the sectors per
     * cylinder are sectorsPerTrack << doubleSided.
     */
    int doubleSided;
    /**
     * Fixed at 1, so on double-sided media advance finishes head 1 of a cylinder before moving to
     * the next cylinder.
     */
    private int interleave = 1;

    SectorDrive(FileConverter medium) {
        this.medium = medium;
        switch (medium.getMode()) {
            case 16:
                sectorsPerTrack = 16;
                doubleSided = 1;
                break;
            case 32:
                sectorsPerTrack = 26;
                doubleSided = 1;
                break;
            default:
                // Other modes count as double-sided only if the image has a row for cylinder 0,
                // head 1.
                if (medium.getRow(false, 0, 1) == null)
                    doubleSided = 0;
                else
                    doubleSided = 1;
                sectorsPerTrack = 16;
        }
    }

    final boolean isSingleSided() {
        return doubleSided == 0;
    }

    final void seek(int c, int h, int s, int n) {
        cylinder = c;
        // Only the low bit of the head is kept; sector numbers are 1-based, and the size is always
        // 256 bytes.
        head = h & 1;
        sector = s;                /* starts with 1. */
        sectorSizeCode = 1;
        sectorSize = 128 * (1 << sectorSizeCode);
    }

    /**
     * Maps a 0-based linear sector number to C/H/R. Double-sided with 16 sectors, pos 37 gives
     * cylinder 37/32 = 1, head (37/16)&1 = 0, sector 37%16+1 = 6. Single-sided, the mask zeroes
     * the head and the cylinder becomes 37/16 = 2.
     */
    final void seekSector(int pos, int z) {
        cylinder = pos / (sectorsPerTrack << doubleSided);
        head = (pos / sectorsPerTrack) & doubleSided;
        sector = (pos % sectorsPerTrack) + 1; /* starts with 1. */
        sectorSizeCode = 1;
        sectorSize = 128 * (1 << sectorSizeCode);
    }

    /**
     * After the last sector of a track, single-sided media go to the next cylinder. Double-sided
     * media go from head 0 to head 1 on the same cylinder, and from head 1 to head 0 of the next
     * cylinder.
     */
    private void advance() {
        if (++sector > sectorsPerTrack) {
            if ((interleave & doubleSided) == 1) {
                if (head == 1) cylinder++;
                head = 1 - head;
            } else {
                cylinder++;
            }
            sector = 1;
        }
    }

    /**
     * Copies one sector into buf at p and returns the index just past it, so calls can fill a
     * buffer back to back.
     */
    final int readSector(final int[] buf, int p) throws ConverterException {
        boolean wordmode = medium.isWordMode();
        int[] image = medium.getRow(wordmode, cylinder, head);

        int q = findSector(image);
        for (int i = 0; i < sectorSize; i++) buf[p++] = image[q++];
        advance();
        return p;
    }

    final int writeSector(final int[] buf, int p) {
        boolean wordmode = medium.isWordMode();
        int[] image = medium.getRow(wordmode, cylinder, head);

        int q = findSector(image);
        // The image is flagged modified before the sector bytes are overwritten in the row array.
        medium.markModified();
        for (int i = 0; i < sectorSize; i++) image[q++] = buf[p++];
        advance();
        return p;
    }

    private int findSector(int[] image) {
        /* each entry: 16-byte header (C, H, R, N, ..., data length at 14-15) followed by the data */
        if (image != null)
            for (int q = 0; q < image.length; ) {
                int c = image[q++];
                int h = image[q++];
                int r = image[q++];
                int n = image[q++];
                // q has already moved past the four ID bytes, so q+10 and q+11 are header bytes 14
                // and 15, the data length with the low byte first.
                int len = image[q + 10] | (image[q + 11] << 8);
                if (c == cylinder && (h & 1) == head && r == sector && n == sectorSizeCode)
                    return q + 12;
                q += len + 12;
            }
        // Reached both for a missing row and for a row with no matching record.
        throw sneakyThrow(new ConverterException("DiskDrive", "Sector Not Found",
                "C=" + cylinder + " H=" + head + " R=" + sector + " N=" + sectorSizeCode));
    }

    public final void dumpTo(File ofile) {
        // Saves only when checkModified returns false and a target file is given.
        if (!medium.checkModified() && ofile != null)
            D88Image.saveDisk("DiskDrive", ofile, -1, medium);
    }

    public static void fail(String message) throws ConverterException {
        throw new ConverterException("CmuUtil", message);
    }

    /**
     * p and endOffset of -1 mean file start and file length. endOffset is capped at the file
     * length. An empty or absent file is rejected. The title is cut to 15 characters and
     * uppercased, and '\r' fills the 16th cell.
     */
    public static String saveCmu(T88Writer w, File srcfile, 
                                 long p, long endOffset, String musicname) {
        int[] nameCodes;
        long dataend = srcfile.length();
        if (dataend == 0) throw sneakyThrow(new ConverterException("CmuUtil",
                "No Data / File Not Found", srcfile));
        // A null or empty title becomes "j80" in the name block, but is left out of the header.
        boolean autoTitle = (musicname == null || musicname.equals(""));
        if (autoTitle) musicname = "j80";

        try {
            // Titles of 16 or more characters are cut to 15, so '\r' still fits in the 16 cells.
            if (musicname.length() >= 16) musicname = musicname.substring(0, 15);
            musicname = musicname.toUpperCase();
            nameCodes = ByteUtil.toCodeArray(musicname + '\r', 16, 0);
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ConverterException("CmuUtil", e));
        }

        if (p == -1) p = 0;
        if (endOffset == -1) endOffset = dataend;
        if (endOffset > dataend) endOffset = dataend;

        String outputpath = srcfile.getParent();
        // The header fields are tab-separated. The start offset appears only when the range is not
        // the whole file, and the end is shown inclusive. For example, p = 0x10 with endOffset at
        // the file length gives "*CMU\tsong.cmu\t0x10".
        String header = "*CMU" + '\t' + srcfile.getName()
                + ((p == 0 && endOffset == dataend) ? "" : '\t' + "0x" + Long.toHexString(p).toUpperCase())
                + ((endOffset == dataend) ? "" : '\t' + "0x" + Long.toHexString(endOffset - 1).toUpperCase())
                + ((autoTitle) ? "" : '\t' + "name=" + musicname);
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(srcfile));
            return writeCmuData(w, is, p, endOffset, nameCodes, header, outputpath);
        } catch (IOException e) {
            throw sneakyThrow(new ConverterException("CmuUtil", e, srcfile));
        } catch (ConverterException e) {
            throw sneakyThrow(new ConverterException(e, srcfile));
        } finally {
            // The writer is closed on every path, including failures.
            w.close();
            if (is != null) try {
                is.close();
            } catch (IOException e2) {
                ByteUtil.logError("CmuUtil", e2);
            }
        }
    }

    public static String writeCmuData(T88Writer w, BufferedInputStream is,
                                      long p, long endOffset, int[] nameCodes, String header, String outputpath)
            throws ConverterException, IOException {
        // Skips the first p bytes one read at a time.
        for (long i = 0; i < p; i++) is.read();
        w.addSpace(-1);
        w.addMark(-1);
        w.setMode(5);
        w.startBlock(header, outputpath, -1L);
        String musicname = ByteUtil.toCodeString(nameCodes);
        // Drops the trailing '\r' so only the title text goes into the block description.
        musicname = musicname.substring(0, musicname.length() - 1);
        // Name block: ten 0xaa bytes, then the 16 title codes.
        for (int i = 0; i < 10; i++) w.write(0xaa);
        for (int i = 0; i < 16; i++) w.write(nameCodes[i]);
        w.endBlock(T88Writer.appendCodeAndSuffix("AMDEK:COMPU-MUSIC", 5,
                T88Writer.describeText(musicname)));
        w.addMark(1928);
        w.startBlock("//" + "\t" + header, outputpath, -1L);

        // Data blocks hold at most 255 bytes, so the length fits in one byte.
        int maxBlock = 255;
        int bytesrest = (int) (endOffset - p);
        int[] buf = new int[maxBlock], tmp = new int[3];
        int blksz = (bytesrest > maxBlock) ? maxBlock : bytesrest;
        int cs = 0, fp = 0, n = 0, bc = 3;
        /* three-byte records until the tenth one led by 0xfe */
        do {
            for (int i = 0; i < 3; i++) {
                int c = is.read();
                if (c == -1) fail("Bad CMU File");
                tmp[i] = c;
                buf[fp++] = c;
                // cs holds the negated sum of the bytes in the open block.
                cs -= c;
                // Blocks are cut by size, not by record, so one three-byte record can span two
                // blocks.
                if (fp == blksz) {
                    bc += writeCmuBlock(w, buf, blksz, cs);
                    bytesrest -= blksz;
                    blksz = (bytesrest > maxBlock) ? maxBlock : bytesrest;
                    cs = fp = 0; /* clear checksum and pointer */
                }
            }
        } while (tmp[0] != 0xfe || ++n < 10);
        int a = is.read();
        if (a == -1) fail("Bad CMU File");
        buf[fp++] = a;
        // The byte after the last record joins the open block, and its value is also taken out of
        // the checksum.
        bc += writeCmuBlock(w, buf, fp, cs - a);
        w.write(0x3a);          /* 0:0 sign */
        w.write(0x00);
        w.write(0x00);
        // bc adds the three closing bytes to the count of everything written in the data block.
        bc += 3;
        w.endBlock(T88Writer.appendCodeAndSuffix("COMPU-MUSIC", 5,
                T88Writer.describeByteCount(bc)));
        w.addMark(-1);
        w.addSpace(-1);
        w.addLeader(-1);
        return "[" + musicname + "]";
    }

    public static int writeCmuBlock(T88Writer w, int[] buf, int blksz, int cs) {
        w.write(0x3a);
        w.write(blksz);
        /* the checksum also covers the length byte */
        int sum = cs - blksz;
        for (int i = 0; i < blksz; i++) w.write(buf[i]);
        // Length, data and checksum add up to 0 mod 256. For example, bytes 0x10, 0x20, 0x30 give
        // cs = -0x60 and sum = -0x63, written as 0x9D, and 0x03 + 0x60 + 0x9D = 0x100.
        w.write(sum & 0xff);
        // The count covers the marker, length and checksum bytes as well as the data.
        return blksz + 3;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
