/*
 * Reads a hex dump listing line by line, rebuilds a 64K memory image from its data lines, and
 * writes that image through HexRecordWriter, producing an annotated copy of the listing along the
 * way. convertFile opens the file and hands the reader to convertLines, which keeps all parsing
 * state in local variables. The first data line fixes the column count, address delimiter,
 * checksum width and sum separator, and every later data and sum line is checked against that
 * layout. Row checksums are tried as four candidate types until exactly one of them matches; sum
 * rows are compared with running column totals, and optional block sums are checked over runs of
 * lines. Results are written as "##" marks and a closing summary, and emit and emitLine route text
 * to the optional list writer and the console.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Holds no per-call state in fields, so separate conversions share only the constant label table
 * below.
 */
public final class Dmp2ObjConverter
{
    /**
     * Indexed by sumType + 1, so index 0 is used while no checksum type has been detected and
     * indexes 1 to 4 name detected types 0 to 3.
     */
    private static final String[] checksumLabels = {"unknown", "I/O", "ASCII", "RAM", "-ASCII"};

    /**
     * Convert a dump listing to a binary (.obj) with an option to produce a detailed listing.
     *
     * @param outputStream An output stream to write the binary object to.
     * @param outputType Passed on to {@link HexRecordWriter#write}.
     * @param listWriter Optional writer to log the listing to.
     * @param printListing If true, the listing is also printed to the console.
     * @param listFile The input dump listing file.
     * @return null if printListing is true, otherwise an empty String.
     */
    public static String convertFile(BufferedOutputStream outputStream, int outputType, BufferedWriter listWriter, boolean printListing, File listFile) throws ConverterException
    {
        // Starts as null so the finally block closes only a reader that was actually opened.
        BufferedReader inputReader = null;
        try
        {
            // Encoding and line separator are both detected from the file before the reader is
            // opened, because openReader needs both.
            String encoding = ByteUtil.detectEncoding(listFile);
            String format = ByteUtil.detectLineSeparator(listFile);
            inputReader = ByteUtil.openReader(listFile, encoding, format);
            // findStartLine consumes the lines ahead of the dump and returns how many it read,
            // which becomes the base for the line numbers in error messages.
            int lineCount = ByteUtil.findStartLine(inputReader, format);
            // One slot per 16-bit address; convertLines first fills it with -1, so unwritten
            // addresses stay distinct from written bytes 0 to 255.
            int[] memoryBuffer = new int[0x10000];

            String listing = convertLines(memoryBuffer, listWriter, printListing, inputReader, lineCount);
            // Runs only after convertLines has returned normally, so no object output is written
            // for a listing that failed to parse.
            HexRecordWriter.write(outputStream, memoryBuffer, outputType);
            return listing;
        }
        catch (IOException e)
        {
            // I/O failures are wrapped together with the input file so the caller can see which
            // file failed.
            throw new ConverterException("Dmp2Obj", e, listFile);
        }
        catch (ConverterException e)
        {
            // Converter errors from convertLines already carry the line text; here the file is
            // added on top.
            throw new ConverterException(e, listFile);
        }
        finally
        {
            // A failure while closing is logged instead of thrown, so it cannot replace the
            // returned listing or an exception already in flight.
            if (inputReader != null) try { inputReader.close(); } catch (IOException e) { ByteUtil.logError("Dmp2Obj", e); }
        }
    }

    /**
     * Convert a dump listing to binary output with the option to produce a detailed listing.
     *
     * @param dumpBuffer The dump buffer to place the memory bytes in.
     * @param listWriter Optional writer to log the listing to.
     * @param printListing If true, the listing is also printed to the console.
     * @param dumpReader The buffered reader of the listing lines.
     * @param startLine The line number the reader is currently at. This is for error reporting.
     * @return null if printListing is true, otherwise an empty String.
     */
    public static String convertLines(int[] dumpBuffer, BufferedWriter listWriter, boolean printListing, BufferedReader dumpReader, int startLine) throws ConverterException
    {
        String line = "";
        // Marks every address as unwritten before any data line stores bytes.
        Arrays.fill(dumpBuffer, -1);
        try
        {
            if (printListing) ByteUtil.print("\n");

            // Set by a line starting with "-" and cleared by the next data line, so a sum line
            // right after a copied divider does not write a second divider to the list writer.
            boolean parsingData = false;
            boolean done = false;
            // startAddress is kept for the closing ADDRESS range; lineAddress is the address of
            // the current data line, with -1 meaning that no data line has been seen yet.
            int startAddress = -1;
            int lineAddress = -1;
            int columnCount = -1;
            // Room for up to 16 data bytes, one row checksum and one block sum; the row checksum
            // always sits at index columnCount.
            int[] currentLineData = new int[18];
            // Four candidate row sums: 0 is the plain byte sum, 1 adds both address bytes, 2 adds
            // only the low address byte, and 3 is the negation of type 1.
            int[] lineSums = new int[4];
            int[] lineSumError = new int[4];
            String headerLine = null;
            String divider = null;
            boolean sumRowFound = false;
            int bytesSinceSum = 0;
            // Running column totals per candidate type since the last sum line; index columnCount
            // holds the total of the row checksum column.
            int[][] columnSums = new int[4][17];
            int[] columnSumError = new int[4];
            boolean checkSum = false;
            // blockStart, blockSum and blockTotal describe the block currently open; blockSum is
            // -1 when no block sum is pending.
            int blockStart = -1;
            int blockSum = -1;
            int blockTotal = 0;
            int blockSumErrors = 0;
            // Stays -1 until one data or sum line matches exactly one candidate type, and is never
            // changed after that.
            int sumType = -1;
            String sumToken = "FF";
            String addrDelim = null;
            String sumLabel = null;
            String sumPrefix = null;
            String sumSeparator = null;
            // Default width is two hex digits with mask 0xFF; both are replaced by the width of
            // the last value on the first data line.
            int byteLen = 2;
            int byteMask = 0xFF;
            // Chosen at the first sum line once the type is known: 0 compares that line's checksum
            // cell as a row sum, and 1 treats it as the column total of the checksums.
            int sumMode = -1;
            while ((line = dumpReader.readLine()) != null)
            {
                // Counted before the line is handled, so every error message names the line being
                // parsed.
                startLine++;
                // Everything after *EOF is copied unchanged to the list writer and never parsed.
                if (done)
                {
                    emitLine(listWriter, line);
                    continue;
                }
                if (line.length() == 0)
                {
                    emitLine(listWriter, line);
                    continue;
                }
                // Divider lines are copied as-is; the flag stops the next sum line from adding a
                // second divider to the list.
                if (line.startsWith("-"))
                {
                    emitLine(listWriter, line);
                    parsingData = true;
                    continue;
                }

                StringTokenizer lineTokens;
                // A line that holds only spaces yields no token and is copied unchanged by the
                // else branch at the end of the loop.
                if ((lineTokens = new StringTokenizer(line, " ")).hasMoreTokens())
                {
                    String listToken = lineTokens.nextToken();
                    // Lines with earlier check results are not copied
                    if (listToken.startsWith("##")) continue;
                    if (listToken.startsWith("//"))
                    {
                        emitLine(listWriter, line);
                        continue;
                    }
                    if (listToken.equals("*EOF"))
                    {
                        emitLine(listWriter, line);
                        done = true;
                        continue;
                    }

                    String addrStr;
                    // Header keywords are matched without regard to case, so "ADDR" and "Adrs" are
                    // both accepted.
                    if ((addrStr = listToken.toLowerCase()).equals("add") || addrStr.equals("addr") || addrStr.equals("adrs"))
                    {
                        // Column header line
                        String comment;
                        // Only the first header is kept; each later header is written using the
                        // first header's text, followed by its own comment.
                        if (headerLine == null)
                        {
                            headerLine = stripComment(line);
                            comment = extractComment(line);
                            if (divider == null)
                            {
                                // A header seen before any sum line sets the divider width to the
                                // header's length without its comment.
                                divider = new StringBuffer().append(ByteUtil.repeat('-', headerLine.length())).append("\n").toString();
                            }
                        }
                        else
                        {
                            comment = extractComment(line);
                        }
                        emit(listWriter, printListing, headerLine);
                        if (printListing) ByteUtil.print("\n");
                        emitLine(listWriter, comment);
                        continue;
                    }

                    if (addrStr.startsWith("sum"))
                    {
                        // Column sum line
                        if (columnCount == -1) fail("Illegal Format");
                        if (sumLabel == null)
                        {
                            // The label takes as many characters as the address field plus its
                            // delimiter, so it lines up with the addresses; the prefix swaps the
                            // first four characters for "### ".
                            sumLabel = line.substring(0, 4 + addrDelim.length());
                            sumPrefix = new StringBuffer("### ").append(line.substring(4, 4 + addrDelim.length())).toString();
                        }
                        sumRowFound = true;
                        int dataIndex = 0;
                        String comment = "";
                        for (; lineTokens.hasMoreTokens(); )
                        {
                            String nextToken;
                            // Single-character tokens are standalone delimiters such as ":" and
                            // carry no value.
                            if ((nextToken = lineTokens.nextToken()).length() == 1) continue;

                            if (nextToken.startsWith("##")) break;
                            if (nextToken.startsWith("//"))
                            {
                                comment = extractComment(line);
                                break;
                            }
                            if (nextToken.startsWith(":") || nextToken.startsWith("-"))
                            {
                                nextToken = nextToken.substring(1);
                            }
                            // At most 17 values fit: 16 column totals plus the checksum cell.
                            if (dataIndex == 17) fail("Illegal Format");
                            currentLineData[dataIndex++] = Integer.parseInt(nextToken, 16);
                        }

                        // A sum line must carry exactly one value per column plus the checksum
                        // cell; a block sum is not accepted here.
                        if (dataIndex - 1 != columnCount) fail("Illegal Format");
                        if (divider == null)
                        {
                            // With 8 columns, addrDelim " :", sumSeparator " : " and two-digit
                            // sums, the divider is 4 + 2 + 24 + 3 + 2 = 35 dashes.
                            divider = new StringBuffer()
                                    .append(ByteUtil.repeat('-', 4
                                                    + addrDelim.length() + 3 * columnCount + sumSeparator.length() + byteLen))
                                    .append("\n").toString();
                        }

                        // After a copied divider line, the divider is only printed to the console,
                        // because the list writer already has it.
                        if (parsingData)
                        {
                            if (printListing) ByteUtil.print(divider);
                        }
                        else
                        {
                            emit(listWriter, printListing, divider);
                        }
                        emit(listWriter, printListing, sumLabel);

                        // Unlike data lines, no address bytes enter the sums of a sum line, so
                        // types 0 to 2 are all the plain total of the cells.
                        lineSums[0] = lineSums[1] = lineSums[2] = lineSums[3] = 0;
                        for (int i = 0; i < columnCount; i++)
                        {
                            int val = currentLineData[i] &= 0xFF;
                            emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHex(val, 1)).toString());
                            lineSums[0] += val;
                            lineSums[1] += val;
                            lineSums[2] += val;
                        }
                        lineSums[3] = -lineSums[1];
                        emit(listWriter, printListing, new StringBuffer().append(sumSeparator).append(ByteUtil.toHexDigits(currentLineData[columnCount], byteLen)).toString());
                        emit(listWriter, false, comment);

                        currentLineData[columnCount] &= byteMask;
                        // Same detection as for data lines: the type is set only when exactly one
                        // candidate equals the checksum cell, and two or more matches leave it
                        // unknown.
                        if (sumType == -1)
                        {
                            int count = 0;
                            for (int i = 0; i < lineSums.length; i++)
                            {
                                lineSums[i] &= byteMask;
                                if (lineSums[i] == currentLineData[columnCount])
                                {
                                    sumType = i;
                                    count++;
                                }
                            }
                            if (count > 1) sumType = -1;
                        }
                        else
                        {
                            lineSums[sumType] &= byteMask;
                        }

                        if (sumType == -1)
                        {
                            // While the type is unknown, all four candidate sums are printed and
                            // each one that does not match counts as an error for its type.
                            emit(listWriter, printListing, " ##");
                            for (int i = 0; i < lineSums.length; i++)
                            {
                                emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHexDigits(lineSums[i], byteLen)).toString());
                                if (lineSums[i] != currentLineData[columnCount]) lineSumError[i]++;
                            }
                        }
                        else
                        {
                            // Two-digit sums always use mode 0; with wider sums, the checksum cell
                            // is compared both as a row sum and against the checksum column total,
                            // and only one of them matching decides the mode, otherwise it stays
                            // -1.
                            if (sumMode == -1)
                            {
                                if (byteLen == 2)
                                    sumMode = 0;
                                else if (lineSums[sumType] == currentLineData[columnCount] && (columnSums[sumType][columnCount] & byteMask) != currentLineData[columnCount])
                                    sumMode = 0;
                                else if (lineSums[sumType] != currentLineData[columnCount] && (columnSums[sumType][columnCount] & byteMask) == currentLineData[columnCount])
                                    sumMode = 1;
                            }
                            // With mode still -1, a mismatch is printed but not counted as an
                            // error.
                            if (sumMode != 1 && lineSums[sumType] != currentLineData[columnCount])
                            {
                                emit(listWriter, printListing, new StringBuffer(" ## ").append(ByteUtil.toHexDigits(lineSums[sumType], byteLen)).toString());
                                emit(listWriter, printListing, " : Sum");
                                if (sumMode == 0) lineSumError[sumType]++;
                            }
                            else if (sumMode == 1 && (lineSums[sumType] & 0xFF) != (currentLineData[columnCount] & 0xFF))
                            {
                                // In mode 1 only the low byte is compared, so the upper digits are
                                // masked with stars; with four-digit sums a computed 0x1A3C prints
                                // as "**3C".
                                emit(listWriter, printListing, new StringBuffer(" ## ").append(ByteUtil.repeat('*', byteLen - 2)).append(ByteUtil.toHexDigits(lineSums[sumType], 2)).toString());
                                emit(listWriter, printListing, " : Sum");
                                lineSumError[sumType]++;
                            }
                        }

                        emit(listWriter, printListing, "\n");
                        // Column checks run only for an unknown type, where type 0 totals are
                        // printed and always counted as a column error, and for type 0; types 1 to
                        // 3 skip them.
                        if (sumType == -1)
                        {
                            for (int i = 0; i < lineSums.length; i++)
                            {
                                if (i == 0)
                                {
                                    columnSumError[0]++;
                                    emit(listWriter, printListing, sumPrefix);
                                    for (int j = 0; j < columnCount; j++)
                                    {
                                        emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHex(columnSums[i][j], 1)).toString());
                                    }
                                    emit(listWriter, printListing, new StringBuffer().append(sumSeparator).append(ByteUtil.toHexDigits(columnSums[i][columnCount], byteLen)).toString());
                                    emit(listWriter, printListing, "\n");
                                }
                            }
                        }
                        else if (sumType == 0)
                        {
                            // Each column total is compared in its low byte only, because the sum
                            // line cells were masked to 0xFF above.
                            int matches = 0;
                            for (int i = 0; i < columnCount; i++)
                            {
                                if ((columnSums[sumType][i] & 0xFF) == currentLineData[i]) matches++;
                            }
                            // Mode 0 compares just the low byte of the checksum column total,
                            // while other modes compare the full sum width.
                            int chkSumMask = (sumMode == 0) ? 255 : byteMask;
                            if ((columnSums[sumType][columnCount] & chkSumMask) == (currentLineData[columnCount] & chkSumMask)) matches++;
                            // columnCount + 1 values are compared, so any count up to columnCount
                            // means at least one mismatch and the correction row is printed.
                            if (matches <= columnCount)
                            {
                                columnSumError[0]++;
                                emit(listWriter, printListing, sumPrefix);
                                for (int j = 0; j < columnCount; j++)
                                {
                                    // Matching columns are left blank, so only the differing
                                    // totals show.
                                    if ((columnSums[sumType][j] & 0xFF) == currentLineData[j])
                                    {
                                        emit(listWriter, printListing, "   ");
                                        continue;
                                    }
                                    emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHex(columnSums[sumType][j], 1)).toString());
                                }
                                emit(listWriter, printListing, sumSeparator);
                                if ((columnSums[sumType][columnCount] & byteMask) == (currentLineData[columnCount] & byteMask))
                                {
                                    emit(listWriter, printListing, ByteUtil.repeat(' ', byteLen));
                                }
                                else
                                {
                                    // In mode 0 only two digits of the checksum total are shown,
                                    // padded with stars to the sum width.
                                    int sumLen = (sumMode == 0) ? 2 : byteLen;
                                    emit(listWriter, printListing, new StringBuffer().append(ByteUtil.repeat('*', byteLen - sumLen)).append(ByteUtil.toHexDigits(columnSums[sumType][columnCount], sumLen)).toString());
                                }
                                emit(listWriter, printListing, "\n");
                            }
                        }

                        if (printListing) ByteUtil.print("\n");
                        // Each sum line closes a group, so column totals and the byte count start
                        // again from zero.
                        bytesSinceSum = 0;
                        Arrays.fill(columnSums[0], 0);
                        Arrays.fill(columnSums[1], 0);
                        Arrays.fill(columnSums[2], 0);
                        Arrays.fill(columnSums[3], 0);
                        continue;
                    }

                    // Data line
                    parsingData = false;
                    // Only the first data line's address token is parsed; every later address
                    // comes from the running count, and address tokens on later lines are ignored.
                    if (lineAddress == -1)
                    {
                        startAddress = lineAddress = Integer.parseInt(listToken, 0x10) & 0xFFFF;
                        blockStart = lineAddress;
                        String delim;
                        // Assumes a four-digit address and a space, so the sixth character is the
                        // optional ':' or '-' that is echoed after every printed address.
                        if ((delim = line.substring(5, 6)).equals(":") || delim.equals("-"))
                        {
                            addrDelim = new StringBuffer(" ").append(delim).toString();
                        }
                        else
                        {
                            addrDelim = "";
                        }
                    }
                    else
                    {
                        // The address moves by one line width and wraps at 64K: with 8 columns,
                        // 0xFFF8 is followed by 0x0000.
                        lineAddress = lineAddress + columnCount & 0xFFFF;
                    }
                    emit(listWriter, printListing, new StringBuffer().append(ByteUtil.toHex(lineAddress, 2)).append(addrDelim).toString());

                    int bufferIndex = lineAddress;
                    int dataIndex = 0;
                    String comment = "";
                    // The first data line decides the layout that every later data and sum line
                    // must follow.
                    if (columnCount == -1)
                    {
                        // The first data line sets the column layout
                        String lastToken = null;
                        for (; lineTokens.hasMoreTokens(); )
                        {
                            String byteStr;
                            if ((byteStr = lineTokens.nextToken()).startsWith("##")) break;
                            if (byteStr.startsWith("//"))
                            {
                                comment = extractComment(line);
                                break;
                            }
                            // Standalone delimiters are skipped before lastToken is taken, so
                            // lastToken is always a value token.
                            if (byteStr.length() == 1) continue;
                            lastToken = byteStr;

                            if (byteStr.startsWith(":") || byteStr.startsWith("-"))
                            {
                                byteStr = byteStr.substring(1);
                            }
                            // Up to 18 values: 16 bytes, the row checksum and a block sum.
                            if (dataIndex == 18) fail("Illegal Format");
                            currentLineData[dataIndex++] = Integer.parseInt(byteStr, 16);
                            // Ends as the text of the last value, whose length sets the checksum
                            // width.
                            sumToken = byteStr;
                        }
                        // The data bytes are rounded down to 4, 8 or 16 columns: 9 values (8 bytes
                        // plus a row sum) give 8 columns, and 17 values give 16; four values or
                        // fewer fail.
                        columnCount = 0;
                        if (dataIndex > 4) columnCount += 4;
                        if (dataIndex > 8) columnCount += 4;
                        if (dataIndex > 16) columnCount += 8;
                        if (columnCount == 0) fail("Illegal Format");
                        // A value beyond the row checksum is a block sum, e.g. 10 values on an
                        // 8-column line put the block sum at index 9.
                        if (dataIndex > columnCount + 1)
                        {
                            checkSum = true;
                            blockSum = currentLineData[columnCount + 1];
                        }
                        byteLen = sumToken.length();
                        // Four bits per hex digit: a width of 2 gives 0xFF and a width of 4 gives
                        // 0xFFFF.
                        byteMask = (1 << (byteLen << 2)) - 1;

                        // The separator between the last byte and the row sum is copied from the
                        // line itself so output keeps the same spacing.
                        if (!lastToken.startsWith(":") && !lastToken.startsWith("-"))
                        {
                            String shortLine = stripComment(line);
                            // Start of the row sum token, counting back past the block sum and its
                            // space when present.
                            int sumStart = shortLine.length() - (checkSum ? (byteLen << 1) + 1 : byteLen);
                            for (int i = sumStart - 2; i >= 0; i--)
                            {
                                char c;
                                if ((c = shortLine.charAt(i)) == ' ') continue;
                                if (c != ':' && c != '-')
                                {
                                    // Without a delimiter, the run of spaces before the sum
                                    // becomes the separator, e.g. "  " for "08  24".
                                    sumSeparator = shortLine.substring(i + 1, sumStart);
                                }
                                else
                                {
                                    // With a delimiter, it takes the delimiter plus one character
                                    // on each side, e.g. " : " for "08 : 24".
                                    sumSeparator = shortLine.substring(i - 1, sumStart);
                                }
                                break;
                            }
                            if (sumSeparator == null) sumSeparator = " ";
                        }
                        else
                        {
                            // The delimiter is attached to the sum token, as in ":24", so its
                            // prefix after a space becomes the separator.
                            sumSeparator = new StringBuffer(" ").append(lastToken.substring(0, lastToken.length() - byteLen)).toString();
                        }
                    }
                    else
                    {
                        for (; lineTokens.hasMoreTokens(); )
                        {
                            String byteStr;
                            if ((byteStr = lineTokens.nextToken()).startsWith("##")) break;
                            if (byteStr.startsWith("//"))
                            {
                                comment = extractComment(line);
                                break;
                            }
                            if (byteStr.length() == 1) continue;

                            if (byteStr.startsWith(":") || byteStr.startsWith("-"))
                            {
                                byteStr = byteStr.substring(1);
                            }
                            // Values beyond the row checksum are taken as a block sum; on lines
                            // after the first, any such value turns block checking on.
                            if (dataIndex <= columnCount)
                            {
                                currentLineData[dataIndex++] = Integer.parseInt(byteStr, 16);
                            }
                            else
                            {
                                checkSum = true;
                                blockSum = Integer.parseInt(byteStr, 16);
                            }
                        }
                        // Every data line needs exactly columnCount bytes plus one row checksum.
                        if (dataIndex - 1 != columnCount) fail("Illegal Format");
                    }

                    // At address 0x1234 with bytes 01 02, the candidates end as 0x03, 0x12 + 0x34
                    // + 0x03 = 0x49, 0x34 + 0x03 = 0x37, and -0x49, which masks to 0xB7.
                    lineSums[0] = 0;
                    lineSums[1] = (lineAddress & 0xFF) + (lineAddress >>> 8);
                    lineSums[2] = lineAddress & 0xFF;
                    lineSums[3] = -lineSums[1];
                    for (int i = 0; i < columnCount; i++)
                    {
                        int c = currentLineData[i] &= 0xFF;
                        emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHex(c, 1)).toString());
                        // Bytes go into the image at consecutive addresses that wrap at 64K, so a
                        // line near the top continues at address 0.
                        dumpBuffer[bufferIndex++ & 0xFFFF] = c;
                        lineSums[0] += c;
                        lineSums[1] += c;
                        lineSums[2] += c;
                        columnSums[0][i] += c;
                        columnSums[1][i] += c;
                        columnSums[2][i] += c;
                        // Type 3 column totals are kept negated to match the negated row sum.
                        columnSums[3][i] -= c;
                        bytesSinceSum++;
                    }
                    lineSums[3] = -lineSums[1];
                    // The block total adds the type 0 byte sums of every line since blockStart and
                    // is masked only when compared.
                    blockTotal += lineSums[0];
                    emit(listWriter, printListing, new StringBuffer().append(sumSeparator).append(ByteUtil.toHexDigits(currentLineData[columnCount], byteLen)).toString());
                    // A pending block sum is echoed after the row checksum.
                    if (blockSum != -1)
                    {
                        emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHexDigits(blockSum, byteLen)).toString());
                    }
                    emit(listWriter, false, comment);

                    // The raw checksum value is added to the column totals before it is masked to
                    // the sum width.
                    int columnSum = currentLineData[columnCount];
                    columnSums[0][columnCount] += columnSum;
                    columnSums[1][columnCount] += columnSum;
                    columnSums[2][columnCount] += columnSum;
                    columnSums[3][columnCount] -= columnSum;
                    currentLineData[columnCount] &= byteMask;
                    if (sumType == -1)
                    {
                        // Find the one checksum type that matches this line
                        int rowsEqual = 0;
                        for (int i = 0; i < lineSums.length; i++)
                        {
                            lineSums[i] &= byteMask;
                            if (lineSums[i] == currentLineData[columnCount])
                            {
                                sumType = i;
                                rowsEqual++;
                            }
                        }
                        // No match, or more than one, leaves the type unknown, and the next line
                        // tries again.
                        if (rowsEqual > 1) sumType = -1;
                    }
                    else
                    {
                        lineSums[sumType] &= byteMask;
                    }

                    if (sumType == -1)
                    {
                        emit(listWriter, printListing, " ##");
                        for (int i = 0; i < lineSums.length; i++)
                        {
                            emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHexDigits(lineSums[i], byteLen)).toString());
                            if (lineSums[i] != currentLineData[columnCount]) lineSumError[i]++;
                        }
                    }
                    else
                    {
                        // A row mismatch prints the computed sum and the line address, and counts
                        // an error for the detected type.
                        if (lineSums[sumType] != currentLineData[columnCount])
                        {
                            emit(listWriter, printListing, new StringBuffer(" ## ").append(ByteUtil.toHexDigits(lineSums[sumType], byteLen)).toString());
                            emit(listWriter, printListing, new StringBuffer(" : ").append(ByteUtil.toHex(lineAddress, 2)).toString());
                            lineSumError[sumType]++;
                        }
                        // Blocks are checked only once the type is known; until then the block
                        // stays open and its total keeps growing.
                        if (checkSum && blockSum >= 0)
                        {
                            int sumTotal;
                            // E.g. line totals 0x1F0 and 0x020 give 0x210, which is compared as
                            // 0x10 with two-digit sums.
                            if ((sumTotal = blockTotal & byteMask) != blockSum)
                            {
                                emit(listWriter, printListing, new StringBuffer(" ## ").append(ByteUtil.toHexDigits(sumTotal, byteLen)).toString());
                                emit(listWriter, printListing, new StringBuffer(" : ").append(ByteUtil.toHex(blockStart, 2)).append("-").append(ByteUtil.toHex(lineAddress + columnCount - 1, 2)).toString());
                                blockSumErrors++;
                            }
                            // The next block starts right after this line, whether or not this
                            // block matched.
                            blockStart = lineAddress + columnCount;
                            blockSum = -1;
                            blockTotal = 0;
                        }
                    }
                    emit(listWriter, printListing, "\n");
                    continue;
                }
                else
                {
                    emitLine(listWriter, line);
                    continue;
                }
            }

            // Data after the last sum line counts as one row error and one column error for the
            // detected type, or while the type is unknown as a row error for every type. A zero sum
            // row marked Missing is printed, followed by the actual column totals (type 0's while
            // the type is unknown).
            if (sumRowFound && bytesSinceSum > 0)
            {
                // The last block has no sum line
                int totalsType = Math.max(sumType, 0);
                // Each type that is still a candidate gets one row error for the missing sum line.
                for (int i = 0; i < lineSumError.length; i++) if (sumType == -1 || i == sumType) lineSumError[i]++;
                columnSumError[totalsType]++;
                emit(listWriter, printListing, divider);
                emit(listWriter, printListing, sumLabel);
                for (int i = 0; i < columnCount; i++)
                {
                    emit(listWriter, printListing, " 00");
                }
                emit(listWriter, printListing, sumSeparator);
                emit(listWriter, printListing, ByteUtil.repeat('0', byteLen));
                emit(listWriter, printListing, " ## Missing");
                emit(listWriter, printListing, new StringBuffer("\n").append(sumPrefix).toString());
                for (int i = 0; i < columnCount; i++)
                {
                    emit(listWriter, printListing, new StringBuffer(" ").append(ByteUtil.toHex(columnSums[totalsType][i], 1)).toString());
                }
                emit(listWriter, printListing, sumSeparator);
                emit(listWriter, printListing, ByteUtil.toHexDigits(columnSums[totalsType][columnCount], byteLen));
                emit(listWriter, printListing, "\n");
                emit(listWriter, printListing, divider);
            }

            // Runs from the first data address to the last byte of the last data line.
            String addressRange = new StringBuffer().append(ByteUtil.toHex(startAddress, 2)).append("-").append(ByteUtil.toHex(lineAddress + columnCount - 1, 2)).toString();
            emitLine(listWriter, "##\t========================");
            emit(listWriter, printListing, new StringBuffer("##\tADDRESS   : ").append(addressRange).toString());
            emit(listWriter, printListing, new StringBuffer("\n##\tCHECK SUM : ").append(checksumLabels[sumType + 1]).toString());
            emit(listWriter, printListing, "\n##\t    H SUM : ");
            // With no detected type, the row check passes if any one candidate type matched on
            // every line.
            if (sumType == -1)
            {
                int okCount = 0;
                for (int i = 0; i < lineSums.length; i++)
                {
                    if (lineSumError[i] == 0) okCount++;
                }
                if (okCount > 0)
                {
                    emit(listWriter, printListing, "OK\n");
                }
                else
                {
                    emit(listWriter, printListing, "ERROR\n");
                }
            }
            else if (lineSumError[sumType] == 0)
            {
                emit(listWriter, printListing, "OK\n");
            }
            else
            {
                emit(listWriter, printListing, new StringBuffer("ERROR(").append(lineSumError[sumType]).append(")\n").toString());
            }
            // The column check is reported only when sum lines exist and the type is 0, the only
            // type whose column totals are compared.
            if (sumRowFound && sumType == 0)
            {
                emit(listWriter, printListing, "##\t    V SUM : ");
                if (columnSumError[sumType] == 0)
                {
                    emit(listWriter, printListing, "OK\n");
                }
                else
                {
                    emit(listWriter, printListing, "ERROR\n");
                }
            }
            // The block result appears only when at least one block sum was found.
            if (checkSum)
            {
                emit(listWriter, printListing, "##\t    B SUM : ");
                if (blockSumErrors == 0)
                {
                    emit(listWriter, printListing, "OK\n");
                }
                else
                {
                    emit(listWriter, printListing, new StringBuffer("ERROR(").append(blockSumErrors).append(")\n").toString());
                }
            }
            emitLine(listWriter, "##\t========================");
        }
        catch (IOException e)
        {
            // I/O and number parsing failures are reported with the line number and the text of
            // the line that caused them.
            String message = new StringBuffer("Line(").append(startLine).append(") : ").append(line).toString();
            throw new ConverterException("Dmp2Obj", e, message);
        }
        catch (NumberFormatException e)
        {
            String message = new StringBuffer("Line(").append(startLine).append(") : ").append(line).toString();
            throw new ConverterException("Dmp2Obj", e, message);
        }
        catch (ConverterException e)
        {
            // Converter errors raised by fail carry only a short message, so the line number and
            // text are added here.
            String message = new StringBuffer("Error : ").append(e.getMessage()).toString();
            message = new StringBuffer().append(message).append("\nLine(").append(startLine).append(") : ").append(line).toString();
            throw new ConverterException("Dmp2Obj", "Converter Error", message);
        }

        // The return value only tells the caller whether the listing was printed; the listing text
        // itself went to the writer and the console.
        if (printListing) return null;
        return "";
    }

    /**
     * Returns the comment with a leading space and cuts it off before any " ##" check result, so
     * old results are not copied back; returns "" when there is no "//".
     */
    private static String extractComment(String line)
    {
        int commentIdx;
        if ((commentIdx = line.indexOf("//")) == -1) return "";
        int emarkIdx = line.indexOf(" ##", commentIdx);
        return new StringBuffer(" ").append((emarkIdx == -1) ? line.substring(commentIdx) : line.substring(commentIdx, emarkIdx)).toString();
    }

    /**
     * Returns the line without its "//" comment, trimmed at both ends.
     */
    private static String stripComment(String line)
    {
        int idx;
        if ((idx = line.indexOf("//")) == -1) return line.trim();
        return line.substring(0, idx).trim();
    }

    /**
     * Writes text to the list writer when one is given and to the console when printing is on;
     * adds no line break.
     */
    private static void emit(BufferedWriter listWriter, boolean printListing, String string) throws IOException
    {
        if (listWriter != null) listWriter.write(string);
        if (printListing) ByteUtil.print(string);
    }

    /**
     * Writes to the list writer only, adding a line break, so copied lines and comments never
     * reach the console.
     */
    private static void emitLine(BufferedWriter listWriter, String line) throws IOException
    {
        if (listWriter != null) listWriter.write(new StringBuffer().append(line).append("\n").toString());
    }

    /**
     * Always throws; callers use it as a statement and rely on the catch in convertLines to add
     * the line details.
     */
    private static void fail(String message) throws ConverterException
    {
        throw new ConverterException("Dmp2Obj", message);
    }
}
