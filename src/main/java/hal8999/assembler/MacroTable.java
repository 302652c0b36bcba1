/*
 * Keeps the table of macro definitions and checks each new one against it. define validates the
 * name and parameters and rejects a name and argument count that could collide with an existing
 * entry. The new definition is stored in defs[count] even when it fails, so the body lines that
 * follow still reach it through addBodyLine. Only entries below count are searched. numberLabel
 * rewrites labels containing '#' with the current local id while an expansion is open.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

final class MacroTable
{
  MacroDef[] defs;
  int count;
  /**
   * Raised by define and by each body line; isBusy reports a definition in progress while level
   * exceeds count.
   */
  int level;
  
  String input;
  char[] inputChars;

  int    matched;
  
  int localDepth;
  int localId;
  int nextLocalId;
  
  int[]    localStack;

  MacroTable (String input, char[] inputChars) {
    this.input = input;
    this.inputChars = inputChars;
    defs = new MacroDef[16];
    localStack = new int[16];
    clear();
  }

  final void clear ()
  {
    count      = 0;
    level      = 0;
    localDepth = 0;
    localId = -1;
    nextLocalId = 0;
  }
  
  final void define(String name, String[] args) throws ConverterException {

    ConverterException error = null;
    int varargIndex;
    int length, seen;

    boolean invalidName = false;
    // A name ending in ':' loses its colons but is still marked invalid, as is one that starts
    // with '.'; the first error found is the one finally thrown.
    if (name.endsWith(":")) {
      name = Assembler.stripLabelColons(name);
      invalidName = true;
    }
    if (name.startsWith(".")) invalidName = true;
    if (invalidName) error = new ConverterException("Invalid Macro Name");

    name = numberLabel(name);

    try {
      varargIndex = -1;
      // On any error, the '*' is put back on the vararg parameter so findVarargIndex below can
      // recover varargIndex.
      for (int i = 0, n = args.length; i < n; i++) {
        String parameter = args[i];
        if (parameter.startsWith("*")) {
          if (varargIndex != -1) {
            args[varargIndex] = new StringBuffer("*").append(args[varargIndex]).toString();
            throw new ConverterException("Duplicate Parameter");
          }
          parameter = parameter.substring(1);
          args[i] = parameter;
          varargIndex = i;
        }
        if (ExpressionEvaluator.isInvalidName(parameter)) {
          if (varargIndex != -1) {
            args[varargIndex] = new StringBuffer("*").append(args[varargIndex]).toString();
          }
          throw new ConverterException("Invalid Parameter");
        }
        for (int k = i + 1; k < n; k++) {
          // A later vararg parameter still carries its '*' here.
          if (args[k].equals(parameter) || args[k].equals("*" + parameter)) {
            if (varargIndex != -1) {
              args[varargIndex] = new StringBuffer("*").append(args[varargIndex]).toString();
            }
            throw new ConverterException("Duplicate Parameter");
          }
        }
      }
    } catch (ConverterException ex) {
      // Because the '*' was put back on the failing path, findVarargIndex finds the vararg
      // position again, or -1 if none had been marked yet.
      varargIndex = MacroDef.findVarargIndex(args);
      if (error == null) error = ex;
    }

    // check for a definition with a matching name and parameter count
    length = args.length; 
    seen = 0;
    while (seen < count) {
      // Counts conflict when they are equal, when both are vararg, when only the new one is vararg
      // and has no more parameters, or when only the old one is vararg and the new one has at
      // least as many; for example an existing m(a, *b) conflicts with a new m(a, b, c).
      MacroDef def;
      // check parameter count
      if (name.equals((def = defs[seen]).name)
          && ((length == def.params.length)
              || ((varargIndex != -1) && (def.varargIndex != -1))
              || ((varargIndex != -1) && (def.varargIndex == -1) && (length <= def.params.length))
              || ((varargIndex == -1) && (def.varargIndex != -1) && (length >= def.params.length)))) {
        // match - new macro may not be redefined
        if (error == null) error = new ConverterException("Redefined Macro");
        break;
      }
      seen++;
    }

    // level is raised before addDef, so isBusy holds even when addDef throws, and the failed
    // definition still takes the body lines.
    ++level;

    MacroDef newDef    = new MacroDef(name, args, varargIndex, (error != null));

    addDef(newDef, error);
  }

  void addDef (MacroDef newDef, ConverterException error) throws ConverterException {
    if (count == defs.length) {
      MacroDef[] newDefs = new MacroDef[defs.length + 16];
      System.arraycopy(defs, 0, newDefs, 0, defs.length);
      defs = newDefs;
    }
    // The definition is stored before any error is thrown, and count is left unchanged, so it
    // stays out of searches.
    defs[count] = newDef;
    if (error != null) throw error;
  }

  final void addBodyLine (String line)
  {
    // adds a line to the body of the macro being defined
    ++level;
    MacroDef def = defs[count];
    def.add(line);
  }

  final boolean isBusy ()
  {
    if (level > count) return (true);
    return (false);
  }

  final boolean hasMatch (String name, String line, int pos)
  {
    /*
     * On a match, the index of the definition is left in matched.
     */
    if (name.endsWith(":")) return(false);
    name = numberLabel(name);
    int paramCount = Assembler.countOperands(line, pos);
    // A vararg definition also matches calls with more arguments than it has parameters; the first
    // matching entry wins.
    for (int i = 0; i < count; i++) {
      MacroDef def;
      if (name.equals((def = defs[i]).name)
          && ((paramCount == def.params.length)
              || ((def.varargIndex != -1) && (paramCount > def.params.length)))) {
        matched = i;
        return (true);
      }
    }
    return (false);
  }

  final String numberLabel (String label)
  {
    int pos;
    // Inside a macro expansion, the localId, zero-padded to width 2, is inserted
    // after the first '#'.
    if ((localDepth > 0) && ((pos = label.indexOf('#')) >= 0)) {
      // Example: with localId 7 the label loop#x becomes loop#07x; outside an expansion labels
      // come back unchanged.
      label = new StringBuffer().append(label.substring(0, pos + 1)).append(ByteUtil.pad('0', localId, 2)).append(label.substring(pos + 1)).toString();
    }
    return (label);
  }

}
