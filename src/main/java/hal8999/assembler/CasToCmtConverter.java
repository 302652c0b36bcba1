/*
 * Reads a tab-separated cas script line by line and writes one CMT file for each *OBJ directive,
 * filled with the records named on the lines that follow it. convertCasFile opens the script,
 * hands the reader to convertLines and turns any failure into a ConverterException tied to the
 * script file. convertLines keeps the current source and output directories, the open T88Writer
 * and its target file as local state. The writer is flushed through CmtConverter.writeCmt when
 * *OUT or a new *OBJ starts, and once more in a finally block. Each record line is dispatched by
 * directive or by file extension to a converter that appends to that writer.
 */
package hal8999.assembler;

import hal8999.bas.BasFileUtil;
import hal8999.bas.CmtConverter;
import hal8999.bas.IplEncoder;
import hal8999.bas.N80Loader;
import hal8999.bas.T88Reader;
import hal8999.bas.T88Writer;
import hal8999.converter.FileConverter;
import hal8999.converter.SectorDrive;
import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Builds CMT files from the records listed in a cas script.
 */
public final class CasToCmtConverter
{
	/**
	 * Name and version strings for the script converter and the utilities it combines; nothing in
	 * this class reads them.
	 */
	public static final String[] VERSIONS = new String[] {
		"Cas2Cmt : Version 6.5.5",
		"IplUtil : Version 6.1.0",
		"BinUtil : Version 6.0.2",
		"BasUtil : Version 6.1.2",
		"CmuUtil : Version 1.0.1",
		"N80Util : Version 6.0.0",
		"Tk8Util : Version 6.0.0",
		"T88Util : Version 6.3.1",
		"CmtUtil : Version 6.6.2",
		"DatUtil : Version 6.0.1"
	};

	public static String convertCasFile(File casFile)
		throws ConverterException
	{
		// File.length() is 0 both for an empty file and for one that does not exist, so one check
		// covers both cases named in the message.
		if (casFile.length() == 0)
		{
			throw new ConverterException("Cas2Cmt", "No Data / File Not Found", casFile);
		}
		// Relative *SRC and *OUT paths in the script are resolved against the script's own
		// directory.
		String baseDirectory = casFile.getParent();

		BufferedReader fileReader = null;

		try
		{
			fileReader = ByteUtil.openReader(casFile);

			convertLines(fileReader, baseDirectory);
		}
		catch (IOException ioe)
		{
			throw new ConverterException("Cas2Cmt", ioe, casFile);
		}
		catch (ConverterException ce)
		{
			// Re-wrapping attaches the script file to an error already raised inside convertLines.
			throw new ConverterException(ce, casFile);
		}
		finally
		{
			// The reader is closed even when conversion fails, and a close failure is only logged
			// so it cannot replace the conversion's own exception.
			if (fileReader != null)
			{
				try
				{
					fileReader.close();
				}
				catch (IOException ioe)
				{
					ByteUtil.logError("Cas2Cmt", ioe);
				}
			}
		}

		return null;
	}

//----------------- implementation

	private static String convertLines(BufferedReader fileReader, String baseDirectory)
		throws ConverterException
	{
		// Holds the text each record converter returns; it is printed after that record's name.
		String result = null;

		StringTokenizer line;
		int lineNumber = 0;

		String currentTok;
		File dataFile = null;
		String outDirectory = baseDirectory;
		File objectFile = null;
		T88Writer destFile = null;
		String sourceDirectory = baseDirectory;
		// Stays 0 until the first record of the current object has been printed, so the " + "
		// separator appears only between records.
		int recordNumber = 0;
		String title = null;
		int recordType;
		String readLine = "";

		try
		{
			ByteUtil.print("\n-----------------------------------------------");

			while ((readLine = fileReader.readLine()) != null)
			{
				lineNumber++;
				if (readLine.length() == 0) continue;

				// Fields are split on tabs only, so a file name or option may contain spaces; runs
				// of tabs act as one separator because StringTokenizer skips empty tokens.
				line = new StringTokenizer(readLine, "\t");
				if (!line.hasMoreTokens()) continue;

				currentTok = line.nextToken();
				// A first field starting with // or ## marks the whole line as a comment.
				if (currentTok.startsWith("//")) continue;
				if (currentTok.startsWith("##")) continue;

				if (currentTok.equals("*SRC"))
				{
					if (line.hasMoreTokens())
					{
						currentTok = line.nextToken();

						if (!currentTok.startsWith("//"))
						{
							// Later record lines resolve their files against this directory;
							// without *SRC it stays the script's directory.
							sourceDirectory = ByteUtil.resolvePath(baseDirectory, currentTok);
						}
					}
				}
				else if (currentTok.equals("*TITLE"))
				{
					// the title is not used here
				}
				else if (currentTok.equals("*OUT"))
				{
					if (line.hasMoreTokens())
					{
						currentTok = line.nextToken();

						if (!currentTok.startsWith("//"))
						{
							outDirectory = ByteUtil.resolvePath(baseDirectory, currentTok);
							ByteUtil.print(new StringBuffer("\n => ").append(outDirectory).toString());
							// mkdirs returns true only when it actually created a directory, so
							// the note is printed just in that case.
							if (new File(outDirectory).mkdirs())
							{
								ByteUtil.print(" ...make Dir(s)");
							}
							// The pending output is saved first; record lines are ignored until the
							// next *OBJ.
							if (destFile != null)
							{
								CmtConverter.writeCmt(objectFile, destFile);
								destFile = null;
							}
							objectFile = null;
						}
					}
				}
				else if (currentTok.equals("*OBJ"))
				{
					if (line.hasMoreTokens())
					{
						currentTok = line.nextToken();

						if (!currentTok.startsWith("//"))
						{
							// Starting a new object writes the previous one out first, so
							// consecutive *OBJ lines each produce their own file.
							if (destFile != null)
							{
								CmtConverter.writeCmt(objectFile, destFile);
								destFile = null;
							}

							ByteUtil.print("\n");
							// Names shorter than 8 characters get an extra tab so the arrows line
							// up in the log.
							if (currentTok.length() < 8)
							{
								ByteUtil.print(new StringBuffer().append(currentTok).append("\t\t<= ").toString());
							}
							else
							{
								ByteUtil.print(new StringBuffer().append(currentTok).append("\t<= ").toString());
							}
							// The object file goes into the current *OUT directory, not the source
							// directory.
							objectFile = ByteUtil.resolveFile(outDirectory, currentTok);
							destFile = new T88Writer();
							destFile.addTitle("");
							// Restarts the " + " separator for the new object's record list.
							recordNumber = 0;
						}
					}
				}
				else if (objectFile != null)
				{
					// Record lines are taken only while an object is open; %% lines inside it are
					// skipped.
					if (currentTok.startsWith("%%"))
					{
						continue;
					}

					if (currentTok.startsWith("*"))
					{
						// An explicit directive picks the record type, and any other starred word
						// skips the line. Example: *BAS<tab>game.bas gives type 31 with game.bas
						// resolved in the source directory, while *IPL<tab>LOADER makes LOADER the
						// IPL title.
						if (currentTok.equals("*IPL"))			recordType = 20;
						else if (currentTok.equals("*BIN"))		recordType = 30;
						else if (currentTok.equals("*BAS"))		recordType = 31;
						else if (currentTok.equals("*CMU"))		recordType = 32;
						else if (currentTok.equals("*N80"))		recordType = 33;
						else if (currentTok.equals("*TK8"))		recordType = 34;
						else if (currentTok.equals("*T88"))		recordType = 35;
						else if (currentTok.equals("*CMT"))		recordType = 36;
						else continue;

						if (recordType >= 20)
						{
							if (!line.hasMoreTokens()) continue;

							currentTok = line.nextToken();
							if (currentTok.startsWith("//")) continue;

							if (recordType == 20)
							{
								title = currentTok;
							}
							else if (recordType < 40)
							{
								dataFile = ByteUtil.resolveFile(sourceDirectory, currentTok);
							}
						}
					}
					else
					{
						String currentTokLC;

						// Without a directive, the type comes from the file extension, compared
						// case-insensitively; any other extension is treated as raw CMT data (type
						// 36).
						currentTokLC = currentTok.toLowerCase();
						if (currentTokLC.endsWith(".bin"))
						{
							recordType = 30;
						}
						else if (currentTokLC.endsWith(".bas"))
						{
							recordType = 31;
						}
						else if (currentTokLC.endsWith(".cmu"))
						{
							recordType = 32;
						}
						else if (currentTokLC.endsWith(".n80"))
						{
							recordType = 33;
						}
						else if (currentTokLC.endsWith(".tk8"))
						{
							recordType = 34;
						}
						else if (currentTokLC.endsWith(".t88"))
						{
							recordType = 35;
						}
						else
						{
							recordType = 36;
						}

						dataFile = ByteUtil.resolveFile(sourceDirectory, currentTok);
					}

					if (recordNumber != 0)
					{
						ByteUtil.print(" + ");
					}
					// IPL records print nothing here, because their token is a title rather than a
					// file name.
					if (recordType >= 30)
					{
						ByteUtil.print(currentTok);
					}

					long intParam1;
					long intParam2;
					int intParam3;
					String stringParam;

					switch (recordType)
					{
						case 20/* casIPL */:
							// Options after the title: -nsr selects mode 1, -n88 selects mode 2,
							// and neither leaves 0; a later option overrides an earlier one.
							intParam1 = 0;
							while (line.hasMoreTokens())
							{
								currentTok = line.nextToken();
								if (currentTok.startsWith("//")) break;

								if (currentTok.equals("-nsr"))
								{
									intParam1 = 1;
								}
								else if (currentTok.equals("-n88"))
								{
									intParam1 = 2;
								}
							}
							result = IplEncoder.encode(destFile, title, (int)intParam1);
							break;

						case 30/* casBIN */:
							// -1 marks a value that was not given. name= and address=/addr= are
							// keyed; the first bare number is the start and the second is the end,
							// stored plus one. Example: 0x8000 0x8FFF gives 0x8000 and 0x9000, and
							// any further numbers are ignored.
							intParam1 = -1;
							intParam2 = -1;
							intParam3 = -1;
							stringParam = null;
							while (line.hasMoreTokens())
							{
								currentTok = line.nextToken();
								if (currentTok.startsWith("//")) break;

								if (currentTok.startsWith("name="))
								{
									stringParam = currentTok.substring(5);
								}
								else if (currentTok.startsWith("address="))
								{
									intParam3 = ByteUtil.getInt(currentTok);
								}
								else if (currentTok.startsWith("addr="))
								{
									intParam3 = ByteUtil.getInt(currentTok);
								}
								else if (intParam1 == -1)
								{
									// Long.decode accepts decimal, 0x or # hex, and leading-0
									// octal; a malformed number raises NumberFormatException,
									// which is reported below together with the script line.
									intParam1 = Long.decode(currentTok).longValue();
								}
								else if (intParam2 == -1)
								{
									intParam2 = Long.decode(currentTok).longValue() + 1;
								}
							}
							result = FileConverter.exportBin(destFile, dataFile, intParam1, intParam2, intParam3, stringParam);
							break;

						case 31/* casBAS */:
							intParam1 = -1;
							// -all sets the flag passed as the last argument; every bare number
							// overwrites intParam1, so the last one given wins.
							intParam2 = 0;
							stringParam = null;
							intParam3 = -1;
							while (line.hasMoreTokens())
							{
								currentTok = line.nextToken();
								if (currentTok.startsWith("//")) break;

								if (currentTok.equals("-all"))
								{
									intParam2 = 1;
								}
								else if (currentTok.startsWith("name="))
								{
									stringParam = currentTok.substring(5);
								}
								else if (currentTok.startsWith("rem="))
								{
									intParam3 = ByteUtil.getInt(currentTok);
								}
								else
								{
									intParam1 = Long.decode(currentTok).longValue();
								}
							}
							result = BasFileUtil.convertFile(destFile, dataFile, intParam1, stringParam, intParam3, (intParam2 != 0));
							break;

						case 32/* casCMU */:
							// Uses the same positional start/end rule as BIN, with the end stored
							// one past the given value.
							intParam1 = -1;
							intParam2 = -1;
							stringParam = null;
							while (line.hasMoreTokens())
							{
								currentTok = line.nextToken();
								if (currentTok.startsWith("//")) break;

								if (currentTok.startsWith("name="))
								{
									stringParam = currentTok.substring(5);
								}
								else if (intParam1 == -1)
								{
									intParam1 = Long.decode(currentTok).longValue();
								}
								else if (intParam2 == -1)
								{
									intParam2 = Long.decode(currentTok).longValue() + 1;
								}
							}
							result = SectorDrive.saveCmu(destFile, dataFile, intParam1, intParam2, stringParam);
							break;

						case 33/* casN80 */:
							result = N80Loader.load(destFile, dataFile);
							break;

						case 34/* casTK8 */:
							result = FileConverter.exportTk8(destFile, dataFile);
							break;

						case 35/* casT88 */:
							// Takes up to two positional values, start and end; the end is read
							// only when a start was given, and a // token stops parsing.
							intParam1 = -1;
							intParam2 = -1;
							if (line.hasMoreTokens())
							{
								currentTok = line.nextToken();
								if (!currentTok.startsWith("//"))
								{
									intParam1 = Long.decode(currentTok).longValue();

									if (line.hasMoreTokens())
									{
										currentTok = line.nextToken();
										if (!currentTok.startsWith("//"))
										{
											intParam2 = Long.decode(currentTok).longValue() + 1;
										}
									}
								}
							}
							// without a full range the T88 structure is read, else the raw data
							if (intParam1 == -1 || intParam2 == -1)
							{
								result = T88Reader.writeT88(destFile, dataFile, intParam1, intParam2);
							}
							else
							{
								result = FileConverter.exportDat(destFile, dataFile, intParam1, intParam2);
							}
							break;

						case 36/* casCMT */:
							// Parses the range the same way as T88, but always exports the data
							// raw, passing -1 for any value not given.
							intParam1 = -1;
							intParam2 = -1;
							if (line.hasMoreTokens())
							{
								currentTok = line.nextToken();
								if (!currentTok.startsWith("//"))
								{
									intParam1 = Long.decode(currentTok).longValue();

									if (line.hasMoreTokens())
									{
										currentTok = line.nextToken();
										if (!currentTok.startsWith("//"))
										{
											intParam2 = Long.decode(currentTok).longValue() + 1;
										}
									}
								}
							}
							result = FileConverter.exportDat(destFile, dataFile, intParam1, intParam2);
							break;
					}
					// The converter's returned text follows the record's name on the same log
					// line.
					ByteUtil.print(result);

					recordNumber = 1;
				}
			}
			ByteUtil.println("\n-----------------------------------------------");

		}
		catch (IOException ioe)
		{
			String message;
			// IO and number errors report the 1-based line number and the raw text of the line
			// being read.
			message = new StringBuffer("Line(").append(lineNumber).append(") : ").append(readLine).toString();
			throw new ConverterException("Cas2Cmt", ioe, message);
		}
		catch (NumberFormatException nfe)
		{
			String message;
			message = new StringBuffer("Line(").append(lineNumber).append(") : ").append(readLine).toString();
			throw new ConverterException("Cas2Cmt", nfe, message);
		}
		catch (ConverterException ce)
		{
			String message2;
			message2 = new StringBuffer("Error : ").append(ce.getMessage()).toString();
			message2 = new StringBuffer().append(message2).append("\nLine(").append(lineNumber).append(") : ").append(readLine).toString();
			// Keeps the converter's error message and appends the failing script line to it.
			throw new ConverterException("Cas2Cmt", "Converter Error", message2);
		}
		finally
		{
			// Runs on success and failure alike, so the object being built is still written when a
			// later line fails.
			if (destFile != null)
			{
				CmtConverter.writeCmt(objectFile, destFile);
			}
		}

		return null;
	}
}
