/*
 * Reads and writes NEC-style disk images whose directory of 16-byte entries and one-sector FAT sit
 * on a fixed track set by the medium mode. The constructor sets layout constants for mode 0 or 32
 * and loads the directory and FAT into arrays. printInfo follows each entry's FAT chain into
 * dataBuffer, parses a header according to the image format and writes the file out through
 * DiskFormats. load and addFile go the other way: they allocate free blocks, write the data, then
 * rewrite the directory and FAT from the in-memory copies.
 */
package hal8999.converter;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Arrays;

////////////////////////////////////////////////////////////
//	Disk Image Manager
////////////////////////////////////////////////////////////
final public class NecDrive extends DiskImage
{
	private int [] directory;
	private int [] fat;
	/**
	 * Holds the padded nine-byte name copied to entry bytes 0 to 8, just before the type byte at
	 * 9.
	 */
	private int [] fileName=new int [9];
	private int [] dataBuffer=new int [1040*512];
	/**
	 * linkMask and countMask split a FAT value: when the masked high bits equal 0xc0 the block is
	 * the last, and the low bits count its used sectors.
	 */
	private int dirTrack,dirSide,dirSectors,linkMask,countMask,sectorsPerBlock,dirEntries=16*dirSectors,imageType;
//////////////////////////////////////////
//	Constructor
//////////////////////////////////////////
	NecDrive(FileConverter converter,int formatId) throws ConverterException
	{
		super(converter,formatId);
		// imageType drives how printInfo classifies entries and which header layout it parses;
		// unlisted formats get -1 and are read as plain data.
		switch(formatId){
		case 1:
			imageType=0x80;		//	BASIC
			break;
		case 2:
		case 3:
		case 5:
		case 11:
			imageType=0x01;		//	BINARY
			break;
		case 4:
			imageType=0x00;		//	BIN-DATA
			break;
		default:
			imageType=-1;		//	DATA
		}

		switch(medium.getMode()){
		case 0:
			// Mode 0 uses eight sectors per block and a 4-bit sector count, and the side depends
			// on whether the image is single-sided.
			dirTrack=18;dirSide=isSingleSided() ? 0:1;
			dirSectors=12;
				linkMask=0xf0;
			countMask=0x0f;	sectorsPerBlock=8;
			break;
		case 32:
			dirTrack=35;dirSide=0;
			// Mode 32 uses 26 sectors per block, so the count needs five bits and the end test
			// keeps only the top three.
			dirSectors=22;
					linkMask=0xe0;
				countMask=0x1f;	sectorsPerBlock=26;
			break;
		default:
			throw new ConverterException("NecDrive","Unsupported Disk");
		}

		// This must follow the switch, because the field initializer ran while dirSectors
		// was still 0. There are 16 entries per 256-byte sector, e.g. 12 sectors -> 192 entries.
		dirEntries=16*dirSectors;
		directory=new int [256*dirSectors];
		fat=new int [256];
		//	Directory Read
		for(int sector=0,addr=0;sector<dirSectors;sector++){
			// Seeks only before the first sector; later reads continue where the previous one
			// ended.
			if(sector==0){seek(dirTrack,dirSide,1,1);}
			addr=readSector(directory,addr);
		}
		//	FAT Read
		seek(dirTrack,dirSide,1+dirSectors+1,1);
		// The FAT sits at sector 1+dirSectors+1, one sector past the directory's end: 14 in mode 0
		// (directory 1 to 12) and 24 in mode 32.
		readSector(fat,0);
	}
///////////////////////////////////////////////////
//	Disk Info
//	[引数]dir(出力先ディレクトリ)
//	　　　writer（ファイル出力ストリーム）
//	　　　reportErrors（true:ファイル読み取りエラーを出力して継続、false:即時中止）
///////////////////////////////////////////////////
	public final void printInfo(File dir,BufferedWriter writer,boolean reportErrors)
	{
		try{
		int block,dirIndex,blockEnd,fileSize,loadAddr,endAddr,savedAddr,fileType;
		String fileName="",title="",info;
		for(dirIndex=0;dirIndex<dirEntries;dirIndex++){
			// A first byte of 0xff ends the directory, while 0 marks a deleted entry that is
			// reported and skipped.
			if(directory[16*dirIndex]==0xff){break;}
			if(directory[16*dirIndex]==0){
				ByteUtil.println(""+ByteUtil.pad('0',dirIndex,8)+"     : *** DELETED ***");
				continue;
			}
			fileName=ByteUtil.pad('0',dirIndex,8);
			ByteUtil.print(fileName);
			//	File Type
			switch(directory[16*dirIndex+9]&0x81){
			case 0x80:
				if(directory[16*dirIndex+11]==0xff && directory[16*dirIndex+12]==0xff){
					//	BASIC
					ByteUtil.print(" BAS : ");
					fileName+=".bas";
					fileType=  128;
				}else{
					//	BINARY
					ByteUtil.print(" BIN : ");
					fileName+=".bin";
					fileType=    1;
				}
				break;
			case 0x01:
			case 0x81:
				if(imageType==-1){
					//	DATA
					ByteUtil.print(" DAT : ");
					fileName+=".dat";
					fileType=    0;
				}else{
					//	BINARY
					ByteUtil.print(" BIN : ");
					fileName+=".bin";
					fileType=    1;
				}
				break;
			default:
				if(imageType==0){
					//	BINARY
					ByteUtil.print(" BIN : ");
					fileName+=".bin";
					fileType=    1;
				}else{
					//	DATA
					ByteUtil.print(" DAT : ");
					fileName+=".dat";
					fileType=    0;
				}
				break;
			}
			//	TITLE
			title=D88Image.decodeTitleRange(directory,16*dirIndex,16*dirIndex+9);
			writer.write("\n	*TITLE	"+title+"\n");
			ByteUtil.print(title+" : ");

			try{
				//############################################################
				//	Cluster血眼で捜索
				//############################################################
				for(block=directory[16*dirIndex+10],blockEnd=0,fileSize=0,
				ByteUtil.print(ByteUtil.toHex(block,1));;block=blockEnd,
				ByteUtil.print(" "+ByteUtil.toHex(block,1))){
					// Each pass seeks to the block's first sector at block*sectorsPerBlock; a FAT
					// value that is not an end marker means a full block and the next block
					// number.
					blockEnd=fat[block];
					seekSector(block*sectorsPerBlock,1);
					// On the end marker the loop breaks with the seek still at that block; e.g. in
					// mode 0, chain 5 -> 6 with fat[6]=0xc3 reads 8 sectors from sector 40, then 3
					// from 48.
					if((blockEnd&linkMask)!=0xc0)	//	0xf0/0xe0
					for(savedAddr=0;savedAddr<sectorsPerBlock;savedAddr++){
						fileSize=readSector(dataBuffer,fileSize);
					}else{break;}
				}

				//	Last Block
				ByteUtil.print("("+((blockEnd&countMask))+")");
				for(savedAddr=0;savedAddr<(blockEnd&countMask);savedAddr++){
					fileSize=readSector(dataBuffer,fileSize);
				}
				loadAddr=0;endAddr=0;savedAddr=0;
				block=0;	//	ヘッダサイズ
				//	解析部
				switch(imageType){
				case 0x01:
					loadAddr=(dataBuffer[0])|(dataBuffer[1]<<8);
					endAddr=(dataBuffer[2])|(dataBuffer[3]<<8);
					savedAddr=0;
					block=4;
					break;
				case 0x00:
					loadAddr=(dataBuffer[0]<<8)|(dataBuffer[1]);
					// End is load plus length, e.g. bytes 80 00 01 00 give load 0x8000 and end
					// 0x8100.
					endAddr=loadAddr+((dataBuffer[2]<<8)|(dataBuffer[3]));
					savedAddr=(dataBuffer[4]<<8)|(dataBuffer[5]);
					block=6;
					break;
				case 0x80:
					loadAddr=(directory[16*dirIndex+11])|(directory[16*dirIndex+12]<<8);	//	LSB First
					endAddr=loadAddr+fileSize;
					savedAddr=(directory[16*dirIndex+13])|(directory[16*dirIndex+14]<<8);	//	LSB First
					// 0xffff means no start address; it becomes 0, which suppresses the start line
					// below.
					if(savedAddr==0xffff){savedAddr=0;}
					block=0;
					break;
				}
				if(fileType==1 && savedAddr>0){
					writer.write("		%%	"+"G:&h"+ByteUtil.toHex(savedAddr,2)+"\n");
				}
				if(fileType==1){
					//	出力
					info=DiskFormats.dumpBinary(new File(dir,fileName),dataBuffer,block,fileSize,loadAddr,endAddr,savedAddr);
					writer.write("	*BIN	"+fileName+"	// "+info+"\n");
				}else
				if(fileType==128){
					DiskFormats.dumpText(new File(dir,fileName),dataBuffer,0,fileSize);
					//	TYPE + NAME
					writer.write("	*BAS	"+fileName+"	//	name=\n");
				}else{
					//	出力
					DiskFormats.writeRaw(new File(dir,fileName),dataBuffer,0,fileSize);
					//	TYPE
					writer.write("//	"+fileName+"\n");
				}
			}catch(ConverterException ee){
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
//	BIN/DAT/BAS→DISK	
//	[引数]src（ファイルかディレクトリ）
//	[返値]なし
//////////////////////////////////////////////////////////
	public final void load(File src) throws ConverterException
	{
		// Formats 1 and 4 cannot be written; others add one file, or each regular file of a
		// directory in sorted path order.
		switch(formatIndex){
		case 1:
		case 4:
			throw new ConverterException("NecDrive","Unsupported Function");
		default:
			if(src.isDirectory()){
				File [] list;
				Arrays.sort(list=src.listFiles());
				int block=-1,dirIndex=-1;
				for(int n=0;n<list.length;n++){
					if((list[n].isFile())){
						// The result packs the entry index above the last block in the low byte,
						// e.g. 0x0312 is entry 3 ending at block 0x12; passing both back makes the
						// next search begin after them.
						dirIndex=addFile(list[n],dirIndex,block);
						block=dirIndex&0x000000ff;dirIndex>>>=8;
					}
				}
			}else{
				addFile(src,-1,-1);
			}
		}
	}
//////////////////////////////////////////////////////////
//	Disk Image Update
//	[引数]file（追加するファイル）
//	　　　dirIndex（ディレクトリ予定項目de引き続き使う）
//	　　　block（前回の最終ブロック番号）
//	[返値]ディレクトリ予定項目index << 8 | 最終ブロック番号
//##########################################################
//	(1) Directory Address
//	(2) File Start Block(Grouping Cluster)
//	(3) FAT Update
//	(4) Data Write
//	(5) Directory Write
//	(6) FAT Write
//##########################################################
	private int addFile(File file,int dirIndex,int block) throws ConverterException
	{
		int fileSize,fileType,sectorCount,clusterCount,lastSectors,freeBlock;
		int index,off_set;

		//	空きエントリ位置
		for(index=dirIndex+1,off_set=16*index;off_set<directory.length;off_set+=16,index+=1){
			// Stops only at a 0xff slot, so entries holding 0 are passed over, not reused.
			if(directory[off_set]!=0 && directory[off_set]==0xff){break;}
		}
		if(off_set<directory.length){
			dirIndex=off_set/16;
		}else{
			throw new ConverterException("NecDrive","Too Many Files");
		}
		String title=file.getName();
		index=title.lastIndexOf(".");
		DiskFormats.fillFileName(fileName,((index==-1)? title:title.substring(0,index)),true);
														ByteUtil.print(title+" ->");
		title=title.toUpperCase();
		if(title.endsWith(".BAS")){
			fileType=128;
														ByteUtil.println(" BAS");
		}else
		if(title.endsWith(".BIN")){
			fileType=1;
														ByteUtil.println(" BIN");
		}else{
			fileType=0;
														ByteUtil.println(" DAT");
		}
		//	Fileからの読み込み
		fileSize=DiskFormats.readFile(dataBuffer,file,255);
		// Sectors hold 256 bytes; e.g. in mode 0 a 3000-byte file needs 12 sectors, 2 blocks, and
		// 4 sectors in the last block.
		sectorCount=(int)Math.ceil(fileSize/256.0);
		clusterCount=(int)Math.ceil(sectorCount/(1.0*sectorsPerBlock));
		lastSectors=sectorCount-(clusterCount-1)*sectorsPerBlock;

		//	空きブロック数の確認
		for(freeBlock=-1,index=0;index<clusterCount;index++){
			// A dry run finds clusterCount free blocks without marking them, so a full disk throws
			// before the image changes.
			freeBlock=allocateBlock(++freeBlock);
		}
														ByteUtil.print("	"+D88Image.decodeTitle(fileName));
														ByteUtil.print("     : ");
		//	Update
		index=allocateBlock(++block);			block=index;
		off_set=dirIndex*16;
		for(index=0;index<fileName.length;index++){
			directory[off_set+index]=fileName[index];
		}
		directory[off_set+ 9]=fileType;
		directory[off_set+10]=block;
		// For a type-128 entry, bytes 11 and 12 at 0xff are what makes printInfo list it as BASIC.
		directory[off_set+11]=0xff;
		directory[off_set+12]=0xff;
		directory[off_set+13]=0xff;
		directory[off_set+14]=0xff;
		directory[off_set+15]=0xff;

		//############################################################
		//	Cluster 確定済みに基づく書き込み
		//############################################################
		seekSector(block*sectorsPerBlock,1);
		//	DATA
		for(off_set=0,index=1;index<clusterCount;index++){
			//	1cluster = 1sector x sectorsPerBlock
			for(fileSize=0;fileSize<sectorsPerBlock;fileSize++){
				off_set=writeSector(dataBuffer,off_set);
			}
			ByteUtil.print(ByteUtil.toHex(block,1)+" ");
			// The index fat[block] is fixed before allocateBlock runs, so the current block
			// receives the new block's number; the search starts past the current block.
			block=fat[block]=allocateBlock(block+1);
			//	新cluster
			seekSector(block*sectorsPerBlock,1);
		}
		//	残りsector
		for(fileSize=0;fileSize<(lastSectors);fileSize++){
			off_set=writeSector(dataBuffer,off_set);
		}
		ByteUtil.print(ByteUtil.toHex(block,1)+"("+(lastSectors)+")");
		// Marks the last block with 0xc0 plus its used sectors, e.g. 0xc4 for 4.
		fat[block]=0xc0|(lastSectors);

		//	directory 再書き込み
		seek(dirTrack,dirSide,1,1);
		for(fileSize=0,off_set=0;fileSize<dirSectors;fileSize++){
			off_set=writeSector(directory,off_set);
		}
		//	fat再書き込み
		seek(dirTrack,dirSide,1+dirSectors+1,1);
		// The same FAT array is written from offset 0 three times in a row.
		for(fileSize=0;fileSize<3;fileSize++){
			writeSector(fat,0);
		}
														ByteUtil.print("\n");
		// block is below 256 because the FAT has 256 entries, so it fits the low byte.
		return dirIndex<<8|block;
	}
//////////////////////////////////////
//	Disk Image Cluster Block Index
//	[引数]block...	検索開始位置
//	[返値]空きcluster（無ければ例外）
//////////////////////////////////////
	private int allocateBlock(int block) throws ConverterException
	{
		// Returns the first index at or after the start whose value is 0xff without claiming it;
		// callers must link or mark it before searching again.
		for(;block<fat.length;block++){
			if(fat[block]==0xff){return block;}
		}
		//
		//	Disk(Image) FULL
		//
		throw new ConverterException("NecDrive","Disk(Image) FULL");
	}
//////////////////////////////////////////
//	Checked Exception Rethrow
//////////////////////////////////////////
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T)t;
	}
}
