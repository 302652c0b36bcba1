/*
 * Finds which disk system an image holds by matching the signature bytes in FORMAT_TABLES at fixed
 * sector positions, then builds the drive class for that system. The other helpers move data
 * between int arrays and host files. They pack names into directory-entry cells, load a whole host
 * file, and write extracted data as text, as binary with a four-byte address header, as three-byte
 * records, raw, or into an existing image at a byte offset. Each int array holds one unsigned byte
 * per cell. Write failures are rethrown through sneakyThrow without being declared, and close
 * errors are only logged.
 */
package hal8999.converter;

import hal8999.bas.BasFileUtil;
import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public final class DiskFormats {
    public static final String[] VERSIONS = {
            "DskUtil : Version 6.3.1",
            "BasUtil : Version 6.1.2"
    };

    /**
     * Indexed by format number, with index 0 as the error placeholder. Indexes 1 to 9 must line up
     * with FORMAT_TABLES and with the cases in openImage's switch. Entries 10 and 11 have no
     * signature table, so autodetection never returns them; they are reached only by passing the
     * number or its negative.
     */
    static final String[] FORMAT_NAMES = new String[]{
            "**** ERROR ****",
            "MicroDiskBasic Ver1.2",
            "S-DOS80 Version 1.01",
            "S-DOS80 Version 2.0",
            "S-DOS Ver1.1 (Yamada)",
            "CP YOU-PCD Ver 1.00",
            "GAME-DOS (SystemSoft New PC DOS.80 Ver2.0)",
            "CMU-800 DISK VERSION (CM-PC disk V1.0)",
            "PC-DOS Version 3.1 (Kyoto Computer Brains)",
            "56K CP/M Version 2.2 (for NEC PC-8001)",
            "PC-8001 Disk BASIC",
            "N88/N80 Disk BASIC"
    };

    /* entry layout: [0] not read here, [1] cylinder, [2] head, [3] sector,
       [4] offset in the sector, [5..] signature bytes */
    public static final int[][] FORMAT_TABLES = {
            null,
        /* MicroDiskBasic Ver1.2 */
            {-1, 0, 0, 2, 0x00, 0x50, 0x43, 0x2d, 0x38, 0x30, 0x30, 0x31, 0x20, 0x4d, 0x69, 0x63,
                    0x72, 0x6F, 0x20, 0x44, 0x69, 0x73, 0x6B, 0x20, 0x42, 0x61, 0x73, 0x69, 0x63, 0x20,
                    0x20, 0x32, 0x57, 0x20, 0x56, 0x65, 0x72, 0x20, 0x31, 0x2e, 0x32},
        /* S-DOS80 Version 1.01 : S-DOS FOR PC-8001/MKII */
        {-1, 0, 0, 2, 0x8C, 0x53, 0x2D, 0x44, 0x4F, 0x53, 0x38, 0x30, 0x20, 0x56,
         0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x31, 0x2E, 0x30, 0x31, 0x20,
         0x66, 0x6F, 0x72, 0x20, 0x50, 0x43, 0x2D, 0x38, 0x30, 0x30, 0x31, 0x2F, 0x6D, 0x6B, 0x32},
        /* S-DOS80 Version 2.0 */
        {-1, 0, 0, 3, 0x2A, 0x53, 0x2D, 0x44, 0x4F, 0x53, 0x38, 0x30, 0x20, 0x56, 0x65, 0x72,
         0x73, 0x69, 0x6F, 0x6E, 0x20, 0x32, 0x2E, 0x30, 0x20, 0x20, 0x66, 0x6F, 0x72, 0x20,
         0x4E, 0x2F, 0x4E, 0x38, 0x30, 0x2D, 0x42, 0x41, 0x53, 0x49, 0x43},
        /* S-DOS Ver1.1 */
        {-1, 0, 0, 0x0E, 0xB4, 0x53, 0x2D, 0x44, 0x4F, 0x53, 0x20, 0x56,
                0x65, 0x72, 0x20, 0x31, 0x2E, 0x31, 0x20, 0x0D, 0x0A, 0x43, 0x6F, 0x70, 0x79, 0x72,
                0x69, 0x67, 0x68, 0x74, 0x20, 0x31, 0x39, 0x38, 0x33, 0x20, 0x28, 0x43, 0x29, 0x20,
                0x62, 0x79, 0x20, 0x59, 0x2E, 0x53, 0x68, 0x69, 0x6D, 0x69, 0x7A, 0x75},
        /* CP YOU-PCD Ver 1.00 */
        {-1, 0, 0, 0x0B, 0x72, 0x2D, 0x00, 0x2D, 0x00, 0x2D, 0x00, 0x20, 0x00, 0x43, 0x00, 0x50,
                0x00, 0x20, 0x00, 0x59, 0x00, 0x4F, 0x00, 0x55, 0x00, 0x2D, 0x00, 0x50, 0x00, 0x43,
                0x00, 0x44, 0x00, 0x20, 0x00, 0x56, 0x00, 0x65, 0x00, 0x72, 0x00, 0x2E, 0x00, 0x20,
                0x00, 0x31, 0x00, 0x2E, 0x00, 0x30, 0x00, 0x30, 0x00},
        /* GAME-DOS (SystemSoft New PC DOS.80 Ver2.0) */
        {-1, 0x01, 0x00, 0x09, 0x63, 0x4E, 0x45, 0x57, 0x20, 0x50, 0x43, 0x20, 0x44, 0x4F, 0x53, 0x2E,
                0x38, 0x30, 0x20, 0x32, 0x57, 0x20, 0x56, 0x45, 0x52, 0x53, 0x49, 0x4F, 0x4E, 0x20,
                0x32, 0x2E, 0x30, 0x0A},
        /* CMU-800 DISK VERSION (CM-PC disk V1.0) */
        {-1, 0x00, 0x00, 0x05, 0x13, 0x43, 0x4D, 0x55, 0x2D, 0x38, 0x30, 0x30, 0x20, 0x44, 0x49,
                0x53, 0x4B, 0x20, 0x56, 0x45, 0x52, 0x53, 0x49, 0x4F, 0x4E, 0x20, 0x0D, 0x0A, 0x43,
                0x6F, 0x70, 0x79, 0x72, 0x69, 0x67, 0x68, 0x74, 0x20, 0x31, 0x39, 0x38, 0x33, 0x20,
                0x28, 0x43, 0x29, 0x20, 0x62, 0x79, 0x20, 0x52, 0x6F, 0x6C, 0x61, 0x6E, 0x64, 0x20,
                0x44, 0x47, 0x20, 0x20, 0x61, 0x6E, 0x64, 0x20, 0x20, 0x53, 0x59, 0x53, 0x54, 0x45,
                0x4D, 0x20, 0x53, 0x4F, 0x46, 0x54},
        /* PC-DOS Version 3.1 (Kyoto Computer Brains) */
        {-1, 0x00, 0x00, 0x02, 0xD0, 0x50, 0x43, 0x2D, 0x44, 0x4F, 0x53, 0x20, 0x56, 0x65,
                0x72, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x33, 0x2E, 0x31, 0x20, 0x20, 0x0D, 0x0A, 0x43,
                0x6F, 0x70, 0x79, 0x72, 0x69, 0x67, 0x68, 0x74, 0x20, 0x31, 0x39, 0x38, 0x33, 0x20,
                0x28, 0x43, 0x29, 0x20, 0x62, 0x79, 0x20, 0x4B, 0x79, 0x6F, 0x74},
        /* 56K CP/M Version 2.2 (for NEC PC-8001) */
        {0x00, 0x00, 0x00, 0x02, 0x08, 0x35, 0x36, 0x4B, 0x20, 0x43, 0x50, 0x2F, 0x4D, 0x20, 0x20, 0x56,
                0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E, 0x20, 0x32, 0x2E, 0x32, 0x20, 0x20, 0x28, 0x66,
                0x6F, 0x72, 0x20, 0x4E, 0x45, 0x43, 0x20, 0x50, 0x43, 0x2D, 0x38, 0x30, 0x30, 0x31, 0x29}
    };

    /**
     * Any format outside 1..11 asks for autodetection, and the first table whose bytes all match
     * wins. If none matches, a negative format is used as its positive value, so -10 falls back to
     * entry 10. A 0 or a positive value of 12 or more ends in an exception.
     */
    public static DiskImage openImage(FileConverter medium, int format) throws ConverterException {
        if ((format <= 0) || (format >= FORMAT_NAMES.length)) {
            // A plain drive is enough for probing, since only seek and readSector are used. A
            // probe sector missing from the image makes findSector throw, which ends detection
            // instead of moving on to the next table.
            SectorDrive drive = new SectorDrive(medium);
            // seek always sets a 256-byte sector, so one sector fills this buffer exactly.
            int[] buffer = new int[256];
            int matched = 0;
            for (int f = 1; f < FORMAT_TABLES.length; f++) {
                int[] table = FORMAT_TABLES[f];
                drive.seek(table[1], table[2], table[3], 1);
                drive.readSector(buffer, 0);
                // table[4] is where the signature starts inside the sector, and the bytes to
                // compare begin at index 5; the loop stops at the first mismatch.
                int tidx = table[4];
                int p;
                for (p = 5; p < table.length; p++) {
                    if (buffer[tidx++] != table[p]) break;
                }
                // p reaches table.length only when every signature byte matched, so a partial
                // match never selects a format.
                if (p == table.length) {
                    matched = f;
                    break;
                }
            }
            if (matched != 0) {
                format = matched;
            } else if (format < 0) {
                format = -format;
            } else {
                throw sneakyThrow(new ConverterException("DskUtil", "Unsupported Format(System)"));
            }
        }

        // Only formats 6 to 9 get their own drive class; 1 to 5, 10 and 11 all go to NecDrive.
        switch (format) {
            case 6 /* GAME-DOS */:
                return new NpcDrive(medium, format);
            case 7 /* CMU-800 */:
                return new CmuDrive(medium, format);
            case 8 /* PC-DOS (Kyoto Computer Brains) */:
                return new KcbDrive(medium, format);
            case 9 /* CP/M */:
                return new CpmDrive(medium, format);
            default:
                return new NecDrive(medium, format);
        }
    }

    /**
     * The last three cells of dbuf are the extension field and the rest are the base name, each
     * cut or space-padded to fit. With a 9-cell dbuf, "GAME.BAS" puts "GAME  " in cells 0-5 and
     * "BAS" in 6-8. "A.B.C" splits at the last dot into "A.B" and "C".
     */
    static void fillFileName(int[] dbuf, String fname, boolean keeptail) {
        int extpos = dbuf.length - 3;
        String basename;
        int dp;
        String ext;

        if ((dp = fname.lastIndexOf(".")) >= 0) {
            basename = fname.substring(0, dp);
            ext = fname.substring(dp + 1);
            encodeText(dbuf, basename, 0, extpos, 0x20);
            encodeText(dbuf, ext, extpos, 3, 0x20);
        } else {
            // Without a dot, keeptail lets the name run into the extension cells, so a 9-cell
            // buffer holds "LONGNAME1" whole; otherwise the name is cut to 6 cells and the
            // extension is blanked.
            if (keeptail)
                encodeText(dbuf, fname, 0, dbuf.length, 0x20);
            else {
                encodeText(dbuf, fname, 0, extpos, 0x20);
                for (int i = 0; i < 3; i++)
                    dbuf[extpos + i] = 0x20;
            }
        }
    }

    static void fillNameAndExt(int[] dbuf, String fname, String fext) {
        // Fixed layout of 12 name cells then 4 extension cells, so dbuf needs at least 16 cells.
        encodeText(dbuf, fname, 0, 12, 0x20);
        encodeText(dbuf, fext, 12, 4, 0x20);
    }

    /**
     * Writes exactly len cells from offset: the encoded bytes, then pad. Windows-31J uses two
     * bytes for a double-byte character, so a cut at len can split one. Bytes are masked to 0-255,
     * and the platform default charset is used if Windows-31J is unavailable.
     */
    private static void encodeText(int[] dbuf, String src, int offset, int len, int pad) {
        byte[] str;
        try {
            str = src.getBytes("Windows-31J");
        } catch (UnsupportedEncodingException e) {
            str = src.getBytes();
        }
        for (int i = 0; i < len; i++)
            dbuf[offset + i] = (i < str.length) ? str[i] & 0xff : pad;
    }

    /**
     * Copies the whole file into buff from index 0 and returns its length, so buff must have room
     * for every byte. Cells after the data are set to ffill, or keep their old contents when ffill
     * is -1. Read failures become ConverterException, while a failing close is only logged.
     */
    static int readFile(int[] buff, File srcfile, int ffill) throws ConverterException {
        BufferedInputStream is = null;
        int p = 0;
        try {
            is = new BufferedInputStream(new FileInputStream(srcfile));
            int c;
            while ((c = is.read()) != -1)
                buff[p++] = c;
        } catch (IOException e) {
            throw new ConverterException("DskUtil", e, srcfile);
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e1) {
                ByteUtil.logError("DskUtil", e1);
            }
        }
        if (ffill != -1) /* file filling option */
            Arrays.fill(buff, p, buff.length, ffill);
        return p;
    }

    /**
     * Overwrites ofile and returns writeText's byte-count label. Flush and close sit in nested
     * finally blocks, so close runs even when flush fails, and errors there are logged, not
     * thrown; the other file writers below use the same pattern.
     */
    static String dumpText(File ofile, int[] dbuf, int p, int psize) {
        /*
       Text format dump.
        */
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(ofile, false));
            return writeText(os, dbuf, p, psize);
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (os != null) try {
                try {
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException e1) {
                ByteUtil.logError(null, e1);
            }
        }
    }

    /**
     * Prints what BasFileUtil.decodeBuffer returns and any message it collects. A
     * ConverterException from decoding is only printed, and the bytes are still written.
     */
    private static String writeText(BufferedOutputStream os, int[] dbuf, int p, int psize) throws IOException {
        int eof = 0;
        int cz = 0;
        try {
            StringBuffer mesbuf = new StringBuffer();
            String result = BasFileUtil.decodeBuffer(mesbuf, dbuf, p, psize, "              : ");
            if (!result.equals("")) ByteUtil.print(" " + result);
            if (mesbuf.length() > 0) {
                ByteUtil.print("\n" + mesbuf.toString());
            }
        } catch (ConverterException e) {
            ByteUtil.print(" " + e.getMessage());
        }
        /* stops after ten consecutive zero bytes */
        for (int c = p; c < psize; c++) {
            int b = dbuf[c];
            os.write(b);
            // cz counts every written byte, including the zeros that end the run: five data bytes
            // followed by twelve zeros write 15 bytes and return "(15byte)".
            cz++;
            if (b == 0x00) {
                if (++eof == 10) break;
            } else eof = 0;
        }
        return "(" + cz + "byte)";
    }

    static String dumpBinary(File ofile, int[] dbuf, int st, int bytes, 
                             int adr, int end, int strt) {
        /*
       Binary format dump.
        */
        BufferedOutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(ofile, false));
            return writeBinary(os, dbuf, st, bytes, adr, end, strt);
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (os != null) try {
                try {
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException e1) {
                ByteUtil.logError(null, e1);
            }
        }
    }

    private static String writeBinary(BufferedOutputStream os, int[] dbuf, int st, int bytes, 
                               int adr, int end, int strt) throws IOException {
        // The header is the load address then the end address, each low byte first. write keeps
        // only the low 8 bits, so for 16-bit values adr >>> 8 gives the high byte.
        os.write(adr & 0xff);
        os.write(adr >>> 8);
        os.write(end & 0xff);
        os.write(end >>> 8);
        // An end at or below adr means the range wraps past 0xFFFF: adr 0xC000 with end 0x1000
        // becomes 0x11000, a length of 0x5000.
        if (end <= adr) end += 0x10000;
        // With bytes given, the tail of the last 256-byte unit beyond end is dropped. For example,
        // bytes 0x300, adr 0xC000, end 0xC280 and st 0 give (0xC100 - 0xC280) & 0xff = 0x80, so
        // eed = 0x280, exactly end - adr.
        int eed = (bytes == -1) ? st + end - adr
                : bytes - ((adr + 256 - end - st) & 0xff);
        for (int c = st; c < eed; c++) os.write(dbuf[c]);

        String mes = "[" + ByteUtil.toHex(adr, 2) + "," + ByteUtil.toHex(end - 1, 2);
        // If the written span runs past 0x10000, the real last address is added in parentheses;
        // the wrapped example above shows 0x10FFF.
        if (adr + eed - st > 0x10000) {
            mes += "(";
            mes += ByteUtil.toHex(adr + eed - st - 1, 3);
            mes += ")";
        }
        // A start address of 0 is left out of the label.
        if (strt != 0) mes += ":" + ByteUtil.toHex(strt, 2);
        mes += "]";
        return mes;
    }

    static String dumpBlocks(File ofile, int[] dbuf, int p, int psize) {
        /*
       Binary format dump.
        */
        BufferedOutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(ofile, false));
            return writeBlocks(os, dbuf, 0, psize);
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (os != null) try {
                try {
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException e1) {
                ByteUtil.logError(null, e1);
            }
        }
    }

    /**
     * If psize is reached before the tenth 0xfe record, the loop ends without writing the trailing
     * byte.
     */
    private static String writeBlocks(BufferedOutputStream os, int[] dbuf, int a, int psize) throws IOException {
        int et = 0;
        int cz = 0;
        // Keeps c+3 within psize for the optional trailing byte: psize=100 lets the last record
        // start at 96 and the trailing byte sit at 99.
        int endcond = psize - 4;
        /* three-byte records; the tenth record led by 0xfe is followed by one last byte */
        for (int c = a; c <= endcond; ) {
            // a is reused to hold the lead byte of the current record.
            os.write(a = dbuf[c++]);
            os.write(dbuf[c++]);
            os.write(dbuf[c++]);
            cz += 3;
            if (a == 0xfe) {
                // Ten records led by 0xfe end the stream, so cz is three per record plus one for
                // the last byte.
                if (++et >= 10) {
                    os.write(dbuf[c]);
                    cz++;
                    break;
                }
            }
        }
        return "(" + cz + "byte)";
    }

    static void writeRaw(File ofile, int[] dbuf, int p, int psize) {
        /*
       Raw format dump.
        */
        BufferedOutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(ofile, false));
            // Cells p to psize-1 are copied as bytes with no header.
            for (int c = p; c < psize; c++) os.write(dbuf[c]);
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (os != null) try {
                try {
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (IOException e1) {
                ByteUtil.logError(null, e1);
            }
        }
    }

    /**
     * Opens ofile for update without truncating, so bytes outside offset..offset+count-1 keep
     * their values, and writing past the end grows the file. Each cell is written unbuffered, one
     * at a time.
     */
    static void writeSectors(File ofile, int offset, int[] dbuf, int p, int count) {
        RandomAccessFile os = null;
        try {
            os = new RandomAccessFile(ofile, "rw");
            os.seek(offset);
            for (int c = 0; c < count; c++) {
                os.write(dbuf[p + c]);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (os != null) try {
                os.close();
            } catch (IOException e1) {
                ByteUtil.logError(null, e1);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original checked exception propagates unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(...), so the
        // compiler sees that the branch ends.
        throw (T) thrown;
    }

}
