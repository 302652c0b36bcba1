/*
 * Evaluates assembler expressions against a symbol table and a set of user functions, and keeps
 * that table. parseFormula turns the text into an EntryList. Numeric literals are stored as their
 * own value, strings as kind 0 with text, names as 0x10000 and function calls as 0x20000.
 * Operators get codes whose bits 20-23 give the precedence, and the list is closed with 0xFF0000.
 * parseBinary then evaluates it by recursive descent from level 13 down to level 1, and the public
 * evaluate methods read the result from the shared state list straight after parsing. Symbols live
 * in three parallel arrays ended by the first null name, with slot 0 holding the program counter
 * as "$", and function calls are expanded to text by MacroFunction and parsed again.
 */
package hal8999.assembler;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

final class ExpressionEvaluator
{
	/**
	 * Matched in this order at each position, so two-character operators come before their
	 * one-character prefixes: "<<" and "<=" before "<", "&&" before "&", "!=" before "!". Each
	 * token's code sits at the same index in operatorCodes.
	 */
	private static final String [] operatorTokens = {
		"==","!=",")","(","~","!","*","/","%","+","-","<<",">>","<=","<",">=",">",
		"&&", "||", "&", "^", "|", "?", ":"
	};
	// bits 20-23 of each code hold the precedence level, the low bits tell operators of one level apart
	private static final int [] operatorCodes = {
		0x700000, 0x700001,
		0x100000, 0x100001,
			0x200000,
		0x200001, 0x300000,
			0x300001,
		0x300002, 0x400000,
			0x400001,
		0x500000, 0x500001,
		0x600000, 0x600001,
			0x600002,
		0x600003, 0xB00000,
			0xC00000,
		0x800000, 0x900000,
			0xA00000,
		0xD00000, 0xD00001
	};
	
	/**
	 * Symbol names in insertion order; the first null entry ends the table and every search stops
	 * there. Slot 0 is "$", set by the constructor and by clear.
	 */
	private String [] symbolNames;
	/**
	 * The 16-bit value of each symbol, plus 0x10000 when it is a label (defined with a trailing
	 * colon, by add, or the pc). That flag makes writeSymbolTable print a colon and lets
	 * parseBinary turn the label into a pc-relative offset.
	 */
	private int [] value;
	/**
	 * Per-symbol defined flag read by isDefined; init clears it for all slots but "$" while
	 * keeping names and values, and define, add and getSymbolValue set it again.
	 */
	private boolean [] symbolDefined;
	/**
	 * Scope for local names: qualifyName prefixes a name starting with '.' with it. Null until a
	 * scope has been set.
	 */
	private String scopePrefix;
	private MacroTable macros;
	/**
	 * Defined functions in order; the first null slot ends the list, and the array grows by 16
	 * slots when full.
	 */
	private MacroFunction [] functions;
	/**
	 * Program counter, kept to 16 bits by setPc.
	 */
	private int pc;
	/**
	 * Working list shared by evaluate, getString, evaluateString, evaluateArray and getErrorInfo.
	 * Each parses into it and reads the result before returning, so the next evaluation overwrites
	 * it.
	 */
	private EntryList state;
	/**
	 * Passed to Assembler.charValue whenever a quoted character is turned into a number.
	 */
	private String inputTable;
	/**
	 * Returned by evaluateToArray for unresolved references. The same array object is returned
	 * every time, so writing into it changes it for later callers. Its value matches
	 * evaluateOptional's placeholder and lies above any 16-bit result.
	 */
	private static final int [] undefined = {0x1000000};
	
	/**
	 * Returns true for names that would read as a number or contain operator, quote or comma
	 * characters. The name must be non-empty, since charAt(0) is read first.
	 */
	static boolean isInvalidName(String name)
	{
		boolean numeric;
		char top = name.charAt(0);
		
		// A leading digit, or a %, $ or @ followed by a binary, hex or octal digit, starts a
		// numeric literal. So "%10" or "$FF" can't be a name, while "%X" or "$" alone can.
		if ((( "0123456789".indexOf(top)) >= 0) || 
			(((name.length() > 1) &&
				( ((( top == '%') && ("01".indexOf(name.charAt(1)) >= 0))) ||
				  ((( top == '$') && ("0123456789ABCDEFabcdef".indexOf(name.charAt(1)) >= 0))) ||
				  ((( top == '@') && ("01234567".indexOf(name.charAt(1)) >= 0)))))))
			numeric = true;
		else
			numeric = false;
		if (numeric)
			return true;
		
		int size = name.length();
		
		// Any of these characters would split the name into several tokens in parseFormula.
		for (int i = 0; i < size; i++)
			if ("()~!*/%+-&^|<>=?:,\"\'".indexOf(name.charAt(i)) !=  -1)
				return true;
		
		return false;
	}
	
	/**
	 * Turns a number into a one-character string of its low 8 bits; used when a number meets a
	 * string in +, &, == or !=.
	 */
	private static final String toChar(int value)
	{
		return new StringBuffer().append((char)(value & 0xFF)).toString();
	}
	
	/**
	 * Parses an upper-case number literal to a 16-bit value. A leading digit allows an H, O/Q, B
	 * or D suffix or a 0X, 0O or 0B prefix, otherwise decimal. A leading $, @ or % means hex,
	 * octal or binary.
	 */
	private static final int parseNumber(String code) throws ConverterException
	{
		int base;
		int index;
		String startChars;
		int endIndex = code.length();
		char top = code.charAt(0);
		
		// The H suffix and 0X prefix are tested before the B suffix, so "0X1B" is hex 0x1B, not
		// binary. A suffix shortens endIndex so the letter isn't read as a digit.
		if ("0123456789".indexOf(top) >= 0)
		{	
			if (code.endsWith("H"))
			{
				index = 0;
				base = 16;
				--endIndex;
				startChars = "_0123456789ABCDEF";
			}
			else if (code.startsWith("0X"))
			{
				index = 2;
				base = 16;
				startChars = "_0123456789ABCDEF";
			}
			else if (code.endsWith("O") || code.endsWith("Q"))
			{
				index = 0;
				base = 8;
				--endIndex;
				startChars = "_01234567";
			}
			else if (code.startsWith("0O"))
			{
				index = 2;
				base = 8;
				startChars = "_01234567";
			}
			else if (code .endsWith("B"))
			{
				index = 0;
				base = 2;
				--endIndex;
				startChars = "_01";
			}
			else if (code .startsWith("0B"))
			{
				index = 2;
				base = 2;
				startChars = "_01";
			}
			else if (code.endsWith("D"))
			{
				index = 0;
				base = 10;
				--endIndex;
				startChars = "_0123456789";
			}
			else
			{
				index = 0;
				base = 10;
				startChars = "_0123456789";
			}
		}
		else if (top == '$')
		{
			index = 1;
			base = 16;
			startChars = "_0123456789ABCDEF";
		}
		else if (top == '@')
		{
			index = 1;
			base = 8;
			startChars = "_01234567";
		}
		else if (top == '%')
		{
			index = 1;
			base = 2;
			startChars = "_01";
		}
		else
			throw new ConverterException("Bad Number Format");
		
		int numericValue = 0;
		
		while (index < endIndex)
		{	
			top = code.charAt(index);
			// A digit's value is its index minus 1, because index 0 holds the underscore. The
			// digit set enforces the base, so "12B" fails on the '2'.
			int digitValue = startChars.indexOf(top);
			if (digitValue == -1)
				throw new ConverterException("Bad Number Format");
			// Underscores are skipped as separators, so "1_000" gives 1000 and "%1010_0101" gives
			// 0xA5.
			if (digitValue != 0)
				numericValue = ((numericValue * base) + (digitValue - 1));
			index++;
		}
		
		// Only the low 16 bits are kept, so "12345H" gives 0x2345; very long literals may wrap in
		// int before the mask.
		return numericValue & 0xFFFF;
	}
	
	final static boolean isNumberInRange(String text, int min, int max)
	{
		int value;
		
		try
		{
			// Upper-cased because parseNumber only knows upper-case suffixes, prefixes and hex
			// digits.
			value = parseNumber(text.toUpperCase());
		}
		catch (ConverterException e)
		{
			value = 127;
		}
		
		// Only values from min to max count (the caller passes 128 and 255). Text that cannot be
		// parsed is treated as 127, which gives false.
		if ((value < min) || (value > max))
			return false;
		
		return true;
	}
	
	/**
	 * Starts with room for 1024 symbols and 16 functions; slot 0 gets the name "$" and the value
	 * from setPc(0).
	 */
	ExpressionEvaluator(MacroTable macros, String inputTable)
	{
		this.macros = macros;
		this.inputTable = inputTable;
		symbolNames = new String [1024];
		value = new int [1024];
		symbolDefined = new boolean[1024];
		symbolNames[0] = "$";
		setPc(0);
		functions = new MacroFunction [16];
		state = new EntryList();
	}
	
	/**
	 * Forgets every symbol except "$" and every function, then resets pc and scope through init.
	 */
	final void clear()
	{
		Arrays.fill(symbolNames, null);
		symbolNames[0] = "$";
		Arrays.fill(symbolDefined, false);
		symbolDefined[0] = true;
		Arrays.fill(functions, null);
		init();
	}
	
	/**
	 * Prepares another pass over the source. Names and values stay, so define can check repeated
	 * definitions against them. Every symbol except "$" is marked undefined, the pc goes to 0 and
	 * the scope is dropped.
	 */
	final void init()
	{
		Arrays.fill(symbolDefined, false);
		symbolDefined[0] = true;
		setPc(0);
		scopePrefix = null;
	}
	
	/**
	 * Stores the pc in 16 bits and mirrors it into slot 0 with the label flag, so "$" reads as the
	 * pc and is treated like a label. setPc(0x12345) keeps 0x2345 and returns 0x12345.
	 */
	final int setPc(int pcValue)
	{
		pc = pcValue & 0xFFFF;
		value[0] = pc | 0x10000;
		return value[0];
	}
	
	final int getPc()
	{
		return pc;
	}
	
	/**
	 * Expands local names and, with preserve, updates the scope. With scope "MAIN", ".LOOP"
	 * becomes "MAIN.LOOP". With preserve, a plain name becomes the new scope and "SUB.X" sets it
	 * to "SUB". The result then goes through macros.numberLabel.
	 */
	private String qualifyName(String name, boolean preserve)
	{
		int dotIndex = name.indexOf('.');
		
		if (dotIndex < 0)
		{
			if (preserve)
				scopePrefix = name;
		}
		else if (dotIndex == 0)
		{
			// A leading dot with no scope set leaves the name as written.
			if (scopePrefix != null)
				name = new StringBuffer().append(scopePrefix).append(name).toString();
		}
		else if (preserve)
			scopePrefix = name.substring(0,dotIndex);
		name = macros.numberLabel(name);
		return name;
	}
	
	/**
	 * Defines a symbol from an expression evaluated without pc-relative adjustment and masked to
	 * 16 bits. A trailing ':' stores the value with the 0x10000 label flag. Returns the value
	 * without the flag.
	 */
	final int define(String name, String expression) throws ConverterException
	{
		int type = 0;
		
		if (name.endsWith(":"))
		{	
			name = Assembler.stripLabelColons(name);
			type = 0x10000;
		}
		if (isInvalidName(name))
			throw new ConverterException("Invalid Symbol Name");
		name = qualifyName(name, false);
		int index = 0;
		// The expression is evaluated before the table is searched, so an undefined reference
		// throws before anything is stored.
		int newValue = evaluate(expression, -1, 65535);
		
		do
		{
			// All three parallel arrays grow together by 256 slots when the search reaches the
			// end.
			if (index == symbolNames.length)
			{
				symbolNames = ByteUtil.growStrings(symbolNames, 256);
				symbolDefined = ByteUtil.growFlags(symbolDefined, 256);
				value = ByteUtil.growInts(value, 256);
			}
			// The first free slot ends the table, so a new symbol is appended there.
			if (symbolNames[index] == null)
			{	
				symbolNames[index] = name;
				symbolDefined[index] = true;
				value[index] = newValue | type;
				return newValue;
			}
			if (name.equals(symbolNames[index]))
			{
				// Repeating a definition with the same value and the same label flag is accepted,
				// and marks the name defined again after init. Any difference is a redefinition.
				if ((newValue | type) == value[index])
				{
					symbolDefined[index] = true;
					return newValue;
				}
				throw new ConverterException("Redefined Symbol");
			}
			index++;
		}
		while (true);
	}
	
	/**
	 * Defines a label at the current pc. Unlike define, any earlier entry with the same name is an
	 * error, even with the same value. The name is qualified with preserve set, so a label not
	 * starting with '.' becomes the scope for following local names.
	 */
	final int add(String name) throws ConverterException
	{
		name = Assembler.stripLabelColons(name);
		if (isInvalidName(name))
			throw new ConverterException("Invalid Symbol Name");
		name = qualifyName(name, true);
		int index = 0;
		
		do
		{
			if (index == symbolNames.length)
			{
				symbolNames = ByteUtil.growStrings(symbolNames, 256);
				symbolDefined = ByteUtil.growFlags(symbolDefined, 256);
				value = ByteUtil.growInts(value, 256);
			}
			if (symbolNames[index] == null)
			{
				symbolNames[index] = name;
				symbolDefined[index] = true;
				// Stored with the label flag, so pc-relative evaluation applies to it later.
				value[index] = pc | 0x10000;
				return pc;
			}
			if (name.equals(symbolNames[index]))
				throw new ConverterException("Redefined Symbol");
			index++;
		}
		while (true);
	}
	
	/**
	 * Looks up a name after stripping colons and qualifying it, marks it defined and returns its
	 * 16-bit value; throws Undefined Symbol when absent. With preserve set, the lookup also
	 * updates the scope as add does.
	 */
	final int getSymbolValue(String name, boolean preserve) throws ConverterException
	{
		name = qualifyName(Assembler.stripLabelColons(name), preserve);
		int index = 0;
		
		while ((index < symbolNames.length) && (symbolNames[index] != null))
		{
			if (symbolNames[index].equals(name))
			{	
				symbolDefined[index] = true;
				return value[index] & 65535;
			}
			index++;
		}
		
		throw new ConverterException("Undefined Symbol");
	}
	
	/**
	 * Reports the defined flag of a name, or false when it isn't in the table; the scope is left
	 * unchanged.
	 */
	final boolean isDefined(String name)
	{
		name = qualifyName(Assembler.stripLabelColons(name), false);
		int size = symbolNames.length;
		int index = 0;
		
		while (index < size)
		{
			if (symbolNames[index] == null)
				return false;
			else if (symbolNames[index].equals(name))
				return symbolDefined[index];
			index++;
		}
		
		return false;
	}
	
	/**
	 * Writes every symbol, "$" included, one per line: the name, a colon for labels, padding tabs,
	 * then the value between a leading 0 and an H suffix.
	 */
	final void writeSymbolTable(BufferedWriter writer) throws IOException
	{
		if (writer == null)
			return;
		
		int index;
		index = 0;
		
		while ((index < symbolNames.length) && (symbolNames[index] != null))
		{
			int tabs = 0;
			
			if ( (value[index] > 65535))
			{
				writer.write((symbolNames[index]) + ":");
				// Tabs pad the name toward a 24-column field: the label "START:" gives (24-5-2)/8
				// = 2 tabs. Names long enough to make the count zero or negative get only the
				// single tab written before the value.
				tabs = (24 - ((symbolNames[index]).length())-2) / 8;
			}
			else
			{
				writer.write(symbolNames[index]);
				tabs = (24 - ((symbolNames[index]).length())-1) / 8;
			}	
			int tab = 0;
			
			while (tab < tabs)
			{
				writer.write("\t");
				tab++;
			}
			
			writer.write("\t0" + ByteUtil.toHex(value[index], 2) + "H\n");
			index++;
		}
	}
	
	/**
	 * Writes every symbol except "$" as value and name, four to a line, and ends a partial last
	 * line with a newline.
	 */
	final void writeSymbolList(BufferedWriter writer) throws IOException
	{
		if (writer == null)
			return;
		
		int sub = 0;
		int index;
		index = 1;
		
		while ((index < symbolNames.length) && (symbolNames[index] != null))
		{	
			writer.write(ByteUtil.toHex(value[index], 2) + " " + (symbolNames[index]) + "\t");
			// sub counts entries modulo 4, and reaching 0 ends the row.
			if ((sub = (sub + 1) & 3) == 0)
				writer.write("\n");
			index++;
		}
		
		if (sub != 0)
			writer.write("\n");
	}
	
	/**
	 * Loads symbols from a Windows-31J text file. Each tab-separated item holds four hex digits,
	 * one separator character, then the name. "1234 BUF" defines BUF as 0x1234 through define, as
	 * a plain symbol without the label flag.
	 */
	final void loadFile(File file) throws ConverterException
	{
		int counter = 0;
		String rawLine = "";
		String charset = "Windows-31J";
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset)))
		{
			while ((rawLine = reader.readLine()) != null)
			{
				counter++;
				if (rawLine.length() == 0)
					continue;
				StringTokenizer tokenizer = new StringTokenizer(rawLine, "\t");
				while (tokenizer.hasMoreTokens())
				{
					String item = tokenizer.nextToken();
					// Going through define means a repeated name must carry the same value, or
					// loading fails with Redefined Symbol.
					define(item.substring(5), new StringBuffer("0x").append(item.substring(0, 4)).toString());
				}
			}
		}
		catch (IOException exception)
		{
			// Errors are rethrown with the 1-based line number and the line text. counter is
			// incremented before the line is processed, so it names the failing line.
			String codeLine = new StringBuffer("Line(").append(counter).append(") : ").append(rawLine).toString();
			throw new ConverterException("Asm2Obj", exception, codeLine);
		}
		catch (ConverterException exception)
		{
			String message = new StringBuffer("Error : ").append(exception.getMessage()).toString();
			String codeLine = new StringBuffer().append(message).append("\nLine(").append(counter).append(") : ").append(rawLine).toString();
			throw new ConverterException("Asm2Obj", exception, codeLine);
		}
	}
	
	/**
	 * Registers a function whose last argument is the body and whose other arguments are parameter
	 * names. Name and parameter errors are held back and thrown only after the function is stored
	 * with the error flag set, so the name and arity are taken either way. A duplicate name and
	 * count throws Redefined Function at once and stores nothing.
	 */
	final void defineFunction(String name, String [] arguments) throws ConverterException
	{
		ConverterException exceptionObj = null;
		int index;
		
		if (name.startsWith("."))
			exceptionObj = new ConverterException("Invalid Func. Name");
		if (exceptionObj == null)
			if (isInvalidName(name))
				exceptionObj = new ConverterException("Invalid Func. Name");
		try
		{
			if (arguments.length == 0)
				throw new ConverterException("Syntax Error");
			// paramCount excludes the body: the arguments {"A","B","A+B"} give two parameters.
			int paramCount = arguments.length - 1;
			int i;
			
			for (i = 0; i < paramCount; ++i)
			{
				index = i + 1;
				String text = arguments[i];
				
				if (isInvalidName(text))
					throw new ConverterException("Invalid Parameter");
				// Each parameter is compared only with the ones after it, so every pair is checked
				// once.
				while (index < paramCount)
				{
					if (arguments[index].equals(text))
						throw new ConverterException("Duplicate Parameter");
					++index;
				}
			}
		}
		catch (ConverterException exception)
		{
			if (exceptionObj == null)
				exceptionObj = exception;
		}
		// The first null slot receives the new function; the array grows by 16 when every slot is
		// in use.
		int slot = 0;
		
		while (true)
		{
			if (slot == functions.length)
			{	
				MacroFunction [] old = functions;
				functions = new MacroFunction [functions.length + 16];
				System.arraycopy(old, 0, functions, 0, old.length);
			}
			
			if (functions[slot] == null)
				break;
			// Each stored function is checked with match against the name and parameter count; a
			// hit means Redefined Function.
			if (functions[slot].match(name, arguments.length - 1))
				throw new ConverterException("Redefined Function");
			++slot;
		}
		
		functions[slot] = new MacroFunction(name, arguments, exceptionObj != null);
		
		if (exceptionObj != null)
			throw exceptionObj;
	}
	
	/**
	 * Like evaluate, but an undefined symbol or function yields 0x1000000, above any 16-bit
	 * result, instead of an error. Every other error still propagates.
	 */
	final int evaluateOptional(String expression, int expectedPc, int mask) throws ConverterException
	{
		int result;
		
		try
		{
			result = evaluate(expression, expectedPc, mask);
		}
		catch (ConverterException exception)
		{
			String text = exception.getMessage();
			if (((text != "Undefined Symbol") && (text != "Undefined Function")))
				throw exception;
			
			// placeholder for a value that refers to a symbol or function not defined yet
			result = 0x1000000;
		}
		
		return result;
	}
	
	/**
	 * expectedPc is passed on to parseFormula and mask is applied to the result. String results
	 * are rejected.
	 */
	final int evaluate(String expression, int expectedPc, int mask) throws ConverterException
	{
		// Fills the shared state list, whose value and label are read right after, before another
		// evaluation can replace them. With mask 255, a result of -1 comes back as 255.
		parseFormula(state, expression, expectedPc);
		
		if (state.hasLabel())
			throw new ConverterException("Type Mismatch");
		
		return state.value & mask;
	}
	
	/**
	 * Requires a non-empty string result: a number gives Type Mismatch and "" gives Null String.
	 */
	final String getString(String expressionText) throws ConverterException
	{
		parseFormula(state, expressionText, -1);
		
		if (state.hasLabel())
		{
			String value = state.label;
			
			if (value.length() == 0)
				throw new ConverterException("Null String");
			else
				return value;
		}
		
		throw new ConverterException("Type Mismatch");
	}
	
	/**
	 * Accepts either type: a string result is returned as is, the empty string included, and a
	 * number becomes text through EntryList.toCharString.
	 */
	final String evaluateString(String content) throws ConverterException
	{
		parseFormula(state, content, -1);
		
		if (state.hasLabel())
		{
			String value = state.label;
			
			if (value.length() == 0)
				return "";
			else
				return value;
		}
		
		return state.toCharString();
	}
	
	/**
	 * Same as evaluateArray, but an undefined symbol or function yields the shared one-element
	 * undefined array.
	 */
	final int[] evaluateToArray(String expressionText) throws ConverterException
	{
		try
		{
			return evaluateArray(expressionText);
		}
		catch (ConverterException exception)
		{
			String key = exception.getMessage();
			if ((key != "Undefined Symbol") && (key != "Undefined Function"))
				throw exception;
			else
				return ExpressionEvaluator.undefined;
		}
	}
	
	/**
	 * Turns an expression into values. Each character of a string goes through Assembler.charValue
	 * with inputTable, and a number becomes one element masked to 16 bits. An empty string is
	 * rejected.
	 */
	final int[] evaluateArray(String sourceLine) throws ConverterException
	{
		parseFormula(state, sourceLine, -1);
		
		if (state.hasLabel())
		{	
			String text = state.label;
			int length = text.length();
			
			if (length == 0)
				throw new ConverterException("Null String");
			
			int [] array = new int [length];
			
			for (int i = 0; i < length; ++i)
				array[i] = Assembler.charValue(text, i, inputTable);
			
			return array;
		}
		else
		{
			return new int [] {state.value & 65535};
		}
	}
	
	/**
	 * Builds error text from an expression. A non-empty string gives the text plus "User-Defined
	 * Error", a non-zero number gives one "ErrorCode=" entry, and zero returns null.
	 */
	final String [] getErrorInfo(String expressionText) throws ConverterException
	{
		parseFormula(state, expressionText, -1);
		
		if (state.hasLabel())
		{
			String value = state.label;
			
			if (value.length() == 0)
				throw new ConverterException("Null String");
			
			return new String[] {
				value, "User-Defined Error"
			};
		}
		else if (state.value != 0)
		{	
			return new String [] {
				(new StringBuffer().append("ErrorCode=").append(state.value).toString())
			};
		}
		
		return null;
	}
	
	/**
	 * Tokenizes expressionText into list and evaluates it. Operators are tried first at each
	 * position. Text matching none runs to the next operator character or blank and becomes an
	 * operand, and its first characters pick its kind.
	 */
	private void parseFormula(EntryList list, String expressionText, int expectedPc) throws ConverterException
	{	
		int i = 0;
		// Resetting size reuses the list's arrays and discards whatever was parsed into it before.
		list.size = 0;
		
		int size = expressionText.length();
		
		while (i < size)
		{	
			char token = expressionText.charAt(i);
			
			if (" \t".indexOf(token) != -1)
			{
				i++;
				continue;
			}
			
			int index = 0;
			
			while (true)
			{
				// No operator matched here, so an operand starts at i.
				if (index >= operatorTokens.length)
				{
					int startIndex = i;
					i = Assembler.findOperandEnd(expressionText, startIndex, size, "()~!*/%+-&^|<>=?: \t");
					
					if (i == startIndex)
						throw new ConverterException("Invalid Formula");
					
					int codeLength = i - startIndex;
					
					// X'1F' form: the text between the quotes is read as hex, giving 31. More than
					// three characters are required, so X'' is not taken.
					if ((( (token == 'X') || (token == 'x')) && (codeLength > 3)) &&
						( expressionText.charAt(startIndex + 1) == '\'') &&  (expressionText.charAt(i - 1) == '\''))
					{
						list.addKind(parseNumber("0X" + expressionText.substring(startIndex+2, i-1).toUpperCase()));
						break;
					}
					else if (Assembler.isQuotedString(expressionText, startIndex, i))
					{
						// A quoted single character becomes its number through charValue. Longer
						// strings, and the empty string, are stored as kind 0 with the text
						// between the quotes.
						if (codeLength == 3)
							list.addKind(Assembler.charValue(expressionText, startIndex + 1, inputTable));
						else
						{
							String stringVal = expressionText.substring(startIndex+1, i-1);
							if (list.size == list.kinds.length)
								list.grow();
							list.kinds[list.size] = 0;
							list.texts[list.size++] = stringVal;
						}
						break;
					}
					// a '%' at the start or after an operator begins a binary literal instead of a modulo
					boolean operandStarted = false;
					
					// The previous entry must be the first in the list or an operator code above
					// 0x100000, which excludes ')'. So "%101" becomes 5, while "A %101" and
					// "(1)%101" keep the modulo.
					if (list.size > 0 && list.kinds[list.size - 1] == 0x300002)
					{
						if ((list.size == 1) || (list.kinds[list.size - 2] > 0x100000))
							operandStarted = true;
					}
					
					if (operandStarted && ("01".indexOf(token) >= 0))
					{	
						// The literal is re-read from the character before startIndex so it
						// includes the '%'. It replaces the operator entry rather than adding a
						// new one.
						int kind = parseNumber(expressionText.substring(startIndex-1, i).toUpperCase());
						list.kinds[list.size - 1] = kind;
					}
					else if ("0123456789".indexOf(token) >= 0)
						list.addKind(parseNumber(expressionText.substring(startIndex, i).toUpperCase()));
					else if (((( token == '$') && (codeLength > 1) && "0123456789ABCDEFabcdef".indexOf(expressionText.charAt(startIndex+1)) >= 0)))
						list.addKind(parseNumber(expressionText.substring(startIndex, i).toUpperCase()));
					else if (((( token == '@') && (codeLength > 1) && "01234567".indexOf(expressionText.charAt(startIndex+1)) >= 0)))
						list.addKind(parseNumber(expressionText.substring(startIndex, i).toUpperCase()));
					else
					{
						// a name followed by a parenthesised argument list is a function call
						int callEnd = startIndex;
						// Blanks between the name and '(' are allowed. The group must end in ')'
						// to count as a call, and i then skips the whole argument list so its
						// contents are not tokenized here.
						if (i != size)
						{
							int open = Assembler.skipChars(expressionText, i, size, " \t");
							if ((open != size) && (expressionText.charAt(open) == '('))
							{
								int close = Assembler.findGroupEnd(expressionText, open + 1, size);
								if ((close != open) && (expressionText.charAt(close - 1) == ')'))
									callEnd = close;
							}
						}
						if (callEnd > i)
						{
							i = callEnd;
							list.addEntry(0x20000, expressionText.substring(startIndex, i));
						}
						else
							list.addEntry(0x10000, expressionText.substring(startIndex, i));
					}
					break;
				}
				
				if ((expressionText.startsWith(operatorTokens[index], i)))
				{
					list.addKind(operatorCodes[index]);
					i += operatorTokens[index].length();
					break;
				}
				
				index++;
			}
		}
		// The end marker's level is 0xFF, which matches no operator level, so every loop in
		// parseBinary stops on it.
		list.addKind(0xFF0000);
		
		i = parseBinary(list, 0, 13, expectedPc);
		
		// Parsing must stop exactly at the end marker; leftovers such as the second operand in "1
		// 2" make the formula invalid.
		if ((list.kinds[i]) != 0xFF0000)
			throw new ConverterException("Invalid Formula");
	}
	
	/**
	 * Evaluates entries from index at the given precedence level and returns the index of the
	 * first entry not consumed. The result is left in entryList.value, or in entryList.label for a
	 * string. Levels: 13 ?:, 12 ||, 11 &&, 10 |, 9 ^, 8 &, 7 == !=, 6 comparisons, 5 shifts, 4 +
	 * -, 3 * / %, 2 unary, 1 operands and parentheses.
	 */
	private int parseBinary(EntryList entryList, int index, int operatorLevel, int expectedPc) throws ConverterException
	{
		int next, leftValue;
		
		if (operatorLevel == 1)
		{		
			if ((entryList.kinds[index] & 0x00F00000) == 0x100000)
			{
				operatorLevel = entryList.kinds[index];
				// '(' has an odd code and ')' the even code one below. A ')' in operand position
				// is an error, and after the inner expression the entry must be the matching ')'.
				if ((operatorLevel & 1) != 1)
					throw new ConverterException("Invalid Formula: '('");
				index = parseBinary(entryList, index + 1, 13, expectedPc);
				if (entryList.kindIs(index, operatorLevel - 1))
					return index + 1;
				throw new ConverterException("Invalid Formula: ')'");
			} 
			else if ((entryList.kinds[index]) < 0x10000)
			{
				// Literal: a number stored as its own kind, or kind 0 carrying a string.
				entryList.setValue(entryList.kinds[index], entryList.texts[index]);
				return index + 1;
			} 
			else if (entryList.kinds[index] == 0x10000)
			{
				String symbolName = qualifyName(entryList.texts[index], false);
				int i = 0;
				while (true)
				{
					if ((i >= symbolNames.length) || (symbolNames[i] == null))
						throw new ConverterException("Undefined Symbol");
					if (symbolNames[i].equals(symbolName))
						break;
					++i;
				}
				// With expectedPc -1, every symbol reads as its plain 16-bit value.
				if (expectedPc == -1)
				{			
					entryList.setValue(value[i] & 65535, null);
				}
				else
				{
					// With a positive expectedPc, labels become 16-bit offsets from it: label
					// 0x1010 with expectedPc 0x1002 gives 0x000E, and label 0x1000 gives 0xFFFE.
					// Plain constants, and an expectedPc of 0, stay absolute.
					if ((value[i] > 65535) && (expectedPc > 0))
						entryList.setValue((value[i] & 65535) - expectedPc & 65535, null);
					else
						entryList.setValue(value[i] & 65535, null);
				}
				return index + 1;
			} 
			else if (entryList.kinds [index] == 0x20000)
			{		
				// A fresh list is needed because evaluateCall parses the arguments and the
				// expanded body with parseFormula, which resets its list. Using entryList would
				// destroy the tokens still to be read.
				EntryList argList = new EntryList();
				evaluateCall(argList, entryList.texts[index], expectedPc);
				entryList.value = argList.value;
				entryList.label = argList.label;
				return index + 1;
			}
			else
				throw new ConverterException("Invalid Formula");
		}
		
		// Unary operators recurse at the same level, so they nest: "-~1" gives 2. Each accepts
		// only numbers, and unary + only checks the type.
		if (operatorLevel == 2)
		{
			switch (entryList.kinds[index])
			{
				case 0x200000:
					index = parseBinary(entryList, index + 1, operatorLevel, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					entryList.value = ~entryList.value;
					return index;
					
				case 0x200001:	
					index = parseBinary(entryList, index + 1, operatorLevel, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					// Truth is 255 and falsehood 0, here and in every comparison and logical
					// operator below.
					entryList.value = (entryList.value == 0) ? 255 : 0;
					return index;
					
				case 0x400000:
					index = parseBinary(entryList, index + 1, operatorLevel, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					return index;
					
				case 0x400001:	
					index = parseBinary(entryList, index + 1, operatorLevel, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					entryList.value = -entryList.value;
					return index;
					
				default:
					break;
			}
		}
		
		// The left operand is parsed one level lower, and next points at the entry after it.
		next = parseBinary(entryList, index, operatorLevel - 1, expectedPc);
		leftValue = entryList.value;
		String text = entryList.label;
		
		if (operatorLevel == 13)
		{	
			int condition = entryList.kinds[next];
			
			if (condition == 0xD00000)
			{
				if (text != null)
					throw new ConverterException("Type Mismatch");
				
				// A zero condition skips the true branch without evaluating it, so undefined
				// symbols there raise no error; a non-zero condition evaluates it and skips the
				// false branch. Both branches parse at level 13, so ?: nests to the right.
				if (leftValue == 0)
					index = skipOperands(entryList, next + 1, 13);
				else
					index = parseBinary(entryList, next + 1, 13, expectedPc);
				if (!entryList.kindIs(index, 0xD00001))
					throw new ConverterException("Invalid Formula: ':'");
				
				if (leftValue == 0)
					return parseBinary(entryList, index + 1, 13, expectedPc);
				else
					return skipOperands(entryList, index + 1, 13);
				
			}
			else if (condition == 0xD00001) {return next;}
		}
		
		entryList.promoteKind(next, 0x200001, 0xA00000);
		
		// Loops while the entry at next is an operator of this level, so operators of one level
		// associate to the left. Anything else, including the end marker, is left for the caller.
		while ((entryList.kinds[next] >>> 20) == operatorLevel)
		{
			int opCode = entryList.kinds[next];
			
			switch (opCode)
			{
				case 0x300000:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					leftValue *= entryList.value;
					break;
					
				case 0x300001:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					if (entryList.isZero())
						throw new ConverterException("Division by Zero");
					// Java integer division truncates toward zero, so -7/2 gives -3.
					leftValue /= entryList.value;
					break;
					
				case 0x300002:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					if (entryList.isZero())
						throw new ConverterException("Division by Zero");
					leftValue %= entryList.value;
					break;
					
				case 0x400000:
					// + adds two numbers but concatenates as soon as either side is a string. A
					// numeric left side becomes one character through toChar and a numeric right
					// side goes through toCharString, so 65+"BC" gives "ABC".
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if ((text == null) && (!entryList.hasLabel()))
						leftValue += entryList.value;
					else if (text == null)
						text = new StringBuffer().append(toChar(leftValue)).append(entryList.label).toString();
					else if (!entryList.hasLabel())
						text = new StringBuffer().append(text).append(entryList.toCharString()).toString();
					else
						text = new StringBuffer().append(text).append(entryList.label).toString();
					break;
					
				case 0x400001:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					leftValue -= entryList.value;
					break;
					
				case 0x500000:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					// Counts of 32 or more are handled here because Java uses only the low five
					// bits of a shift count: 1<<32 would give 1, but here gives 0, and >> fills
					// with the sign.
					if (entryList.value < 32)
						leftValue <<= entryList.value;
					else
						leftValue = 0;
					break;
					
				case 0x500001:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					if (entryList.value < 32)
						leftValue >>= entryList.value;
					else
						leftValue = (leftValue < 0) ? -1 : 0;
					break;
					
				case 0x600000:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					// Comparisons use signed int values before any mask, so -1 < 0 gives 255.
					leftValue = (leftValue <= entryList.value) ? 255 : 0;
					break;
					
				case 0x600001:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					leftValue = (leftValue < entryList.value) ? 255 : 0;
					break;
					
				case 0x600002:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					leftValue = (leftValue >= entryList.value) ? 255 : 0;
					break;
					
				case 0x600003:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					leftValue = (leftValue > entryList.value) ? 255 : 0;
					break;
					
				// == also compares strings, turning a number on either side into a one-character
				// string first. text is cleared afterwards, so the result is a number.
				case 0x700000:
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if ((text == null) && (!entryList.hasLabel()))
						leftValue = (leftValue == entryList.value) ? 255 : 0;
					else if (text == null)
						leftValue = (entryList.label.equals(toChar(leftValue))) ? 255 : 0;
					else if (!entryList.hasLabel())
						leftValue = (text.equals(entryList.toCharString())) ? 255 : 0;
					else
						leftValue = (entryList.label.equals(text)) ? 255 : 0;
					text = null;
					break;
					
				case 0x700001:
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if ((text == null) && (!entryList.hasLabel()))
						leftValue = (leftValue != entryList.value) ? 255 : 0;
					else if (text == null)
						leftValue = (entryList.label.equals(toChar(leftValue))) ? 0 : 255;
					else if (!entryList.hasLabel())
						leftValue = (text.equals(entryList.toCharString())) ? 0 : 255;
					else
						leftValue = (entryList.label.equals(text)) ? 0 : 255;
					text = null;
					break;
					
				// & is bitwise AND for two numbers but concatenates exactly like + once either
				// side is a string.
				case 0x800000:
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if ((text == null) && (!entryList.hasLabel()))
						leftValue &= entryList.value;
					else if (text == null)
						text = new StringBuffer().append(toChar(leftValue)).append(entryList.label).toString();
					else if (!entryList.hasLabel())
						text = new StringBuffer().append(text).append(entryList.toCharString()).toString();
					else
						text = new StringBuffer().append(text).append(entryList.label).toString();
					break;
					
				case 0x900000:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					leftValue ^= entryList.value;
					break;
					
				case 0xA00000:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
					if (entryList.hasLabel())
						throw new ConverterException("Type Mismatch");
					leftValue |= entryList.value;
					break;
					
				case 0xB00000:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					// When the left side is zero the right operand is only skipped, not evaluated,
					// and the result is 0. Otherwise the result is 255 if the right side is
					// non-zero.
					if (leftValue == 0)
					{	
						next = skipOperands(entryList, next + 1, operatorLevel - 1);
						leftValue = 0;
					}
					else
					{
						next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
						if (entryList.hasLabel())
							throw new ConverterException("Type Mismatch");
						leftValue = (entryList.value != 0) ? 255 : 0;
					}
					break;
					
				case 0xC00000:
					if (text != null)
						throw new ConverterException("Type Mismatch");
					// A non-zero left side skips the right operand and gives 255. Otherwise the
					// right side decides.
					if (leftValue != 0)
					{	
						next = skipOperands(entryList, next + 1, operatorLevel - 1);
						leftValue = 255;
					}
					else
					{
						next = parseBinary(entryList, next + 1, operatorLevel - 1, expectedPc);
						if (entryList.hasLabel())
							throw new ConverterException("Type Mismatch");
						leftValue = (entryList.value != 0) ? 255 : 0;
					}
					break;
					
				default:
					throw new ConverterException("Invalid Formula");
			}
		}
		
		// Stores the combined result, where the caller one level up reads it.
		entryList.setValue(leftValue, text);
		return next;
	}
	
	/**
	 * Walks the same grammar as parseBinary without evaluating anything, returning the index after
	 * the skipped expression. Names and calls pass unresolved, which lets untaken ?:, && and ||
	 * branches contain undefined symbols. Syntax errors are still reported.
	 */
	private static final int skipOperands(EntryList entryList, int index, int operatorLevel) throws ConverterException
	{
		int result;
		int condition;
		
		if (operatorLevel == 1)
		{
			if ((entryList.kinds[index] & 0x00F00000) == 0x100000)
			{
				operatorLevel = entryList.kinds[index];
				if ((operatorLevel & 1) != 1)
					throw new ConverterException("Invalid Formula: '('");
				index = skipOperands(entryList, index + 1, 13);
				if (entryList.kindIs(index, operatorLevel - 1))
					return index + 1;
				throw new ConverterException("Invalid Formula: ')'");
			} 
			else if ((entryList.kinds[index]) < 0x100000)
				return index + 1;
			else
				throw new ConverterException("Invalid Formula");
		}
		
		if (operatorLevel == 2)
		{	
			switch (entryList.kinds[index])
			{
				case 0x200000:
				case 0x200001:
				case 0x400000:
				case 0x400001:	
					return skipOperands(entryList, index + 1, operatorLevel);
			}
		}
		
		// Same left operand, ?: handling and operator loop as parseBinary, minus the type and
		// value checks.
		result = skipOperands(entryList, index, operatorLevel - 1);
		condition = entryList.kinds[result];
		
		if (operatorLevel == 13)
		{
			if (condition == 0xD00000)
			{
				index = skipOperands(entryList, result + 1, 13);
				if (!entryList.kindIs(index, 0xD00001))
					throw new ConverterException("Invalid Formula: ':'");
				return skipOperands(entryList, index + 1, 13);
			}
			else if (condition == 0xD00001) {return result;}
		}
		
		entryList.promoteKind(result, 0x200001, 0xA00000);
		
		while ((entryList.kinds[result] >>> 20) == operatorLevel)
		{	
			int opCode = entryList.kinds[result];
			index = skipOperands(entryList, result + 1, operatorLevel - 1);
			// A '~' or '!' after an operand at level 2 is rejected, matching parseBinary's default
			// case.
			if ((opCode & 0x00F00000) == 0x200000)
				throw new ConverterException("Invalid Formula");
			result = index;
		}
		
		return result;
	}
	
	/**
	 * Evaluates call text such as "F(1, X+2)": splits the arguments, finds the function by name
	 * and argument count, evaluates each argument and writes it back as source text. The expanded
	 * body is then parsed into entryList.
	 */
	private void evaluateCall(EntryList entryList, String input, int expectedPc) throws ConverterException
	{	
		String [] args;
		int i, index;
		int start = 0;
		// close indexes the closing ')', which parseFormula guarantees, so argument scanning
		// stops before it.
		int close = input.length() - 1;
		// The name is the trimmed text before the first '(', and end then moves just past it.
		int end = input.indexOf('(');
		String functionName = Assembler.substringTrimmed(input, 0, end);
		end = end + 1;
		args = new String [16];
		i = 0;
		
		while (end < close)
		{
			// After the first argument, end rests on the separator, so scanning resumes one
			// character later. Arguments end at ',' or ';'.
			start = Assembler.skipChars(input, (i == 0) ? end : end+1, close, " \t");
			end = Assembler.findOperandEnd(input, start, close, ",;");
			
			if (i == args.length)
				args = ByteUtil.growStrings(args, 16);
			
			if ( (end != start))
				args[i++] = Assembler.substringTrimmed(input, start, end);
			else
			{
				// An empty argument stands for 0: "F(,3)" gives "0" and "3". An empty slot not
				// followed by ',' ends the list, and "F()" has no arguments because the loop never
				// runs.
				args[i++] = "0";
				
				if ((input.charAt(start) != ','))
					break;
			}
		}
		
		int argsCount = i;
		index = -1;
		
		int slot = 0;
		
		// The first function matching name and count wins; a null slot or the array end means
		// Undefined Function.
		for (; slot < functions.length; ++slot)
			if ( (functions[slot] == null))
				break;
			else if (functions[slot].match(functionName, argsCount))
			{
				index = slot;
				break;
			}
		
		if (index == -1)
			throw new ConverterException("Undefined Function");
		
		String [] argValues = new String [i];
		
		for (i = 0; i < argValues.length; ++i)
		{	
			// Each argument is evaluated once, with the caller's expectedPc, before the body is
			// expanded, and numbers are passed as decimal text.
			parseFormula(entryList, args[i], expectedPc);
			
			if (entryList.label == null)
				argValues[i] = new StringBuffer().append(entryList.value).toString();
			else
			{	
				String text = entryList.label;
				
				// Strings are rewritten as literals that parse back to the same string. A single
				// character is joined to an empty string with &, because a quoted single character
				// would parse as a number. Longer strings are wrapped in whichever quote they
				// don't contain.
				if (text.length() == 1)
					argValues[i] = new StringBuffer("(\"\"&").append(Assembler.quoteChar(text.charAt(0))).append(")").toString();
				else if (text.indexOf('\"') == -1)
					argValues[i] = new StringBuffer("\"").append(text).append('\"').toString();
				else if (text.indexOf('\'') == -1)
					argValues[i] = new StringBuffer("\'").append(text).append('\'').toString();
				else
				{
					// A string holding both quote kinds is built piece by piece with &. Each quote
					// is written as its hex code, since no quoting could hold it.
					StringBuffer buffer = new StringBuffer();
					buffer.append("(\"\"");
					
					for (int j = 0; j < text.length(); ++j)
					{
						char item = text.charAt(j);
						
						if (item == '\"')
							buffer.append("&$22");
						else if (item == '\'')
							buffer.append("&$27");
						else
							buffer.append("&\'").append(item).append('\'');
					}
					
					buffer.append(')');
					argValues[i] = buffer.toString();
				}
			}
		}
		
		// The expanded body is parsed into entryList, whose value and label parseBinary then
		// copies into the caller's list.
		parseFormula(entryList, functions[index].expand(argValues), expectedPc);
	}
}
