/*
 * Writes a cas script that lists the plain files of a directory in sorted order. convertDirectory
 * gathers and sorts the files and hands them to writeDirectoryEntries. That method emits a *SRC
 * line, a title block for each new base name, and an entry for each recognised file. CMT and T88
 * files are parsed into a T88Writer and written out record by record through CasConverter; other
 * known types get a single line naming the file. Unrecognised files and per-file conversion errors
 * become // comment lines in the script instead of stopping the run.
 */
package hal8999.assembler;

import hal8999.bas.CasConverter;
import hal8999.bas.CmtConverter;
import hal8999.bas.T88Reader;
import hal8999.bas.T88Writer;
import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Creates a cas converter script from the files of a directory.
 */
public final class DirToCasConverter
{
	public static final String[] VERSIONS = new String[] {
		"Dir2Cas : Version 6.5.2",
		"CmtUtil : Version 6.6.2",
		"T88Util : Version 6.3.1"
	};

	public static String convertDirectory(BufferedWriter converterSource, File sourceDirectory, String targetName)
		throws ConverterException
	{
		try
		{
			File[] files = sourceDirectory.listFiles();
			// Sorting before filtering keeps the entries in File's natural path order.
			Arrays.sort(files);
			int n = 0;
			// keep only plain files, packed at the front of the array
			for (int i = 0 ; i < files.length ; i++)
			{
				if (files[i].isFile())
				{
					files[n++] = files[i];
				}
			}
			// n counts the plain files; slots from n onward hold leftovers and are never read.
			if (n == 0)
			{
				throw new ConverterException("Dir2Cas", "No File");
			}
			String sourceDirectoryPath = sourceDirectory.getPath();
			try
			{
				return writeDirectoryEntries(converterSource, files, n, sourceDirectoryPath, targetName);
			}
			catch (IOException ioe)
			{
				throw new ConverterException("Dir2Cas", ioe);
			}
		}
		catch (Throwable thrown)
		{
			// Checked exceptions pass through unwrapped, though only ConverterException is
			// declared.
			throw sneakyThrow(thrown);
		}
	}

//----------------- implementation

	private static String writeDirectoryEntries(BufferedWriter converterSource, File[] files, int count, String sourceDirectoryPath, String targetName)
		throws IOException
	{
		File sourceFile;
		String sourceFileName;
		String result = null;
		StringBuffer restComments = new StringBuffer();

		// The *SRC path is written relative to targetName by ByteUtil.relativePath.
		converterSource.write(new StringBuffer("\t*SRC\t").append(ByteUtil.relativePath(targetName, sourceDirectoryPath)).append("\n\n").toString());
		ByteUtil.print("\n");
		ByteUtil.println("------------------------------------------------");
		int sourceFileLength;
		int sourceFileType;
		String sourceFileNameLC;
		// Starting with "*" means the first recognised file opens a title block unless its name
		// contains "*".
		String title = "*";

		for (int i = 0 ; i < count ; i++)
		{
			sourceFile = files[i];
			sourceFileName = sourceFile.getName();
			sourceFileNameLC = sourceFileName.toLowerCase();

			if (sourceFileNameLC.endsWith(".cmt"))
			{
				sourceFileType = 0;
			}
			else if (sourceFileNameLC.endsWith(".t88"))
			{
				sourceFileType = 1;
			}
			else if (sourceFileNameLC.endsWith(".bin"))
			{
				sourceFileType = 2;
			}
			else if (sourceFileNameLC.endsWith(".bas"))
			{
				sourceFileType = 3;
			}
			else if (sourceFileNameLC.endsWith(".cmu"))
			{
				sourceFileType = 4;
			}
			else if (sourceFileNameLC.endsWith(".n80"))
			{
				sourceFileType = 5;
			}
			else if (sourceFileNameLC.endsWith(".tk8"))
			{
				sourceFileType = 6;
			}
			else
			{
				// unknown files are listed as comments at the end
				restComments.append("//\t").append(sourceFileName).append("\n");
				continue;
			}

			// a new base name starts a new title block
			if (sourceFileName.indexOf(title) < 0)
			{
				// Example: GAME.cmt sets the title to GAME and opens a block; GAME.bas contains
				// GAME and joins that block, as would any name containing GAME, such as
				// MYGAME.bin. A name with no dot is used whole.
				if ((sourceFileLength = sourceFileName.indexOf(".")) < 0)
				{
					sourceFileLength = sourceFileName.length();
				}

				title = sourceFileName.substring(0, sourceFileLength);
				converterSource.write("//\t------------------------------------------------\n");
				converterSource.write(new StringBuffer("\t*TITLE\t").append(title).append("\n").toString());
				// *OBJ and *IPL are written behind //, so the cas reader skips them until they are
				// uncommented.
				converterSource.write(new StringBuffer("//\t*OBJ\t").append(title).append(".cmt\n").toString());
				converterSource.write("//\t*IPL\t\n\n");
			}

			try
			{
				switch (sourceFileType)
				{
					case 0/* CMT */:
						T88Writer records;
						// The file's records are read into a fresh T88Writer and then written as
						// script lines; -1, -1 requests no range.
						result = CmtConverter.convertCmt(records = new T88Writer(), sourceFile, -1, -1);
						CasConverter.writeRecords(converterSource, records, null, sourceDirectoryPath, targetName);
						break;

					case 1/* T88 */:
						result = T88Reader.writeT88(records = new T88Writer(), sourceFile, -1, -1);
						CasConverter.writeRecords(converterSource, records, null, sourceDirectoryPath, targetName);
						break;

					case 5/* N80 */:
					case 6/* TK8 */:
						converterSource.write(new StringBuffer("\t").append(sourceFileName).append("\n\n").toString());
						break;

					case 2/* BIN */:
					case 3/* BAS */:
					case 4/* CMU */:
						// name= is left empty for the script's user to fill in.
						converterSource.write(new StringBuffer("\t").append(sourceFileName).append("\tname=\n\n").toString());
						break;
				}

				if (result != null && !result.equals(""))
				{
					ByteUtil.println(sourceFileName);
					ByteUtil.println(ByteUtil.prefixLines(result, "\t"));
				}
				else
				{
					ByteUtil.println(sourceFileName);
				}
				// Reset so that the N80, TK8 and BIN/BAS/CMU cases, which never set result, do not
				// reprint the previous file's text.
				result = null;
			}
			catch (ConverterException ce)
			{
				// A failing file is recorded as comment lines in the script, and the loop
				// continues with the next file.
				converterSource.write(new StringBuffer().append(ByteUtil.prefixLines(ce.getMessage(), "//\t")).append("\n").toString());
				ByteUtil.println(sourceFileName);
				ByteUtil.println(ByteUtil.prefixLines(ce.getMessage(), "\t"));
			}
		}

		// Unrecognised files are listed after all title blocks.
		if (restComments.length() > 0)
		{
			converterSource.write("//\t------------------------------------------------\n");
			converterSource.write(restComments.toString());
		}
		ByteUtil.println("------------------------------------------------");

		return null;
	}

	// rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T
	{
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// original exception is thrown unchanged without a checked declaration; the return type
		// only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
