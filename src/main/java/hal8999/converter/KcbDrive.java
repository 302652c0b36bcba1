/*
 * Lists the files of a KCB-format disk image and extracts each one into an output directory,
 * writing a matching line per file to a script stream. The constructor accepts only medium mode 0
 * and loads the directory once. printInfo walks the 112 thirty-two-byte entries, reads each file's
 * header sector for its addresses and sector list, gathers the listed sectors into dataBuffer, and
 * passes them to a DiskFormats writer chosen by the entry's attribute byte. Writing an image is
 * refused.
 */
package hal8999.converter;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;

////////////////////////////////////////////////////////////
//	KCB Disk Image Manager
////////////////////////////////////////////////////////////
final public class KcbDrive extends DiskImage
{
	/**
	 * Holds 112 entries of 32 bytes each, filled by fourteen sequential sector reads.
	 */
	private int [] directory=new int [3584];
	/**
	 * Holds one header sector per file: little-endian values at bytes 2 to 9, then track/sector
	 * byte pairs from byte 16.
	 */
	private int [] header=new int [256];
	private int [] dataBuffer=new int [16*128*32];
//////////////////////////////////////////
//	Constructor
//////////////////////////////////////////
	KcbDrive(FileConverter converter,int formatId) throws ConverterException
	{
		super(converter,formatId);

		// Any mode other than 0 fails before a sector is read.
		switch(medium.getMode()){
		case 0:
			break;
		default:
			throw new ConverterException("KcbDrive","Unsupported Disk");
		}

		//	Directory Read
		seek(1,0,3,1);
		// readSector returns the next free offset, so each pass appends after the previous one;
		// the single seek relies on the reads advancing.
		for(int sector=0,addr=0;sector<14;sector++){
			addr=readSector(directory,addr);
		}
	}
///////////////////////////////////////////////////
//	Disk Info
//	[引数]dir(出力先ディレクトリ)：null可
//	　　　writer（ファイル出力ストリーム）
//	　　　reportErrors（true:ファイル読み取りエラーを出力して継続、false:即時中止）
///////////////////////////////////////////////////
	public final void printInfo(File dir,BufferedWriter writer,boolean reportErrors)
	{
		try{
		int block,dirIndex;
		int startTrack,startSector,fileSize;
		int attr,dataSize,loadAddr,lastAddr,startAddr;
		String fileName="",title="",comment="";
		for(dirIndex=0;dirIndex<112;dirIndex++){
			// A first byte of 0xff marks an unused slot; the scan still runs through all 112
			// slots.
			if(directory[32*dirIndex]==0xff){continue;}

			fileName=ByteUtil.pad('0',dirIndex,8);
			ByteUtil.print(fileName);
			//	File Type
			switch(attr=directory[32*dirIndex]){
			case 0x32:
				ByteUtil.print(" OBJ   : ");	//	obj
				fileName+=".bin";
				comment="";
				break;
			case 0x42:
				ByteUtil.print(" BAS   : ");	//	BAS
				fileName+=".bas";
				comment="";
				break;
			case 0x43:
				ByteUtil.print(" CMU   : ");	//	CMU
				fileName+=".cmu";
				comment="";
				break;
			case 0x44:
				ByteUtil.print(" MAI   : ");	//	MAI
				fileName+=".dat";
				comment=" *MAI";
				break;
			case 0x30:
				ByteUtil.print(" EXSYS : ");	//	EX.SYS
				fileName+=".sub";
				comment=" *System";
				break;
			case 0x31:
				ByteUtil.print(" INSYS : ");	//	IN.SYS
				fileName+=".sys";
				comment=" *System";
				break;
			default:
				ByteUtil.print(" ???"+ByteUtil.toHex(directory[32*dirIndex],1)+" : ");
				fileName+=".dat";
				comment=" *???";
				break;
			}
			//	TITLE
			title=D88Image.decodeTitleRange(directory,32*dirIndex+1,32*dirIndex+29);
			writer.write("\n\t*TITLE	"+title+"\n");
			ByteUtil.print(title);

			try{
				//############################################################
				//	Cluster血眼で捜索
				//############################################################
				if((startTrack=directory[32*dirIndex+30]) < 40)
					startTrack = (  0) + (startTrack-  0)*2;	//	0 ... 39
				else
					startTrack = ( 79) - (startTrack- 40)*2;	//	40 ... 79

				// Logical tracks 0 to 39 map to even physical tracks 0 to 78, and 40 to 79 map
				// downward to odd ones, so 41 becomes 77; sectors 1 to 16 become 0 to 15.
				startSector=(directory[32*dirIndex+31]-1)&0xf;

				// Packs track and sector into a linear index at sixteen sectors per track, e.g.
				// track 77 sector 2 gives 77*16+2 = 1234.
				startSector|=(startTrack<<4);
				seekSector(startSector,1);
				readSector(header,0);
				loadAddr=header[2]|(header[3]<<8);
				lastAddr=header[4]|(header[5]<<8);
				dataSize=header[6]|(header[7]<<8);
				startAddr=header[8]|(header[9]<<8);

				//	Read Cluster
				for(block=16,fileSize=0;header[block]+header[block+1]!=0;block+=2){
					// Pairs are taken from byte 16 until both bytes are zero; each pair names one
					// data sector and is mapped like the directory entry.
					if(header[block]<40)
						startTrack=(  0)+(header[block]-  0)*2;	//	0 ... 39
					else
						startTrack=( 79)-(header[block]-40)*2;		//	40 ... 79

					startSector=(header[block+1]-1)&0xf;

					startSector|=(startTrack<<4);

					// Starts a new printed line before the pairs at offsets 16, 48, 80 and so on,
					// i.e. every sixteen pairs.
					if((block+16)%32==0) {ByteUtil.print("\n	");} else {ByteUtil.print(" ");}
					ByteUtil.print(ByteUtil.toHex(startSector,2).substring(1));
					seekSector(startSector,1);
					fileSize=readSector(dataBuffer,fileSize);
				}

				String outputFile=fileName;
				if(attr==0x32){
					// Size -1 is passed with load address, lastAddr+1 and start address, and the
					// returned text goes before the type comment.
					comment=DiskFormats.dumpBinary(new File(dir,outputFile),dataBuffer,0,-1,loadAddr,lastAddr+1,startAddr)+comment;
					//	TYPE
					writer.write("	*BIN	"+fileName+"	// "+comment+"\n");
				}else
				if(attr==0x42){
					// dataSize goes where NecDrive passes the number of bytes read.
					DiskFormats.dumpText(new File(dir,outputFile),dataBuffer,0,dataSize);
					//	TYPE + NAME
					writer.write("	*BAS	"+fileName+"	//	name=\n");
				}else
				if(attr==0x43){
					DiskFormats.dumpBlocks(new File(dir,outputFile),dataBuffer,0,dataSize);
					//	TYPE + NAME
					writer.write("	*CMU	"+fileName+"	//	name=\n");
				}else{
					// Every other attribute, unknown ones included, is copied raw for dataSize
					// bytes and listed with its load and last addresses.
					DiskFormats.writeRaw(new File(dir,outputFile),dataBuffer,0,dataSize);
					//	TYPE
					writer.write("//	"+fileName+"	// ["+ByteUtil.toHex(loadAddr,2)+","+ByteUtil.toHex(lastAddr,2)+"]"+comment+"\n");
				}
			}catch(ConverterException ee){
				// With reportErrors false, one bad file aborts the whole listing; otherwise the
				// message becomes comment lines and the next slot follows.
				if(!reportErrors){throw ee;}
				fileName=ee.getMessage();
				ByteUtil.print("\n	"+fileName);
				writer.write(ByteUtil.prefixLines(fileName,"//	")+"\n");
			}
			ByteUtil.print("\n");
		}
		}catch(Throwable t){throw sneakyThrow(t);}
	}
//////////////////////////////////////////////////////////
//	DISK書き込み（未対応）
//	[引数]src（ファイルかディレクトリ）
//	[返値]なし
//////////////////////////////////////////////////////////
	public final void load(File src) throws ConverterException
	{
		throw new ConverterException("KcbDrive","Unsupported Function");
	}
//////////////////////////////////////////
//	Checked Exception Rethrow
//////////////////////////////////////////
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast is erased, so the original throwable leaves unchanged even if checked; the
		// return type only lets callers write throw sneakyThrow(t).
		throw (T)t;
	}
}
