/*
 * Command-line entry point for a set of PC-8001 file converters: it parses option flags and one
 * file path, prints a boxed banner, then picks one conversion from whether the path is a directory
 * and from its extension. Most tape conversions follow one pattern. A T88Writer is created, file
 * info is written into it, a format-specific converter fills it and a rule line closes it. In the
 * finally block any error text is added and the writer is saved as .cmt and/or .cas. Disk,
 * directory, dump and assembler paths instead write SJIS .cas logs, D88 images, raw binary or hex
 * files, listings and symbol files. Options live only in main and reach the helpers as arguments.
 */
package hal8999.tools80;

import hal8999.converter.DiskFormats;
import hal8999.converter.DiskImage;
import hal8999.converter.D88Image;
import hal8999.converter.FileConverter;
import hal8999.converter.SectorDrive;
import hal8999.bas.BasFileUtil;
import hal8999.bas.CasConverter;
import hal8999.bas.CmtConverter;
import hal8999.bas.N80Loader;
import hal8999.bas.T88Reader;
import hal8999.bas.T88Writer;
import hal8999.bas.TapeConverter;
import hal8999.convert.obj.I8080Processor;
import hal8999.assembler.Assembler;
import hal8999.assembler.CasToCmtConverter;
import hal8999.assembler.DirToCasConverter;
import hal8999.convert.obj.I8080IntelProcessor;
import hal8999.assembler.Dmp2ObjConverter;
import hal8999.assembler.HexRecordWriter;
import hal8999.convert.obj.I8085IntelProcessor;
import hal8999.assembler.I8085Processor;
import hal8999.convert.obj.M6800Processor;
import hal8999.convert.obj.ScmpProcessor;
import hal8999.convert.obj.Z80Processor;
import hal8999.ttf.ConverterException;
import hal8999.util.FontUtil;
import hal8999.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class tools80 {
	/**
	 * Banner text. printLine and printLines derive their overlay column from its length, so
	 * changing this string moves every detail line of the banner.
	 */
	private static String VERSION = Util.formatVersion( "6.53" ) + " (Ver. 6.6.71)";

	private static void printBanner( boolean f_detail ) {
		Util.initConsole();
		Util.println( "+----------------------------------------------+" );
		Util.println( Util.centerText( "tools80 - PC-8001 Emulator Utilities", "|                                              |" ) );
		Util.println( Util.centerText( VERSION ,"|                                              |" ) );
		if (f_detail) {
			printLine( "CmtUtil : Version 6.6.2" );
			printLine( "T88Util : Version 6.3.1" );
			printLine( "N80Util : Version 6.0.0" );
			printLine( "Tk8Util : Version 6.0.0" );
			printLine( "BasUtil : Version 6.1.2" );
			printLine( "BinUtil : Version 6.0.2" );
			printLine( "CmuUtil : Version 1.0.1" );
			printLine( "IplUtil : Version 6.1.0" );
			printLine( "DatUtil : Version 6.0.1" );
			// Array entries print as a block: the first line is marked with "+ " and the rest are
			// indented to line up under it.
			printLines( CasToCmtConverter.VERSIONS );
			printLine( "Dmp2Obj : Version 6.2.6" );
			printLine( "Asm2Obj : Version 1.4.1" );
			printLines( DiskFormats.VERSIONS );
			printLines( DirToCasConverter.VERSIONS );
			printLine( "DskUtil : Version 6.3.1" );
			printLine( "Cmt2Dir : Version 6.1.1" );
			printLine( "Chr2Fon : Version 6.0.4" );
		}
		Util.println( Util.centerText( "Copyright (c)1998-2026 Taro Example", "|                                              |" ) );
		Util.println( "+----------------------------------------------+" );
	}

	private static void printLine( String line ) {
		// Column offset for the detail lines, measured from the centred VERSION inside the
		// 48-character frame. With a 28-character VERSION and a 6-character formatted version, d =
		// (20 / 2) + 6 - 13 = 3. Integer division drops the half column when the difference is
		// odd.
		int d = ( (48 - VERSION.length() ) / 2 ) + Util.formatVersion( "6.53" ).length() - 13;
		Util.println( Util.overlayText( "+ " + line, "|                                              |", d ) );
	}

	/**
	 * Requires a non-empty array, since lines[0] is read before the loop; an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void printLines( String[] lines ) {
		int d = ( (48 - VERSION.length() ) / 2 ) + Util.formatVersion( "6.53" ).length() - 13;
		Util.println( Util.overlayText( "+ " + lines[0], "|                                              |", d ) );
		for (int i = 1; i < lines.length; i++) {
			Util.println( Util.overlayText( "  " + lines[i], "|                                              |", d ) );
		}
	}

	/**
	 * Arguments are read left to right, so for options that set the same variable the later one
	 * wins. Only one input file is handled per run.
	 */
	public static void main( String[] arg ) {
		// 標準エラー出力を標準出力へのエイリアスとする
		System.setErr(System.out);

		// Each non-option argument overwrites this, so only the last file named on the command
		// line is converted.
		String file = null;
		boolean f_ext = false, f_obj = false, f_all = false, f_chk = false, f_sym = false;
		boolean f_asm = false, f_asz = false;
		// 0 to 4 pick 8080, 8085, Z80, SC/MP or 6800 in the assembler switch below; 0 is also that
		// switch's default.
		int target = 0;
		boolean f_version = false, f_help = false;
		String name = null;
		// raw_type -1 means tape (.cmt) output. 0, 1, 2 and 3 are set by -raw, -bin, -hex and
		// -mot; for .dmp and assembler input, values from 0 up give a file with the extension from
		// HexRecordWriter.getExtension.
		int cmt_type = 0, raw_type = -1;
		int d88_type = 0;
		String d88 = null;
		// -1 means no scan; -chk=hex gives 0 and -chk=nec gives 1.
		int chk_type = -1;
		boolean f_debug = false;

		for (int i = 0; i < arg.length; i++) {
			// Any argument with a leading "-" is taken as an option, so a file name starting with
			// "-" can never be given.
			if (arg[i].startsWith( "-" )) {
				// コマンド
				if (arg[i].equals( "-version" )) {
					f_version = true;
				} else if (arg[i].equals( "-help" )) {
					f_help = true;
				} else if (arg[i].equals( "-ext" )) {
					f_ext = true;
				} else if (arg[i].equals( "-obj" )) {
					f_obj = true;
				} else if (arg[i].equals( "-all" )) {
					f_all = true;
				} else if (arg[i].equals( "-chk" )) {
					f_chk = true;

				// アセンブラ
				} else if (arg[i].equals( "-asz" )) {
					f_asz = true;
					f_asm = false;
				} else if (arg[i].equals( "-asm" )) {
					f_asm = true;
					f_asz = false;
				} else if (arg[i].equals( "-tgt=8080" )) {
					target = 0;
				} else if (arg[i].equals( "-tgt=8085" )) {
					target = 1;
				} else if (arg[i].equals( "-tgt=z80" )) {
					target = 2;
				} else if (arg[i].equals( "-tgt=scmp" )) {
					target = 3;
				} else if (arg[i].equals( "-tgt=6800" )) {
					target = 4;

				// テープメディア
				} else if (arg[i].startsWith( "-cmt=" )) {
					// Every -cmt= option resets raw_type and name. A -bin or -name placed before
					// it is undone, so those must follow the -cmt= option to take effect.
					raw_type = -1;
					name = null;
					if (arg[i].equals( "-cmt=pc80" )) {
						cmt_type = 0;
					} else if (arg[i].equals( "-cmt=basic" )) {
						cmt_type = 1;
					} else if (arg[i].equals( "-cmt=cmupc" )) {
						cmt_type = 2;
					} else if (arg[i].equals( "-cmt=grace" )) {
						cmt_type = 3;
					} else if (arg[i].equals( "-cmt=tk80" )) {
						cmt_type = 4;
					} else if (arg[i].equals( "-cmt=tkbs" )) {
						cmt_type = 5;
					} else if (arg[i].equals( "-cmt=pc80" )) {
						cmt_type = 0;
					} else if (arg[i].equals( "-cmt=tk85" )) {
						cmt_type = 6;
					} else if (arg[i].equals( "-cmt=mb68" )) {
						cmt_type = 7;
					} else if (arg[i].equals( "-cmt=orange" )) {
						cmt_type = 8;
					} else {
						// Any unrecognised -cmt= value silently becomes type 0, the same as pc80.
						cmt_type = 0;
					}
				} else if (arg[i].startsWith( "-name=" )) {
					String _name = arg[i].substring( "-name=".length() );
					// An empty "-name=" clears a name given earlier rather than setting an empty
					// one.
					if (_name.length() == 0) {
						name = null;
					} else {
						name = _name;
					}
				} else if (arg[i].equals( "-bin" )) {
					raw_type = 1;
				} else if (arg[i].equals( "-hex" )) {
					raw_type = 2;
				} else if (arg[i].equals( "-mot" )) {
					raw_type = 3;
				} else if (arg[i].equals( "-raw" )) {
					raw_type = 0;

				// その他
				} else if (arg[i].equals( "-sym" )) {
					f_sym = true;
				} else if (arg[i].startsWith( "-chk=" )) {
					// "-chk" alone is matched exactly earlier as f_chk; only the "-chk=" form
					// reaches here, and an unknown value leaves -1 (no scan).
					chk_type = -1;
					if (arg[i].equals( "-chk=hex" )) {
						chk_type = 0;
					} else if (arg[i].equals( "-chk=nec" )) {
						chk_type = 1;
					}

				// DiskImage
				} else if (arg[i].startsWith( "-d88" )) {
					// Matches any option starting with "-d88". Only the text after the first "="
					// is kept: "-d88=base.d88" gives j = 4, then substring(5) = "base.d88".
					// Without "=", d88 keeps its previous value.
					int j;
					if ((j = arg[i].indexOf( "=" )) > 0) {
						d88 = arg[i].substring( ++j  );
					}
				} else if (arg[i].startsWith( "-fmt=" )) {
					try {
						// Util.getInt receives the whole argument, including "-fmt=". If it throws
						// NumberFormatException, the message is printed and d88_type keeps its
						// previous value, starting at 0.
						d88_type = Util.getInt( arg[i] );
					} catch (NumberFormatException ignore) {
						Util.printException( null, ignore );
					}
				} else if (arg[i].equals( "-debug" )) {
					f_debug = true;
				} else {
					// Unknown options only warn; parsing and the conversion still go ahead.
					Util.printWarning( arg[i], "Unknown Option" );
				}
			} else {
				// ファイル
				try {
					// A path that cannot be made canonical is reported and skipped, leaving any
					// earlier file in place.
					file = (new File( arg[i])).getCanonicalPath();
				} catch (IOException ignore) {
					Util.printException( null, ignore );
				}
			}
		}

		// With no file and no -version there is nothing to do, so usage is shown instead.
		if (file == null && !f_version) {
			f_help = true;
		}

		// The banner prints on every run; the per-tool detail lines appear only with -version.
		printBanner( f_version );

		if (f_help) {
			Util.println( "\nusage : java -jar [-java options] tools80 filename" );
		}

		// Both -version and -help end with exit status 1, not 0.
		if (f_version || f_help) {
			System.exit( 1 );
		}

		// A return value of 1 from Util.checkVersion stops the run with status 1 before any file
		// is touched.
		if (Util.checkVersion( "6.53" ) == 1) {
			System.exit( 1 );
		}
		
		try {
			File f_file = new File( file );
			// Extension tests use this lower-cased copy, so ".D88" and ".d88" match alike. The
			// branches are tried in order and the first match wins: -ext, then directory, then
			// extensions. For example, "x.bas -asm" still takes the BASIC branch.
			String file_lc = file.toLowerCase();

			// Extraction target: a directory named after the input without its extension, with a
			// .cas log inside it named after that directory.
			if (f_ext) {
				File f_dir = new File( Util.changeExtension( file, "" ) );
				File f_cas = new File( f_dir, f_dir.getName() + ".cas" );

				if (file_lc.endsWith( ".d88" )) {
					String[] titles;
					// readTitles returning null marks an unreadable D88. One title extracts into
					// the plain directory; several titles each get their own directory, named with
					// a suffix built from the 1-based disk index.
					if ((titles = D88Image.readTitles( "tools80", f_file )) == null)
						throw new ConverterException( "DskUtil", "Bad D88 File", f_file );
					if (titles.length == 1) {
						f_dir.mkdirs();
						FileConverter.printObjectHeader( "DskUtil : Version 6.3.1", f_dir, f_file );
						FileConverter.printResult( extractDisk( f_dir, f_cas, f_file, 0, d88_type, f_debug ) );
					} else {
						for (int i = 0; i < titles.length; i++) {
							f_dir = new File( Util.changeExtension( file, ".#" + (Util.pad( '0', i + 1, 2 )) ) );
							f_cas = new File( f_dir, f_dir.getName() + ".cas" );
							f_dir.mkdirs();
							FileConverter.printObjectHeader( "DskUtil : Version 6.3.1", f_dir, f_file );
							FileConverter.printResult( extractDisk( f_dir, f_cas, f_file, i, d88_type, f_debug ) );
						}
					}
				} else {
					// Under -ext, any file that is not a D88 is treated as a CMT tape and split
					// into the directory.
					f_dir.mkdirs();
					FileConverter.printObjectHeader( "DskUtil : Version 6.3.1", f_dir, f_file );
					// -raw (raw_type 0) is the only way to pass f_raw as true here.
					FileConverter.printResult( cmtToDir( f_dir, f_cas, f_file, (raw_type == 0) ) );
				}
			} else if (f_file.isDirectory()) {
				// A directory becomes a D88 image when -d88= names a base image, written to the
				// directory path plus ".d88". Otherwise the directory becomes a .cas script beside
				// it.
				if (d88 != null) {
					File f_d88 = new File( d88 );
					File f_out = new File( file + ".d88" );
					FileConverter.printObjectHeader( "DskUtil : Version 6.3.1", f_out, f_file );
					FileConverter.printResult( convertDirectoryToD88( f_out, f_d88, f_file, d88_type ) );
				} else {
					File f_cas = new File( file + ".cas" );
					FileConverter.printObjectHeader( "Dir2Cas : Version 6.5.2", f_cas, f_file );
					FileConverter.printResult( convertDirectoryToCas( f_cas, f_file ) );
				}
			} else if (file_lc.endsWith( ".cas" )) {
				// With -obj, a .cas script is built into a tape by CasToCmtConverter. Otherwise
				// only f_list[0] is set, so convertCas writes the .cmt and gets null for its .cas
				// output.
				if (f_obj) {
					FileConverter.printTitle( "Cas2Cmt : Version 6.5.5" );
					FileConverter.printSource( f_file );

					FileConverter.printResult( CasToCmtConverter.convertCasFile( f_file ) );
				} else {
					File[] f_list = { new File( file + ".cmt" ), null, null };
					FileConverter.printObjects( "CasUtil : Version 6.6.5", f_list, f_file );
					FileConverter.printResult( convertCas( f_list[1], f_list[0], false, f_file ) );
				}
			} else if (file_lc.endsWith( ".cmt" )) {
				// .cmt input is listed with -chk, scanned with a valid -chk= type, or else
				// re-written as a .cas script. The name is appended, so game.cmt gives
				// game.cmt.cas.
				if (f_chk) {
					listSource( f_file, true );
				} else if (chk_type != -1) {
					FileConverter.scanFile( f_file, chk_type );
				} else {
					// CMT
					File[] f_list = { null, new File( file + ".cas" ) };
					FileConverter.printObjects( "CmtUtil : Version 6.6.2", f_list, f_file );
					FileConverter.printResult( convertCmt( f_list[1], f_list[0], true, f_file ) );
				}
			} else if (file_lc.endsWith( ".t88" )) {
				// T88
				File[] f_list = { new File( Util.changeExtension( file, ".cmt" ) ), new File( Util.changeExtension( file, ".cas" ) ) };
				FileConverter.printObjects( "T88Util : Version 6.3.1", f_list, f_file );
				FileConverter.printResult( convertT88( f_list[1], f_list[0], true, f_file ) );
			} else if (file_lc.endsWith( ".bas" )) {
				if (f_chk) {
					listSource( f_file, false );
				} else {
					File[] f_list = { new File( file + ".cmt" ), null };
					FileConverter.printObjects( "BasUtil : Version 6.1.2", f_list, f_file );
					// Only the .cmt output is requested; f_all comes from -all.
					FileConverter.printResult( convertBasic( f_list[1], f_list[0], true, f_file, -1, null, -1, f_all ) );
				}
			} else if (file_lc.endsWith( ".cmu" )) {
				// CMUPC
				File[] f_list = { new File( file + ".cmt" ), null };
				FileConverter.printObjects( "CmuUtil : Version 1.0.1", f_list, f_file );
				FileConverter.printResult( convertCmu( f_list[1], f_list[0], true, f_file, -1, -1, null ) );
			} else if (file_lc.endsWith( ".n80" )) {
				// N80
				File[] f_list = { new File( Util.changeExtension( file, ".cmt" ) ), null };
				FileConverter.printObjects( "N80Util : Version 6.0.0", f_list, f_file );
				FileConverter.printResult( convertN80( f_list[1], f_list[0], false, f_file ) );
			} else if (file_lc.endsWith( ".tk8" )) {
				// TK8
				File[] f_list = { new File( Util.changeExtension( file, ".cmt" ) ), null };
				FileConverter.printObjects( "Tk8Util : Version 6.0.0", f_list, f_file );
				FileConverter.printResult( convertTk8( f_list[1], f_list[0], true, f_file ) );
			} else if (file_lc.endsWith( ".dmp" )) {
				// With no raw format chosen, a dump becomes a .cmt tape. Otherwise it becomes a
				// file in the chosen raw format. Both cases also write a .log listing.
				if (raw_type == -1) {
					File[] f_list = { new File( Util.changeExtension( file, ".cmt" ) ), null, new File( Util.changeExtension( file, ".log" ) ) };
					FileConverter.printObjects( "DmpUtil : Version 6.2.3", f_list, f_file );
					FileConverter.printResult( convertDump( f_list[2], f_list[1], f_list[0], cmt_type, false, f_file, name ) );
				} else {
					File[] f_list = { new File( Util.changeExtension( file, HexRecordWriter.getExtension( raw_type ) ) ), null, new File( Util.changeExtension( file, ".log" ) ) };
					FileConverter.printObjects( "DmpUtil : Version 6.2.3", f_list, f_file );
					FileConverter.printResult( writeRawImage( f_list[2], f_list[0], raw_type, f_file ) );
				}
			} else if (f_asm || f_asz || file_lc.endsWith( ".asm" ) || file_lc.endsWith( ".asz" )) {
				// .asz 形式のソースとして扱うか
				boolean asz_syntax;
				Assembler compiler;
				// Each case assigns both compiler and asz_syntax, which the later reads need. An
				// out-of-range target falls to the default and assembles as 8080.
				switch (target) {
				case 0:
				default:
					// For 8080 and 8085, -asz or a .asz extension picks the asz-syntax processor.
					// -asm cannot override a .asz extension, because only f_asz is cleared.
					if (asz_syntax = (f_asz || file_lc.endsWith( ".asz" ))) {
						compiler = new I8080Processor();
					} else {
						compiler = new I8080IntelProcessor();
					}
					break;
				case 1:
					if (asz_syntax = (f_asz || file_lc.endsWith( ".asz" ))) {
						compiler = new I8085Processor();
					} else {
						compiler = new I8085IntelProcessor();
					}
					break;
				case 2:
					// Z80 always uses asz syntax; SC/MP and 6800 never do. This only changes the
					// listing file's suffix.
					compiler = new Z80Processor();
					asz_syntax = true;
					break;
				case 3:
					asz_syntax = false;
					compiler = new ScmpProcessor();
					break;
				case 4:
					asz_syntax = false;
					compiler = new M6800Processor();
					break;
				}

				if (raw_type == -1) {
					// Tape path: a listing is made only with -debug, and a symbol file only with
					// both -sym and -debug. The array is [cmt, cas, sym, log], and assembleToObj
					// takes these in reverse order.
					File[] f_list = { new File( Util.changeExtension( file, ".cmt" ) ), null, (f_sym && f_debug) ? new File( Util.changeExtension( file, ".sym" ) ) : null, f_debug ? new File( file + (asz_syntax ? ".log.asz" : ".log.asm") ) : null };
					FileConverter.printObjects( "Asm2Obj : Version 1.4.1", f_list, f_file );
					FileConverter.printResult( assembleToObj( f_list[3], f_list[2], f_list[1], f_list[0], cmt_type, false, f_file, name, compiler ) );
				} else {
					// Raw path: unlike the tape path, -sym alone is enough for a symbol file.
					File[] f_list = { new File( Util.changeExtension( file, HexRecordWriter.getExtension( raw_type ) ) ), null, f_sym ? new File( Util.changeExtension( file, ".sym" ) ) : null, f_debug ? new File( file + (asz_syntax ? ".log.asz" : ".log.asm") ) : null };
					FileConverter.printObjects( "Asm2Obj : Version 1.4.1", f_list, f_file );
					FileConverter.printResult( assembleToFile( f_list[3], f_list[2], f_list[0], raw_type, f_file, compiler ) );
				}
			} else if (file_lc.endsWith( ".chr" )) {
				File f_bin = new File( Util.changeExtension( file, ".FON" ) );
				FileConverter.printObjectHeader( "Chr2Fon : Version 6.0.4", f_bin, f_file );
				FileConverter.printResult( convertChr( f_bin, f_file ) );
			} else if (file_lc.endsWith( ".hex" )) {
				// A .hex file is always scanned; with no -chk= option it uses type 0, the same as
				// -chk=hex.
				if (chk_type == -1) {
					chk_type = 0;
				}

				FileConverter.scanFile( f_file, chk_type );
			} else if (file_lc.endsWith( ".ttf" )) {
				FontUtil.convertTtf( f_file );
			} else {
				// FileConverter
				File[] f_list = { new File( file + ".cmt" ), null };
				FileConverter.printObjects( "BinUtil : Version 6.0.2", f_list, f_file );
				FileConverter.printResult( convertBinary( f_list[1], f_list[0], true, f_file, -1, -1, -1, null ) );
			}
		} catch (IOException ignore) {
			Util.printException( null, ignore );
		} catch (ConverterException e) {
			Util.println( " [ERROR]" );
			Util.println( e.getMessage() );
		}
		
		System.exit( 0 );
	}

	/**
	 * The tape is filled in the try block and saved in finally. The T88Writer is assigned inside
	 * the writeFileInfo call's argument list, so even a failure in writeFileInfo still reaches the
	 * save step. The error text is written into the tape before the .cmt and .cas outputs are
	 * produced, so both carry it. The exception is then rethrown, and result is returned only on
	 * success.
	 */
	private static String convertBasic( File f_cas, File f_cmt, boolean f_long,
								File f_bas, long set_base, String name, int auto_size, boolean all )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	// The Exec label only names the block; no break refers to it.
	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "BasUtil : Version 6.1.2", f_cas, f_cmt, true, f_bas );
			result = BasFileUtil.convertFile( t88, f_bas, -1L, null, -1, all );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, null, null );
			}
		}

		return result;
	}

	/**
	 * Same tape pattern as convertBasic, with FileConverter.exportBin wrapping the raw file.
	 */
	private static String convertBinary( File f_cas, File f_cmt, boolean f_long,
								File f_bin, long set_base, long end_addr, int auto_size, String name )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "BinUtil : Version 6.0.2", f_cas, f_cmt, true, f_bin );
			result = FileConverter.exportBin( t88, f_bin, -1L, -1L, -1, null );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, null, null );
			}
		}

		return result;
	}

	/**
	 * Same tape pattern, reading a CMUPC file through SectorDrive.saveCmu.
	 */
	private static String convertCmu( File f_cas, File f_cmt, boolean f_long,
								File f_cmu, long start, long end, String name )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "BasUtil : Version 6.1.2", f_cas, f_cmt, true, f_cmu );
			result = SectorDrive.saveCmu( t88, f_cmu, -1L, -1L, null );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, null, null );
			}
		}

		return result;
	}

	/**
	 * Same tape pattern, rebuilding tape contents from a T88 image through T88Reader.
	 */
	private static String convertT88( File f_cas, File f_cmt, boolean f_long,
								File f_t88 )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "T88Util : Version 6.3.1", f_cas, f_cmt, true, f_t88 );
			result = T88Reader.writeT88( t88, f_t88, -1L, -1L );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, null, null );
			}
		}

		return result;
	}

	/**
	 * Passes false instead of true to writeFileInfo. Unlike the pattern above, the .cmt file is
	 * also handed to CasConverter.writeFile, which runs after the .cmt has been written.
	 */
	private static String convertN80( File f_cas, File f_cmt, boolean f_long,
								File f_n80 )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "N80Util : Version 6.0.0", f_cas, f_cmt, false, f_n80 );
			result = N80Loader.load( t88, f_n80 );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null) 
					t88.writeError( error  );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, f_cmt, null );
			}
		}

		return result;
	}

	/**
	 * Same tape pattern, loading a TK-80 file through FileConverter.exportTk8.
	 */
	private static String convertTk8( File f_cas, File f_cmt, boolean f_long,
								File f_tk8 )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "Tk8Util : Version 6.0.0", f_cas, f_cmt, true, f_tk8 );
			result = FileConverter.exportTk8( t88, f_tk8 );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, null, null );
			}
		}

		return result;
	}

	/**
	 * Same tape pattern, reading one CMT file and re-emitting it; main calls it with only a .cas
	 * output.
	 */
	private static String convertCmt( File f_cas, File f_cmt, boolean f_long,
								File f_src )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "CmtUtil : Version 6.6.2", f_cas, f_cmt, true, f_src );
			result = CmtConverter.convertCmt( t88, f_src, -1L, -1L );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, null, null );
			}
		}

		return result;
	}

	/**
	 * Reads a .cas script into the tape. It passes false to writeFileInfo and hands the .cmt file
	 * on to CasConverter.writeFile.
	 */
	private static String convertCas( File f_cas, File f_cmt, boolean f_long,
								File f_cas_in )
		throws ConverterException
	{
		String error = null;
		String result;
		T88Writer t88 = null;

	Exec: try {
			TapeConverter.writeFileInfo( t88 = new T88Writer(), "CasUtil : Version 6.6.5", f_cas, f_cmt, false, f_cas_in );
			result = CasConverter.convertFile( t88, f_cas_in, null );
			TapeConverter.writeRule( t88 );
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, f_cmt, null );
			}
		}

		return result;
	}

	/**
	 * Writes an SJIS .cas script describing a directory: a header, the body from
	 * DirToCasConverter, then a separator. An IOException is wrapped as a ConverterException. In
	 * finally, the error is appended as a comment before the file is closed. A failure while
	 * closing is only printed.
	 */
	private static String convertDirectoryToCas( File f_cas, File f_dir )
		throws ConverterException
	{
		String error = null;
		String result;
		BufferedWriter out = null;

		String tmp_code = "SJIS";

	Exec: try {
			out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f_cas, false ), tmp_code ) );
			TapeConverter.writeHeader( out, tmp_code, "Dir2Cas : Version 6.5.2", f_cas.getName(), f_dir.getPath() );

			// The .cas file's parent directory is passed along with the writer and the source
			// directory.
			result = DirToCasConverter.convertDirectory( out, f_dir, f_cas.getParent() );

			TapeConverter.writeSeparator( out );
		} catch (IOException ioe) {
			ConverterException e = new ConverterException( "tools80", ioe );
			error = e.getMessage();
			throw e;
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (out != null) {
			Close: try {
					if (error != null) {
						CasConverter.writeComment( out, error );
					}
					out.flush();
					out.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return result;
	}

	/**
	 * Opens the base image f_d88 with disk number -1 in the chosen format, loads the directory
	 * into it and dumps the result to f_disk. The dump is in finally, so it runs even when loading
	 * fails, provided the image opened. Always returns null.
	 */
	private static String convertDirectoryToD88( File f_disk, File f_d88, File f_dir, int d88_type )
		throws ConverterException
	{
		DiskImage d88 = null;

	Exec: try {
			d88 = DiskFormats.openImage ( FileConverter.openConverter( "tools80", new FileConverter(), f_d88, -1 ), d88_type );

			String format_name = d88.getFormatName();

			Util.print( "\n" );
			Util.println( format_name + " --------------------" );

			d88.load( f_dir );

			Util.println( format_name + " --------------------" );

		} catch (IOException e) {
			// A ConverterException from opening or loading is not caught here and passes straight
			// to the caller.
			throw new ConverterException( "tools80", e );
		} finally {
			if (d88 != null) {
				d88.dumpTo( f_disk );
			}
		}

		return null;
	}

	/**
	 * error holds only a message for the log comment. The method always returns null.
	 */
	private static String extractDisk( File base_dir, File f_log, File f_disk, int disk_no, int d88_type, boolean debug_flag )
		throws ConverterException
	{
		String error = null;

		DiskImage d88 = null;
		BufferedWriter out = null;

	Exec: try {
			// disk_no selects the disk within a multi-disk D88 file; main passes 0 for a single
			// disk or the loop index.
			d88 = DiskFormats.openImage( FileConverter.openConverter( "tools80", new FileConverter(), f_disk, disk_no ), d88_type );

			// The .cas log is skipped when formatIndex is non-zero, lies inside FORMAT_TABLES
			// and that entry's first value is not -1. Index 0, an index past the table, or a -1
			// entry keeps the .cas log.
			if ( ((d88.formatIndex != 0) && (d88.formatIndex < DiskFormats.FORMAT_TABLES.length))
			 && (DiskFormats.FORMAT_TABLES[d88.formatIndex][0] != -1) ) {
				f_log = null;
			}

			// When the log is dropped, out stays null and printInfo receives a null writer.
			if (f_log != null) {
				String tmp_code = "SJIS";

				out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f_log, false ), tmp_code ) );
				TapeConverter.writeHeader( out, tmp_code, "DskUtil : Version 6.3.1", f_log.getName(), f_disk.getName() );
			}

			String format_name = d88.getFormatName();

			Util.print( "\n" );
			Util.println( format_name + " --------------------" );

			if (out != null) {
				// The format name is written into the log as a line starting with "//" and a tab.
				out.write( "//\t" + format_name + "\n" );
			}

			d88.printInfo( base_dir, out, debug_flag );

			Util.println( format_name + " --------------------" );

			// The separator is written only when a log exists, matching the header written above.
			if (f_log != null) {
				TapeConverter.writeSeparator( out );
			}
		} catch (IOException ioe) {
			ConverterException e = new ConverterException( "tools80", ioe );
			error = e.getMessage();
			throw e;
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (out != null) {
			Close: try {
					if (error != null) {
						CasConverter.writeComment( out, error );
					}
					out.flush();
					out.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return null;
	}

	/**
	 * Tape pattern plus an optional listing from Util.openLogWriter. The listing is closed only
	 * after the tape outputs are written, and an error message goes into both.
	 */
	private static String convertDump( File f_log, File f_cas, File f_cmt, int cmt_type,
								boolean f_long, File f_dmp, String name )
		throws ConverterException
	{
		String error = null;
		String result;
		BufferedWriter listFile = null;
		T88Writer t88 = null;

	Exec: try {
			if (f_log != null) {
				listFile = Util.openLogWriter( f_log, f_dmp );
			}

			TapeConverter.writeFileInfo( t88 = new T88Writer(), "DmpUtil : Version 6.2.3", f_cas, f_cmt, false, f_dmp );
			// cmt_type and name come from -cmt= and -name=.
			result = FileConverter.exportDump( t88, cmt_type, listFile, true, f_dmp, name );
			TapeConverter.writeRule( t88 );
		} catch (IOException ioe) {
			ConverterException e = new ConverterException( "tools80", ioe );
			error = e.getMessage();
			throw e;
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, f_cmt, null );
			}

			if (listFile != null) {
			Close: try {
					if (error != null) {
						listFile.write( error + "\n" );
					}
					listFile.flush();
					listFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return result;
	}

	/**
	 * Assembles source into a tape. The listing is written in UTF-8, while the symbol file uses
	 * the platform default charset. The symbol file is closed before the listing, and only the
	 * listing receives the error text.
	 */
	private static String assembleToObj( File f_log, File f_sym, File f_cas, File f_cmt, int cmt_type,
								boolean f_long, File f_src, String name, Assembler asm )
		throws ConverterException
	{
		String error = null;
		String result;
		BufferedWriter listFile = null, symFile = null;
		T88Writer t88 = null;

	Exec: try {
			if (f_log != null) {
				listFile = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f_log, false ), "UTF-8" ) );
			}

			if (f_sym != null) {
				symFile = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f_sym, false ) ) );
			}

			TapeConverter.writeFileInfo( t88 = new T88Writer(), "Asm2Obj : Version 1.4.1", f_cas, f_cmt, false, f_src );
			// Either writer may be null when its option was not given.
			result = FileConverter.exportAssembly( t88, cmt_type, symFile, listFile, f_src, name, asm );
			TapeConverter.writeRule( t88 );
		} catch (IOException ioe) {
			ConverterException e = new ConverterException( "tools80", ioe );
			error = e.getMessage();
			throw e;
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (t88 != null) {
				if (error != null)
					t88.writeError( error );

				if (f_cmt != null)
					CmtConverter.writeCmt( f_cmt, t88 );

				if (f_cas != null)
					CasConverter.writeFile( f_cas, t88, f_cmt, null );
			}

			if (symFile != null) {
			Close: try {
					symFile.flush();
					symFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore);
				}
			}

			if (listFile != null) {
			Close: try {
					if (error != null) {
						listFile.write( error + "\n" );
					}
					listFile.flush();
					listFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return result;
	}

	/**
	 * Converts a dump straight to a raw binary or hex file, with no tape. The output is created
	 * and truncated before conversion begins, so a failed conversion still leaves a file behind.
	 * The binary is closed first, then the listing, which takes the error line.
	 */
	private static String writeRawImage( File f_log, File f_bin, int type, File f_dmp )
		throws ConverterException
	{
		String error = null;
		String result;
		BufferedWriter listFile = null;
		BufferedOutputStream binFile = null;

	Exec: try {
			if (f_log != null) {
				listFile = Util.openLogWriter( f_log, f_dmp );
			}

			binFile = new BufferedOutputStream( new FileOutputStream( f_bin, false ) );
			result = Dmp2ObjConverter.convertFile( binFile, type, listFile, true, f_dmp );
		} catch (IOException ioe) {
			ConverterException e = new ConverterException( "tools80", ioe );
			error = e.getMessage();
			throw e;
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (binFile != null) {
			Close: try {
					binFile.flush();
					binFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}

			if (listFile != null) {
			Close: try {
					if (error != null) {
						listFile.write( error + "\n" );
					}
					listFile.flush();
					listFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return result;
	}

	/**
	 * Assembles directly to a raw output file, with optional symbol and listing files. Closing
	 * runs in the order binary, symbols, listing, and only the listing gets the error text.
	 */
	private static String assembleToFile( File f_log, File f_sym, File f_bin, int type, File f_src, Assembler asm )
		throws ConverterException
	{
		String error = null;
		String result;
		BufferedWriter listFile = null, symFile = null;
		BufferedOutputStream binFile = null;

	Exec: try {
			if (f_log != null) {
				listFile = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f_log, false ), "UTF-8" ) );
			}

			if (f_sym != null) {
				symFile = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f_sym, false ) ) );
			}

			binFile = new BufferedOutputStream( new FileOutputStream( f_bin, false ) );
			// The listing and symbol outputs are opened before the binary one. A failure
			// opening the binary still leaves the listing with the error line.
			result = Assembler.assembleToStream( binFile, type, symFile, listFile, f_src, asm );
		} catch (IOException ioe) {
			ConverterException e = new ConverterException( "tools80", ioe );
			error = e.getMessage();
			throw e;
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (binFile != null) {
			Close: try {
					binFile.flush();
					binFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}

			if (symFile != null) {
			Close: try {
					symFile.flush();
					symFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}

			if (listFile != null) {
			Close: try {
					if (error != null) {
						listFile.write( error + "\n" );
					}
					listFile.flush();
					listFile.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return result;
	}

	/**
	 * The whole tape is read before the log is opened, so a tape that fails to read leaves no .cas
	 * log. Each tape entry is exported into dir, with f_raw passed through unchanged. Always
	 * returns null.
	 */
	private static String cmtToDir( File dir, File f_cas, File f_cmt, boolean f_raw )
		throws ConverterException
	{
		String error = null;
		T88Writer t88 = null;
		BufferedWriter out = null;

	Exec: try {
			t88 = TapeConverter.convertFile( f_cmt );

			if (f_cas != null) {
				String tmp_code = "SJIS";

				out = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f_cas, false ), tmp_code ) );
				TapeConverter.writeHeader( out, tmp_code, "Cmt2Dir : Version 6.1.1", f_cas.getName(), f_cmt.getName() );
			}

			FileConverter.exportCmtToDir( dir, out, t88, f_raw );

			// The separator is written only when there is a log, matching the header written
			// above.
			if (f_cas != null) {
				TapeConverter.writeSeparator( out );
			}
		} catch (IOException ioe) {
			ConverterException e = new ConverterException( "tools80", ioe );
			error = e.getMessage();
			throw e;
		} catch (ConverterException e) {
			error = e.getMessage();
			throw e;
		} finally {
			if (out != null) {
			Close: try {
					if (error != null) {
						CasConverter.writeComment( out, error );
					}
					out.flush();
					out.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return null;
	}

	/**
	 * Prints the decoder banner with "# " prefixes, then the source name and the decode result
	 * status. decodeFile fills a buffer with the listing text, which is printed only when
	 * non-empty. f_cmt is true for tape input and false for a .bas file.
	 */
	private static void listSource( File f_src, boolean f_cmt )
		throws ConverterException
	{
		String[] banner = BasFileUtil.BANNER;
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < banner.length; i++) {
			Util.println( "# " + banner[i] );
		}

		FileConverter.printSource( f_src );

		FileConverter.printResult( BasFileUtil.decodeFile( result, f_src, f_cmt ) );

		if (result.length() > 0) {
			System.out.println( result );
		}
	}

	/**
	 * Converts a .chr file into a font binary. The output is opened before importChr runs, so a
	 * failed import can leave a partial file. Errors while closing are only printed.
	 */
	private static String convertChr( File f_bin, File f_chr )
		throws ConverterException
	{
		String result;
		BufferedOutputStream out = null;

	Exec: try {
			out = new BufferedOutputStream( new FileOutputStream( f_bin, false ) );
			result = FileConverter.importChr( out, f_chr );
		} catch (IOException e) {
			throw new ConverterException( "tools80", e );
		} finally {
			if (out != null) {
			Close: try {
					out.flush();
					out.close();
				} catch (IOException ignore) {
					Util.printException( "tools80", ignore );
				}
			}
		}

		return result;
	}

	/**
	 * Private constructor: every member is static, so the class is never instantiated.
	 */
	private tools80() {}
}
