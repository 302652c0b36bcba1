/*
 * Reads and writes D88 disk images: files holding one or more disks back to back. Each disk starts
 * with a 32-byte header (17 title bytes, 9 reserved bytes, a write-protect byte, a media type byte
 * and a 4-byte little-endian disk size), followed by 164 four-byte track offsets. readTitles walks
 * the headers to list titles. loadDisk skips to a chosen disk, checks and trims each track's
 * sector records and hands them to a FileConverter. saveDisk rebuilds one disk from the converter
 * and, for a multi-disk file, splices it between the neighbouring disks copied from a .bak file.
 */
package hal8999.converter;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;
import lombok.Cleanup;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * D88Image
 * disk image control class.
 */
public final class D88Image {

/**
 * 4バイトのリトルエンディアン値を読み込む
 */
 @SneakyThrows
 private static int readLittleEndianInt(BufferedInputStream stream) {
	// Combines four bytes with the lowest first, so 0x00,0x10,0x00,0x00 gives 4096.
	return stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
}

/**
 * コード列をタイトル文字列に変換する
 */
 static String decodeTitle(int[] c) {
	return decodeTitleRange(c, 0, c.length);
}

 /**
  * Stops at end or at the first zero code. Spaces are skipped only while nothing has been kept, so
  * only leading spaces go. Codes mapping to '▪' are dropped and '▯' becomes '?'.
  */
 static String decodeTitleRange(int[] c, int point, int end) {
	final StringBuffer title = new StringBuffer();
	int kept=0, code;
	char ch;
	for(; (point < end) && ((code = c[point]) != 0); point++) {
		// 先頭の空白は読み飛ばす
		if(kept == 0 && code == ' ') continue;
		if((ch = ByteUtil.charTable[code]) == '▪') continue;
		if(ch == '▯') ch = '?';
		title.append(ch);
		kept++;
	}
	return(title.toString());
}

/**
 * ディスクイメージ内の各ディスクのタイトル一覧を読み込む
 */
 @SneakyThrows
 public static String[] readTitles(String disptext, File file) {
	boolean readOnly = !file.canWrite();
	
	BufferedInputStream stream = null;
	int i, indexD88 = 0;
	// Grown by 8 slots whenever full, then trimmed to the count read.
	String title, titles[] = new String[8];
	try {
		stream = new BufferedInputStream(new FileInputStream(file));
		final int c[] = new int[17];
		final long length = file.length();
		// ss counts bytes consumed so far. next is the running end offset of the current disk: two
		// disks of 348848 bytes give 697696 after the second header.
		long ss = 0, next = 0;
		boolean multi = false;
		for(;;) {
			// The 17 title bytes, then the 9 reserved bytes are discarded.
			for(i=0; i<17; i++) c[i] = stream.read();
			for(i=0; i<9; i++) stream.read();
			
			int writeProtect = stream.read();
			int type = stream.read();
			next += readLittleEndianInt(stream);
			// ヘッダより小さいディスクサイズは不正
			if(next < ss + 32) {
				break;
			}
			
			if(indexD88 == 0) {
				// 最初のヘッダが不正ならディスクイメージとみなさない
				if(next > length || (writeProtect != 0 && writeProtect != 16) || (type != 0 && type != 16 && type != 32)) {
					break;
				}
				// The file counts as multi-disk when the first disk ends before the file does;
				// only then are the path and each title printed.
				multi = (next < length);
				if(multi) {
					if(readOnly) {
						ByteUtil.printItem(disptext, file.getPath() + " <ReadOnly>");
					} else {
						ByteUtil.printItem(disptext, file.getPath());
					}
				}
			}
			// Accounts for the 32 header bytes just read.
			ss += 32;
			
			// タイトルを取り出す
			if((title = decodeTitleRange(c, 0, 17)).length() == 0) {
				title = "NoTitle #" + (indexD88 + 1);
			}
			if(readOnly || writeProtect == 0x10) {
				title += " <ReadOnly>";
			}
			
			// タイトル一覧に追加
			if(indexD88 == titles.length) {
				titles = ByteUtil.growStrings(titles, 8);
			}
			titles[indexD88] = title;
			if(multi) ByteUtil.printItem("  #" + (indexD88 + 1), title);
			indexD88++;
			
			// Stops once the current disk reaches the end of the file.
			if(next >= length) {
				break;
			}
			// 次のディスクヘッダまで読み飛ばす
			for(; ss < next; ss++) {
				stream.read();
			}
		}
	} finally {
		if(stream != null) stream.close();
	}
	
	// Null means the first header was rejected.
	if(indexD88 == 0) {
		return(null);
	} else {
		final String[] result = new String[indexD88];
		System.arraycopy(titles, 0, result, 0, indexD88);
		return(result);
	}
}

/**
 * Reads and discards whole disks using each header's size field. Returns the bytes consumed so the
 * caller can subtract them from the file length.
 */
@SneakyThrows
private static long skipDisks(BufferedInputStream stream, int disks) {
	int i;
	long copied = 0;
	long next = 0;
	while(disks > 0) {
		for(i=0; i<17; i++) stream.read();
		for(i=0; i<9; i++) stream.read();
		stream.read();
		stream.read();
		next += readLittleEndianInt(stream);
		
		copied += 32;
		for(; copied < next; copied++) {
			stream.read();
		}
		disks--;
	}
	return(copied);
}

/**
 * Copies disk by disk, writing the size field back unchanged. A negative count never reaches zero,
 * so it copies until a header's first read returns -1.
 */
private static long copyDisks(BufferedOutputStream output, BufferedInputStream input, int disks) throws IOException {
	int i, read, shift;
	long copied = 0;
	long next = 0;
	while(disks != 0 && ((read = input.read()) != -1)) {
		output.write(read);
		for(i=1; i<17; i++) output.write(input.read());
		for(i=0; i<9; i++) output.write(input.read());
		output.write(input.read());
		output.write(input.read());
		// トラックサイズ
		i = readLittleEndianInt(input);
		for(shift = 0; shift<32; shift+=8) {
			output.write((i >>> shift) & 0xff);
		}
		next += i;
		
		copied += 32;
		for(; copied < next; copied++) {
			output.write(input.read());
		}
		disks--;
	}
	return(copied);
}

/**
 * ヘッダの値からディスクイメージを組み立てる
 */
 @SneakyThrows
 static FileConverter loadDisk(String disptext, FileConverter converter, File file, int target) {
	int i;
	final DiskHeader header = new DiskHeader(file, target);
	// A negative target reads the image from its start as a single disk.
	final boolean multi = target >= 0;
	final boolean readOnly = !file.canWrite();
	
	boolean writeProtected;
	int density;
	
	@Cleanup final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
	long available = file.length();
	if(multi) {
		// Leaves the stream at the target disk's header and reduces available to the bytes from
		// there to the end.
		available -= skipDisks(stream, target);
	}
	
	// タイトル部を取り出す
	for(i=0; i<17; i++) {
		header.title[i] = stream.read();
	}
	for(i=0; i<9; i++) stream.read();
	writeProtected = (stream.read() == 0x10);
	density = stream.read();
	// The disk size is capped at the remaining file length, so offsets past it are treated as
	// unused.
	final int trackLimit = (int)Math.min(readLittleEndianInt(stream), available);
	
	// トラック格納位置一覧
	final int[] trackInfo = new int[164];
	// dataStart shrinks to the lowest valid track offset. The table loop stops once pos reaches
	// it, because track data cannot overlap the table.
	int dataStart = trackLimit;
	int trackCounter = 0;
	for(int pos=32, index=0; index<trackInfo.length && pos<dataStart; pos+=4, index++) {
		int trackPosition = readLittleEndianInt(stream);
		if(trackPosition != 0 && trackPosition < trackLimit) {
			trackInfo[index] = trackPosition;
			if(trackPosition < dataStart) {
				dataStart = trackPosition;
			}
			// One past the last valid entry, so zero entries before it are reported as
			// unformatted.
			trackCounter = index + 1;
		} else {
			trackInfo[index] = 0;
		}
	}
	for(i=0; i<trackCounter; i++) {
		if(trackInfo[i] <= 0) {
			disptext = logReport(disptext, "Track" + i + "は未使用(アンフォーマット)です");
		}
	}
	
	// 各トラックのデータ位置
	int trackSize;
	// Each step finds the entry equal to pos. It sizes that track as the gap to the next higher
	// offset, or to trackLimit. Offsets 688 and 4784 with trackLimit 8880 give 4096 bytes each.
	for(int pos=dataStart; pos<trackLimit; pos+=trackSize) {
		trackSize = 0;
		int trackIndex = 0;
		while(trackIndex < trackCounter) {
			if(trackInfo[trackIndex] == pos) {
				// 次のトラック位置までを1クラスタとみなす
				int trackEndPosition = trackLimit;
				for(int loop = 0; loop<trackCounter; loop++) {
					if(trackInfo[loop] > pos && trackInfo[loop] < trackEndPosition) {
						trackEndPosition = trackInfo[loop];
					}
				}
				trackSize = trackEndPosition - pos;
				break;
			}
			trackIndex++;
		}
		if(trackSize == 0) {
			logReport(disptext, "Track" + trackIndex + "のデータが見つかりません (検索を打ち切ります)");
			break;
		}
		
		// クラスタを読む
		int[] cluster_data = new int[trackSize];
		for(i = 0; i < cluster_data.length; i++) {
			cluster_data[i] = stream.read();
		}
		
		// セクタデータコピー
		int r = 0;
		// Each sector record is a 16-byte header followed by size bytes, with size at offsets
		// 14-15. The expected count comes from the first header's offsets 4-5.
		final int sectorCount = (cluster_data.length >= 16) ? (cluster_data[4] | (cluster_data[5] << 8)) : 0;
		int sectorIndex = 0;
		while(sectorIndex < sectorCount) {
			if(r + 16 > cluster_data.length) {
				disptext = logReport(disptext, "Track" + trackIndex + "のセクタ数がヘッダと矛盾するようです (ヘッダ=" + sectorCount + " / 実数=" + sectorIndex + ")");
				break;
			}
			int sectors = cluster_data[r + 4] | (cluster_data[r + 5] << 8);
			
			int size = cluster_data[r + 14] | (cluster_data[r + 15] << 8);
			// A header whose count and size are both zero ends the sectors early.
			if(sectors != 0 || size != 0) {
				// ヘッダチェック
				int R = cluster_data[r + 2];
				int status;
				// A nonzero status byte at offset 8 is reported. If size is also zero, it is
				// rebuilt from N at offset 3 and written back: N=1 gives 128<<1 = 256 bytes. N of
				// 9 or more leaves it 0.
				if((status = cluster_data[r + 8]) > 0) {
					disptext = logReport(disptext, "Track" + trackIndex + "の" + (sectorIndex + 1) + "番目のセクタ(R=0x" + (ByteUtil.toHex(R, 1)) + ")にエラーがあります (code=0x" + ByteUtil.toHex(status, 1) + ")");
					if(size == 0) {
						if((i = cluster_data[r + 3]) < 9) {
							size = 128 << i;
							disptext = logReport(null, "Track" + trackIndex + "の" + (sectorIndex + 1) + "番目のセクタ(R=0x" + ByteUtil.toHex(R, 1) + ")のサイズが0です (N=0x" + ByteUtil.toHex(i, 1) + "->" + size + "byte)");
							cluster_data[r + 14] = size & 0xff;
							cluster_data[r + 15] = (size >>> 8);
						}
					}
				}
				if(size == 0) {
					 disptext = logReport(disptext, "Track" + trackIndex + "の" + (sectorIndex + 1) + "番目のセクタ(R=0x" + ByteUtil.toHex(R, 1) + ")にはデータがありません");
				}
				// 次のセクタへ
				r += size + 16;
				sectorIndex++;
				continue;
			}
			// ヘッダとセクタ数が矛盾
			disptext = logReport(disptext, "Track" + trackIndex + "のセクタ数がヘッダと矛盾するようです (ヘッダ=" + sectorCount + " / 実数=" + sectorIndex + " ?)");
			// 各セクタのセクタ数を実数で書き直す
			int p = 0;
			// Writes the number of sectors actually found into each header walked so far,
			// following each size to the next header.
			for(i=0; i<sectorIndex; i++) {
				cluster_data[p + 4] = (sectorIndex & 0xff);
				cluster_data[p + 5] = (sectorIndex >>> 8);
				int size_ = cluster_data[p + 14] | (cluster_data[p + 15] << 8);
				p += 16 + size_;
			}
			break;
		}
		
		// r is the bytes covered by the walked sectors. Zero stores the track as null; a shorter r
		// trims the trailing bytes.
		if(r == 0) {
			disptext = logReport(disptext, "Track" + trackIndex + "にはセクタが無いようです (未使用領域=" + cluster_data.length + "byte)");
			cluster_data = null;
		} else if(r < cluster_data.length) {
			disptext = logReport(disptext, "Track" + trackIndex + "に未使用領域があります (" + (cluster_data.length - r) + "byte)");
			int[] tmpData = cluster_data;
			cluster_data = new int[r];
			for(i=0; i<r; i++) cluster_data[i] = tmpData[i];
		}
		converter.setRow(trackIndex, cluster_data);
	}
	stream.close();
	String disktitle = decodeTitleRange(header.title, 0, 17);
	final String filename = file.getName();
	if(disktitle.length() > 0) {
		disktitle = disktitle + " - " + filename;
	} else {
		// The NoTitle #n fallback is used only for a disk chosen from a multi-disk file.
		disktitle = (multi?"NoTitle #" + (target + 1) + " - ":"") + filename;
	}
	String nickname = filename;
	if(readOnly) {
		nickname = nickname + " <ReadOnly>";
		disktitle = disktitle + " <ReadOnly>";
	} else if(writeProtected) {
		disktitle = disktitle + " <ReadOnly>";
	}
	// Density is passed as 0x10 or 0x20; any other value becomes 0.
	converter.init(nickname, disktitle, (readOnly || writeProtected), ((density == 0x10)?0x10:((density == 0x20)?0x20:0)), header);
	return(converter);
}

/**
 * Prints the heading only when disptext is non-null and always returns null. Callers that store
 * the result therefore print the heading once.
 */
private static String logReport(String disptext, String message) {
	if(disptext != null) {
		ByteUtil.printItem(disptext, "*** D88 検証レポート ***");
	}
	ByteUtil.println("  " + message);
	return(null);
}


@SneakyThrows
static void saveDisk(String disptext, File file, int target, FileConverter converter) {
	File temp = null;
	if(target >= 0) {
		// The original becomes the .bak file and is read back for the other disks, while the
		// target path is rewritten from scratch.
		temp = ByteUtil.renameFile(file, ByteUtil.changeExtension(file.getPath(), ".bak"));
		ByteUtil.printItem(disptext, temp.getPath());
	}
	final DiskHeader header = (DiskHeader)converter.getBuffer();
	final int[][] tracks = converter.getTable();
	
	int i, j, next;
	final int[] trackPosition = new int[164];
	// Data starts after the 32-byte header and 164 offsets, at 688. Non-null tracks are packed in
	// index order: two 4096-byte tracks sit at 688 and 4784, and next ends at 8880, the disk size.
	// Null tracks keep offset 0.
	next = 32 + (trackPosition.length << 2);
	for(i=0; i<tracks.length; i++) {
		if(tracks[i] != null) {
			trackPosition[i] = next;
			next += tracks[i].length;
		}
	}

	final int mode = converter.getMode();
	BufferedInputStream input = null;
	BufferedOutputStream output = null;
	try {
		output = new BufferedOutputStream(new FileOutputStream(file, false));
		if(temp != null) {
			input = new BufferedInputStream(new FileInputStream(temp));
			// Copies the disks that come before the target unchanged.
			copyDisks(output, input, target);
		}
		for(i=0; i<17; i++) {
			output.write(header.title[i]);
		}
		// The 9 reserved bytes, then the write-protect byte written as 0.
		for(i=17; i<26; i++) {
			output.write(0x00);
		}
		output.write(0x00);
		
		output.write((mode == 0x10)?0x10:((mode == 0x20)?0x20:0x00));
		// サイズ等
		for(i=0; i<32; i+=8) {
			output.write((next >>> i) & 0xff);
		}
		// トラック位置一覧
		for(i=0; i<trackPosition.length; i++) {
			for(j=0; j<32; j+=8) {
				output.write((trackPosition[i] >>> j) & 0xff);
			}
		}
		// トラック書き込み
		for(i=0; i<tracks.length; i++) {
			int[] cluster = tracks[i];
			if(cluster != null) {
				for(j=0; j<cluster.length; j++) {
					output.write(cluster[j]);
				}
			}
		}
		if(temp != null) {
			// 置き換えたディスクを飛ばして残りをコピー
			skipDisks(input, 1);
			copyDisks(output, input, -1);
			input.close();
		}
		output.flush();
		output.close();
	} catch(IOException ex) {
		throw new ConverterException("DiskImage", ex, file);
	} finally {
		// On an error path the streams are still open here.
		try { if(input != null) input.close(); } catch(IOException ex) { }
		try { if(output != null) output.close(); } catch(IOException ex) { }
	}
}

}
