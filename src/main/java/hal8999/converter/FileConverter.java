/*
 * Holds the conversions between loose files and tape-image data. The export methods read a source
 * (assembly source, a binary, raw bytes, a dump listing or a 1024-byte TK8 image), build a
 * description string and write records into a T88Writer, closing that writer in a finally block.
 * exportCmtToDir goes the other way: it classifies each data block of a tape and writes it into a
 * folder as a numbered .bas, .bin/.raw, .cmu or .cmt file, holding a header block back until the
 * block after it shows whether the header names it. parseChr turns a tab-separated text picture of
 * glyphs into font bytes. The instance part keeps a 164-row table addressed by cylinder and head,
 * plus read-only, mode and modified flags set by init.
 */
package hal8999.converter;

import hal8999.assembler.Assembler;
import hal8999.assembler.Dmp2ObjConverter;
import hal8999.assembler.HexRecordReader;
import hal8999.bas.T88Writer;
import hal8999.bas.TapeConverter;
import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/***
  形式判断／変換部
  形式に特化した変換処理をまとめたクラス

  継承とか使用しない
***/
public class FileConverter{
    /**
     * Set by init and returned by getBuffer; checkModified treats a null buffer as having nothing
     * to save.
     */
    ConverterBuffer buffer;

    boolean readOnly;
    boolean wordMode;
    boolean extended;

    /**
     * Rows start as null and are filled only through setRow, so getRow returns null for a row
     * nobody stored.
     */
    int table[][] = new int[164][];
    boolean modified;

    /**
     * A null file returns the converter passed in, unchanged; otherwise the converter comes from
     * D88Image.loadDisk with the same arguments.
     */
    public static FileConverter openConverter(String disptext, FileConverter converter, File file, int target){
        if(file == null){
            return converter;
        }
        return D88Image.loadDisk(disptext, converter, file, target);
    }

    // 読み込み専用フラグ・モード・バッファを設定する
    void init(String nickname, String title, boolean readOnly, int mode, ConverterBuffer buffer){
        // nickname and title are not stored here; only the flag, the mode and the buffer are kept.
        this.readOnly = readOnly;

        setMode(mode);

        this.buffer = buffer;

        // A freshly attached buffer counts as unmodified, so checkModified returns true until
        // markModified is called.
        modified = false;
    }

    ConverterBuffer getBuffer(){
        return buffer;
    }

    public void markModified(){
        modified = true;
    }
    /**
     * Returns true when there is nothing pending. If a change is pending, the flag is cleared
     * first and the result is true when there is no buffer, otherwise readOnly. Because the flag
     * is cleared on every path, a second call right after a false result returns true.
     */
    boolean checkModified(){
        if(!modified){
            return true;
        }

        modified = false;
        if(buffer == null){
            return true;
        }
        return readOnly;
    }

    public boolean isWordMode(){
        return wordMode;
    }

    /**
     * Only 32 and 16 are recognised. Any other value, such as 8, clears both flags, so getMode
     * then reports 0 instead of the value passed in.
     */
    void setMode(int mode){
        switch(mode){
            case 32:
                wordMode = true;
                extended = true;
                break;

            case 16:
                wordMode = true;
                extended = false;
                break;

            default:
                wordMode = false;
                extended = false;
                break;
        }
    }

    /**
     * Inverse of setMode: extended is only ever set together with wordMode, so it is checked
     * first.
     */
    public int getMode(){
        if(extended){
            return 32;
        }else if(wordMode){
            return 16;
        }else{
            return 0;
        }
    }

    int[][] getTable(){
        return table;
    }

    /**
     * Stores the array reference itself, so later changes by the caller show through getRow. The
     * index must be 0 to 163.
     */
    public void setRow(int index, int[] values){
        table[index] = values;
    }
    /**
     * The row comes from rowIndex, so the same cylinder and head give different rows in word and
     * byte mode.
     */
    public int[] getRow(boolean left, int cylinder, int head){
        return table[rowIndex(left, cylinder, head)];
    }
    /**
     * head is ORed into the low bits freed by the shift, so it must be below 2 for a shift of 1
     * and below 4 for a shift of 2. The result must stay below the table's 164 rows. Example for
     * cylinder 5, head 1: word mode gives 11 (left) and 21 (right), byte mode gives 5 and 11.
     */
    int rowIndex(boolean left, int cylinder, int head){
        // Word mode packs the left side at two rows per cylinder and the right side at four, so
        // right-side rows climb twice as fast through the 164-row table.
        if(wordMode){
            if(left){
                return (cylinder << 1) | head;
            }else{
                return (cylinder << 2) | head;
            }

        }else if(left){
            // In byte mode the left cylinder drops its own low bit, so cylinders 4 and 5 share the
            // same rows.
            return (cylinder & 0xfe) | head;
        }else{
            // Byte-mode right uses the same formula as word-mode left.
            return (cylinder << 1) | head;
        }
    }

    // Export

    public static String exportAssembly(
                         T88Writer outbuf, int cmtType,
                         BufferedWriter log, BufferedWriter out, File srcFile,
                         String tapeName, Assembler asm){
        // getParent can be null for a file given without a directory; the value is only passed on
        // as the block title.
        String title = srcFile.getParent();
        String desc = new StringBuffer().append(asm.getSyntaxMarker()).append(srcFile.getName()).append(asm.getTargetLine()).toString();

        String outFile;
        try{
            // One int per address of the 64K space, 0x0000 to 0xFFFF; assemble fills it and
            // writeTapeFormat reads the assembled image from it.
            int[] buffer = new int[0x10000];
            // A null result from assemble means there is nothing to write, so null is returned
            // without a tape block; the finally still closes outbuf.
            if((outFile = asm.assemble(buffer, log, out, srcFile)) == null){
                return outFile;
            }
            TapeConverter.writeTapeFormat(outbuf, buffer, cmtType, tapeName, desc, title);
        }finally{
            outbuf.close();
        }
        return outFile;
    }

    /**
     * Always throws. The "BinUtil" tag matches the one exportBin uses, and exportBin wraps
     * anything thrown here with the source file.
     */
    public static void fail(String message) throws ConverterException{
        throw new ConverterException("BinUtil", message);
    }

    /**
     * startOffset and endOffset use -1 for "from the beginning" and "to the end", and addr uses -1
     * for "take the load address from the file's own 4-byte header". On success it returns the
     * bracketed memory range from writeBin.
     */
    public static String exportBin(
                         T88Writer outbuf, File srcFile,
                         long startOffset, long endOffset, int addr, String blockName){
        try{
            long srcLength;
            // File.length gives 0 both for an empty file and for one that does not exist, so both
            // are reported the same way.
            if((srcLength = srcFile.length()) == 0){
                throw new ConverterException("BinUtil", "No Data / File Not Found", srcFile);
            }

            // Both null and an empty name mean no name block is written before the data.
            boolean isUnNamed = ((blockName == null) || blockName.equals(""));
            int nameBytes[] = null;
            if(!isUnNamed){
                try{
                    // writeBin reads nameBytes[0] to nameBytes[5], so the array returned here must
                    // hold at least six codes.
                    nameBytes = ByteUtil.toCodeArray(blockName, 6, 32);
                }catch(NumberFormatException nfe){
                    throw new ConverterException("BinUtil", nfe);
                }
            }
            // The end offset is exclusive and is clamped to the file length, so a range that runs
            // past the file stops at its last byte.
            if(startOffset == -1){
                startOffset = 0;
            }
            if(endOffset == -1){
                endOffset = srcLength;
            }
            if(endOffset > srcLength){
                endOffset = srcLength;
            }

            String title = srcFile.getParent();
            // The start appears only when the range is not the whole file, and the end only when
            // it stops before the file end, printed as the last included offset. For example, a
            // 0x400-byte file with start 0x10 and end -1 gives "*BIN", tab, the name, tab, "0x10".
            String desc = new StringBuffer("*BIN\t").append(srcFile.getName())
                                                    .append(((startOffset == 0) && (endOffset == srcLength)) ? "" : "\t0x"+Long.toHexString(startOffset).toUpperCase())
                                                    .append(((endOffset   == srcLength)                   ) ? "" : "\t0x"+Long.toHexString(endOffset - 1).toUpperCase())
                                                    .append(((addr == -1)) ? "" : "\taddress=0x"+ByteUtil.toHex(addr, 2))
                                                    .append(( isUnNamed ) ? "" : "\tname="+blockName)
                                                    .toString();
            BufferedInputStream is = null;
            try{
                is = new BufferedInputStream(new FileInputStream(srcFile));
                return writeBin(outbuf, is, startOffset, endOffset, addr, nameBytes, desc, title);

            }catch(IOException ioe){
                throw new ConverterException("BinUtil", ioe, srcFile);

            }catch(ConverterException ce){
                // Re-wrapping attaches srcFile to errors raised inside writeBin, such as the ones
                // from fail.
                throw new ConverterException(ce, srcFile);

            }finally{
                outbuf.close();
                if(is != null){
                    try{
                        is.close();
                    }catch(IOException ioe){
                        ByteUtil.logError("BinUtil", ioe);
                    }
                }
            }
        }catch(Throwable t){
            // Every failure, checked or not, leaves as-is through sneakyThrow, so the method
            // declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Skips to startOffset by single reads and discards the bytes. It then writes an address
     * record, data records of at most 255 bytes and a zero-length end record, all between
     * startBlock and endBlock on outbuf.
     */
    public static String writeBin(
                         T88Writer outbuf, BufferedInputStream is,
                         long startOffset, long endOffset, int addr, int nameBytes[],
                         String desc, String title)
                         throws ConverterException, IOException{
        for(long i = 0; i < startOffset; i++){
            is.read();
        }
        int endAddr;
        int start;

        // Without an explicit address, the first four bytes of the range are a header: a
        // little-endian load address, then a little-endian end value.
        if(addr == -1){
            start = is.read();

            if(start == -1){
                fail("Bad BIN File");
            }
            int tmp = is.read();

            if(tmp == -1){
                fail("Bad BIN File");
            }
            // For example, bytes 00 C0 give a load address of 0xC000.
            addr = start | (tmp << 8);

            start = is.read();

            if(start == -1){
                fail("Bad BIN File");
            }
            tmp = is.read();

            if(tmp == -1){
                fail("Bad BIN File");
            }
            // The data length is the byte count of the range minus the 4 header bytes.
            int size = (int)(endOffset - startOffset) - 4;
            int end  = start | (tmp << 8);
            start = addr;
            // Takes the header's length when it does not exceed the data present. With start
            // 0xC000 and 0x200 data bytes, a header end of 0xC200 gives 0xC200, and a header end
            // of 0xC100 gives (0x200 - 0xFF - 1) & 0xffff = 0x100 to subtract, so the end is
            // 0xC100.
            end   = start + size - ((size - ((end - 1 - start) & 0xffff)  - 1) & 0xffff);
            endAddr = end;

        }else{
            start   = addr;
            // With an explicit address, every byte of the range is data and no header is read.
            // endAddr can pass 0xFFFF here, which the range text below reports.
            endAddr = start + (int)(endOffset - startOffset);
        }

        // Write File
        outbuf.addSpace(-1);
        outbuf.addMark(-1);
        outbuf.setMode(-1);
        outbuf.startBlock(desc, title, -1);
        // A named file gets a separate first block: three '$' and the six name codes. It is
        // followed by a mark and a second block whose description is the first one prefixed with
        // "//" and a tab.
        if(nameBytes != null){
            for(int i = 0; i < 3; i++){
                outbuf.write('$');
            }
            for(int i = 0; i < 6; i++){
                outbuf.write(nameBytes[i]);
            }
            outbuf.endBlock(T88Writer.appendCodeAndSuffix("MONITOR", -1, T88Writer.describeData(nameBytes)));
            outbuf.addMark(480);
            outbuf.startBlock("//"+"\t"+desc, title, -1);
        }

        int binaryAddr  = start;

        // The address record is ':', the high byte, the low byte, then a checksum that makes those
        // three bytes sum to 0 mod 256. For 0xC000 the checksum is -0xC0 & 0xff = 0x40, and 0xC0 +
        // 0x00 + 0x40 = 0x100.
        outbuf.write(':');

        int checksum = -(binaryAddr >>> 8);

        outbuf.write(binaryAddr >>> 8);
        checksum -= (binaryAddr & 0xff);

        outbuf.write(binaryAddr & 0xff);
        outbuf.write(checksum & 0xff);

        // Data is cut into records of up to 255 bytes. For example, 600 bytes become records of
        // 255, 255 and 90.
        while(binaryAddr < endAddr){
            int size = endAddr - binaryAddr;

            if(size > 255){
                size = 255;
            }

            outbuf.write(':');
            outbuf.write(size);
            // Each b ^ 0xff equals 255 - b, so the size byte, the data and the checksum sum to 0
            // mod 256. One byte 0x12 gives a checksum of 0xED, and 1 + 0x12 + 0xED = 0x100.
            checksum = 0;

            for(int i = 0; i < size; i++){
                int b = is.read();

                // Running out of input before endAddr is an error, not a short record.
                if(b == -1){
                    fail("Bad BIN File");
                }
                checksum += b ^ 0xff;
                outbuf.write(b);
            }
            outbuf.write(checksum & 0xff);
            binaryAddr += size;
        }
        // A record with size 0 ends the data; writeBinBlocks and writeCmuBlocks stop on this size
        // byte.
        outbuf.write(':');
        outbuf.write(0);
        outbuf.write(0);

        // The range is inclusive, so 0xC000 to 0xC100 exclusive reads C000-C0FF.
        String memRange = ByteUtil.toHex(start, 2)+"-"+ByteUtil.toHex((endAddr - 1), 2);

        // Only when the data runs past 0xFFFF is the end repeated in a wider hex form in
        // parentheses.
        if(endAddr > 0xffff){
            memRange += "("+ByteUtil.toHex((endAddr - 1), 3)+")";
        }
        outbuf.endBlock(T88Writer.appendCodeAndSuffix("MONITOR", -1, T88Writer.describeText(memRange)));
        outbuf.addMark(-1);
        outbuf.addSpace(-1);
        outbuf.addLeader(-1);
        // The square brackets make printResult print the range on the same line as the file name.
        return "["+memRange+"]";
    }

    /**
     * Unlike exportBin, an empty or inverted range is rejected after clamping; the message shows
     * the end as the last included offset.
     */
    public static String exportDat( T88Writer outbuf, File srcFile, long startOffset, long endOffset){
        try{
            long srcLength;
            if((srcLength = srcFile.length()) == 0){
                throw new ConverterException("DatUtil", "No Data / File Not Found", srcFile);
            }
            if(startOffset == -1){
                startOffset = 0;
            }
            if(endOffset == -1){
                endOffset = srcLength;
            }
            if(endOffset > srcLength){
                endOffset = srcLength;
            }
            if(endOffset <= startOffset){
                throw new ConverterException("DatUtil", "Illegal Parameter", "Start : "+startOffset+"\nEnd : "+(endOffset - 1), srcFile);
            }
            String title = srcFile.getParent();
            String tapeName  = srcFile.getName();
            BufferedInputStream is = null;
            try{
                is = new BufferedInputStream(new FileInputStream(srcFile));
                return writeDat(outbuf, is, startOffset, endOffset, tapeName, title);

            }catch(IOException ioe){
                throw new ConverterException("DatUtil", ioe, srcFile);

            }finally{
                outbuf.close();
                if(is != null){
                    try{
                        is.close();
                    }catch(IOException ioe){
                        ByteUtil.logError("DatUtil", ioe);
                    }
                }
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies the range byte for byte into one block. Only the first buffer from
     * TapeConverter.newBuffers is filled, as a sample for matchFormat, whose text ends the block.
     */
    public static String writeDat(
                         T88Writer outbuf, BufferedInputStream is,
                         long startOffset, long endOffset,
                         String tapeName, String title) throws IOException{
        // The writer's mode is read before any block is started, and matchFormat receives it.
        int mode = outbuf.getMode();

        // A name already ending in .cmt, in any case, is used as the description as it stands;
        // others get the "*CMT" tag and a tab in front.
        if(tapeName.toLowerCase().endsWith(".cmt")){
            outbuf.startBlock(tapeName, title, startOffset);
        }else {
            outbuf.startBlock("*CMT\t"+tapeName, title, startOffset);
        }
        for(long i = 0; i < startOffset; i++){
            is.read();
        }
        int buffers[][] = TapeConverter.newBuffers();
        int buffer[] = buffers[0];

        int count = 0;
        for(long i = startOffset; i < endOffset; i++){
            int b = is.read();
            outbuf.write(b);

            // Every byte is written, but only the first buffer.length bytes are kept for
            // detection. count stays at that cap while the full length is passed separately.
            if(count < buffer.length){
                buffer[count++] = b;
            }
        }
        String info = TapeConverter.matchFormat(buffers, count, (int)(endOffset - startOffset), mode, tapeName);
        outbuf.endBlock(info);
        // An empty string makes printResult print " [OK]".
        return "";
    }

    /**
     * The dump text is converted into a 64K image by Dmp2ObjConverter, and that image goes through
     * the same writeTapeFormat path as exportAssembly.
     */
    public static String exportDump( T88Writer outbuf, int cmtType,
                                     BufferedWriter log, boolean optimize, File srcFile, String tapeName){
        try{
            long srcLength;
            if((srcLength = srcFile.length()) == 0){
                throw new ConverterException("DmpUtil", "No Data", srcFile);
            }
            String title = srcFile.getParent();
            String desc = "*DMP\t"+srcFile.getName();

            BufferedReader src = null;
            try{
                // The encoding and line separator are detected from the file before it is opened,
                // and both are used by openReader.
                String encoding = ByteUtil.detectEncoding(srcFile);
                String lineDelim = ByteUtil.detectLineSeparator(srcFile);

                src = ByteUtil.openReader(srcFile, encoding, lineDelim);

                // findStartLine reads from src, so convertLines continues from where it stopped
                // and is told that line number.
                int startLine = ByteUtil.findStartLine(src, lineDelim);

                int buffer[] = new int[0x10000];
                String info = Dmp2ObjConverter.convertLines(buffer, log, true, src, startLine);

                TapeConverter.writeTapeFormat(outbuf, buffer, cmtType, tapeName, desc, title);

                return info;
            }catch(IOException ioe){
                throw new ConverterException("DmpUtil", ioe, srcFile);
            }catch(ConverterException ce){
                throw new ConverterException(ce, srcFile);
            }finally{
                outbuf.close();
                if(src != null){
                    try{
                        src.close();
                    }catch(IOException ioe){
                        ByteUtil.logError("DmpUtil", ioe);
                    }
                }
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Accepts only files of exactly 1024 bytes, which writeTk8 writes as a fixed image at 0x8000.
     */
    public static String exportTk8( T88Writer outbuf, File srcFile){
        try{
            long srcLength;
            if((srcLength = srcFile.length()) != 1024){
                throw new ConverterException("Tk8Util", "Bad TK8 File", srcFile);
            }

            String title = srcFile.getParent();
            String desc = "*TK8\t"+srcFile.getName();
            BufferedInputStream is = null;
            try{
                is = new BufferedInputStream(new FileInputStream(srcFile));
                return writeTk8(outbuf, is, desc, title);

            }catch(IOException ioe){
                throw new ConverterException("Tk8Util", ioe, srcFile);
            }catch(ConverterException ce){
                throw new ConverterException(ce, srcFile);
            }finally{
                outbuf.close();
                if(is != null){
                    try{
                        is.close();
                    }catch(IOException ioe){
                        ByteUtil.logError("Tk8Util", ioe);
                    }
                }
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes one block: the start address 0x8000 and end 0x83FF in big-endian order, the 1024 data
     * bytes, then one checksum byte.
     */
    public static String writeTk8(
                         T88Writer outbuf, BufferedInputStream is,
                         String desc, String title) throws IOException, ConverterException{
        int size = 1024;
        outbuf.addMark(19200);
        outbuf.setMode(1);
        outbuf.startBlock(desc, title, -1);

        int romAddr       = 0x8000;
        int romAddrEnd    = romAddr + size;
        int binaryAddr    = romAddr;

        outbuf.write(0x80);
        outbuf.write(0x00);

        outbuf.write(0x83);
        outbuf.write(0xff);

        // The checksum starts as the negated header sum. The 1024 terms of 255 - b add 1024 × 255,
        // which is 0 mod 256, so header, data and checksum together sum to 0 mod 256.
        int checksum = -(0x80 + 0x00 + 0x83 + 0xff);
        while(binaryAddr < romAddrEnd){
            int b = is.read();
            checksum += b ^ 0xff;
            outbuf.write(b);
            binaryAddr++;
        }
        outbuf.write(checksum & 0xff);
        outbuf.endBlock(T88Writer.appendCodeAndSuffix("TK-80:MONITOR", 1, T88Writer.describeText("8000-83FF")));
        outbuf.addMark(-1);
        return "[TK-80:MONITOR]";
    }

    /**
     * The text is decoded as Shift_JIS through the "SJIS" charset name, and the font bytes go
     * straight to os.
     */
    public static String importChr(BufferedOutputStream os, File srcFile) throws ConverterException{
        long length;
        if((length = srcFile.length()) == 0){
            throw new ConverterException("Chr2Fon", "No Data / File Not Found", srcFile);
        }
        BufferedReader src = null;
        try{
            src = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), "SJIS"));

            return parseChr(os, src);

        }catch(IOException ioe){
            throw new ConverterException("Chr2Fon", ioe, srcFile);
        }catch(ConverterException ce){
            throw new ConverterException(ce, srcFile);
        }finally{
            if(src != null){
                try{
                    src.close();
                }catch(IOException ioe){
                    ByteUtil.logError("Chr2Fon", ioe);
                }
            }
        }
    }

    /**
     * Each data line has eight tab-separated tokens, one pixel row for each of eight glyphs. Every
     * group of fontHeight lines produces eight glyphs, and the result is the glyph count in
     * brackets.
     */
    public static String parseChr(BufferedOutputStream out, BufferedReader src)
                                   throws ConverterException, IOException{
        int lineNumber = 0;
        int buffer[][] = null;
        int glyphs     = 0;
        int fontHeight = 8;

        boolean mcmFormat = false;

        int line = 0;
        int width = -1;

        while(true){
            String data = src.readLine();

            if(data == null){
                break;
            }
            StringTokenizer st;
            String token;
            lineNumber++;

            // StringTokenizer skips empty tokens, so a line of only tabs is ignored, and leading
            // tabs do not stop a "//" comment from being recognised.
            if((data.length() == 0) || !(st = new StringTokenizer(data, "\t")).hasMoreTokens()
                                    || (token = st.nextToken()).startsWith("//")){
                continue;
            }

            if(token.equals("*EOF")){
                break;

            }else if(token.equals("*fmt=MCM")){
                if(buffer == null){
                    mcmFormat = true;
                    fontHeight = 9;
                    width = 8;
                }
                continue;

            }else if(token.startsWith("*H=")){
                if(buffer == null){
                    mcmFormat = false;
                    width = -1;
                    // ByteUtil.getInt receives the current height as its second argument. "*H="
                    // also cancels an earlier "*fmt=MCM" and its fixed width.
                    fontHeight = ByteUtil.getInt(token, fontHeight);
                }
                continue;
            }else if(st.countTokens() < 7){
                throw new ConverterException("Chr2Fon", "Bad CHR File", "Line("+lineNumber+") : "+data);
            }
            if(buffer == null){
                buffer = new int[8][fontHeight];
            }

            // The width is set once, from the first token of the first data row, and clamped to 5
            // to 8. Every later token must have exactly that length.
            if(width == -1){
                width = token.length();
                if(width < 5){
                    width = 5;
                }else if(width > 8){
                    width = 8;
                }
            }
            for(int i = 0; i < 8; i++){
                if(token.length() != width){
                    throw new ConverterException("Chr2Fon", "Bad CHR File", "Line("+lineNumber+") : "+data+"\nData : "+token);
                }
                buffer[i][line] = 0;

                // Pixels are shifted in leftmost first, '.' as 0 and any other character as 1. For
                // example, "#..#." with width 5 gives 0b10010 = 0x12.
                for(int n = 0; n < width; n++){
                    char c = token.charAt(n);
                    buffer[i][line] <<= 1;

                    if(c != '.'){
                        buffer[i][line] |= 1;
                    }
                }
                // Stopping at the eighth token avoids a nextToken call past the end of the line.
                if(i == 7){
                    break;
                }
                token = st.nextToken();
            }
            line++;

            // One line holds one pixel row of 8 glyphs side by side, so after fontHeight lines the
            // 8 glyphs are complete.
            if(line >= fontHeight){
                // font tableを構築
                if(mcmFormat){
                    // 行データをビット単位で詰めて出力
                    for(int i = 0; i < 8; i++){
                        for(int n = 0; n < 8; n++){
                            // Row 0 keeps all 8 bits and rows 1 to 8 keep only their low 7 bits,
                            // packed most significant first into 8 bytes (8 + 8 × 7 = 64 bits).
                            // Byte 1 is row 1 bits 6..0 then row 2 bit 6. This reads buffer[i][8],
                            // so it needs fontHeight 9, which "*fmt=MCM" sets.
                            out.write(((buffer[i][n    ] << n)             & 0xff)
                                    | ((buffer[i][n + 1] & 0x7f) >>> (7 - n))
                                     );
                        }
                    }
                }else{
                    // そのまま出力
                    for(int i = 0; i < 8; i++){
                        // The plain format writes fontHeight bytes per glyph, glyph after glyph.
                        for(int n = 0; n < fontHeight; n++){
                            out.write(buffer[i][n]);
                        }
                    }
                }
                line = 0;
                // Each completed group adds 8 glyphs.
                glyphs += 8;
            }
        }

        // A group left unfinished at the end of the input is an error that reports how many rows
        // it had.
        if(line > 0){
            throw new ConverterException("Chr2Fon", "Bad CHR File", "Height("+line+" < "+fontHeight+")");
        }
        return "["+glyphs+"]";
    }

    /**
     * Writes every data block of inbuf into folder as its own file and, when log is not null, adds
     * one line per file to it. Header blocks (formats 4, 18 and 22) are held in attrName and
     * attrComment and used by the next block when it is their matching body (7, 26 or 25).
     * Otherwise the held header is written out alone as a .cmt.
     */
    public static String exportCmtToDir(File folder, BufferedWriter log, T88Writer inbuf, boolean raw){
        try{
            try{
                int buffer[][] = TapeConverter.newBuffers();
                // After identifyFormat, info[0] is read as the block's format and info[1], info[2]
                // as the high and low address bytes.
                int info[]     = buffer[1];

                ByteUtil.print("\n");
                ByteUtil.println("--------------------");
                if(log != null){
                    log.write("\t*SRC\t"+folder.getPath()+"\n\n");
                }
                String attrName = null;
                String attrComment = null;
                File   outFile;

                // Captured before buffer[0] is replaced by tape data, so the original buffer's
                // length caps how much of each block is examined.
                int maxLength = buffer[0].length;

                for(int i = 0, srcFileCount = inbuf.getDataCount(); i < srcFileCount; i++){
                    // 直前のブロックの形式
                    int previousFormat = info[0];
                    int[] src = inbuf.getData(i);
                    // The block's own array replaces buffer[0], so identifyFormat examines the
                    // data in place without copying it.
                    buffer[0] = src;
                    String desc;
                    ByteUtil.println(desc = TapeConverter.identifyFormat(buffer, Math.min(maxLength, src.length), src.length, -1));

                    switch(info[0]){
                    case 25:
                        {
                            // A held header is consumed only when the block just before was the
                            // matching format 22. Any other held header is written as the previous
                            // index's .cmt first.
                            if(attrName != null && previousFormat != 22){
                                cmtFileForIndex(folder, i, inbuf, log, attrName);
                                attrName = null;
                            }
                            outFile = fileNameFor(folder, i, ".bas");

                            if(log != null){
                                // Without a matching header, the log shows the block's own
                                // description and the name "ERROR!". attrName is set only here,
                                // inside the log branch.
                                if(attrName == null){
                                    attrName = desc;
                                    attrComment = "ERROR!";
                                }
                                log.write("\t*BAS\t"+outFile.getName());
                                int tabs = writeTabPadded(log, 0, "name="+attrComment);
                                writeComment(log, tabs, attrName);
                            }
                            BufferedOutputStream os = null;
                            try{
                                os = new BufferedOutputStream(new FileOutputStream (outFile, false));
                                writeCmtBlocks(os, src);
                            }finally{
                                if(os != null){
                                    try{
                                        try{
                                            os.flush();
                                        }finally{
                                            os.close();
                                        }
                                    }catch(IOException ioe){
                                        ByteUtil.logError(null, ioe);
                                    }
                                }
                            }
                            attrName = null;
                            break;
                        }

                    case 7:
                        String suffix = ".bin";

                        if(raw){
                            suffix = ".raw";
                        }
                        // The same pairing rule, with format 4 as the header that names a 7 body.
                        if(attrName != null && previousFormat != 4){
                            cmtFileForIndex(folder, i, inbuf, log, attrName);
                            attrName = null;
                        }
                        outFile = fileNameFor(folder, i, suffix);

                        if(log != null){
                            int tabs;
                            log.write("\t*BIN\t"+outFile.getName());

                            if(attrName != null){
                                tabs = writeTabPadded(log, 0, "name="+attrComment);
                                if(raw){
                                    // In raw mode the load address is logged, because a .raw file
                                    // has no 4-byte address header of its own.
                                    tabs = writeTabPadded(log, tabs, "addr=0x"+ByteUtil.toHex((info[1] << 8) | info[2], 2));
                                }
                            }else if(raw){
                                tabs = writeTabPadded(log, 0, "address=0x"+ByteUtil.toHex((info[1] << 8) | info[2], 2));
                            }else{
                                tabs = 0;
                            }
                            writeComment(log, tabs, ((attrName == null) ? desc : TapeConverter.binHeaderComment(attrName)));
                        }
                        // Format 7 records start at index 0 of the block, while format 3 below
                        // passes 3. writeBinBlocks skips one byte more from there.
                        writeBinFile(outFile, raw, null, src, 0);
                        attrName = null;
                        break;

                    case 8:
                    case 9:
                        if(attrName != null){
                            // A held header before a format 8 or 9 block is written with the
                            // comment from cmtHeaderComment, not its own description.
                            cmtFileForIndex(folder, i, inbuf, log, TapeConverter.cmtHeaderComment(attrName));
                            attrName = null;
                        }
                        writeCmtFile(folder, i, src, log, desc);
                        break;

                    case 3:
                        // Format 3 never uses a held header as its name; the header is always
                        // written out as its own file first.
                        if(attrName != null){
                            cmtFileForIndex(folder, i, inbuf, log, attrName);
                        }
                        outFile = fileNameFor(folder, i, raw ? ".raw" : ".bin");

                        if(log != null){
                            log.write("\t*BIN\t"+outFile.getName());
                            int tabs = 0;
                            if(raw){
                                tabs = writeTabPadded(log, 0, "address=0x"+ByteUtil.toHex((info[1] << 8) | info[2], 2));
                            }
                            writeComment(log, tabs, desc);
                        }
                        writeBinFile(outFile, raw, null, src, 3);
                        attrName = null;
                        break;

                    case 4:
                        if(attrName != null){
                            cmtFileForIndex(folder, i, inbuf, log, attrName);
                        }
                        attrName = desc;
                        // Format 4 names are trimmed to 6 before reading, while format 18 below
                        // drops the last character of the name it reads.
                        TapeConverter.trimName(buffer[1], 6);
                        attrComment = TapeConverter.readName(buffer[1]);
                        break;

                    case 18:
                        if(attrName != null){
                            cmtFileForIndex(folder, i, inbuf, log, attrName);
                        }
                        attrName = desc;
                        String realName = TapeConverter.readName(buffer[1]);
                        attrComment = realName.substring(0, realName.length() - 1);
                        break;

                    case 26:
                        {
                            // Format 26 takes its name only from a format 18 block just before it.
                            if(attrName != null && previousFormat != 18){
                                cmtFileForIndex(folder, i, inbuf, log, attrName);
                                attrName = null;
                            }
                            outFile = fileNameFor(folder, i, ".cmu");

                            if(log != null){
                                if(attrName == null){
                                    attrName = desc;
                                    attrComment = "ERROR!";
                                }
                                log.write("\t*CMU\t"+outFile.getName());
                                int tabs = writeTabPadded(log, 0, "name="+attrComment);
                                writeComment(log, tabs, attrName);
                            }
                            BufferedOutputStream os = null;
                            try{
                                os = new BufferedOutputStream(new FileOutputStream (outFile, false));
                                writeCmuBlocks(os, src);
                            }finally{
                                if(os != null){
                                    try{
                                        try{
                                            os.flush();
                                        }finally{
                                            os.close();
                                        }
                                    }catch(IOException ioe){
                                        ByteUtil.logError(null, ioe);
                                    }
                                }
                            }
                            attrName = null;
                            break;
                        }

                    case 22:
                        if(attrName != null){
                            cmtFileForIndex(folder, i, inbuf, log, attrName);
                        }
                        attrName    = desc;
                        attrComment = TapeConverter.readName(buffer[1]);
                        break;

                    default:
                        if(attrName != null){
                            cmtFileForIndex(folder, i, inbuf, log, attrName);
                            attrName = null;
                        }
                        // Unrecognised blocks are copied as .cmt files, logged with the writer's
                        // stored description instead of the detected one.
                        writeCmtFile(folder, i, src, log, inbuf.getDescription(i));
                        break;
                    }
                }
                // A header left held at the tape's end is written out alone, as its own .cmt.
                if(attrName != null){
                    // Passing the block count makes cmtFileForIndex step back to the last block,
                    // which is the held header.
                    cmtFileForIndex(folder, inbuf.getDataCount(), inbuf, log, attrName);
                }
                ByteUtil.println("--------------------");
                // A null result makes printResult print nothing.
                return null;
            }catch(IOException ioe){
                throw new ConverterException("Cmt2Dir", ioe);
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * Assumes tab stops every 4 columns and returns the column after the value. From column 0,
     * "name=AB" returns 4 + 7 = 11.
     */
    public static int writeTabPadded(BufferedWriter log, int column, String value)
                                     throws IOException{
        log.write('\t');
        log.write(value);
        return column + 4 - (column % 4) + value.length();
    }

    public static void writeComment(BufferedWriter log, int column, String value)
                                    throws IOException{
        // The column is rounded up to the next tab stop, then tabs are written until the column
        // passes 28, with at least one tab. From column 11 it rounds to 12 and writes five tabs;
        // from 0 it writes seven.
        column += 4 - (column % 4);
        do{
            log.write('\t');
            column += 4;
        }while(column <= (32 - 4));
        log.write("// ");
        log.write(value);
        log.write('\n');
    }

    /**
     * Writes the block before index, under that earlier block's index. A header at block 3 flushed
     * while block 4 is handled becomes the file for index 3.
     */
    public static File cmtFileForIndex(File folder, int index, T88Writer inbuf, BufferedWriter log, String comment){
        index--;
        return writeCmtFile(folder, index, inbuf.getData(index), log, comment);
    }

    /**
     * Each int is written with OutputStream.write, so only its low 8 bits reach the file. An
     * existing file with the same name is overwritten.
     */
    public static File writeCmtFile(File folder, int index, int buffer[], BufferedWriter log, String blockName){
        try{
            File outFile = fileNameFor(folder, index, ".cmt");

            if(log != null){
                log.write("\t*CMT\t"+outFile.getName());
                writeComment(log, 0, blockName);
            }
            BufferedOutputStream os = null;
            try{
                os = new BufferedOutputStream(new FileOutputStream (outFile, false));
                for(int i = 0; i < buffer.length; i++){
                    os.write(buffer[i]);
                }
            }finally{
                if(os != null){
                    // The nested finally runs close even when flush fails. Either failure is only
                    // logged, so the file is still returned.
                    try{
                        try{
                            os.flush();
                        }finally{
                            os.close();
                        }
                    }catch(IOException ioe){
                        ByteUtil.logError(null, ioe);
                    }
                }
            }
            return outFile;
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    /**
     * The name depends only on the index and the extension, so two writes for the same index and
     * extension replace each other.
     */
    public static File fileNameFor(File folder, int index, String ext){
        return new File(folder, ByteUtil.pad('0', index, 8)+ext);
    }

    public static void writeBinFile(File outFile, boolean raw, int header[], int buffer[], int start){
        try{
            BufferedOutputStream os = null;
            try{
                os = new BufferedOutputStream(new FileOutputStream (outFile, false));
                writeBinBlocks(os, raw, buffer, start);
            }finally{
                if(os != null){
                    try{
                        try{
                            os.flush();
                        }finally{
                            os.close();
                        }
                    }catch(IOException ioe){
                        ByteUtil.logError(null, ioe);
                    }
                }
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    // raw でなければ先頭に開始・終了アドレスを付けて出力する
    public static void writeBinBlocks(BufferedOutputStream os, boolean raw, int buffer[], int start){
        try{
            int size,
                addr;

            // The block holds, from start, a marker, the address high and low bytes, and a
            // checksum, followed by records of marker, size, data and checksum that end at size 0,
            // the layout writeBin produces. Checksums are skipped and not checked.
            int pos = start + 1;
            addr = (buffer[pos++] << 8);
            addr = addr | buffer[pos++];

            pos++;

            // Non-raw output starts with a little-endian start address and an exclusive end
            // address summed from the record sizes. For 0xC000 with records of 255 and 90 bytes,
            // the end is 0xC159.
            if(!raw){
                int endAddr = addr;
                for(;;){
                    pos++;

                    if((size = buffer[pos++]) == 0){
                        break;
                    }
                    pos += size;
                    endAddr += size;
                    pos++;
                }

                os.write((addr     ) & 0xff);
                os.write((addr >> 8) & 0xff);
                os.write((endAddr     ) & 0xff);
                os.write((endAddr >> 8) & 0xff);
            }
            // The second pass rewinds to the first record, four positions after start, and writes
            // only the data bytes.
            pos = start + 4;

            for(;;){
                pos++;

                if((size = buffer[pos++]) == 0){
                    break;
                }
                for(int i = 0; i < size; i++){
                    os.write(buffer[pos++]);
                }
                pos++;
            }
        }catch(Throwable t){
            throw sneakyThrow(t);
        }
    }

    // 0 が 10 個続くまで出力する
    public static void writeCmtBlocks(BufferedOutputStream os, int buffer[]) throws IOException{
        // A nonzero byte resets the zero count, and the ten zeros themselves are written. The
        // array must contain such a run, because the loop has no other way to stop.
        int count = 0;
        for(int i = 0;;){
            int l = buffer[i++];
            os.write(l);
            if(l == 0){
                if(++count == 10){
                    break;
                }
                continue;
            }
            count = 0;
        }
    }

    /**
     * Reads records of marker, size, data and checksum from index 0 until a size of 0, and writes
     * only the data bytes.
     */
    public static void writeCmuBlocks(BufferedOutputStream os, int buffer[]) throws IOException{
        int i = 0;
        int size;
        for(;;){
            i++;

            if((size = buffer[i++]) == 0){
                break;
            }
            for(int n = 0; n < size; n++){
                os.write(buffer[i++]);
            }
            i++;
        }
    }

    public static void scanFile(File srcFile, int checkSum){
        BufferedInputStream is = null;
        try{
            is = new BufferedInputStream(new FileInputStream(srcFile));
            // The reader parses records itself; here each call to parseRecord gets the current
            // byte and returns the next, and a negative value ends the loop.
            HexRecordReader hrr = new HexRecordReader(is, checkSum);

            int b = hrr.read();
            // An empty file still gets one flushLine call.
            if(b == -1){
                hrr.flushLine();
            }
            while(b >= 0){
                b = hrr.parseRecord(b);
                hrr.flushLine();
            }
        }catch(IOException ioe){
            // Read errors leave unchecked, tagged "tools80" with the file, while errors from close
            // are ignored.
            throw sneakyThrow(new ConverterException("tools80", ioe, srcFile));
        }finally{
            if(is != null){
                try{
                    is.close();
                }catch(IOException ioe){
                }
            }
        }
    }

    /**
     * Prints without a final newline, so printResult can add its text on the same line.
     */
    public static void printObjectHeader(String header, File dir, File srcFile){
        printTitle(header);
        printSource(srcFile);
        ByteUtil.print("\n#     OBJ : ");
        ByteUtil.print(dir.getName());
        if(dir.isDirectory()){
            ByteUtil.print("<Dir>");
        }
    }

    public static void printObjects(String header, File files[], File srcFile){
        printTitle(header);
        printSource(srcFile);
        String l = null;
        // Null entries are skipped. If every entry is null, l stays null and string concatenation
        // prints "null".
        for(int i = 0; i < files.length; i++){
            if(files[i] != null){
                if(l == null){
                    l = files[i].getName();

                }else{
                    l = l + ", " + files[i].getName();
                }
                if(files[i].isDirectory()){
                    l = l + "<Dir>";
                }
            }
        }
        ByteUtil.print("\n#     OBJ : "+l);
    }

    public static void printTitle(String header){
        ByteUtil.println("# "+header);
    }

    public static void printSource(File srcFile){
        // A directory is shown by its path only, while a file gets a line with its absolute parent
        // directory and then its bare name.
        if(srcFile.isDirectory()){
            ByteUtil.print("#     SRC : ");
            ByteUtil.print(srcFile.getPath());
            ByteUtil.print("<Dir>");

        }else{
            ByteUtil.print("#     DIR : ");
            ByteUtil.println(srcFile.getAbsoluteFile().getParentFile().getAbsolutePath());

            ByteUtil.print("#     SRC : ");
            ByteUtil.print(srcFile.getName());
        }
    }

    public static void printResult(String message){
        if(message != null){
            // An empty message means success without detail, a bracketed one is a short summary
            // kept on the same line, and anything else starts on a new line with each line
            // indented by a tab.
            if(message.equals("")){
                ByteUtil.println(" [OK]");

            }else if(message.startsWith("[")){
                ByteUtil.print(" ");
                ByteUtil.println(message);
            }else{
               ByteUtil.print("\n");
               ByteUtil.println(ByteUtil.prefixLines(message, "\t"));
            }
        }
    }

    // 検査例外を宣言せずにそのまま送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
        // The cast to T is unchecked and erased, so the throwable leaves as it is. Callers write
        // "throw sneakyThrow(t)" so the compiler sees the path end, and the method never actually
        // returns.
        throw (T)thrown;
    }
}
