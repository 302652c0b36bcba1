/*
 * Holds one macro definition: its parameter names, an optional vararg position, and the body lines
 * collected through add. As each line is added, the offsets of tokens that name a parameter are
 * recorded, so expand can splice argument text into copies of the body without scanning it again.
 * A definition built as invalid ignores added lines and refuses to expand.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

final class MacroDef
{
  String   name;
  String[] params;
  int      varargIndex = -1;
  String[] restParams;
  int      restCount;

  String[] body;
  int      lineCount;

  boolean       invalid;

  private int[] tokenPositions;

  /**
   * Holds one row per body line. Each entry packs the token's start offset above the low 8 bits,
   * and those bits hold the parameter index, so at most 256 parameters can be told apart.
   */
  int[][]       lineSubstitutions;
  StringBuffer  builder;

  static int findVarargIndex (String[] params)
  {
    // find the parameter marked with a leading '*'
    int length = params.length;
    for (int index = 0; index < length; index += 1) {
      if (params[index].startsWith("*")) return (index);
    }
    return (-1);
  }

  static String validateParam (String param) throws ConverterException
  {
    if (ExpressionEvaluator.isInvalidName(param)) throw new ConverterException("Invalid Parameter");
    return (param);
  }

  private MacroDef (boolean invalid)
  {
    this.invalid = invalid;
    body = new String[16];
    lineCount = 0;
  }

  MacroDef (String name, String[] params, int varargIndex, boolean invalid)
  {
    this(invalid);
    this.name = name;
    this.params = params;
    this.varargIndex = varargIndex;
  }

  MacroDef (int count, boolean invalid)
  {
    this(invalid);
    if (invalid) return;
    this.restCount = count;
  }

  /**
   * The first element of defArgs becomes the only parameter and the rest are copied into
   * restParams; for {"a", "b", "c"} restCount is 2.
   */
  MacroDef (String[] defArgs, boolean invalid)
  {
    this(invalid);
    if (invalid) return;
    this.params = new String[]{defArgs[0]};
    this.restCount = defArgs.length - 1;
    this.restParams = new String[restCount];
    System.arraycopy(defArgs, 1, restParams, 0, restParams.length);
  }

  final void add (String line)
  {
    if (invalid) return;

    // body and lineSubstitutions grow together, so every body index has a substitution row.
    if (lineCount == body.length) {
      body = ByteUtil.growStrings(body, 16);
      if (lineSubstitutions != null) lineSubstitutions = ByteUtil.growIntRows(lineSubstitutions, 16);
    }
    if (params != null) {
      // The substitution table, the position scratch array and the builder are created on the
      // first added line, and only when parameters exist.
      if (lineSubstitutions == null) {
        lineSubstitutions = new int[body.length][];
        tokenPositions    = new int[16];
        builder           = new StringBuffer();
      }
      int d, c, lineLength, tokenStart, tokenEnd, substCount;
      c = 0;
      lineLength = line.length();
      substCount = 0;
      while (c < lineLength) {
        tokenStart = Assembler.skipChars(line, c, lineLength, "()~!*/%+-&^|<>=?: \t,");
        tokenEnd   = Assembler.findOperandEnd(line, tokenStart, lineLength, "()~!*/%+-&^|<>=?: \t,;");
        if (tokenEnd == tokenStart) break;
        c = tokenEnd;
        String token;
        // A token quoted at both ends with the same quote kind is compared without its quotes, and
        // its recorded start skips the opening quote, so later only the name inside is replaced
        // and the quotes stay.
        if (((tokenEnd - tokenStart) > 1)
            && (((line.charAt(tokenStart) == '\'') && (line.charAt(tokenEnd - 1) == '\'')) || ((line.charAt(tokenStart) == '"') && (line.charAt(tokenEnd - 1) == '"')))) {
          tokenStart++;
          token = line.substring(tokenStart, tokenEnd - 1);
        } else {
          token = line.substring(tokenStart, tokenEnd);
        }
        for (d = 0; d < params.length; d += 1) {
          if (token.equals(params[d])) {
            // token matches a parameter name
            if (substCount == tokenPositions.length) tokenPositions = ByteUtil.growInts(tokenPositions, 16);
            // Example: in the line "ld a,x" with params {"x"}, the token x starts at offset 5,
            // giving (5 << 8) | 0 = 1280.
            tokenPositions[substCount++] = (tokenStart << 8) | d;
            break;
          }
        }
      }
      // copy just the used entries into lineSubstitutions
      lineSubstitutions[lineCount] = new int[substCount];
      System.arraycopy(tokenPositions, 0, lineSubstitutions[lineCount], 0, substCount);
    }
    body[lineCount++] = line;
  }

  final String[] expand (String[] args) throws ConverterException
  {
    if (invalid) throw new ConverterException("Invalid Macro");

    if (this.varargIndex != -1) {
      if (args.length != params.length) {
        // join the extra args into the vararg param
        int extraCount = args.length - params.length; 
        String[] newArgs = new String[params.length];
        for (int i = 0; i <= varargIndex; i += 1) newArgs[i] = args[i];
        // Extra arguments are folded into the vararg slot with commas: params (a, b, c) with
        // varargIndex 1 and args (1, 2, 3, 4, 5) give extraCount 2 and newArgs (1, "2,3,4", 5).
        for (int i = 1; i <= extraCount; i += 1) {
          newArgs[varargIndex] = new StringBuffer().append(newArgs[varargIndex]).append(",").append(args[varargIndex + i]).toString();
        }
        for (int i = varargIndex + 1; i < newArgs.length; i += 1) {
          newArgs[i] = args[extraCount + i];
        }
        args = newArgs;
      }
    }

    int subst, index, start, subsCount;
    int[] substitutions;

    // The substituted body is wrapped between the \0ENTER and \0EXIT marker lines, so the result
    // holds lineCount + 2 entries.
    String[] expansion = new String[lineCount + 2];
    expansion[0] = "\0ENTER";
    for (int i = 0; i < lineCount; i += 1) {
      // fill in all the parameter values
      builder.delete(0, builder.length());
      builder.append(body[i]);
      substitutions = lineSubstitutions[i];
      subsCount = substitutions.length;
      // Substitutions are applied from the last offset back to the first, so putting in longer or
      // shorter text never shifts an offset that is still to be used.
      for (int j = subsCount - 1; j >= 0; j -= 1) {
        subst = substitutions[j];
        start = subst >>> 8;
        index = subst & 0xFF;
        builder.replace(start, start + params[index].length(), args[index]);
      }
      expansion[i + 1] = builder.toString();
    }
    expansion[lineCount + 1] = "\0EXIT";
    return (expansion);
  }
}
