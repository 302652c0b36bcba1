package hal8999.util;

import hal8999.ttf.ByteUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * tools80's own helpers. The members that ByteUtil has are handed on to it.
 */
public final class Util {
	/** The version of these helpers, which checkVersion compares with. */
	private static final String VERSION = "6.53";

	public static void println( String message ) {
		ByteUtil.println( message );
	}

	public static void print( String message ) throws IOException {
		ByteUtil.print( message );
	}

	public static String changeExtension( String path, String ext ) {
		return ByteUtil.changeExtension( path, ext );
	}

	public static String pad( char fill, int value, int width ) {
		return ByteUtil.pad( fill, value, width );
	}

	public static int getInt( String text ) {
		return ByteUtil.getInt( text );
	}

	/** Reports the exception and goes on; tag may be null. */
	public static void printException( String tag, Exception e ) {
		println( ((tag == null) ? "" : tag + " : ") + e );
	}

	/** Reports a command-line argument that is not used, and goes on. */
	public static void printWarning( String arg, String message ) {
		println( "[WARNING] " + message + " : " + arg );
	}

	public static String formatVersion( String version ) {
		return version;
	}

	/** text centred in frame, replacing the frame's characters under it. */
	public static String centerText( String text, String frame ) {
		return overlayText( text, frame, Math.max( (frame.length() - text.length()) / 2, 0 ) );
	}

	/** text laid over frame from column col, cut where the frame ends. */
	public static String overlayText( String text, String frame, int col ) {
		int end = Math.min( col + text.length(), frame.length() );
		return frame.substring( 0, col ) + text.substring( 0, end - col ) + frame.substring( end );
	}

	/** Console output in UTF-8, so that the Japanese messages and the PC-8001 characters show. */
	public static void initConsole() {
		PrintStream out = new PrintStream( new FileOutputStream( FileDescriptor.out ), true, StandardCharsets.UTF_8 );
		System.setOut( out );
		System.setErr( out );
	}

	/** A UTF-8 writer of the log of src. */
	public static BufferedWriter openLogWriter( File log, File src ) throws IOException {
		return new BufferedWriter( new OutputStreamWriter( new FileOutputStream( log, false ), StandardCharsets.UTF_8 ) );
	}

	/** 1 when these helpers are older than the version the caller needs, else 0. */
	public static int checkVersion( String version ) {
		return (Double.parseDouble( version ) > Double.parseDouble( VERSION )) ? 1 : 0;
	}

	private Util() {}
}
