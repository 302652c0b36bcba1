/*
 * Defines a one-expression function whose last paramNames element is the body text and whose
 * earlier elements are the parameter names. The constructor scans the body once and records, for
 * each token that equals a parameter name, its start offset and parameter index. expand copies the
 * body and replaces those tokens with argument text, while match picks a function by name and by
 * argument count.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

final class MacroFunction
{
  private String name;
  private String[] paramNames;
  private StringBuffer buffer;
  private boolean failed;
  private int[] substitutions;

  MacroFunction (String name, String[] paramNames, boolean failed) {

    this.name = name;
    this.paramNames = paramNames;
    this.failed = failed;

    if (failed) return;

    int j;

    int[] tempSubs = new int[16];
    buffer = new StringBuffer();
    int substCount, start, end, position, length;
    String operand, body = paramNames[paramNames.length - 1];

    position = 0;
    length = body.length();
    substCount = 0;
    while (position < length) {
      start = Assembler.skipChars(body, position, length, "()~!*/%+-&^|<>=?: \t,");
      end = Assembler.findOperandEnd(body, start, length, "()~!*/%+-&^|<>=?: \t,;");
      if (end == start) break;
      position = end;
      if (((end - start) > 1)
          && (((body.charAt(start) == '\'') && (body.charAt(end - 1) == '\'')) || ((body.charAt(start) == '"') && (body.charAt(end - 1) == '"')))) {
        start++;
        operand = body.substring(start, end - 1);
      } else {
        operand = body.substring(start, end);
      }
      for (j = 0; j < paramNames.length - 1; j += 1) {
        if (operand.equals(paramNames[j])) {
          // operand matches a parameter name
          if (substCount == tempSubs.length) tempSubs = ByteUtil.growInts(tempSubs, 16);
          // The offset goes above the low 8 bits and the parameter index into them; for paramNames
          // {"x", "y", "x+y"} the entries are 0 and (2 << 8) | 1 = 513.
          tempSubs[substCount++] = (start << 8) | j;
          break;
        }
      }
    }
    // copy just the used entries into substitutions
    substitutions = new int[substCount];
    System.arraycopy(tempSubs, 0, substitutions, 0, substCount);
  }

  final boolean match (String name, int paramCount)
  {
    if (name.equals(this.name) && (paramCount == (paramNames.length - 1))) return (true);
    return (false);
  }

  final String expand (String[] args) throws ConverterException
  {
    // fill in all the operand values

    if (failed) throw new ConverterException("Invalid Function");
    buffer.delete(0, buffer.length());
    buffer.append(paramNames[paramNames.length - 1]);
    int subst, start, index;
    // Working from the right keeps earlier offsets valid: with args {"3", "4"} the body x+y
    // becomes x+4 and then 3+4.
    for (int i = substitutions.length - 1; i >= 0; i -= 1) {
      subst = substitutions[i];
      start = subst >>> 8;
      index = subst & 0xFF;
      buffer.replace(start, start + paramNames[index].length(), args[index]);
    }
    return (buffer.toString());
  }
}
