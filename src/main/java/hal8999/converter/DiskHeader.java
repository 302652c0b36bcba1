package hal8999.converter;

import java.io.File;

/**
 * D88 header of one disk: the 17 title codes (0-terminated) that loadDisk reads and saveDisk
 * writes back.
 */
final class DiskHeader extends ConverterBuffer {
    final int[] title = new int[17];

    /**
     * file is the image and target the disk inside it (-1 for a single disk).
     */
    DiskHeader(File file, int target) {
    }
}
