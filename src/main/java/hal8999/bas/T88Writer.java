package hal8999.bas;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

/**
 Contents of a cassette image: a list of operations together with
 the labels, titles and data blocks they refer to.
 */
public final class T88Writer {

 private String errorMessage;// error messages

 /**
  * Each row is {opcode, value}. Opcodes: 0 label index, 1 title index, 2 INDEX, 3 LEADER, 4 SPACE,
  * 5 MARK, 6 MODE, 7 data block index.
  */
 private int[][] ops; /**  operation_count x (Operation Code + Operation Value) */
 private int opCount; /**      operation_count used in ops */
 private String[] labels; /**  label_count */
 private int labelCount; /**   label_count used in labels */

 private String[][] titles; /**   title_count x (title + caption + remarks + comments) */
 private int titleCount; /**    title_count used in titles */

 private int[][] blocks; /**   data_count x byte_count */
 private String[] descriptions; /**  data_count */
 private String[] names; /**  data_count */
 private String[] parentPaths; /**  data_count */
 private long[] offsets; /**  data_count */
 private int dataCount; /**    data_count used in blocks */

 private int[] buffer; /**  buffersize */
 /**
  * While bufferPos is -1 no block is open, and write and endBlock do nothing.
  */
 private int bufferPos; /**   buffer_index used for collect data (-1:not use) */

 private String name;
 private String parentPath;
 private long startAddress;

 private int mode = -1; /**  Mode(-1:mode is unknown) */

 private int scanIndex; /**    operation index to read */
 private int currentTitle; /**   title number that is targeted for reading */
 private int gapTotal; /**  gap(length sum at the time of reading) */
 private int dataTagCount; /**  data tag count at the time of reading */
 private int status; /**  read status */

 /**  convert value of LEADER (-1:4800) */
 private static int leaderValue(int val) {
    // A value of -1 stands for the default length of 4800.
    return (val == -1) ?
       4800 : val;
 }

 /**  convert value of MARK (-1:4800) */
 private static int markValue(int val) {
    return (val == -1) ?
       4800 : val;
 }

 /**  convert value of SPACE (-1:4800) */
 private static int spaceValue(int val) {
    return (val == -1) ?
       4800 : val;
 }

 /**  symbol followed by the mode text */
 public static String labelWithMode(String sym, int value) {
    return sym + formatMode(value);
 }

 /**  symbol followed by the mode text and a closing text */
 public static String appendCodeAndSuffix(String sym, int value
          , String closeTag) {
    return labelWithMode(sym, value) + closeTag;
 }

 /**  mode text, e.g. "<600,8N>" */
 public static String formatMode(int value) {
    // An unknown mode prints as mode 0, which is "<*,8N>". For example, 0x205 prints "<600,8E>":
    // the low bits give 5 and 0x200 gives even parity.
    if (value == -1) {
       value = 0;
    }
    return baudText(value)
        + bitsText(value);
 }

 /**  mode text from a baud value and a bit/parity value */
 public static String formatModeParts(int baud, int bits) {
    return new StringBuffer().append(baudText(baud)).append(bitsText(bits)).toString();
 }

 /**  baud part of the mode text */
 private static String baudText(int value) {
    // Only the low 5 bits pick the baud text. Codes 0 and 15 to 31 print "<*", and only -1 prints
    // "<?".
    return (value == -1) ? "<?"
        : (value & 31) == 1 ? "<110"
        : (value & 31) == 2 ? "<220"
        : (value & 31) == 3 ? "<150"
        : (value & 31) == 4 ? "<300"
        : (value & 31) == 5 ? "<600"
        : (value & 31) == 6 ? "<1200"
        : (value & 31) == 7 ? "<2400"
        : (value & 31) == 8 ? "<450"
        : (value & 31) == 9 ? "<900"
        : (value & 31) == 10 ? "<1800"
        : (value & 31) == 11 ? "<125"
        : (value & 31) == 12 ? "<250"
        : (value & 31) == 13 ? "<500"
        : (value & 31) == 14 ? "<1000"
        : "<*";
 }

 /**  data bits and parity part of the mode text */
 private static String bitsText(int mode) {
    if (mode == -1) {
       return "8:?>";
    }
    String parity = ",";
    // Bits 5-7 give the data bits (0x20 is 7, 0x40 is 6, 0x60 is 5) and any other value prints 8.
    // Bits 8-11 give the parity (0x100 odd, 0x200 even) and anything else prints N.
    switch (mode & 0xE0) {
       case 0x20: parity += "7";
          break;
       case 0x40: parity += "6";
          break;
       case 0x60: parity += "5";
          break;
       default: parity += "8";
    }
    switch (mode & 0xF00) {
       case 0x100: parity += "O";
          break;
       case 0x200: parity += "E";
          break;
       default: parity += "N";
    }
    return parity + ">";
 }

 /**  bytes as text in brackets */
 public static String describeData(int[] data) {
    return new StringBuffer(" [")
        .append(ByteUtil.formatBytes(data, 0, data.length))
           .append("]").toString();
 }

 /**  bytes from offset to the end as text in brackets */
 public static String bytesText(int[] data, int offset) {
    return new StringBuffer(" [")
        .append(ByteUtil.formatBytes(data, offset, data.length))
           .append("]").toString();
 }

 /**  length bytes from offset as text in brackets */
 public static String bytesText(int[] data, int offset
          , int length) {
    // The third argument of formatBytes is an end offset, so the length is added to the start.
    return new StringBuffer(" [")
        .append(ByteUtil.formatBytes(data, offset, offset + length))
           .append("]").toString();
 }

 /**  text in brackets */
 public static String describeText(String text) {
    return new StringBuffer(" [")
        .append(text).append("]").toString();
 }

 /** (0..n-1) */
 public static String describeRange(int offset, int endOffset) {
    // endOffset is exclusive, so endOffset - 1 is printed; for example, 0x10 and 0x20 print an end
    // of 0x1F. A negative endOffset prints "????".
    return new StringBuffer(" [")
        .append(ByteUtil.toHex(offset, 2))
        .append("-")
        .append(endOffset < 0 ? "????" : ByteUtil.toHex(endOffset - 1, 2))
        .append("]").toString();
 }

 /** address range */
 public static String rangeText(String type, int offset
          , int endOffset) {
    return new StringBuffer(" [").append(type).append(":")
    .append(ByteUtil.toHex(offset, 2))
        .append("-")
        .append(endOffset < 0 ? "????" : ByteUtil.toHex(endOffset - 1, 2))
        .append("]").toString();
 }

 /**  range with a guessed end, e.g. "[00-11(20?)]" */
 public static String rangeGuessText(int offset, int offset1
          , int offset2) {
    // offset1 is exclusive. The guessed end is offset1 - 1 + offset2, so 0x00, 0x12 and 0x0F give
    // "00-11(20?)".
    offset1--;
    return new StringBuffer(" [")
       .append(ByteUtil.toHex(offset, 2))
        .append("-")
        .append(ByteUtil.toHex(offset1, 2))
        .append("(")
        .append(ByteUtil.toHex(offset1 + offset2, 2))
        .append("?)]")
           .toString();
 }

 /**  e.g."[00-11A,94]" (start-end,count) */
 public static String rangeCountText(int offset, int endOffset
          , int count) {
    return new StringBuffer(" [")
        .append(ByteUtil.toHex(offset, 2))
        .append("-")
        .append(endOffset < 0 ? "????" : ByteUtil.toHex(endOffset - 1, 2))
        .append(",")
        .append(ByteUtil.toHex(count, 2))
        .append("]").toString();
 }

 /**  size text:(n 'byte') */
 public static String describeByteCount(int count) {
    return new StringBuffer(" (")
       .append(count).append("byte)").toString();
 }

 /**  size text:(n + m 'byte') */
 public static String sizeText(int count, int count1) {
    return new StringBuffer(" (").append(count)
       .append(" + ").append(count1).append("byte)").toString();
 }

 /** constructor */
 public T88Writer(int bufferSize) {
    dataCount = 0;
    titleCount = 0;
    labelCount = 0;
    opCount = 0;
    bufferPos = -1;
    currentTitle = 0;
    scanIndex = 0;
    dataTagCount = 0;
    // These are the starting capacities. ops grows by 32 rows, the per-block arrays by 16 and the
    // byte buffer by 32768 once full.
    ops = new int[32][];
    labels = new String[16];
    titles = new String[16][];
    blocks = new int[16][];
    descriptions = new String[16];
    names = new String[16];
    parentPaths = new String[16];
    offsets = new long[16];
    buffer = new int[65536];
 }

 public T88Writer() {
    this(255);
 }

 /**  add a operation */
 private void addEntry(int opcode, int value) {
    if (opCount == ops.length) {
       ops = ByteUtil.growIntRows(ops, 32);
    }
    // Each operation gets its own row, so a merge in addOrMergeEntry changes only that entry.
    ops[opCount] = new int[] {opcode, value};
    opCount++;
 }

 /**  add a operation, or add the value to the last one of the same opcode */
 private void addOrMergeEntry(int opcode, int value) {
    // Consecutive gaps of the same kind collapse into one operation with the summed length.
    // addLeader(100) then addLeader(-1) gives one LEADER of 4900, while any other operation in
    // between starts a new entry.
    int lastIndex = opCount - 1;
    if (lastIndex < 0 || ops[lastIndex][0] != opcode) {
       addEntry(opcode, value);
    } else {
       ops[lastIndex][1] += value;
    }
 }

 /**  add a label */
 public final void addLabel(String label) {
    if (labelCount == labels.length) {
       labels = ByteUtil.growStrings(labels, 16);
    }
    labels[labelCount] = label;
    // The operation stores the label's index, which getLabel resolves.
    addEntry(0, labelCount);
    labelCount++;
 }

 /**  add a error mesage */
 public final void writeError(String message) {
    // The message is null until the first one is added, and later ones are joined with a newline.
    if (errorMessage == null) {
       errorMessage = message;
    } else {
       errorMessage = new StringBuffer(errorMessage)
       .append("\n").append(message).toString();
    }
 }

 /**  add a TITLE */
 public final void addTitle(String caption) {
    if (titleCount == titles.length) {
       titles = ByteUtil.growStringRows(titles, 16);
    }
    titles[titleCount] = new String[4];
    titles[titleCount][0] = caption;
    addEntry(1, titleCount);
    titleCount++;
 }

 /**  supplement a meta string - TITLE */
 public final void appendTitleText(String text) {
    // The title setters act on the most recently added title and are ignored before the first
    // addTitle.
    if (titleCount == 0) {
       return;
    }
    if (titles[titleCount - 1][1] == null) {
       titles[titleCount - 1][1] = text;
    } else {
       // Appended text is concatenated with no separator.
       StringBuffer buffer = new StringBuffer();
       titles[titleCount - 1][1] = buffer
       .append(titles[titleCount - 1][1]).append(text).toString();
    }
 }

 /**  supplement a meta string - subtitle */
 public final void setTitleSubtitle(String subtitle) {
    if (titleCount == 0) {
       return;
    }
    titles[titleCount - 1][2] = subtitle;
 }

 /**  supplement a meta string - comment */
 public final void setTitleComment(String comment) {
    if (titleCount == 0) {
       return;
    }
    titles[titleCount - 1][3] = comment;
 }

 /**  start a body block */
 public final void startBlock(String name, String parentPath
          , long offset) {
    // A second startBlock while a block is open is ignored, so the first block keeps its name,
    // directory and address.
    if (bufferPos >= 0) {
       return;
    }
    bufferPos = 0;
    this.name = name;
    this.parentPath = parentPath;
    this.startAddress = offset;
 }

 /**  add a data */
 public final void write(int value) {
    if (bufferPos == -1) {
       return;
    }
    if (bufferPos == buffer.length) {
       buffer = ByteUtil.growInts(buffer, 32768);
    }
    buffer[bufferPos++] = value;
 }

 /**  finish the body block and add it as DATA */
 public final void endBlock(String descriptionText) {
    if (bufferPos == -1) {
       return;
    }
    String pathName = parentPath;
    // An empty block is dropped without a DATA operation, but the block is still closed.
    if (bufferPos == -1 || bufferPos == 0) {
       bufferPos = -1;
       return;
    }
    // The block is copied so the shared buffer can collect the next block.
    int[] block = new int[bufferPos];
    for (int i = 0; i < bufferPos; i++) {
       block[i] = buffer[i];
    }
    if (block.length == 0) {
       bufferPos = -1;
       return;
    }
    if (dataCount == blocks.length) {
       blocks = ByteUtil.growIntRows(blocks, 16);
       descriptions = ByteUtil.growStrings(descriptions, 16);
       names = ByteUtil.growStrings(names, 16);
       parentPaths = ByteUtil.growStrings(parentPaths, 16);
       offsets = ByteUtil.growLongs(offsets, 16);
    }
    blocks[dataCount] = block;
    descriptions[dataCount] = descriptionText;
    names[dataCount] = name;
    parentPaths[dataCount] = pathName;
    // share one instance of equal directory strings
    if (pathName != null) {
       for (int i = 0; i < dataCount; i++) {
          // The same reference means this directory string is already shared, so the search stops.
          if (pathName == parentPaths[i]) {
             break;
          }
          if (pathName.equals(parentPaths[i])) {
             parentPaths[dataCount] = parentPaths[i];
             break;
          }
       }
    }
    offsets[dataCount] = startAddress;
    // The DATA operation's value is the data index used by getData, getName and the other getters.
    addEntry(7, dataCount);
    dataCount++;
    bufferPos = -1;
 }

 /**  finish a pending body block */
 public final void close() {
    // This closes an open block with a null description and does nothing if none is open.
    endBlock(null);
 }

 /**  add a format operation - INDEX */
 public final void addIndex(int ibg) {
    addEntry(2, ibg);
 }

 /**  add a format operation - LEADER */
 public final void addLeader(int value) {
    addOrMergeEntry(3, leaderValue(value));
 }

 /**  add a format operation - SPACE */
 public final void addSpace(int value) {
    addOrMergeEntry(4, spaceValue(value));
 }

 /**  add a format operation - MARK */
 public final void addMark(int value) {
    addOrMergeEntry(5, markValue(value));
 }

 /**  add a format operation - MODE */
 public final void setMode(int mode) {
    this.mode = mode;
    addEntry(6, this.mode);
 }

 /**  add a format operation - MODE (baud part is always 5) */
 public final void setDataMode(int baudRate, int parity) {
    // The bits and parity fields (0xFE0) of parity are kept, and -1 counts as 0, meaning 8 bits
    // and no parity. For example, parity 0x220 gives mode 0x225, which prints "<600,7E>".
    mode = (parity == -1) ?
       0 : parity & 0xFE0;
    mode |= 0x05;
    addEntry(6, mode);
 }

 /**  add a format operation - MODE from its parts */
 public final void setModeParts(int baudRate, int bits
          , int parity) {
    // If all three parts are -1 the mode stays -1 (unknown). Otherwise any single -1 part counts
    // as 0, and each part is masked into its own field.
    mode = -1;
    if (baudRate == -1 && bits == -1 && parity == -1) {
    } else {
       mode = 0;
       if (baudRate == -1) {
          baudRate = 0;
       }
       if (bits == -1) {
          bits = 0;
       }
       if (parity == -1) {
          parity = 0;
       }
       mode |= baudRate & 0x1F;
       mode |= bits & 0xE0;
       mode |= parity & 0xF00;
    }
    addEntry(6, mode);
 }

 /**  last set mode */
 public final int getMode() {
    return mode;
 }

 /**  number of operations */
 public final int getOpCount() {
    return opCount;
 }

 /**  number of data blocks */
 public final int getDataCount() {
    return dataCount;
 }

 /**  error messages */
 public final String getError() {
    return errorMessage;
 }

 /**  operation argument - operation kind */
 public final int getOpType(int index) {
    return ops[index][0];
 }

 /**  operation argument - operation value */
 public final int getOpNo(int index) {
    return ops[index][1];
 }

 /**  label text */
 public final String getLabel(int labelNo) {
    return labels[labelNo];
 }

 /**  title text (0:caption,1:text,2:subtitle,3:comment) */
 public final String getTitleField(int index
          , int field) {
    return titles[index][field];
 }

 /**  body of data */
 public final int[] getData(int dataNo) {
    return blocks[dataNo];
 }

 /**  length of body of data */
 public final int getDataLength(int dataNo) {
    return blocks[dataNo].length;
 }

 /**  description of data */
 public final String getDescription(int dataNo) {
    return descriptions[dataNo];
 }

 /**  file name of data */
 public final String getName(int dataNo) {
    return names[dataNo];
 }

 /**  directory of data */
 public final String getDirectory(int dataNo) {
    return parentPaths[dataNo];
 }

 /**  start address of data */
 public final long getOffset(int dataNo) {
    return offsets[dataNo];
 }

 /**  move pointer to the first data of title number */
 public final void locateTitle(int titleNo) throws ConverterException {
    if (dataCount == 0) {
       throw new ConverterException("Cassette", "No Data");
    }
    // Callers pass 1-origin title numbers.
    titleNo--;// 0-origin
    // This finds the TITLE operation for that index. If there is none, scanIndex ends at opCount
    // and the not-found exception follows.
    for (scanIndex = 0; scanIndex < opCount; scanIndex++) {
       if (ops[scanIndex][0] == 1 && ops[scanIndex][1] == titleNo) {
          break;
       }
    }
    if (scanIndex != opCount) {
       for (; scanIndex < opCount; scanIndex++) {
          boolean stop = false;
          int opValue = ops[scanIndex][1];
          switch (ops[scanIndex][0]) {
             // The scan stops at the first DATA operation, leaving scanIndex on it and gapTotal
             // holding the gap lengths summed since the title.
             case 7:// DATA
                dataTagCount++;
                status |= 0x01;
                stop = true;
                break;
             case 2:// INDEX
                status |= 0x10;
                break;
             case 3:// LEADER
                status |= 0x08;
                gapTotal += leaderValue(opValue);
                break;
             case 4:// SPACE
                status |= 0x04;
                gapTotal += spaceValue(opValue);
                break;
             case 5:// MARK
                status |= 0x02;
                gapTotal += markValue(opValue);
                break;
             case 1:// TITLE
                currentTitle = opValue;
                dataTagCount = 0;
                status |= 0x20;// hit read-title
                gapTotal = 0;
                break;
          }
          if (stop) {
             return;
          }
          // Reaching another title before any DATA means this title has no data.
          if (currentTitle != titleNo) {
             break;
          }
       }
    }
    // The message reports the title number in the caller's 1-origin form.
    String param = new StringBuffer("Title No.").append(titleNo + 1).toString();
    throw new ConverterException("Cassette", "Titlt/Data Not Found", param);
 }

 /**  number of set bits per byte value */
 private static int[] popCount;

 static {
    // status bit per operation code
    int[] statusBits = {0, 32, 16, 8, 4, 2, 0, 1};
    // tag name per operation code
    String[] tagNames =
       {"*LABEL", "*TITLE", "*INDEX", "*BLANK", "*SPACE", "*MARK", "*USART", "*DATA"};
    popCount = new int[256];
    // Bits set per value 0-15, so each byte adds the counts of its two nibbles: 0xB7 gives 3 + 3 =
    // 6.
    int[] NibbleCount = {0, 1, 1, 2, 1, 2, 2, 3
       , 1, 2, 2, 3, 2, 3, 3, 4};
    for (int i = 0; i < 256; i++) {
       popCount[i] = NibbleCount[i >>> 4]
       + NibbleCount[i & 0xF];
    }
 }
}
