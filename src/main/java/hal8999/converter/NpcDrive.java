/*
 * Lists and extracts the files of a two-sided image where each side carries its own directory and
 * FAT on track 17. The constructor accepts only mode 0 and loads four directory sectors and one
 * FAT sector per side. printInfo walks each side's 32 title slots, and dumpEntry follows every
 * file record of a slot through that side's FAT, collecting sectors into dataBuffer and writing
 * BASIC text or binary. Writing is refused.
 */
package hal8999.converter;

import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedWriter;
import java.io.File;

////////////////////////////////////////////////////////////
//	Disk Image Manager
////////////////////////////////////////////////////////////
final public class NpcDrive extends DiskImage
{
	/**
	 * Per side: 32 sixteen-byte titles at offsets 0 to 511, then file records from 512.
	 */
	private int [][] directory=new int [2][1024];
	private int [][] fat=new int [2][256];
	private int [] dataBuffer=new int [256*256];
//////////////////////////////////////////
//	Constructor
//////////////////////////////////////////
	NpcDrive(FileConverter converter,int formatId) throws ConverterException
	{
		super(converter,formatId);
		switch(medium.getMode()){
		case 0:
			break;
		default:
			throw new ConverterException("NpcDrive","Unsupported Disk");
		}

		//	Directory Read
		for(int index=0,sector,addr;index<2;index++){
			seek( 17,index,1,1);
			for(sector=0,addr=0;sector<  4;sector++){
				addr=readSector(directory[index],addr);
			}
			//
			//	File Allocation Table
			seek( 17,index,     5, 1);	readSector(fat[index],0);
		}
	}
////////////////////////////////////////////////////
//	Disk Info → I/O
//	[引数]dir(出力先ディレクトリ)
//	　　　writer（ファイル出力ストリーム）
//	　　　reportErrors（true:ファイル読み取りエラーを出力して継続、false:即時中止）
////////////////////////////////////////////////////
	public final void printInfo(File dir,BufferedWriter writer,boolean reportErrors)
	{
		int [] dirHead;
		int entry;
		String prefix="";
		for(int index=0;index<2;index++){
			dirHead=directory[index];
			ByteUtil.println("---------------------------------------------------------- [ H = "+index+" ]");
			for(entry=0;entry<32;entry++){
				// A zero at 512+16*entry ends the side's listing; a zero first title byte marks a
				// deleted slot.
				if(dirHead[16*entry+512]==0){break;}
				ByteUtil.print(prefix=ByteUtil.pad('0',index,2)+ByteUtil.pad('0',entry,3));
				if(dirHead[16*entry]==0){ByteUtil.println(" *** DELETED ***");continue;}
				dumpEntry(dir,writer,prefix,index,16*entry,reportErrors);
			}
			ByteUtil.println("---------------------------------------------------------- [ H = "+index+" ]");
		}
	}
////////////////////////////////////////////////////
//	Directory Entry → I/O
////////////////////////////////////////////////////
	private void dumpEntry(File dir,BufferedWriter writer,String prefix,int head,int offset,boolean reportErrors){
		try{
		String fileName,title,info;
		int [] dirHead=directory[head],fatHead=fat[head];
		int fileNo,block,next,loadAddr,execAddr,fileSize,count;
		//	TITLE
		title=D88Image.decodeTitleRange(dirHead,offset,offset+15);
		writer.write("\n	*TITLE	"+title+"\n");
		ByteUtil.print(" "+title+"\n");
		for(fileNo=0,offset+=512;;){
			fileSize=0;
			// At each record a block of 0 ends the list, and block 1 is a skipped 3-byte
			// placeholder. Bytes 1 and 2 of 0x20 0x8d mark a 3-byte BASIC record; anything else is
			// a 6-byte binary one.
			if((block=dirHead[offset])==0){break;}if(block==1){offset+=3;continue;}
				ByteUtil.print("      "+ByteUtil.pad('0',fileNo,3));
			if(dirHead[offset+1]==0x20 && dirHead[offset+2]==0x8d){
				//	BASIC
				ByteUtil.print(" BAS : ");
				fileName=prefix+ByteUtil.pad('0',fileNo,3)+".bas";
				// execAddr serves only as a kind flag, 0 for BASIC and 1 for binary, until binary
				// addresses overwrite it.
				execAddr=  0;
			}else{
				//	BINARY
				ByteUtil.print(" BIN : ");
				fileName=prefix+ByteUtil.pad('0',fileNo,3)+".bin";
				execAddr=  1;
			}
			try{
				//	Cluster血眼で捜索
				for(ByteUtil.print(ByteUtil.toHex(block,1));;){
					next=fatHead[block];
					// Four blocks per track, four sectors each: block 10 is track 2 from sector 9.
					seek(block>>>2,head,1+((block&3)<<2),1);
					// A high nibble of 0xf ends the chain, and the low nibble counts this block's
					// used sectors; otherwise four sectors are read and the value names the next
					// block.
					if((next&0xf0)==0xf0){
						//	Last Block
						ByteUtil.print("("+((next&0x0f))+")");
						for(count=0;count<(next&0x0f);count++){
							fileSize=readSector(dataBuffer,fileSize);
						}
						if(execAddr==0){
							//	出力
							offset+=3;
							fileName=new File(dir,fileName).getName();
							// Text is written from offset 1, leaving out the first data byte.
							DiskFormats.dumpText(new File(dir,fileName),dataBuffer,1,fileSize);
							writer.write("	*BAS	"+fileName+"	//	name=\n");
							break;
						}else{					//	出力
							execAddr=(dirHead[offset+1])|(dirHead[offset+2]<<8);	//	LSB First
							loadAddr=(dirHead[offset+4])|(dirHead[offset+5]<<8);	//	LSB First
							offset+=6;
							//
							//	Dump Binary Data
							//
							info=DiskFormats.dumpBinary(new File(dir,fileName),dataBuffer,0,-1,execAddr,loadAddr,0);
							writer.write("	*BIN	"+fileName+"	// "+info+"\n");
							break;
						}
					}
					for(count=0;count<4;count++){
						fileSize=readSector(dataBuffer,fileSize);
					}
					block=next;
												ByteUtil.print(" "+ByteUtil.toHex(block,1));
				}
			}catch(ConverterException ee){
				// When errors are reported, the record is still skipped by its size, so the loop
				// reaches the next one.
				if(!reportErrors){throw ee;}
				fileName=ee.getMessage();
				ByteUtil.print("\n	"+fileName);
				writer.write(ByteUtil.prefixLines(fileName,"//	")+"\n");
				// 読めなかった項目も飛ばす (BASIC 3byte / BINARY 6byte)
				offset+=(execAddr==0)?3:6;
			}
			fileNo+=1;
			ByteUtil.print("\n");
		}
		// offset rests on the terminating zero; the next two bytes form a little-endian value, and
		// any value other than 0x3df4 is written as a start line.
		if((loadAddr=dirHead[++offset]|dirHead[++offset]<<8)!=0x3df4){
			fileName="G:&h"+ByteUtil.toHex(loadAddr,2);	//	LSB First
			writer.write("		%%	"+fileName+"\n");
		}
		}catch(Throwable t){throw sneakyThrow(t);}
	}
//////////////////////////////////////////////
//	I/O Disk未実装
//////////////////////////////////////////////
	public final void load(File src) throws ConverterException
	{
		throw new ConverterException("NpcDrive","Unsupported Function");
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
