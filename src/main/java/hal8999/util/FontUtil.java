package hal8999.util;

import hal8999.ttf.FontInfo;

import java.io.File;
import java.io.IOException;

/**
 * The TrueType font dump of tools80 (x.ttf).
 */
public final class FontUtil {
	/** Prints the font's directory and every table's fields and checks. */
	public static void convertTtf( File file ) throws IOException {
		FontInfo.printFont( file );
	}
}
