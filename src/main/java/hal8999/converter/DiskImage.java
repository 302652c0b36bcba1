/*
 * Base for the drive classes returned by openImage. It keeps the format number and builds a
 * display name from FORMAT_NAMES plus a media tag, while subclasses supply load and printInfo.
 */
package hal8999.converter;

import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;

public abstract class DiskImage extends SectorDrive {
    public int formatIndex;

    public DiskImage(FileConverter medium, int formatIndex) {
        super(medium);
        this.formatIndex = formatIndex;
    }

    /**
     * Modes 16 and 32 are tagged 2DD and 2HD; other modes get 1D or 2D from the side probe.
     */
    public final String getFormatName() {
        switch (medium.getMode()) {
            case 16:
                return DiskFormats.FORMAT_NAMES[formatIndex] + " [2DD]";
            case 32:
                return DiskFormats.FORMAT_NAMES[formatIndex] + " [2HD]";
            default:
                return DiskFormats.FORMAT_NAMES[formatIndex] + (isSingleSided() ? " [1D]" : " [2D]");
        }
    }

    public abstract void load(File file) throws ConverterException;

    public abstract void printInfo(File file, BufferedWriter out, boolean isLong);

}
