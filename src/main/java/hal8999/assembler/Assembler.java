/*
 * Assembles a source file in two passes into a 64K image of int entries, which the caller turns
 * into hex records. The first pass runs with no listing, defines every label and checks that no
 * address is written twice. The second pass either repeats that first pass with the listing on, to
 * report its errors, or looks up the symbols and writes the final bytes, the listing and the
 * symbol list. processFile reads lines, processLine finds the first token, and processStatement
 * handles labels, conditionals, macros, includes, data directives and, through the subclass hooks,
 * CPU instructions. Every step shares the cursor fields currentLine, pos and tokenEnd, the image,
 * and the program counter kept by the symbol evaluator.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Two-pass assembler core. Subclasses supply the CPU part through mnemonicCode, registerCode and
 * matchOperandType, which build code with the emit and match helpers. The image holds one int per
 * address: -1 unwritten, -2 reserved, a plain byte 0-255, or an entry whose bits 16-23 hold a type
 * code the listing shows as a marker. Bit 24 flags a value not yet resolved.
 */
public abstract class Assembler
{
    /**
     * Entry 0 is a separator line and entries 1 to 4 are headings; writeBanner prints a heading
     * between two separators, and the ABEND heading also supplies the failure message text.
     */
    private static final String[] banners =
    {
        "------------------------\n",
        "####     PASS:1     ####\n",
        "####     PASS:2     ####\n",
        "####  SYMBOL TABLE  ####\n",
        "####     ABEND!     ####\n"
    };

    /**
     * True while pass-1 rules apply: symbols are defined rather than looked up, forward references
     * may stay unresolved, and emitByte, reserveSpace and processBinaryInclude refuse to overwrite
     * a written address.
     */
    private boolean firstPass;
    /**
     * Set when a listing is given, cleared for a clean second pass; while set, a failing line is
     * listed with its message and marks failed instead of aborting the file.
     */
    private boolean debug;
    /**
     * Set by any line error caught in debug mode and by a user error from END; after pass 1 it
     * chooses an error-reporting rerun, and after the second run it makes assemble return null.
     */
    private boolean failed;
    /**
     * Set the first time processFile wraps an error with its line number, so each enclosing
     * INCLUDE or CHAIN level rethrows it unchanged instead of wrapping and listing it again.
     */
    private boolean fatalSeen;

    /**
     * Message taken from an END operand; once non-null it stops reading, suppresses the EOF marker
     * and fails the run.
     */
    private String userError;

    private BufferedWriter listing;
    /**
     * "\t" before source lines and "+\t" before lines produced by a macro or repeat expansion.
     */
    private String linePrefix;

    private ConditionStack  conditions;
    private ExpressionEvaluator symbols;
    private MacroTable         macros;

    /**
     * currentLine is the line being parsed, pos the start of its unread text and tokenEnd the end
     * of the last token; readOperand tells from pos == tokenEnd whether pos sits just after a
     * token or on a comma left by a previous read.
     */
    private String currentLine;
    private int    pos;
    private int    tokenEnd;

    private int[]  objectBytes;

    /**
     * operandTexts keeps the raw text of up to five instruction operands, operandValues their
     * registerCode results, and value the at most three bytes matchForm collects for one form.
     */
    private String[] operandTexts = new String[5];
    private int[]  operandValues = new int[5];
    private int[]  value = new int[3];

    /**
     * Allocates a fresh 64K image and writes hex records only when assemble returns non-null,
     * which it does only on success (as an empty string); the same result goes back to the caller.
     */
    public static final String assembleToStream(BufferedOutputStream stream, int startaddress, BufferedWriter symbolOutput,
                                                BufferedWriter listing, File file, Assembler assembler)
        throws ConverterException
    {
        String result;
        int[] objectBytes = new int[65536];

        if ((result = assembler.assemble(objectBytes, symbolOutput, listing, file)) != null)
        {
            HexRecordWriter.write(stream, objectBytes, startaddress);
        }
        return result;
    }

    /**
     * Returns the first index at or after pos whose character is not in chars, or end when every
     * character up to end is in the set.
     */
    static final int skipChars(String line, int pos, int end, String chars)
    {
        while (pos < end && chars.indexOf(line.charAt(pos)) != -1)
        {
            pos++;
        }
        return pos;
    }

    /**
     * Returns the index of the first terminator character outside quotes and parentheses, or end.
     * Text inside a single or double quote is skipped up to the same quote character, so "'a,b'"
     * is one operand; a quote that never closes runs to end. A ';' ends the scan even inside
     * unbalanced parentheses, so a trailing comment is never taken as operand text.
     */
    static final int findOperandEnd(String line, int pos, int end, String terminator)
    {
         char c;
         char quote = 0;
         int  onParen = 0;
         // stage tracks the register name AF', whose quote does not open a string
         int  stage = 0;

         while (pos < end)
         {
             c = line.charAt(pos);

             if (quote > 0) {
                 if (c == quote) quote = 0;
                 pos++;
                 continue;
             }

             if ((onParen == 0 || c == ';') && terminator.indexOf(c) != -1) return pos;
             pos++;
             switch (c) {
             case '"':
             case '\'':
                 quote = c;
                 if (c == '\'' && stage == 2) return pos;
                 continue;
             case '(':
                 onParen++;
                 continue;
             case ')':
                 if (onParen > 0) onParen--;
                 continue;
             }
             // stage stays 0 while only blanks were seen, becomes 1 after a leading A, 2 after an
             // F right after it, and -1 at any other character. At stage 2 an apostrophe ends the
             // scan just past itself. So in "EX AF,AF'" the operand AF' ends there instead of
             // opening a string that would swallow the rest of the line.
             if (stage == 0) {
                 stage = -1;
                 if ((c = Character.toUpperCase(c)) == 'A') {
                     stage = 1;
                     continue;
                 }
                 if (c == ' ' || c == '\t')
                     stage = 0;
             }
             else if (stage > 0)
                 stage = (stage == 1 && Character.toUpperCase(c) == 'F') ? 2 : -1;
         }

         return pos;
    }

    /**
     * Called with pos just past an opening parenthesis, so depth starts at 1; returns the index
     * just past the matching ')', or the index of a ';' met outside quotes. When neither is found
     * it returns the original pos. For "(a+(b))x" with pos 1, depth goes to 2 at index 3, back to
     * 1 at index 5 and to 0 at index 6, so 7 is returned.
     */
    static final int findGroupEnd(String line, int pos, int end)
    {
         char c;
         char quote = 0;
         int  onParen = 1;

         int expressionStart = pos;

         while (pos < end)
         {
             c = line.charAt(pos);

             if (quote > 0) {
                 if (c == quote) quote = 0;
                 pos++;
                 continue;
             }

             if (c == ';') return pos;

             pos++;
             switch (c) {
             case '"':
             case '\'':
                 quote = c;
                 continue;
             case '(':
                 onParen++;
                 continue;
             case ')':
                 if (--onParen <= 0) return pos;
                 continue;
             }
         }

         return expressionStart;
    }

    /**
     * Counts comma-separated operands before any ';', skipping quoted and parenthesized commas
     * through findOperandEnd. Blank text gives 0 and text without a comma gives 1. Each comma adds
     * one operand even when the text after it is empty, so "1,,3" gives 3 and "1," gives 2,
     * matching the default values readOptionalOperand returns for empty positions.
     */
    static final int countOperands(String line, int pos)
    {
        int end = line.length();
        pos = skipChars(line, pos, end, " \t");

        int split = findOperandEnd(line, pos, end, ",;");
        if (split == end || line.charAt(split) != ',')
        {
            return (split == pos) ? 0 : 1;
        }

        int count  = 1;

        do
        {
            split = findOperandEnd(line, split + 1, end, ",;");
            count++;
        }
        while (split < end && line.charAt(split) == ',');

        return count;
    }

    /**
     * Returns s from start up to, but not including, pos with trailing blanks and tabs dropped;
     * for "ab  ;" with start 0 and pos 4 the scan steps back from index 3 to 1 and gives "ab".
     */
    static final String substringTrimmed(String s, int start, int pos)
    {
        int end = pos - 1;

        while (end > 0 && " \t".indexOf(s.charAt(end)) != -1)
        {
            end--;
        }

        return s.substring(start, end + 1);
    }

    /**
     * Drops trailing colons but never the first character, so "L1::" gives "L1" while ":" stays
     * ":".
     */
    static final String stripLabelColons(String label)
    {
        int last = label.length() - 1;

        while (last > 0 && label.charAt(last) == ':')
        {
            last--;
        }

        return label.substring(0, last + 1);
    }

    /**
     * True only when the text from pos to end is one parenthesized group, that is, it starts with
     * '(' whose matching ')' is the last character; "(a)+(b)" gives false because the first group
     * closes at index 2. Quotes are not considered, and pos must be a valid index of line.
     */
    protected static final boolean isParenthesized(String line, int pos, int end)
    {
        char ch = line.charAt(pos);
        if (ch != '(')
        {
            return false;
        }

        int onParen = 1;
        pos++;

        while (pos < end) {
            switch (line.charAt(pos++)) {
            case '(':
                onParen++;
                continue;
            case ')':
                if (onParen == 1) return pos == end;
                onParen--;
            }
        }

        return false;
    }

    /**
     * Decides whether the text from pos to lastPos is one quoted string, using whichever quote
     * kind occurs first. With no quote before lastPos it returns false. A quote that is not at
     * pos, or whose next quote of the same kind is not at lastPos - 1, throws "Bad String Format".
     * For "'AB'" with pos 0 and lastPos 4 the closing quote is at 3, so true; for "'A'B" it is at
     * 2, so it throws.
     */
    static final boolean isQuotedString(String text, int pos, int lastPos) throws ConverterException
    {
        int dquo = text.indexOf('\"', pos);
        int quo = text.indexOf('\'', pos);

        if (quo == -1) quo = lastPos;
        if (dquo == -1) dquo = lastPos;

        if (quo < lastPos && quo < dquo) {
            if (quo != pos) {
                throw new ConverterException("Bad String Format");
            }
            if ((quo = text.indexOf('\'', quo + 1)) != -1 && quo == lastPos - 1) {
                return true;
            }
            throw new ConverterException("Bad String Format");
        }
        else if (dquo < lastPos) {
            if (dquo != pos) {
                throw new ConverterException("Bad String Format");
            }
            if ((dquo = text.indexOf('"', dquo + 1)) != -1 && dquo == lastPos - 1) {
                return true;
            }
            throw new ConverterException("Bad String Format");
        }

        return false;
    }

    /**
     * Maps the character through the input table with ByteUtil.toCharCode; codes of 256 and up
     * cannot be stored in one byte and are rejected with their code in hex.
     */
    static final int charValue(String text, int pos, String input) throws ConverterException
    {
        int c = ByteUtil.toCharCode(input, text.charAt(pos));

        if (c < 256) return c;
        throw new ConverterException("Invalid CHR <U+" + ByteUtil.toHex(c, 2) + ">");
    }


    /**
     * Builds a character literal: any character but the apostrophe goes in single quotes, while
     * the apostrophe itself goes in double quotes so the literal still closes.
     */
    static final String quoteChar(char c)
    {
        return (c != '\'') ? "'" + c + '\'' : "\"" + c + '"';
    }

    /**
     * The macro table and the expression evaluator get the same input table, and the evaluator is
     * given the macro table as well.
     */
    public Assembler()
    {
        String inputTable  = ByteUtil.inputTable;
        char[] inputChars  = ByteUtil.inputChars;

        this.conditions = new ConditionStack();
        this.macros     = new MacroTable(inputTable, inputChars);
        this.symbols    = new ExpressionEvaluator(this.macros, inputTable);
    }

    public String[] getDescriptions()
    {
        return new String[] { "Asm2Obj : Version 1.4.1" };
    }

    public abstract String getSyntaxMarker();
    public abstract String getTargetLine();

    /**
     * Marker shown in the listing for a placeholder entry; the store flag picks it for data rows
     * and the other for instruction rows, and a subclass may override the text.
     */
    protected String getLongMediumSuffix(boolean isStore)
    {
        return isStore ?  " l" : " m";
    }

    /**
     * matchForm and writeDefineWords emit lowByte before highByte, so 0x1234 is stored as 0x34
     * then 0x12; overriding both in a subclass changes the stored byte order.
     */
    protected int lowByte(int word)
    {
        return word & 0xFF;
    }

    protected String getHighLowSuffix(boolean high)
    {
        return high ? " h" : " l";
    }

    protected int highByte(int word)
    {
        return (word  >>>  8) & 0xFF;
    }

    /**
     * Returns "" on success and null when any error was found; a non-null array from the caller is
     * filled in place and holds the image afterwards.
     */
    public final String assemble(int[] objectBytes, BufferedWriter symbolOutput, BufferedWriter listing, File file)
    {
        this.objectBytes = objectBytes;
        return assemblePasses(symbolOutput, listing, file);
    }

    private String assemblePasses(BufferedWriter symbolOutput, BufferedWriter listing, File file)
    {
        try
        {
            if (this.objectBytes == null)
            {
                // A null array gets a private 64K image, so the result is still computed but the
                // caller cannot read the bytes.
                this.objectBytes = new int[65536];
            }
            // -1 marks every address as unwritten; the overlap checks treat any entry of 0 or more
            // as already written.
            Arrays.fill(this.objectBytes, -1);
            this.listing = listing;
            this.linePrefix = "\t";

            conditions.clear();
            macros.clear();
            symbols.clear();

            try
            {
                // Errors are caught and listed per line only when a listing exists; without one
                // the first error ends pass 1.
                debug     = this.listing != null;
                failed    = false;
                fatalSeen = false;
                userError = null;

                if (this.listing != null)
                {
                    String[] verInfo = getDescriptions();

                    this.listing.write("------------------------------------------------\n");

                    for (int i = 0;i < verInfo.length;i++)
                    {
                        this.listing.write(verInfo[i] + "\n");
                    }

                    this.listing.write("------------------------------------------------\n");
                }

                // Pass 1 runs with the listing detached so it prints nothing, and with currentLine
                // still at its start value, which processFile checks before writing the including
                // line.
                this.listing = null;
                firstPass = true;
                processFile(file, -1);

                this.listing = listing;
                // A null currentLine stops the top-level processFile from writing an including
                // line before the file's own lines.
                this.currentLine = null;

                // After a failed pass 1 the image and tables are reset while firstPass and debug
                // stay true, so the second run repeats pass 1 with the listing attached and lists
                // every error line; those errors set failed again and lead to the ABEND path
                // below.
                if (failed)
                {
                    Arrays.fill(this.objectBytes, -1);

                    conditions.clear();
                    macros.clear();
                    symbols.clear();

                    failed = false;
                    writeBanner(1);
                }
                else
                {
                    // Before a clean final pass, symbols get init instead of clear, and labels are
                    // then looked up with getSymbolValue rather than defined; the image is not
                    // refilled, so pass-2 form checks can read what pass 1 wrote.
                    conditions.clear();
                    macros.clear();
                    symbols.init();

                    firstPass = false;
                    // With debug off, the first line error in the final pass is no longer listed
                    // and skipped but ends the run through processFile's handler.
                    debug     = false;

                    writeBanner(2);
                }

                processFile(file, -1);

                // A user error from END fails the run even when every line assembled.
                if (this.userError != null)
                {
                    ByteUtil.showError("User-Defined Error", this.userError);
                    failed = true;
                }

                if (failed)
                {
                    // Shows the ABEND heading without its trailing newline as the message text.
                    ByteUtil.showMessage(null, this.banners[4].substring(0, this.banners[4].length()-1));
                    writeBanner(4);
                    return null;
                }

                // Only a successful run writes the symbol table into the listing and the symbol
                // list into symbolOutput.
                writeBanner(3);
                this.symbols.writeSymbolTable(this.listing);
                if (this.listing != null)
                {
                    listing.write(this.banners[0]);
                }

                this.symbols.writeSymbolList(symbolOutput);

                return "";
            }
            catch (IOException e)
            {
                // I/O failures are wrapped; converter errors pass through as they are.
                throw new ConverterException("Asm2Obj", e);
            }
            catch (ConverterException e)
            {
                throw e;
            }
        }
        catch (Throwable e)
        {
            // rethrow throws the caught object itself, so runtime errors and converter errors
            // leave unwrapped although the method declares no checked exceptions.
            throw rethrow(e);
        }
    }

    /**
     * Reads one file line by line and processes each in order. pc is -1 for the main file; INCLUDE
     * and CHAIN pass the address of their own statement, which heads the nested listing. Errors
     * end the file unless debug mode lists and skips them, and the first fatal error is wrapped
     * once with the line number and text. END and CHAIN stop reading through conditions.pending,
     * and a user error does so through conditions.closed.
     */
    private void processFile(File file, int pc) throws ConverterException, IOException
    {
        final String baseDirectory = file.getParent();
        String line = "";
        BufferedReader reader = null;
        int lineNo = 0;

        try
        {
            // Source files are decoded with the Windows-31J charset.
            reader = ByteUtil.openReader(file, "Windows-31J");

            // For a nested file the including statement is listed first, with its address when pc
            // is 0 or more.
            if (this.currentLine != null)
            {
                writeAddressLine(pc,this.currentLine);
            }

            while ((line = reader.readLine()) != null)
            {
                lineNo++;

                if ((line.length()) == 0)
                {
                    // Empty lines are still listed, marked as skipped when inside a false
                    // conditional.
                    if (this.conditions.isSkipping())
                    {
                        trace(";;                   -", line);
                    }
                    else
                    {
                        trace(line);
                    }

                    continue;
                }

                // In debug mode a failing line is listed with its message and reading goes on,
                // except when a fatal error was already seen or an expansion raised "Fatal Error",
                // which must reach the outer handlers.
                if (debug)
                {
                    try
                    {
                        processLine(line, baseDirectory);
                    }
                    catch (FileNotFoundException e)
                    {
                        this.failed = true;
                        if (this.fatalSeen) throw e;
                        trace("! ", "File Not Found", line);
                    }
                    catch (ConverterException e)
                    {
                        this.failed = true;
                        if (this.fatalSeen) throw e;
                        String message = e.getMessage();
                        if (message == "Fatal Error") throw e;
                        trace("! ", message, line);
                    }
                }
                else
                {
                    processLine(line, baseDirectory);
                }

                // closed is not reset here, so after a user error each enclosing processFile also
                // stops once its current line returns.
                if (this.conditions.closed)
                {
                    break;
                }

                // pending comes from END or CHAIN: the rest of this file is listed as skipped, or
                // with a user error closed is set instead, and reading stops either way.
                if (this.conditions.pending)
                {
                    conditions.pending = false;

                    if (this.userError != null)
                    {
                        this.conditions.closed = true;
                    }
                    else
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            lineNo++;
                            trace(";;                   -", line);
                        }
                    }

                    break;
                }
            }

            // The EOF marker is left out when END raised a user error.
            if (this.listing != null && this.userError == null)
            {
                this.listing.write("[EOF:" + file.getPath() + "]\n");
            }
        }
        catch (FileNotFoundException e)
        {
            // line is still "" only when opening the file failed before any line was read; that
            // exception goes unchanged to the including file, whose line is then reported as File
            // Not Found in debug mode.
            if (line.equals(""))
            {
                throw (e);
            }

            // The first failure is listed as fatal and wrapped with file, line number and text;
            // fatalSeen makes enclosing files rethrow that wrapped error unchanged.
            if (this.fatalSeen) throw e;
            this.fatalSeen = true;
            trace("! ", "Fatal Error", line);
            String where = "Line(" + lineNo + ") : " + line;
            throw new ConverterException("Asm2Obj", e.getMessage(), where, file);
        }
        catch (IOException e)
        {
            if (this.fatalSeen) throw e;
            this.fatalSeen = true;
            trace("! ", "Fatal Error", line);
            String where = "Line(" + lineNo + ") : " + line;
            throw new ConverterException("Asm2Obj", e.getMessage(), where, file);
        }
        catch (ConverterException e)
        {
            if (this.fatalSeen) throw e;
            this.fatalSeen = true;
            String message = e.getMessage();
            trace("! ", message, line);
            String where = "Line(" + lineNo + ") : " + line;
            throw new ConverterException("Asm2Obj", message, where, file);
        }
        finally
        {
            // The reader is closed on every path; a failure to close is only logged so it cannot
            // hide the error being thrown.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    ByteUtil.logError("Asm2Obj", e);
                }
            }
        }
    }

    /**
     * Resets the cursor to the start of the line and dispatches it when a token is found. A line
     * without a token holds only blanks, a comment or a leading separator. Such a line is listed
     * as skipped in a false conditional, copied raw without the address column when it starts with
     * '*', or listed plainly. scanToken throws for a line whose first non-blank character is a
     * comma.
     */
    private void processLine(String originalLine, String baseDirectory) throws ConverterException, IOException
    {
        this.currentLine = originalLine;
        this.pos = 0;
        this.tokenEnd = 0;

        if (scanToken())
        {
            processStatement(baseDirectory, -1);
        } 
        else if (this.conditions.isSkipping())
        {
            trace(";;                   -", originalLine);
        } 
        else if (originalLine.startsWith("*"))
        {
            if (this.listing != null)
            {
                this.listing.write(originalLine);
                this.listing.write("\n");
            }
        } 
        else 
        {
            trace(originalLine);
        }
    }

    /**
     * Handles one statement whose first token spans pos to tokenEnd. That token is first checked
     * as a directive or mnemonic. When it is neither, it is a label: alone on the line it is
     * defined at the current address, and otherwise the loop runs again on the rest of the line
     * with pc holding the label's value. pc therefore stays negative only while no label was taken
     * (or in a skipped region), and directives that forbid a label reject any pc of 0 or more.
     */
    private void processStatement(String baseDirectory, int pc) throws ConverterException, IOException
    {
        while (true)
        {
            final int lineLength = this.currentLine.length();
            // Colons right after the token are taken into it, so they are not scanned as the next
            // token.
            while (this.tokenEnd < lineLength && this.currentLine.charAt(this.tokenEnd) == ':')
            {
                this.tokenEnd++;
            }

            String label = this.currentLine.substring(this.pos, this.tokenEnd);
            this.pos = this.tokenEnd;

            final String keyword  = label.toUpperCase();
            final String equalsSign = "=";
            final String equKeyword = "EQU";
            final int end = this.currentLine.length();
            int start;
            int stop;
            String command;
            boolean isAssignment;

            // The statement is an assignment when the next token, read case-insensitively and not
            // starting with a comma, is EQU or "=". For "SIZE EQU 10" the label is SIZE, the
            // cursor moves past EQU, and readOperand then reads "10".
            if ((start = skipChars(this.currentLine, this.pos, end, " \t")) < end && this.currentLine.charAt(start) == ','
                || (stop = findOperandEnd(this.currentLine, start, end, " \t,:;/*")) <= start
                || !(command = this.currentLine.substring(start, stop).toUpperCase()).equals(equKeyword) &&
                   !command.equals(equalsSign))
            {
                isAssignment = false;
            }
            else
            {
                this.pos = stop;
                this.tokenEnd = stop;
                isAssignment = true;
            }

            if (isAssignment)
            {
                // Inside an open macro or repeat body the line is stored, not executed; in a false
                // conditional it is only listed.
                if (collectMacroLine()) return;

                if (skipIfInactive()) return;

                if (pc >= 0)
                {
                    throw new ConverterException("Syntax Error");
                }

                // Pass 1 evaluates the operand and defines the name; pass 2 only reads back the
                // stored value and does not evaluate the operand again.
                final int value = this.firstPass ? this.symbols.define(label, readOperand()) :
                                                   this.symbols.getSymbolValue(label, false);

                writeAddressLine(value, this.currentLine);
                return;
            }


            if (keyword.equals("IF"))
            {
                if (collectMacroLine()) return;
                // push returning true is taken as being inside a skipped region: the nested level
                // is opened without evaluating its condition, so its ELSE and ENDIF still pair up.
                if (this.conditions.push()) 
                {
                    trace(";;                   -", this.currentLine);
                    return;
                }
                try 
                {
                    // Any nonzero value counts as true.
                    final boolean isConditionTrue = this.readOperandValue() != 0;
                    this.conditions.setActive(isConditionTrue);
                }
                catch (ConverterException e)
                {
                    // A failed condition leaves SUPPRESSED, the state ELSEIF and ELSE also set
                    // once an earlier branch was active.
                    this.conditions.setState(ConditionStack.SUPPRESSED);
                    throw e;
                }

                writeAddressLine(pc, this.currentLine);
                return;
            } 

            if (keyword.equals("IFDEF"))
            {
                if (collectMacroLine()) return;
                if (this.conditions.push())
                {
                    trace(";;                   -", this.currentLine);
                    return;
                }
                // The operand text is looked up as a symbol name, not evaluated as an expression.
                this.conditions.setActive(this.symbols.isDefined(readOperand()));
                writeAddressLine(pc, this.currentLine);
                return;
            }

            if (keyword.equals("IFNDEF")) 
            {
                if (collectMacroLine()) return;

                if (this.conditions.push()) 
                {
                    trace(";;                   -", this.currentLine);
                    return;
                }

                this.conditions.setActive(!this.symbols.isDefined(readOperand()));
                writeAddressLine(pc, this.currentLine);
                return;
            }

            if (keyword.equals("ELSEIF")) 
            {
                if (collectMacroLine()) return;

                // When the chain is suppressed because an earlier branch was taken or an outer
                // level is skipping, ELSEIF is only listed.
                if (this.conditions.isSuppressed())
                {
                    trace(";;                   -", this.currentLine);
                    return;
                }

                if (this.conditions.isEmpty())
                {
                    this.conditions.setState(ConditionStack.WAITING);
                    throw new ConverterException("ELSEIF without IF");
                }

                if (this.conditions.isInElse())
                {
                    this.conditions.setState(ConditionStack.SUPPRESSED);
                    throw new ConverterException("Syntax Error");
                }

                // The branch that was active ends here, and every later ELSEIF or ELSE of this
                // level is suppressed.
                if (this.conditions.isActive())
                {
                    this.conditions.setState(ConditionStack.SUPPRESSED);
                }
                else
                {
                    try 
                    {
                        final boolean isActive = this.readOperandValue() != 0;
                        this.conditions.setActive(isActive);
                    }
                    catch (ConverterException e)
                    {
                        this.conditions.setState(ConditionStack.SUPPRESSED);
                         throw e;
                    }
                }

                writeAddressLine(pc, this.currentLine);
                return;
            }

            if (keyword.equals("ELSE")) 
            {
                if (collectMacroLine()) return;

                if (this.conditions.isSuppressed())
                {
                    trace(";;                   -", this.currentLine);
                    return;
                }

                if (this.conditions.isEmpty())
                {
                    this.conditions.setState(ConditionStack.WAITING);
                    throw new ConverterException("ELSE without IF");
                }

                // A second ELSE, or an ELSEIF after ELSE, on the same level is a syntax error and
                // suppresses the rest of the level.
                if (this.conditions.isInElse())
                {
                    this.conditions.setState(ConditionStack.SUPPRESSED);
                    throw new ConverterException("Syntax Error");
                }

                if (this.conditions.isActive())
                {
                    this.conditions.setState(ConditionStack.SUPPRESSED);
                }
                else
                {
                    this.conditions.setState(ConditionStack.IN_ELSE);
                }

                writeAddressLine(pc, this.currentLine);
                return;
            }
            // ENDIF does not use skipIfInactive, because it must close its level even inside a
            // skipped region; the level is popped first, and the line is then listed as skipped
            // when the outer level is still skipping.
            if (keyword.equals("ENDIF")) 
            {
                if (collectMacroLine()) return;
                if (this.conditions.isEmpty())
                {
                    throw new ConverterException("ENDIF without IF");
                }

                this.conditions.level--;
                if (this.conditions.isSkipping())
                {
                    trace(";;                   -", this.currentLine);
                    return;
                }

                writeAddressLine(pc, this.currentLine);
                return;
            }

            // macros.count counts the committed definitions and macros.level rises above it for
            // each open MACRO, REPT, IRP or IRPC; equal values mean nothing is open.
            if (keyword.equals("ENDM")) 
            {
                if (skipIfInactive()) return;

                final MacroTable table = this.macros;

                if (table.count == table.level)
                {
                    throw new ConverterException("ENDM without MACRO");
                }

                boolean emitted;

                // Still above count after the decrement means this ENDM closes a nested block, so
                // it is stored as a body line of the outer one.
                if (--table.level > table.count)
                {
                    table.defs[table.count].add(this.currentLine);
                    emitted = false;
                }
                else if (table.defs[table.count].name == null)
                {
                    // an unnamed REPT/IRP/IRPC block is expanded as soon as it is closed
                    emitted = true;
                }
                else
                {
                    // A named macro is committed by moving count past it, so its slot is kept and
                    // a later call can expand it.
                    table.level = ++table.count;
                    emitted = false;
                }

                trace(this.currentLine);

                if (emitted) 
                {
                    // The unnamed block stays in slot count without being committed, so the next
                    // definition reuses that slot.
                    final MacroDef def = table.defs[table.count];
                    String[] expanded;

                    // An invalid block, or one repeated zero times, expands to nothing.
                    if (def.invalid)
                    {
                        expanded = null;
                    }
                    else if (def.restCount <= 0)
                    {
                        expanded = null;
                    }
                    else
                    {
                        // Each repetition holds the body lines plus one ENTER and one EXIT marker;
                        // REPT 3 over a two-line body gives 3 * (2 + 2) = 12 entries.
                        expanded = new String[(def.lineCount + 2) * def.restCount];
                        int index = 0;

                        if (def.restParams == null)
                        {
                            // Without values, as for REPT, the body lines are copied unchanged on
                            // each repetition.
                            for (int rep = 0; rep < def.restCount; rep++)
                            {
                                expanded[index++] = "\0ENTER";
                                for (int line = 0; line < def.lineCount; line++)
                                {
                                    expanded[index++] = def.body[line];
                                }
                                expanded[index++] = "\0EXIT";
                            }
                        }
                        else
                        {
                            // Every recorded position stands for one occurrence of params[0], so
                            // each one is that many characters long.
                            final int paramLength = def.params[0].length();
                            for (int rep = 0; rep < def.restCount; rep++)
                            {
                                expanded[index++] = "\0ENTER";
                                final String arg = def.restParams[rep];
                                for (int line = 0; line < def.lineCount; line++)
                                {
                                    def.builder.delete(0, def.builder.length());
                                    def.builder.append(def.body[line]);

                                    // replace from the back so earlier positions stay valid
                                    final int[] positions = def.lineSubstitutions[line];
                                    for (int k = positions.length - 1; k >= 0; k--)
                                    {
                                        // The text offset is kept above the low 8 bits of each
                                        // position entry. For body "LD A,X" with parameter X at
                                        // offset 5 (entry 1280) and value "12", characters 5 to 6
                                        // become "12", giving "LD A,12".
                                        final int at = positions[k] >>> 8;
                                        def.builder.replace(at, at + paramLength, arg);
                                    }
                                    expanded[index++] = def.builder.toString();
                                }
                                expanded[index++] = "\0EXIT";
                            }
                        }
                    }

                    emitLines(expanded, baseDirectory);
                }
                return;
            }

            if (keyword.equals("REPT")) 
            {
                // Errors below are not thrown but stored with the definition, so the body is still
                // collected up to its ENDM and then left unexpanded because the definition is
                // invalid.
                if (skipIfInactive()) return;

                // A REPT inside an open body is stored as a body line and does not start a new
                // definition.
                if (this.macros.isBusy())
                {
                    this.macros.addBodyLine(this.currentLine);
                }
                else
                {
                    // Empty operand positions come back as "0".
                    final String[] operands = this.readOperandList("0");
                    ConverterException ex = null;

                    if (operands.length == 0) 
                    {
                        ex = new ConverterException("Syntax Error");
                    }

                    int rept = 0;
                    if (ex == null)
                    {
                        try 
                        {
                            rept = this.symbols.evaluate(operands[0], -1, -1);
                        }
                        catch (ConverterException e) 
                        {
                            ex = e;
                        }
                    }
                    // Counts above 65535 are refused and replaced by 0, so nothing is expanded.
                    if (rept > 65535)
                    {
                        rept = 0;
                        if (ex == null) ex = new ConverterException("Illegal Operation");
                    }

                    this.macros.level++;
                    this.macros.addDef(new MacroDef(rept, ex != null), ex);
                }

                writeAddressLine(pc, this.currentLine);
                return;
            }

            if (keyword.equals("IRP")) 
            {
                if (skipIfInactive()) return;

                if (this.macros.isBusy())
                {
                    this.macros.addBodyLine(this.currentLine);
                }
                else
                {
                    ConverterException ex = null;
                    final String[] operands = this.readOperandList("0");
                    // operands[0] names the parameter, which must pass validateParam, and the
                    // remaining operands are its values; fewer than two operands is a syntax
                    // error.
                    if (operands.length < 2) 
                    {
                        ex = new ConverterException("Syntax Error");
                    } 
                    else
                    {
                        try 
                        {
                            MacroDef.validateParam(operands[0]);
                        }
                        catch (ConverterException e)
                        {
                            ex = e;
                        }
                    }
                    this.macros.level++;
                    this.macros.addDef(new MacroDef(operands, ex != null), ex);
                }

                writeAddressLine(pc, this.currentLine);
                return;
            }

            if (keyword.equals("IRPC")) 
            {
                if (skipIfInactive()) return;

                if (this.macros.isBusy())
                {
                    this.macros.addBodyLine( this.currentLine);
                }
                else
                {
                    String replace = null;
                    ConverterException ex = null;
                    String[] operands = this.readOperandList("0");

                    if (operands.length < 2)
                    {
                        ex = new ConverterException("Syntax Error");
                    } 
                    else 
                    {
                        try
                        {
                            replace = MacroDef.validateParam(operands[0]);
                        }
                        catch (ConverterException e)
                        {
                            ex = e;
                        }
                    }
                    if (ex == null)
                    {
                        try 
                        {
                            // The second operand is evaluated as a string, and each of its
                            // characters becomes one value: a printable one as the literal
                            // quoteChar builds, any other as "$" followed by its code in hex. For
                            // the string "A'" the values are "'A'" and "\"'\"".
                            final String string = this.symbols.getString(operands[1]);
                            final int stringLength = string.length();
                            operands = new String[stringLength + 1];
                            operands[0] = replace;

                            for (int index = 0; index < stringLength; index++)
                            {
                                int ch = charValue(string, index, this.macros.input);
                                if (ByteUtil.isPrintable(this.macros.input, ch))
                                {
                                    operands[index + 1] = quoteChar(this.macros.inputChars[ch]);
                                }
                                else
                                {
                                    operands[index + 1] = "$" + ByteUtil.toHex(ch,1);
                                }
                            }
                        }
                        catch (ConverterException e)
                        {
                            ex = e;
                        }
                    }

                    this.macros.level++;
                    this.macros.addDef(new MacroDef(operands, ex != null), ex);
                }

                writeAddressLine(pc, this.currentLine);
                return;
            }

            // matchKeyword looks at the token after the first one, so the definition line reads
            // "NAME MACRO params" with the name as label.
            if (matchKeyword("MACRO"))
            {
                if (skipIfInactive()) return;

                if (this.macros.isBusy())
                {
                    this.macros.addBodyLine(this.currentLine);
                }
                else
                {
                    this.macros.define(label, this.readOperandList("0"));
                }

                writeAddressLine(pc,  this.currentLine);
                return;
            }

            // Any other line inside an open body is stored rather than executed.
            if (collectMacroLine()) return;

            // A first token that names a defined macro is a call: the call line is listed, then
            // the expanded lines are processed.
            if (this.macros.hasMatch(label, this.currentLine, this.pos)) 
            {
                if (skipIfInactive()) return;

                String[] expanded = this.macros.defs[this.macros.matched].expand(this.readOperandList("0"));

                writeAddressLine(pc, this.currentLine);
                emitLines(expanded, baseDirectory);
                return;
            }

            if (matchKeyword("FUNCTION"))
            {
                if (skipIfInactive()) return;

                // Functions are defined only in pass 1; in pass 2 the line is just listed.
                if (this.firstPass)
                {
                    this.symbols.defineFunction(label, this.readOperandList("0"));
                }

                writeAddressLine(pc, this.currentLine);
                return;
            }

            if (keyword.equals("ORG"))
            {
                if (skipIfInactive()) return;
                // A label before ORG is refused, as are negative addresses; the address wraps to
                // 16 bits, so 0x12345 becomes 0x2345.
                if (pc >= 0) throw new ConverterException("Syntax Error");
                final int newPc = this.readOperandValue();
                if (newPc < 0) throw new ConverterException("Illegal Operation");
                pc = this.symbols.setPc(newPc&65535);
                writeAddressLine(pc, this.currentLine);
                return;
            } 

            if (keyword.equals("END"))
            {
                if (skipIfInactive()) return;

                // pending makes processFile list the rest of the file as skipped and stop reading.
                this.conditions.pending = true;

                // An END operand is passed to getErrorInfo. When it returns information, its first
                // element becomes the user error and its last element is listed. When evaluation
                // fails, the failure message itself becomes the user error, and in both cases the
                // normal END line is not written.
                if (hasMoreTokens())
                {
                    final String string = this.readOperand();
                    String[] errorInfo = null;
                    try 
                    {
                        errorInfo = this.symbols.getErrorInfo(string);
                        if (errorInfo != null)
                        {
                            this.userError = errorInfo[0];
                        }
                    }
                    catch (ConverterException e)
                    {
                        this.userError = e.getMessage();
                        trace("! ", this.userError, this.currentLine);
                        return;
                    }

                    if (this.userError != null)
                    {
                        trace("! ", errorInfo[errorInfo.length - 1], this.currentLine);
                        return;
                    }
                }

                writeAddressLine(this.symbols.getPc(), this.currentLine);
                return;
            }

            if (keyword.equals("CHAIN"))
            {
                if (skipIfInactive()) return;

                String string = this.symbols.getString(this.readOperand());
                File file = ByteUtil.resolveFile(baseDirectory, string);
                // pending is set in finally, so whether or not the chained file succeeds, the rest
                // of the current file is skipped after it.
                try
                {
                    processFile(file, pc);
                } 
                finally
                {
                    this.conditions.pending = true;
                }
                return;
            } 

            if (keyword.equals("INCLUDE"))
            {
                if (skipIfInactive()) return;

                String path = this.symbols.getString(this.readOperand());
                File f = ByteUtil.resolveFile(baseDirectory, path);
                // The nested file is read with the current pc, and processing resumes at the next
                // line of this file.
                processFile(f, pc);
                return;
            } 

            if (keyword.equals("BINCLUDE"))
            {
                if (skipIfInactive()) return;

                String path = this.symbols.getString(this.readOperand());

                File file = ByteUtil.resolveFile(baseDirectory, path);
                processBinaryInclude(file);
                return;
            }

            if (keyword.equals("SYMBOL"))
            {
                if (skipIfInactive()) return;

                // Pass 2 loads the file again, so its names count as defined for IFDEF in both
                // passes.
                File file = ByteUtil.resolveFile(baseDirectory,this.symbols.getString(this.readOperand()));

                this.symbols.loadFile(file);
                trace(this.currentLine);
                return;
            }

            if (keyword.equals("DEFS") || keyword.equals("DS") || keyword.equals("RMB")) 
            {
                if (skipIfInactive()) return;
                // The first operand is the byte count. An optional second operand is the fill
                // byte, kept to its low 8 bits; without it -2 marks the area reserved with no
                // bytes written. "DS 4,$FF" writes four 0xFF entries.
                if (countOperands(this.currentLine, this.pos) == 0)
                {
                    throw new ConverterException("Missing Operand");
                }

                final int bytes = this.readOptionalValue("0");
                final int fill = this.hasMoreTokens() ? this.readOptionalValue("0") & 0xFF : -2;

                pc = this.reserveSpace(bytes, fill);

                writeCodeListing(this.objectBytes, pc, bytes, fill, this.currentLine);
                return;
            }

            if (keyword.equals("DEFB") || keyword.equals("DB") || keyword.equals("FCB") ||
                keyword.equals("DEFM") || keyword.equals("DM") || keyword.equals("FCC"))
            {
                if (skipIfInactive()) return;
                this.processDefineBytes();
                return;
            }

            if (keyword.equals("DEFW") || keyword.equals("DW") || keyword.equals("FDB"))
            {
                if (skipIfInactive()) return;
                this.writeDefineWords();
                return;
            }

            if (keyword.equals("RELAXED"))
            {
                if (skipIfInactive()) return;
                trace(";;____  ______________", this.currentLine);
                return;
            }

            if (keyword.equals("SKIP")) 
            {
                if (skipIfInactive()) return;
                // SKIP is only listed when its operand evaluates to a string; otherwise the token
                // goes on to the mnemonic lookup below.
                final String message = getMessage();
                if (message != null) {
                    trace(";;____  ______________", this.currentLine);
                    return;
                }
            }
 
            if (this.conditions.isSkipping())
            {
                // In a false conditional a known mnemonic is only listed; any other token falls
                // through as a possible label.
                if (this.mnemonicCode(keyword) != -1)
                {
                    skipIfInactive();
                    return;
                }
            } 
            else 
            {
                final int opcode = this.mnemonicCode(keyword);
                // If matchOperandType returns false, the token is taken as a label.
                if (opcode != -1 && this.matchOperandType(opcode)) return;
            }

            // A label alone on the line is defined at the current address in pass 1 and looked up
            // in pass 2, and that address is listed.
            if (!this.scanToken()) 
            {
                if (skipIfInactive()) return;
                if (pc >= 0) throw new ConverterException("Syntax Error");
                writeAddressLine(firstPass ? this.symbols.add(label) : this.symbols.getSymbolValue(label, true), this.currentLine);
                return;
            }
            if (pc >= 0) throw new ConverterException("Syntax Error");
            // In a skipped region pc becomes Integer.MIN_VALUE, which stays negative so the rest
            // of the line is listed without an address and without defining the label.
            pc = this.conditions.isSkipping() ? Integer.MIN_VALUE :
                                                (this.firstPass ? this.symbols.add(label) : this.symbols.getSymbolValue(label, true));
        }
    }

    /**
     * Processes expanded lines in order with the "+\t" listing prefix. The prefix is set again on
     * every entry because a nested expansion restores "\t" when it finishes. ENTER and EXIT
     * markers open and close a local-label scope. An END or CHAIN among the lines stops the
     * expansion, and pending stays set so the enclosing file stops too.
     */
    private void emitLines(String[] lines, String baseDirectory) throws ConverterException, IOException
    {
        if (lines == null) return;

        int index = 0;
        while (index < lines.length)
        {
            this.linePrefix = "+\t";
            String line = lines[index++];

            // "\0ENTER" and "\0EXIT" open and close a scope for local labels
            if (line == "\0ENTER")
            {
                final MacroTable table = this.macros;
                if (table.localDepth == table.localStack.length)
                {
                    table.localStack = ByteUtil.growInts(table.localStack, 16);
                }
                // The current id is pushed and a fresh one is taken from nextLocalId; ids above
                // 65535 are an error.
                table.localStack[table.localDepth] = table.localId;
                table.localDepth++;
                table.localId = table.nextLocalId++;
                if (table.localId > 65535)
                {
                    throw new ConverterException("#LocalID Overflow");
                }
                trace(formatLocalId(table.localId));
                continue;
            }

            if (line == "\0EXIT")
            {
                final MacroTable table = this.macros;
                // EXIT pops the id saved by its ENTER and lists the restored value.
                trace(formatLocalId(table.localId = table.localStack[--table.localDepth]));
                continue;
            }

            try
            { 
                this.processLine(line, baseDirectory);
            }
            catch (ConverterException e)
            {
                String message = e.getMessage();
                trace("! ", message, currentLine);
                // Outside debug mode any error in an expanded line becomes "Fatal Error", which
                // processFile then wraps with the call line. In debug mode the line is listed,
                // failed is set, and only a nested "Fatal Error" is passed on.
                if (!debug)
                {
                    this.linePrefix = "\t";
                    throw new ConverterException("Fatal Error");
                }
                failed = true;
                if (message == "Fatal Error")
                {
                    this.linePrefix = "\t";
                    throw e;
                }
            }

            if (!this.conditions.pending) continue;

            if (this.userError != null)
            {
                this.conditions.closed = true;
            }
            else
            {
                // The rest of the expansion is listed as skipped, with each marker shown as
                // "#****".
                this.linePrefix = "+\t";
                while (index < lines.length)
                {
                    line = lines[index++];
                    if (line == "\0ENTER")
                    {
                        trace(";;                   -", "#****");
                    }
                    else if (line == "\0EXIT")
                    {
                        trace(";;                   -", "#****");
                    }
                    else 
                    {
                        trace(";;                   -", line);
                    }
                }
            }
            break;
        }

        this.linePrefix = "\t";
    }

    /**
     * -1 is shown as "#----", any other id as "#" followed by its hex value.
     */
    private static final String formatLocalId(int id)
    {
        return "#" + (id == -1 ? "----" : ByteUtil.toHex(id, 2));
    }

    /**
     * Returns true when the caller must stop: while a body is open, the line is stored and listed,
     * or in a false conditional only listed as skipped.
     */
    private boolean collectMacroLine() throws IOException
    {
        if (this.macros.isBusy())
        {
            if (skipIfInactive()) return  true;
            this.macros.defs[this.macros.count].add(this.currentLine);
            trace(this.currentLine);
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean skipIfInactive() throws IOException
    {
        if (this.conditions.isSkipping())
        {
            trace(";;                   -", this.currentLine);
            return true;
        }
        else
        {
            return false;
        }
    }

    private void writeBanner(int index) throws IOException
    {
        if (this.listing == null) return;

        this.listing.write(this.banners[0]);
        this.listing.write(this.banners[index]);
        this.listing.write(this.banners[0]);
    }

    private void trace(String line) throws IOException
    {
        if (this.listing == null) return;

        // The blank field has the width of the address and byte columns, so text lines up with
        // code lines.
        this.listing.write("                      ");
        this.listing.write(this.linePrefix);
        this.listing.write(line);
        this.listing.write("\n");
    }

    private void trace(String code, String line) throws IOException
    {
        if (this.listing == null) return;

        this.listing.write(code);
        this.listing.write(this.linePrefix);
        this.listing.write(line);
        this.listing.write("\n");
    }

    private void trace(String code, String message, String line) throws IOException
    {
        if (this.listing == null) return;

        this.listing.write(code);
        // The message is padded to 20 characters so the source text after it stays aligned.
        this.listing.write(ByteUtil.pad(message, ' ', 20));
        this.listing.write(this.linePrefix);
        this.listing.write(line);
        this.listing.write("\n");
    }

    private void writeAddressLine(int value, String line) throws IOException
    {
        if (this.listing == null) return;

        // A negative value leaves the address column blank, which is how lines with pc -1 or
        // Integer.MIN_VALUE appear.
        if (value < 0)
        {
            this.listing.write("                      ");
        }
        else 
        {
            this.listing.write("  " + ByteUtil.toHex(value, 2));
            this.listing.write("                ");
        }

        this.listing.write(this.linePrefix);
        this.listing.write(line);
        this.listing.write("\n");
    }

    private void writeSymbolLine(int value, String label, String comment) throws IOException
    {
        if (this.listing == null) return;

        if (value < 0)
        {
            this.listing.write("        ");
        }
        else
        {
            this.listing.write("  " + ByteUtil.toHex(value, 2));
            this.listing.write("  ");
        }
        // The label field is padded to 14 characters.
        this.listing.write(ByteUtil.pad(label, ' ', 14));
        this.listing.write(this.linePrefix);
        this.listing.write(comment);
        this.listing.write("\n");
    }

    /**
     * Lists one instruction: an optional '*' flag, the start address, then one cell per byte. A
     * plain byte (type code 0) is shown in hex, and an entry with a type code is shown by its
     * marker. Type codes listed together share one marker, and an unknown code shows "**". Cells
     * are padded to seven so the source text aligns.
     */
    private void writeOperandBytes(int[] objectBytes, int pc, int count, boolean isInstruction, String line)  throws IOException
    {
        if (this.listing == null) return;

        this.listing.write(isInstruction ? "* " : "  ");

        this.listing.write(ByteUtil.toHex(pc, 2));
        this.listing.write("  ");

        final int savedPc = pc;
        final int end = pc + count;
        while (pc < end)
        {
            final int word = objectBytes[pc & 65535];
            final int typeCode = objectBytes[pc & 65535] & 0xFF0000;
            switch (typeCode)
            {
                case 0: 
                    this.listing.write(ByteUtil.toHex(word, 1));
                    break;

                case 196608:
                case 4194304:
                case 4259840:
                    this.listing.write(" n");
                    break;

                case 262144:
                    this.listing.write(this.getHighLowSuffix(false));
                    break;

                case 327680:
                case 3145728:
                case 3211264:
                case 3276800:
                case 3342336:
                case 3473408:
                case 3538944:
                case 3604480:
                    this.listing.write(" e");
                    break;

                case 1114112:
                case 1179648:
                case 2097152:
                case 2162688:
                case 2228224:
                case 2293760:
                case 2359296:
                case 2424832:
                case 2490368:
                case 2555904:
                case 2621440:
                case 2686976:
                case 2752512:
                case 2818048:
                case 2883584:
                case 2949120:
                case 3014656:
                case 3080192:
                    this.listing.write(" d");
                    break;

                case 4325376:
                    this.listing.write(" l");
                    break;

                case 16646144:
                    this.listing.write(this.getLongMediumSuffix(false));
                    break;

                default:
                    this.listing.write("**");
            }
            pc++;
        }

        // Pads up to seven byte cells; longer instructions get no padding.
        final int pcEnd = savedPc + 7;
        while (pc < pcEnd)
        {
            this.listing.write("  ");
            pc++;
        }
        this.listing.write(this.linePrefix);
        this.listing.write(line);
        this.listing.write("\n");
    }

    /**
     * Lists a data area by its size. Zero bytes gives a "0byte" line; a reserved area (value -2)
     * gives a line showing its size; under 22 bytes goes to writeByteRow. Longer areas show the
     * first seven bytes, a count line for the middle and the last seven bytes. For 30 bytes the
     * middle line shows 16 and the last row starts at pc + 23.
     */
    private void writeCodeListing(int[] objectBytes, int pc, int count, int value, String line) throws IOException
    {
        if (this.listing == null) return;

        if (count == 0)
        {
            writeSymbolLine(pc, "!<    0byte >", line);
            return;
        }

        if (value == -2)
        {
            // After reserveSpace the program counter minus pc equals the reserved size.
            writeSymbolLine(pc, " <" + ByteUtil.pad(' ', this.symbols.getPc() - pc, 5) + "byte >", line);
            return;
        }

        if (count < 22)
        {
            this.writeByteRow(objectBytes, pc, count, line);
            return;
        }

        this.writeByteRow(objectBytes, pc, 7, line);
        this.writeSymbolLine(-1, " <" + ByteUtil.pad(' ', count - 14, 5) + "byte >", "");
        this.writeByteRow(objectBytes, (pc + count - 7), 7, "");
    }

    /**
     * Prints count bytes in rows of seven, continuing from where the previous row stopped. The
     * address and source text appear only on the first row, and later rows are indented eight
     * spaces. For 10 bytes the second row shows three cells and four blank cells.
     */
    private void writeByteRow(int[] objectBytes, int pc, int count, String line)
        throws IOException
    {
        if (this.listing == null) return;

        final int startPc = pc;

        this.listing.write("  ");
        this.listing.write(ByteUtil.toHex(pc, 2));
        this.listing.write("  ");

        int left = count;
        int rowStart = startPc;
        while (left > 0)
        {
            if (rowStart != startPc)
            {
                this.listing.write("        ");
            }

            final int end = rowStart + (left > 7 ? 7 : left);

            while (pc < end)
            {
                final int word = objectBytes[pc & 65535];
                final int typeCode = objectBytes[pc & 65535] & 0xFF0000;

                // Placeholder entries show their marker, and every other entry shows its value in
                // hex.
                switch (typeCode)
                {
                    case 196608:
                        this.listing.write(" n");
                        break;
                    case 262144:
                        this.listing.write(this.getHighLowSuffix(true));
                        break;
                    case 16646144:
                        this.listing.write(this.getLongMediumSuffix(true));
                        break;
                    default:
                        this.listing.write(ByteUtil.toHex(word,1));
                        break;
                }
                pc++;
            }

            final int pcEnd = rowStart + 7;

            while (pc < pcEnd)
            {
                this.listing.write("  ");
                pc++;
            }

            this.listing.write(this.linePrefix);
            if (rowStart == startPc)
            {
                this.listing.write(line);
            }

            this.listing.write("\n");
            left = left - 7;
            rowStart = rowStart + 7;
        }
    }

    /**
     * Skips blanks from pos; a comma there is a syntax error. Otherwise tokenEnd is set to the
     * first blank, comma, colon, semicolon, slash or star outside quotes and parentheses, and the
     * result says whether the token is non-empty.
     */
    private boolean scanToken() throws ConverterException
    {
        final int lineLength = this.currentLine.length();
        this.pos = skipChars(this.currentLine, this.pos, lineLength," \t");

        if (this.pos < lineLength && this.currentLine.charAt(this.pos) == ',') throw new ConverterException("Syntax Error");

        final String separators = " \t,:;/*";
        this.tokenEnd = findOperandEnd(this.currentLine, this.pos, lineLength, separators);
        return this.tokenEnd > this.pos;
    }

    /**
     * Looks at the next token without moving the cursor unless it equals expected,
     * case-insensitively; only a match moves pos and tokenEnd past it.
     */
    private boolean matchKeyword(String expected)
    {
        final int lineLength = this.currentLine.length();
        int low = skipChars(this.currentLine, this.pos, lineLength," \t");

        if (low < lineLength && this.currentLine.charAt(low) == ',') return false;

        final String separators = " \t,:;/*";

        final int high = findOperandEnd(this.currentLine, low, lineLength, separators);
        if (high > low && this.currentLine.substring(low, high).toUpperCase().equals(expected))
        {
            this.pos = high;
            this.tokenEnd = high;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True when another operand position follows: either a comma, which may lead to an empty
     * operand, or non-empty text before a ';'.
     */
    private boolean hasMoreTokens()
    {
        final int end = this.currentLine.length();

        if (this.pos == end) return false;

        int skip = skipChars(this.currentLine, this.pos, end, " \t");

        if(skip < end && this.currentLine.charAt(skip) == ',') return true;

        final int offset = findOperandEnd(this.currentLine, skip, end, ",;");
        return offset > skip;
    }

    private String getMessage()
    {
        final int lineLength = this.currentLine.length();
        if (this.pos == lineLength) return null;

        // Like readOperand, the comma under pos is skipped unless pos sits right after a token;
        // the cursor is not moved here.
        int low = (this.pos == this.tokenEnd) ? this.pos : this.pos + 1;
        low = skipChars(this.currentLine, low, lineLength," \t");

        int high = findOperandEnd(this.currentLine, low, lineLength, ",;");

        if (high != low)
        {
            String message = substringTrimmed(this.currentLine, low, high);
            try
            {
                // Failure to evaluate the operand as a string gives null, so SKIP then falls
                // through to the mnemonic lookup.
                return this.symbols.evaluateString(message);
            }
            catch (ConverterException e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads the next required operand and leaves pos on the comma after it or at the end of the
     * line, so a ';' comment ends the operands. For "DB 1, 2 ;x" the first call reads indices 3 to
     * 4 and gives "1" with pos 4. The second call skips the comma, stops at the ';' at 8, and
     * gives "2" with pos at the end.
     */
    private String readOperand() throws ConverterException
    {
        final int end = this.currentLine.length();

        if (this.pos == end)
        {
            throw new ConverterException("Missing Operand");
        }

        int low = (this.pos == this.tokenEnd) ? this.pos : (this.pos + 1);
        low = skipChars(this.currentLine, low, end, " \t");
        final int high = findOperandEnd(this.currentLine, low, end, ",;");
        if (high == low){
            throw new ConverterException("Missing Operand");
        }
        this.pos = (high != end && this.currentLine.charAt(high) == ',') ? high : end;

        return substringTrimmed(this.currentLine, low, high);
    }

    /**
     * Like readOperand, but null marks that no operand is left, and an empty position between
     * commas gives defaultValue.
     */
    private String readOptionalOperand(String defaultValue)
    {
        String operand = null;

        final int end = this.currentLine.length();

        if (this.pos == end)
        {
            return null;
        }

        if (this.pos == this.tokenEnd)
        {
            int low = skipChars(this.currentLine, this.pos,end, " \t");
            int high = findOperandEnd(this.currentLine, low, end, ",;");
            if (high == low)
            {
                if (high != end && this.currentLine.charAt(high) == ',')
                {
                    this.pos = high;
                    // tokenEnd 0 makes the next call see pos as sitting on this comma and skip it,
                    // so "DB ,5" reads "0" and then "5".
                    this.tokenEnd = 0;
                    operand = defaultValue;
                }
                else 
                {
                    this.pos = end;
                    operand = null;
                }
            } 
            else 
            {
                this.pos = (high != end && this.currentLine.charAt(high) == ',') ? high : end;
                operand = substringTrimmed(this.currentLine, low, high);
            }
        }
        else
        {
            int low = skipChars(this.currentLine, this.pos + 1, end, " \t");
            int high = findOperandEnd(this.currentLine, low, end, ",;");
            this.pos = (high != end && this.currentLine.charAt(high) == ',') ? high : end;
            if (high == low)
            {
                // Empty text after a comma, as in a trailing "1,", also gives defaultValue.
                operand = defaultValue;
            } 
            else
            {
                operand = substringTrimmed(this.currentLine, low, high);
            }
        }
        return operand;
    }

    private int readOperandValue() throws ConverterException
    {
        return this.symbols.evaluate(this.readOperand(), -1, -1);
    }

    private int readOptionalValue(String defaultValue) throws ConverterException
    {
        // With no operand left, null is passed to evaluate.
        return this.symbols.evaluate(this.readOptionalOperand(defaultValue), -1, -1);
    }

    private String[] readOperandList(String defaultValue)
    {
        final String line = this.currentLine;
        // The array is sized by countOperands, so every empty position, including one after a
        // trailing comma, gets defaultValue.
        final int count = countOperands(line, this.pos);
        String[] result = new String[count];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = this.readOptionalOperand(defaultValue);
        }

        return result;
    }

    protected final int resolveSymbol(String label, int typeInfo) throws ConverterException
    {
        // Pass 1 uses evaluateOptional, which may return a value flagged in bit 24 as unresolved;
        // pass 2 uses evaluate, and typeInfo is ORed into either result.
        return (this.firstPass ?
                this.symbols.evaluateOptional(label, -1, 65535) :
                this.symbols.evaluate(label, -1, 65535)) | typeInfo;
    }

    /**
     * In pass 1 an unresolved offset (bit 24) is returned unchecked. Otherwise the 16-bit result
     * must lie in 0-127 or 65408-65535 (that is, -128 to -1 wrapped), unless
     * isNumberInRange(label, 128, 255) accepts the label.
     */
    private int resolveOffset(String label, int pc, int typeInfo) throws ConverterException
    {
        int offset;

        if (this.firstPass)
        {
            offset = this.symbols.evaluateOptional(label, pc, 65535);
            // An unresolved pass-1 value has no final offset yet, so the range check waits for
            // pass 2.
            if ((offset & 16777216) == 16777216) return (offset | typeInfo);
        } 
        else
        {
            offset = this.symbols.evaluate(label, pc, 65535);
        }

        // 200 is refused unless the label text is itself a number from 128 to 255, while 65500
        // (-36 wrapped) passes.
        if (offset > 127 && offset < 65408)
        {
            if (!ExpressionEvaluator.isNumberInRange(label, 128, 255))
            {
                throw new ConverterException("Offset Out of Range");
            }
        }

        return offset | typeInfo;
    }

    private int[] stringBytes(String s) throws ConverterException
    {
        // Pass 1 uses evaluateToArray and pass 2 uses evaluateArray; each returns the byte values
        // of one data operand.
        return this.firstPass ? this.symbols.evaluateToArray(s) : this.symbols.evaluateArray(s);
    }

    protected abstract boolean matchOperandType(int opcode) throws ConverterException, IOException;

    protected abstract int mnemonicCode(String mnemonic);

    protected abstract int registerCode(String name);

    /**
     * Default hook that gives an operand of another type no second chance; a subclass may accept
     * it and matchForm then stores a 0 byte.
     */
    protected boolean matchExtra(int operand, int format)
    {
        return false;
    }

    private int readOperandSlot(int index)
    {
        String operand = this.readOptionalOperand("0");

        // 0xFF0000 marks an empty slot, which matchForm requires right after a form's last
        // operand.
        if (operand == null)
        {
            return 0xFF0000;
        }

        this.operandTexts[index] = operand;

        return this.registerCode(operand);
    }

    /**
     * Emits an instruction that takes no operands; any operand left is an error. Opcode bytes are
     * emitted low byte first until the rest is zero, so 0x10ED emits 0xED then 0x10, and an opcode
     * of 0 still emits one zero byte.
     */
    protected final boolean emitOpcode(int opcode) throws ConverterException, IOException 
    {
        if (this.hasMoreTokens())
        {
            throw new ConverterException("Missing Operand");
        }

        final int pc = this.symbols.getPc();
        int count = 0;

        do
        {
            this.emitByte(opcode & 0xFF);
            count++;
            opcode = opcode >>> 8;
        }
        while (opcode > 0);

        writeOperandBytes(this.objectBytes, pc, count, false, this.currentLine);
        return true;
    }

    /**
     * Same as emitOpcode, except the listing row is flagged '*' when flag is set.
     */
    protected final boolean emitInstruction(int opcode, boolean flag) throws ConverterException, IOException 
    {
        if (this.hasMoreTokens())
        {
            throw new ConverterException("Missing Operand");
        }

        final int pc = this.symbols.getPc();

        int count = 0;

        do
        {
            this.emitByte(opcode & 0xFF);
            count++;
            opcode = opcode >>> 8;
        }
        while (opcode > 0);

        writeOperandBytes(this.objectBytes, pc, count, flag, this.currentLine);
        return true;
    }

    /**
     * Reads up to five operands and tries the forms in order; the first form that matches emits
     * its bytes.
     */
    protected final boolean matchOperandTable(final int[][] formats)
            throws ConverterException, IOException
    {
        final int pc = loadOperandSlots();
        if (this.matchForm(formats, pc)) return true;
         throw new ConverterException("Missing Operand");
    }

    /**
     * Groups are tried in order with the same operands and the same start address.
     */
    protected final boolean matchOperandTables(final int[][][] formGroups)
            throws ConverterException, IOException
    {
        final int pc = loadOperandSlots();
        for (int i = 0; i < formGroups.length; i++)
        {
            if (this.matchForm(formGroups[i], pc)) return true;
        }
        throw new ConverterException("Missing Operand");
    }

    private int loadOperandSlots()
    {
        this.operandValues[0] = this.readOperandSlot(0);
        this.operandValues[1] = this.readOperandSlot(1);
        this.operandValues[2] = this.readOperandSlot(2);
        this.operandValues[3] = this.readOperandSlot(3);
        this.operandValues[4] = this.readOperandSlot(4);
        // The address is taken before any byte is emitted, so it is the instruction's first byte.
        return this.symbols.getPc();
    }

    // format[0] holds the opcode bytes, format[1] the minimum length and listing flag,
    // the rest the expected operand types; bit 24 of a value marks it as not yet resolved
    private boolean matchForm(final int[][] formats, final int pc) throws ConverterException, IOException
    {

        for (int formIndex = 0; formIndex < formats.length; formIndex++)
        {
            final int[] format = formats[formIndex];
            int valueCount = 0;
            // Operand slot k is compared with format[k + 2].
            int i = 2;

            matching:
            for (; i < format.length; i++)
            {
                final int operand = this.operandValues[i - 2];
                final int operandType = operand & 0xFF0000;
                // Each case compares the type this form expects (bits 16-23) with the type
                // registerCode gave the operand. A mismatch leaves the form through break
                // matching, with i short of format.length.
                switch (format[i] & 0xFF0000)
                {
                // The operand's registerCode result carries its own 16-bit value. A resolved value
                // gives two bytes; an unresolved one gives the placeholder pair, a marker followed
                // by its low 16 bits tagged with 262144.
                case 131072:
                    if (operandType == 131072)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 16646144;
                            this.value[valueCount++] = 262144 | (operand & 0xFFFF);
                        }
                        else
                        {
                            this.value[valueCount++] = this.lowByte(operand);
                            this.value[valueCount++] = this.highByte(operand);
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 196608:
                    // Type 65536 marks text that is evaluated as an expression. A resolved value
                    // keeps its low byte, and an unresolved one keeps its type bits with bit 24
                    // cleared by XOR.
                    if (operandType == 65536)
                    {
                        final int val = this.resolveSymbol(this.operandTexts[i - 2], 196608);
                        if ((val & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = val ^ 16777216;
                        }
                        else
                        {
                            this.value[valueCount++] = val & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 262144:
                    if (operandType == 65536)
                    {
                        int val = this.resolveSymbol(this.operandTexts[i - 2], 262144);
                        if ((val & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 16646144;
                            this.value[valueCount++] = val ^ 16777216;
                        }
                        else
                        {
                            this.value[valueCount++] = this.lowByte(val);
                            this.value[valueCount++] = this.highByte(val);
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 327680:
                    if (operandType == 65536)
                    {
                        // resolveOffset is given pc + 2 together with the operand text.
                        final int val = this.resolveOffset(this.operandTexts[i - 2], pc + 2, 327680);
                        if ((val & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = val ^ 16777216;
                        }
                        else
                        {
                            this.value[valueCount++] = val & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                // The form needs one exact value: the operand must resolve in any pass, and its
                // low 16 bits must equal those stored in the form.
                case 393216:
                    if (operandType == 65536)
                    {
                        int val = this.resolveSymbol(this.operandTexts[i - 2], 262144);
                        if ((val & 16777216) == 16777216)
                        {
                            throw new ConverterException("Missing Operand");
                        }
                        else if ((val & 0xFFFF) != (format[i] & 0xFFFF))
                        {
                            break matching;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 1048576:
                    if (operandType == 131072)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 1048576 | operand & 0xFFFF;
                        }
                        else
                        {
                            this.value[valueCount++] = operand & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 1114112:
                case 1179648:
                case 2097152:
                case 2162688:
                case 2228224:
                case 2293760:
                case 2359296:
                case 2424832:
                case 2490368:
                case 2555904:
                case 2621440:
                case 2686976:
                case 2752512:
                case 2818048:
                case 2883584:
                case 2949120:
                case 3014656:
                case 3080192:
                    // The operand's type must equal the form entry exactly, unless matchExtra
                    // accepts it, in which case a 0 byte is stored.
                    if (operandType != format[i])
                    {
                        if (this.matchExtra(operand, format[i]))
                        {
                            this.value[valueCount++] = 0;
                        }
                        else
                        {
                            break matching;
                        }
                    }
                    else if ((operand & 16777216) == 16777216)
                    {
                        this.value[valueCount++] = operand ^ 16777216;
                    }
                    else
                    {
                        this.value[valueCount++] = operand & 0xFF;
                    }
                    break;

                case 1310720:
                    if (operandType == 1310720)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 196608 | operand & 0xFFFF;
                        }
                        else
                        {
                            this.value[valueCount++] = operand & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 1376256:
                    if (operandType == 1376256)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 196608 | operand & 0xFFFF;
                        }
                        else
                        {
                            this.value[valueCount++] = operand & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                // Both these cases need an operand of the same type whose low 16 bits equal the
                // form's; an unresolved one is an error.
                case 1966080:
                    if (operandType == 1966080)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            throw new ConverterException("Missing Operand");
                        }
                        else if ((operand & 0xFFFF) != (format[i] & 0xFFFF))
                        {
                            break matching;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 2031616:
                    if (operandType == 2031616)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            throw new ConverterException("Missing Operand");
                        }
                        else if ((operand & 0xFFFF) != (format[i] & 0xFFFF))
                        {
                            break matching;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 3145728:
                    if (operandType == 65536)
                    {
                        final int val = this.resolveOffset(this.operandTexts[i - 2], pc + 2, 3145728);
                        if ((val & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = val ^ 16777216;
                        }
                        else
                        {
                            this.value[valueCount++] = val & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 3211264:
                case 3276800:
                case 3342336:
                case 3473408:
                case 3538944:
                case 3604480:
                    if (operandType == format[i])
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = operand ^ 16777216;
                        }
                        else
                        {
                            this.value[valueCount++] = operand & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 4259840:
                    if (operandType == 4194304)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 4259840 | operand & 0xFFFF;
                        }
                        else
                        {
                            this.value[valueCount++] = operand & 0xFF;
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                case 4325376:
                    if (operandType == 4194304)
                    {
                        if ((operand & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 16646144;
                            this.value[valueCount++] = 4325376 | operand & 0xFFFF;
                        }
                        else
                        {
                            this.value[valueCount++] = this.lowByte(operand);
                            this.value[valueCount++] = this.highByte(operand);
                        }
                    }
                    else
                    {
                        break matching;
                    }
                    break;

                // Short form: the value must be resolved and at most 255. In pass 2 the form is
                // kept only when pass 1 left a plain byte at pc + 1, and since the image is not
                // cleared between passes this keeps pass 2 on the size pass 1 chose.
                case 4390912:
                    if (operandType == 65536)
                    {
                        final int val = this.resolveSymbol(this.operandTexts[i - 2], 196608);
                        if ((val & 16777216) != 16777216 &&
                            (val & 0xFFFF) <= 255 &&
                            (this.firstPass || (this.objectBytes[(this.symbols.getPc() + 1) & 65535] & 0xFF0000) <= 65535))
                        {
                            this.value[valueCount++] = val & 0xFF;
                            break;
                        }
                    }
                    break matching;

                // Long form: an unresolved pass-1 value takes the two-byte placeholder. A resolved
                // value is taken when it exceeds 255, or in pass 2 when pass 1 left a non-plain
                // entry at pc + 2, which keeps the size pass 1 chose.
                case 4456448:
                    if (operandType == 65536)
                    {
                        final int val = this.resolveSymbol(this.operandTexts[i - 2], 262144);
                        if ((val & 16777216) == 16777216)
                        {
                            this.value[valueCount++] = 16646144;
                            this.value[valueCount++] = val ^ 16777216;
                            break;
                        }
                        if ((val & 0xFFFF) > 255 ||
                            !this.firstPass && (this.objectBytes[(this.symbols.getPc() + 2) & 65535] & 0xFF0000) > 65535)
                        {
                            final int word = val & 0xFFFF;
                            this.value[valueCount++] = this.lowByte(word);
                            this.value[valueCount++] = this.highByte(word);
                            break;
                        }
                    }
                    break matching;

                default:
                    // Any other form entry must equal the operand's registerCode result exactly,
                    // as for a fixed register.
                    if (operand != format[i])
                    {
                        break matching;
                    }
                    break;
                }
            }

            // A form matches only when every one of its operands matched and the next slot is
            // empty, so extra operands make it fail.
            if (i == format.length && this.operandValues[i - 2] == 0xFF0000)
            {
                if (format[0] == -1) throw new ConverterException("Missing Operand");

                // Opcode bytes are emitted low byte first. A zero byte takes the next collected
                // value, and once all values are used, zero bytes are emitted as literal 0 until
                // minCount is reached. With opcode 0x36, one value and minimum 2, 0x36 is emitted,
                // then the value, and the next zero byte ends the loop.
                int opcode = format[0];
                int minCount = format[1] & 7;

                int count = 0;
                int used = 0;
                while (true)
                {
                    int objectByte;
                    if ((objectByte = opcode & 255) == 0)
                    {
                        if (used == valueCount)
                        {
                            if (count >= minCount)
                            {
                                writeOperandBytes(this.objectBytes, pc, count, (format[1] & 8) == 8, this.currentLine);
                                return true;
                            }
                        }
                        else
                        {
                            objectByte = this.value[used++];
                        }
                    }
                    this.emitByte(objectByte);
                    count++;
                    opcode = opcode >>> 8;
                }
            }
        }
        return false;
    }

    /**
     * Emits each operand's values as bytes, and a string operand gives several. An unresolved
     * value is stored as a marker with its low 16 bits, one entry in its place. Any operand may be
     * empty, and a line with no bytes at all is an error.
     */
    private void processDefineBytes() throws ConverterException, IOException
    {
        final int pc = this.symbols.getPc();
        int count = 0;

        while (this.hasMoreTokens())
        {
            final String operand = this.readOptionalOperand("0");
            final int[] values = this.stringBytes(operand);
            final int valueCount = values.length;

            // In pass 2, an operand that now gives several values where pass 1 stored one
            // unresolved marker would shift every later address, so it is refused.
            if (!this.firstPass && valueCount > 1)
            {
                final int rawCode = this.objectBytes[this.symbols.getPc()] & 0xFF0000;
                if (rawCode == 196608)
                {
                    throw new ConverterException("Illegal Operation");
                }
            }

            for (int i = 0; i < valueCount; i++)
            {
                int value = values[i];
                if ((value & 16777216) == 16777216)
                {
                    this.emitByte(196608 | value & 0xFFFF);
                }
                else
                {
                    this.emitByte(value & 0xFF);
                }
                count++;
            }
        }

        if (count == 0)
        {
            throw new ConverterException("Missing Operand");
        }

        this.writeByteRow(this.objectBytes, pc, count, this.currentLine);
    }

    /**
     * Same as processDefineBytes with two bytes per value, low byte first; an unresolved value
     * takes a marker pair, and the pass-2 check reads the second byte of that pair.
     */
    private void writeDefineWords() throws ConverterException, IOException
    {
        final int pc = this.symbols.getPc();
        int count = 0;

        while (this.hasMoreTokens())
        {
            final String operand = this.readOptionalOperand("0");
            final int[] values = this.stringBytes(operand);
            final int valueCount = values.length;

            if (!this.firstPass && valueCount > 1)
            {
                final int rawCode = this.objectBytes[(this.symbols.getPc() + 1) & 65535] & 0xFF0000;
                if (rawCode == 262144)
                {
                    throw new ConverterException("Illegal Operation");
                }
            }

            for (int i = 0; i < valueCount; i++)
            {
                int value = values[i];
                if ((value & 16777216) == 16777216) {
                    this.emitByte(16646144);
                    this.emitByte(262144 | value);
                }
                else
                {
                    this.emitByte(this.lowByte(value));
                    this.emitByte(this.highByte(value));
                }
                count = count + 2;
            }
        }

        if (count == 0)
        {
            throw new ConverterException("Missing Operand");
        }

        this.writeByteRow(this.objectBytes, pc, count, this.currentLine);
        return;
    }

    /**
     * Copies bytes of a file into the image at the current address. An optional first operand is
     * the start offset, counted from the end when negative, so size 100 and -10 gives 90. An
     * optional second operand is the count, taken as relative to what remains when 0 or less:
     * offset 90 and -4 gives 6 bytes, and 0 gives all remaining. Without a count, the bytes from
     * the offset to the end are copied.
     */
    private void processBinaryInclude(File file) throws ConverterException, IOException
    {
        final int size = (int) file.length();
        BufferedInputStream stream = null;

        int offset = 0;

        int objectBytesCount = size;
        if (this.hasMoreTokens())
        {
            offset = this.readOptionalValue("0");

            if (offset < 0)
            {
                if ((offset = size + offset) < 0)
                {
                    throw new ConverterException("Syntax Error");
                }
            }
        }

        if (this.hasMoreTokens())
        {
            objectBytesCount = this.readOptionalValue("0");

            if (objectBytesCount <= 0)
            {
                objectBytesCount += (size - offset);
            }
        }
        else
        {
            objectBytesCount -= offset;
        }

        if (objectBytesCount <= 0)
        {
            throw new ConverterException("Syntax Error");
        }

        final int originalPc = this.symbols.getPc();
        int pc = originalPc;

        try
        {
           stream = new BufferedInputStream(new FileInputStream(file));
           // The offset is reached by reading and discarding that many bytes.
           for (int i = 0; i < offset; i++)
           {
               stream.read();
           }

           if (this.firstPass)
           {
               for (int i = 0; i < objectBytesCount; i++)
               {
                   // Pass 1 refuses to write over an address that already holds code or data.
                   if (this.objectBytes[pc & 65535] >= 0)
                   {
                       throw new ConverterException("Illegal Operation");
                   }

                   this.objectBytes[pc++ & 65535] = stream.read() & 0xFF;
               }
           } else {
               for (int i = 0; i < objectBytesCount; i++)
               {
                   this.objectBytes[pc++ & 65535] = stream.read() & 0xFF;
               }
           }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (ConverterException e)
        {
            throw e;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    ByteUtil.logError("Asm2Obj", e);
                }
            }
        }


        // The listing is made before pc is stored back, and the value 0 means a normal data area,
        // not a reserved one.
        this.writeCodeListing(this.objectBytes, originalPc, pc - originalPc, 0, this.currentLine);
        this.symbols.setPc(pc);
    }

    /**
     * Advances the program counter by count and returns the start address. A fill of -2 rewrites
     * only entries already below -1 and leaves unwritten and written entries as they are. Other
     * fill values are written everywhere, and pass 1 refuses any address already written.
     */
    private int reserveSpace(final int count, final int value) throws ConverterException
    {
        if (count < 0)
        {
            throw new ConverterException("Illegal Operation");
        }

        final int pc = this.symbols.getPc();
        final int end = pc + count;

        if (value == -2)
        {
            for (int i = pc; i < end; i++)
            {
                if (this.objectBytes[i & 65535] < -1)
                {
                    this.objectBytes[i & 65535] = value;
                }
            }
        }
        else if (this.firstPass)
        {
            for (int i = pc; i < end; i++)
            {
                final int index = i & 65535;
                if (this.objectBytes[index] >= 0)
                {
                    throw new ConverterException("Illegal Operation");
                }
                this.objectBytes[index] = value;
            }
        }
        else
        {
            for (int i = pc; i < end; i++)
            {
                this.objectBytes[i & 65535] = value;
            }
        }

        this.symbols.setPc(end);
        return pc;
    }

    /**
     * Writes one entry at the program counter and advances it. Pass 1 refuses an address already
     * holding an entry of 0 or more, so overlapping ORG regions are an error. Pass 2 overwrites
     * the values pass 1 left there, and reserved (-2) addresses may be written.
     */
    private void emitByte(int value) throws ConverterException
    {
        final int pc = this.symbols.getPc();

        if (this.firstPass && this.objectBytes[pc] >= 0)
        {
            throw new ConverterException("Illegal Operation");
        }

        this.objectBytes[pc] = value;
        this.symbols.setPc(pc + 1);
    }

    /**
     * The index of name in names, or -1: the CPU classes look up mnemonics and registers with it.
     */
    protected static int indexOf(String[] names, String name)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    // lets a checked exception leave a method that does not declare it
    @SuppressWarnings("unchecked")
    protected static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
