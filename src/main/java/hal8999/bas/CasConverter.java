/*
 * Converts in both directions between a tab-separated cassette script and the tape image held by a
 * T88Writer. Reading goes convertFile → convertReader: each line becomes a label, directory
 * change, title, signal or data event, and the per-line state (current title, source directory,
 * last file, IPL name, literal text) carries over to later lines. Data lines are handed to
 * encoder, loader and converter classes, which write into the same T88Writer. Writing goes
 * writeFile → writeRecords, which walks the writer's recorded operations and emits lines with the
 * same keywords, tick suffix and USART codes, so the output can be read back. Checked exceptions
 * leave the public entry points through sneakyThrow without a throws clause.
 */
package hal8999.bas;

import hal8999.converter.FileConverter;
import hal8999.converter.SectorDrive;
import hal8999.ttf.ByteUtil;
import hal8999.ttf.ConverterException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

/**
 * CAS スクリプト リーダ
 *
 */
public final class CasConverter
{
	/**
	 * バージョン名
	 */
	static {
		String codeName =
			 "CasUtil : Version " + "6.6.5";

		String codeName2 =
			 "IplUtil : Version " + "6.1.0";
		String codeName3 =
			 "BinUtil : Version " + "6.0.2";
		String codeName4 =
			 "BasUtil : Version " + "6.1.2";
		String codeName5 =
			 "CmuUtil : Version " + "1.0.1";
		String codeName6 =
			 "N80Util : Version " + "6.0.0";
		String codeName7 =
			 "Tk8Util : Version " + "6.0.0";
		String codeName8 =
			 "T88Util : Version " + "6.3.1";
		String codeName9 =
			 "CmtUtil : Version " + "6.6.2";
		String codeName10 =
			"DatUtil : Version " + "6.0.1";
	}


	/**
	 * ファイルから T88 ファイルへ変換
	 *
	 * @param   t88       T88Writer
	 * @param   scriptFile スクリプトファイルパス
	 * @param   keyName    キーワードのグループ名
	 *
	 * @return  常に空文字列
	 * @throws  ConverterException 変換エラー
	 */
	public static String convertFile(
		T88Writer   t88,
		File        scriptFile,
		String      keyName)
	{
		try {
			// File.length() returns 0 both for an empty file and for one that does not exist, so a
			// single check covers both cases in the message.
			long scriptLength = scriptFile.length();
			if (scriptLength == 0L) {
				throw new ConverterException("CasUtil", "No Data / File Not Found", scriptFile);
			}
			// The script's own directory is the base that relative *SRC and data file names are
			// resolved against.
			String basePath = scriptFile.getParent();
			BufferedReader reader = null;
			try {
				reader = ByteUtil.openReader(scriptFile);

				// The script is parsed straight into t88, so a failure part way through leaves the
				// events added so far in the writer.
				return convertReader(t88, reader, keyName, basePath);

			} catch (IOException e) {
				throw new ConverterException("CasUtil", e, scriptFile);

			} catch (ConverterException ce) {
				throw new ConverterException(ce, scriptFile);

			} finally {
				// The writer is closed whether conversion succeeds or fails, and before the
				// reader, so the caller must not use t88 after this call.
				t88.close();
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						ByteUtil.logError("CasUtil", e);
					}
				}
			}
		} catch (Throwable t) {
			// Rethrows the wrapped ConverterException, or any other throwable, unchanged, although
			// this method declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}


	/**
	 * スクリプトファイルの読み込み
	 *
	 * @param   t88         T88Writer
	 * @param   reader      BufferedReader
	 * @param   keyName     キーワードのグループ名
	 * @param   basePath    相対的な場所指定時の基準となること
	 *
	 * @return  常に空文字列
	 * @throws  ConverterException 変換エラー
	 */
	private static String convertReader(
		T88Writer      t88,
		BufferedReader reader,
		String         keyName,
		String         basePath)
		throws
		ConverterException
	{
		// Counts every physical line, blank and comment lines included, so error messages point at
		// the real line of the file.
		int lineNum = 0;
		// -1 means no title has been added yet. The first event that needs a title then adds the
		// default " < No Title >" title.
		int title = -1;
		String titleName = " < No Title >";
		// Changed by *SRC lines. Data file names are resolved against it, while *SRC arguments are
		// always resolved against basePath.
		String cassetteDir = basePath;
		String iplName = null;
		String literalText = null;
		File eventFile = null;

		String line = "";
		try {
			while ((line = reader.readLine()) != null) {

				lineNum++;

				//---- 空白行をスキップ
				if (line.length() == 0)  continue;

				// Only tabs separate fields, so spaces stay inside a token, and leading tabs are
				// skipped, which lets the indented lines written by writeRecords parse.
				StringTokenizer tk = new StringTokenizer(line, "\t");
				if (tk.hasMoreTokens() == false)  continue;

				String eventKey = tk.nextToken();

				//---- コメント行をスキップ
				if (eventKey.startsWith("//"))
					continue;

				//---- ラベルを追加
				if (eventKey.startsWith("##")) {
					// A label line never triggers the implicit title, so labels may come before
					// the first *TITLE.
					if (tk.hasMoreTokens())
						t88.addLabel(tk.nextToken());
					else
						t88.addLabel("");
					continue;
				}

				//---- 切り替え(or ロード)作成ディレクトリを設定
				if (eventKey.equals("*SRC")) {
					if  (tk.hasMoreTokens()) {
						String tokenValue = tk.nextToken();
						// A "//" in the argument position is a comment, and the directory is left
						// unchanged.
						if (tokenValue.startsWith("//") == false)
							cassetteDir = ByteUtil.resolvePath(basePath, tokenValue);
					}
					continue;
				}

				//---- テープのタイトルを設定
				if (eventKey.equals("*TITLE")) {
					// The counter only records that a title exists. Each *TITLE starts a new
					// title, and later %%, *KEY and *PNL lines apply to it.
					title++;
					String titleValue = " < Title Not Defined >";
					if (tk.hasMoreTokens()) {
						titleValue = tk.nextToken();
						if (titleValue.startsWith("//"))
							titleValue = " < Title Not Defined >";
					}
					titleName = titleValue;
					t88.addTitle(titleName);
					continue;
				}

				//---- イベントキーを判定
				int eventType = -1;
				// *OUT and *OBJ are dropped before the title check, so they never cause an
				// implicit title. Every other unhandled keyword does cause one, because it is only
				// dropped after the check.
				if (eventKey.equals("*OUT"))
				{
					//---- スキップ
					continue;
				}
				else if (eventKey.equals("*OBJ"))
				{
					//---- スキップ
					continue;
				}
				else if (title == -1)
				{
					//---- タイトル名が未設定の場合
					t88.addTitle(titleName);
					title = 0;
				}

				// Each %% line adds one line of text to the current title. A %% with no text still
				// adds the newline, so blank lines are kept.
				if (eventKey.startsWith("%%"))
				{
					//---- リテラルテキスト追加イベント
					if (tk.hasMoreTokens())
						t88.appendTitleText(tk.nextToken());
					t88.appendTitleText("\n");
					continue;
				}
				else if (eventKey.startsWith("*") == false)
				{
					//---- データ追加イベント
					String fileName = eventKey.toLowerCase();
					// Only the extension is lowercased for matching, while the file is resolved
					// with the name as written. Any unlisted extension falls back to the CMT
					// handling, code 36.
					if (fileName.endsWith(".bin"))
						eventType = 30;
					else if (fileName.endsWith(".bas"))
						eventType = 31;
					else if (fileName.endsWith(".cmu"))
						eventType = 32;
					else if (fileName.endsWith(".n80"))
						eventType = 33;
					else if (fileName.endsWith(".tk8"))
						eventType = 34;
					else if (fileName.endsWith(".t88"))
						eventType = 35;
					else
						eventType = 36;

					// A bare file name already is the argument, so the argument block below is
					// skipped and all remaining tokens are parameters.
					eventFile = ByteUtil.resolveFile(cassetteDir, eventKey);
				}
				else if (eventKey.equals("*USART"))
				{
					//---- チャンネル設定イベント
					eventType = 0;
				}
				else if (eventKey.equals("*MARK"))
				{
					//---- マーク追加イベント
					eventType = 10;
				}
				else if (eventKey.equals("*SPACE"))
				{
					//---- スペース追加イベント
					eventType = 11;
				}
				else if (eventKey.equals("*BLANK"))
				{
					//---- 無音追加イベント
					eventType = 12;
				}
				else if (eventKey.equals("*INDEX"))
				{
					//---- インデックス追加イベント
					eventType = 13;
				}
				else if (eventKey.equals("*IPL"))
				{
					eventType = 20;
				}
				else if (eventKey.equals("*BIN"))
				{
					eventType = 30;
				}
				else if (eventKey.equals("*BAS"))
				{
					eventType = 31;
				}
				else if (eventKey.equals("*CMU"))
				{
					eventType = 32;
				}
				else if (eventKey.equals("*N80"))
				{
					eventType = 33;
				}
				else if (eventKey.equals("*TK8"))
				{
					eventType = 34;
				}
				else if (eventKey.equals("*T88"))
				{
					eventType = 35;
				}
				else if (eventKey.equals("*CMT"))
				{
					eventType = 36;
				}
				else if (eventKey.equals("*KEY"))
				{
					eventType = 40;
				}
				else if (eventKey.equals("*PNL"))
				{
					eventType = 41;
				}
				else
				{
					//---- 未対応項目
					continue;
				}

				//---- "*" 指定の IPL名 / ファイル名 / 文字列の引数を取得
				if (eventKey.startsWith("*") && eventType >= 20)
				{
					// A keyword from *IPL onward with no argument, or only a comment, is ignored.
					// By then an implicit title may already have been added.
					if (tk.hasMoreTokens() == false)
						continue;
					eventKey = tk.nextToken();
					if (eventKey.startsWith("//"))
						continue;

					// *KEY and *PNL keep their text in literalText, and *IPL its name, as written.
					if      (eventType == 20) iplName = eventKey;
					else if (eventType >= 40) literalText = eventKey;
					else                      eventFile = ByteUtil.resolveFile(cassetteDir, eventKey);
				}

				//---- 各イベントを解析
				switch (eventType)
				{
				// rate, data and parity stay -1 for any field not given, and unrecognised tokens
				// are ignored. The codes match the bit fields decoded in writeRecords, so "-1200
				// -7 -even" gives 6, 32 and 512.
				case 0:
					//---- チャンネル設定イベント
					int rate = -1;
					int data = -1;
					int parity = -1;

					while (tk.hasMoreTokens()) {
						String tokenValue = tk.nextToken();
						if (tokenValue.startsWith("//"))
							break;
						if (tokenValue.equals("-110"))
							rate = 1;
						else if (tokenValue.equals("-150"))
							rate = 3;
						else if (tokenValue.equals("-220"))
							rate = 2;
						else if (tokenValue.equals("-300"))
							rate = 4;
						else if (tokenValue.equals("-600"))
							rate = 5;
						else if (tokenValue.equals("-1200"))
							rate = 6;
						else if (tokenValue.equals("-2400"))
							rate = 7;
						else if (tokenValue.equals("-450"))
							rate = 8;
						else if (tokenValue.equals("-900"))
							rate = 9;
						else if (tokenValue.equals("-1800"))
							rate = 10;
						else if (tokenValue.equals("-125"))
							rate = 11;
						else if (tokenValue.equals("-250"))
							rate = 12;
						else if (tokenValue.equals("-500"))
							rate = 13;
						else if (tokenValue.equals("-1000"))
							rate = 14;
						else if (tokenValue.equals("-5"))
							data = 96;
						else if (tokenValue.equals("-6"))
							data = 64;
						else if (tokenValue.equals("-7"))
							data = 32;
						else if (tokenValue.equals("-8"))
							data = 0;
						else if (tokenValue.equals("-odd"))
							parity = 256;
						else if (tokenValue.equals("-even"))
							parity = 512;
					}
					t88.setModeParts(rate, data, parity);
					break;
				// A plain number is doubled for marks but quadrupled for spaces and leader, as
				// done in parseTicks.
				case 10:
					//---- マーク追加イベント
					int ticks = parseTicks(tk, true);
					t88.addMark(ticks);
					break;
				case 11:
					//---- スペース追加イベント
					ticks = parseTicks(tk, false);
					t88.addSpace(ticks);
					break;
				case 12:
					//---- 無音追加イベント
					ticks = parseTicks(tk, false);
					t88.addLeader(ticks);
					break;
				case 13:
					//---- インデックス追加イベント
					int index = -1;
					if  (tk.hasMoreTokens()) {
						String tokenValue = tk.nextToken();
						if (tokenValue.startsWith("//") == false)
							index = Integer.parseInt(tokenValue);
					}
					// A non-numeric index throws NumberFormatException, which the catch below
					// reports with the line number and text.
					t88.addIndex(index);
					break;
				case 20:
					//---- IPL 追加イベント
					int option = 0;
					// Only the last of -nsr or -n88 counts. Other tokens are ignored.
					while (tk.hasMoreTokens()) {
						String tokenValue = tk.nextToken();
						if (tokenValue.startsWith("//"))
							break;
						if (tokenValue.equals("-nsr"))
							option = 1;
						else if (tokenValue.equals("-n88"))
							option = 2;
					}
					IplEncoder.encode(t88, iplName, option);
					break;
				case 30:
					//---- BIN 追加イベント
					long           binStart = -1;
					long           binEnd = -1;
					int            joinAddr = -1;
					String         blockName = null;
					// Long.decode accepts decimal, 0x or # hex, and leading-zero octal. The first
					// bare number is the start and the second the inclusive end, made exclusive by
					// +1, so "0x8000 0x80FF" gives 0x8000 and 0x8100. Further numbers are ignored.
					while (tk.hasMoreTokens()) {
						String param = tk.nextToken();
						if (param.startsWith("//"))
							break;
						if (param.startsWith("name="))
							blockName = param.substring(5);
						else if (param.startsWith("address="))
							joinAddr = ByteUtil.getInt(param);
						else if (param.startsWith("addr="))
							joinAddr = ByteUtil.getInt(param);
						else if (binStart == -1)
							binStart = Long.decode(param).longValue();
						else if (binEnd == -1)
							binEnd = Long.decode(param).longValue() + 1;
					}
					FileConverter.exportBin(t88, eventFile, binStart, binEnd, joinAddr, blockName);
					break;
				case 31:
					//---- BAS 追加イベント
					long    startLine = -1;
					boolean copyAll = false;
					String  name   = null;
					int     remKey = -1;
					// Every token that is not -all, name= or rem= replaces startLine, so the last
					// bare number wins.
					while (tk.hasMoreTokens()) {
						String param = tk.nextToken();
						if (param.startsWith("//"))
							break;
						if (param.equals("-all")) {
							copyAll = true;
						} else if (param.startsWith("name=")) {
							name = param.substring(5);
						} else if (param.startsWith("rem=")) {
							remKey = ByteUtil.getInt(param);
						} else {
							startLine = Long.decode(param).longValue();
						}
					}
					BasFileUtil.convertFile (
						t88, eventFile, startLine, name, remKey, copyAll);
					break;
				case 32:
					//---- CMU 追加イベント
					long cmuStart = -1;
					long cmuEnd = -1;
					String cmuBlockname = null;
					while (tk.hasMoreTokens()) {
						String param = tk.nextToken();
						if (param.startsWith("//"))
							break;
						if (param.startsWith("name="))
							cmuBlockname = param.substring(5);
						else if (cmuStart == -1)
							cmuStart = Long.decode(param).longValue();
						else if (cmuEnd == -1)
							cmuEnd = Long.decode(param).longValue() + 1;
					}
					SectorDrive.saveCmu(t88, eventFile, cmuStart, cmuEnd, cmuBlockname);
					break;
				case 33:
					//---- N80 追加イベント
					N80Loader.load(t88, eventFile);
					break;
				case 34:
					//---- TK8 追加イベント
					FileConverter.exportTk8(t88, eventFile);
					break;
				case 35:
					//---- T88 追加イベント
					long t88Start = -1;
					long t88End = -1;
					// An end is read only after a start. The range path is taken only when both
					// are present, so a start alone goes to T88Reader with the end at -1.
					if (tk.hasMoreTokens()) {
						String param = tk.nextToken();
						if (param.startsWith("//") == false) {
							t88Start = Long.decode(param).longValue();
							if (tk.hasMoreTokens()) {
								param = tk.nextToken();
								if (param.startsWith("//") == false)
									t88End = Long.decode(param).longValue() + 1;
							}
						}
					}
					if (t88Start != -1 && t88End != -1)
						FileConverter.exportDat(t88, eventFile, t88Start, t88End);
					else
						T88Reader.writeT88(t88, eventFile, t88Start, t88End);
					break;
				case 36:
					//---- CMT 追加イベント
					long cmtStart = -1;
					long cmtEnd = -1;
					if (tk.hasMoreTokens()) {
						String param = tk.nextToken();
						if (param.startsWith("//") == false) {
							cmtStart = Long.decode(param).longValue();
							if (tk.hasMoreTokens()) {
								param = tk.nextToken();
								if (param.startsWith("//") == false)
									cmtEnd = Long.decode(param).longValue() + 1;
							}
						}
					}
					// A start address alone is enough for exportDat here, with cmtEnd left at -1.
					if (cmtStart != -1)
						FileConverter.exportDat(t88, eventFile, cmtStart, cmtEnd);
					else
						CmtConverter.convertCmt(t88, eventFile, cmtStart, cmtEnd);
					break;
				case 40:
					//---- 副題の文字列を設定イベント
					if (tk.hasMoreTokens()) {
						String param = tk.nextToken();
						// Tokens after the text are key group names. The subtitle is set when
						// there are none, when the first starts with "//", or when keyName matches
						// one before a "//" token. With a null keyName and names present, nothing
						// is set.
						if (param.startsWith("//")) {
							t88.setTitleSubtitle(literalText);
						} else if (keyName != null) {
							do {
								if (param.equals(keyName)) {
									t88.setTitleSubtitle(literalText);
									break;
								}
								if (tk.hasMoreTokens() == false)
									break;
								param = tk.nextToken();
							} while (param.startsWith("//") == false);
						}
					} else {
						t88.setTitleSubtitle(literalText);
					}
					break;
				case 41:
					//---- 注釈の文字列を設定イベント
					t88.setTitleComment(literalText);
					break;
				default:
					break;
				}

			}
			return "";
		} catch (IOException e) {
			// line still holds the text being processed, so the message shows which script line
			// failed to read or parse.
			String message = new StringBuffer("Line(")
			.append(lineNum).append(") : ").append(line).toString();
			throw new ConverterException("CasUtil", e, message);

		} catch (NumberFormatException e) {
			String message = new StringBuffer("Line(")
			.append(lineNum).append(") : ").append(line).toString();
			throw new ConverterException("CasUtil", e, message);

		} catch (ConverterException ce) {
			// Errors from the helper classes are rewrapped with the current title and line, to
			// show where in the script the failure happened.
			String message = new StringBuffer("Error : ")
			.append(ce.getMessage()).toString();
			message += (new StringBuffer("\nTitle : ").append(titleName)).toString();
			message += (new StringBuffer("\nLine(")
			.append(lineNum).append(") : ").append(line)).toString();
			throw new ConverterException("CasUtil", "Converter Error", message);
		}
	}


	/**
	 * ティック数文字列を解析する
	 *
	 * @param   tk          StringTokenizer
	 * @param   defaultRate デフォルトレート
	 *
	 * @return  ティック数
	 */
	private static int parseTicks(StringTokenizer tk, boolean defaultRate)
	{
		// Returns -1 when there is no value or the value is a comment, and callers pass that on
		// unchanged. A second is 4800 ticks, so "500msec" gives 2400 and "2sec" gives 9600.
		if (tk.hasMoreTokens()) {
			String tokenValue = tk.nextToken();
			if (tokenValue.startsWith("//") == false) {
				int index = tokenValue.indexOf("tick");
				if (index >= 0) {
					return Integer.parseInt(tokenValue.substring(0, index));
				}
				// "msec" must be tested before "sec", because "sec" also matches inside "500msec",
				// and the prefix "500m" would fail to parse.
				index = tokenValue.indexOf("msec");
				if (index >= 0) {
					return (Integer.parseInt(tokenValue.substring(0, index)) * 4800 / 1000);
				}
				index = tokenValue.indexOf("sec");
				if (index >= 0) {
					return (Integer.parseInt(tokenValue.substring(0, index)) * 4800);
				}
				// A number without a unit is scaled: "100" gives 200 for a mark and 400 for a
				// space or leader. The "tick" suffix that writeRecords emits avoids this scaling.
				if (defaultRate) {
					return Integer.parseInt(tokenValue) << 1;
				} else {
					return Integer.parseInt(tokenValue) << 2;
				}
			}
		}
		return -1;
	}


	/**
	 * T88 ファイルから CAS スクリプトファイルを作成する。
	 *
	 * @param   outputFile  出力ファイル
	 * @param   t88         T88Writer
	 * @param   t88File     T88ファイル
	 * @param   outEncoding 未使用（常に SJIS で出力）
	 */
	public static void writeFile(
		File        outputFile,
		T88Writer   t88,
		File        t88File,
		String      outEncoding)
	{
		try {
			BufferedWriter writer = null;
			try {
				String defaultDir = null;
				// The outEncoding argument is ignored, and the header line names the encoding that
				// is actually used.
				String encoding = "SJIS";
				writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(outputFile, false), encoding));
				// The header's first token starts with "//", so convertReader skips it as a
				// comment.
				writer.write(new StringBuffer("//\t*encoding\t")
				.append(encoding).append("\n\n").toString());

				// Passing a null defaultDir makes writeRecords treat every block directory as new.
				// The output file's directory becomes the base for relative *SRC paths.
				writeRecords(writer, t88, t88File, defaultDir, outputFile.getParent());

			} catch (IOException e) {
				throw new ConverterException("CasUtil", e);

			} finally {
				// Flushing and closing errors are only logged, so an exception from writeRecords
				// is not replaced by one from close.
				if (writer != null) {
					try {
						writer.flush();
						writer.close();
					} catch (IOException e) {
						ByteUtil.logError("CasUtil", e);
					}
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	/**
	 * T88 ファイルからスクリプトレコードテキストを作成する。
	 *
	 * @param   writer      BufferedWriter
	 * @param   t88         T88Writer
	 * @param   t88File     T88 ファイル
	 * @param   defaultDir  デフォルトのディレクトリ
	 * @param   basePath    相対的な場所指定時の基準となること
	 */
	public static void writeRecords(
		BufferedWriter writer,
		T88Writer      t88,
		File           t88File,
		String         defaultDir,
		String         basePath)
		throws
		ConverterException
	{
		// Set to 1 after a label or data block, so that the next title, index or space line is
		// separated from it by a blank line.
		int    skipBlock = 0;

		int     blockAddr = 0;

		String cassetteDir = null;
		String addedFile = null;
		String dirName = defaultDir;

		// Operations are written in recorded order. opNo is a per-type value such as a label or
		// title index, a tick count or a data block number.
		int opCount = t88.getOpCount();
		int dataCount = t88.getDataCount();
		try {
			//---- テープイメージ作成の場合
			if (t88File == null) {
				//---- デフォルトの作成ディレクトリと同じブロックのディレクトリを比較対象にする
				if (dirName != null) {
					// If defaultDir equals a block directory by content, dirName is switched to
					// that same String object. The == tests below then treat the two as the same
					// directory.
					for (int i = 0; i < dataCount; i++) {
						String blockDir = t88.getDirectory(i);
						if (dirName == blockDir) {
							break;
						}
						if (dirName.equals(blockDir)) {
							dirName = blockDir;
							break;
						}
					}
				}
				//---- ブロックの作成ディレクトリを設定
				for (int i = 0; i < dataCount; i++) {
					// In tape-image mode, the first non-null block directory is emitted as *SRC
					// before the first title, unless it is the default directory.
					cassetteDir = t88.getDirectory(i);
					if (cassetteDir != null) {
						break;
					}
				}
				//---- 設定するディレクトリを判断
				if (cassetteDir != null && dirName != null && cassetteDir == dirName) {
					// When a file is added, every block comes from that one file, so its directory
					// is the only *SRC written and is dropped when it equals defaultDir.
					cassetteDir = null;
				}

			//---- ファイル追加の場合
			} else {
				String fileName;
				cassetteDir = t88File.getParent();
				fileName = t88File.getName();
				// Stored with a tab on each side, so that each data line is the file name followed
				// directly by its address range.
				addedFile = new StringBuffer("\t").append(fileName).append("\t").toString();
				if (defaultDir != null && cassetteDir.equals(defaultDir)) {
					cassetteDir = null;
				}
			}

			//---- スクリプトを作成
			for (int i = 0; i < opCount; i++) {
				// A mark keeps skipBlock unchanged, so a mark directly after a data block does not
				// get a blank line.
				int opNo = t88.getOpNo(i);
				int opType = t88.getOpType(i);
				switch (opType) {
				case 0:
					//---- ラベル追加イベント
					writer.write(new StringBuffer("##\t").append(t88.getLabel(opNo)).append("\n").toString());

					skipBlock = 1;
					break;
				case 1:
					//---- タイトル追加イベント
					if (skipBlock == 1) {
						writer.write("\n");
					}
					// A pending *SRC is written once before the first title, then cleared. dirName
					// records it, so later data blocks from the same directory write no *SRC.
					skipBlock = 0;
					//---- ディレクトリが変わった場合、追加
					if (cassetteDir != null) {
						// Without a basePath the directory is written as stored, otherwise
						// relative to basePath so that convertReader can resolve it again.
						if (basePath == null) {
							writer.write(new StringBuffer("\t*SRC\t").append(cassetteDir).append("\n\n").toString());
						}
						else {
							writer.write(new StringBuffer("\t*SRC\t").append(ByteUtil.relativePath(basePath, cassetteDir)).append("\n\n").toString());
						}
						dirName = cassetteDir;
						cassetteDir = null;
					}
					//---- タイトル文字列を追加
					writer.write(
						new StringBuffer("\t*TITLE\t").append(t88.getTitleField(opNo, 0)).append("\n").toString());

					// Fields 1 to 3 mirror the %%, *KEY and *PNL lines that convertReader reads.
					// The literal text is written back as one %% line per text line.
					String literal = t88.getTitleField(opNo, 1);
					if (literal != null) {
						writer.write(new StringBuffer().append(ByteUtil.prefixLines(literal, "\t%%\t")).append("\n").toString());
					}
					String subtitle = t88.getTitleField(opNo, 2);
					if (subtitle != null) {
						writer.write(new StringBuffer("\t*KEY\t").append(subtitle).append("\n").toString());
					}
					String comment = t88.getTitleField(opNo, 3);
					if (comment != null) {
						writer.write(new StringBuffer("\t*PNL\t").append(comment).append("\n").toString());
					}
					writer.write("\n");
					break;
				case 2:
					//---- インデックス追加イベント
					if (skipBlock == 1) {
						writer.write("\n");
					}
					writer.write("\t*INDEX");
					if (opNo != -1) {
						writer.write(new StringBuffer("\t").append(opNo).toString());
					}
					writer.write("\n\n");
					skipBlock = 0;
					break;
				case 3:
					//---- 無音追加イベント
					writer.write("\t*BLANK");
					if (opNo != -1) {
						// Written with the "tick" suffix, so parseTicks reads the value back
						// without scaling it.
						writer.write(new StringBuffer("\t").append(opNo).append("tick").toString());
					}
					writer.write("\n\n");
					skipBlock = 0;
					break;
				case 4:
					//---- スペース追加イベント
					writer.write("\t*SPACE");
					if (opNo != -1) {
						writer.write(new StringBuffer("\t").append(opNo).append("tick").toString());
					}
					writer.write("\n");
					// A space after a data block or label gets a blank line after it rather than
					// before it.
					if (skipBlock == 1) {
						writer.write("\n");
					}
					skipBlock = 0;
					break;
				case 5:
					//---- マーク追加イベント
					writer.write("\t*MARK");
					if (opNo != -1) {
						writer.write(new StringBuffer("\t").append(opNo).append("tick").toString());
					}
					writer.write("\n");
					break;
				case 6:
					//---- チャンネル設定イベント
					writer.write("\t*USART");
					if (opNo != -1) {
						// opNo packs the rate in bits 0 to 4, data length in bits 5 to 7, parity
						// in bits 8 to 10 and an error flag in bit 11. For example 550 (6+32+512)
						// writes "-1200 -7 -even", and data 0 writes nothing.
						int rate = opNo & 31;
						int data = opNo & 224;
						int parity = opNo & 1792;
						int errorFlag = opNo & 2048;
						switch (rate) {
						case 1:
							writer.write("\t-110");
							break;
						case 2:
							writer.write("\t-220");
							break;
						case 3:
							writer.write("\t-150");
							break;
						case 4:
							writer.write("\t-300");
							break;
						case 5:
							writer.write("\t-600");
							break;
						case 6:
							writer.write("\t-1200");
							break;
						case 7:
							writer.write("\t-2400");
							break;
						case 8:
							writer.write("\t-450");
							break;
						case 9:
							writer.write("\t-900");
							break;
						case 10:
							writer.write("\t-1800");
							break;
						case 11:
							writer.write("\t-125");
							break;
						case 12:
							writer.write("\t-250");
							break;
						case 13:
							writer.write("\t-500");
							break;
						case 14:
							writer.write("\t-1000");
							break;
						default:
							break;
						}
						if (data == 32) {
							writer.write("\t-7");
						} else if (data == 64) {
							writer.write("\t-6");
						} else if (data == 96) {
							writer.write("\t-5");
						}
						// With the error flag set, the parity option and marker text follow a "//"
						// token. Reading the line back stops at that token and drops them.
						if (errorFlag != 0) {
							writer.write("\t//");
						}
						if (parity == 256) {
							writer.write("\t-odd");
						} else if (parity == 512) {
							writer.write("\t-even");
						}
						if (errorFlag != 0) {
							writer.write("\t*** PARITY ERROR ***");
						}

					}
					writer.write("\n");
					break;
				case 7:
					//---- データブロックイベント
					int blockEnd = blockAddr + t88.getDataLength(opNo);
					//---- ブロックの作成時のディレクトリを設定
					if (addedFile == null) {
						String blockDir = t88.getDirectory(opNo);
						// Directories are compared by reference, so a *SRC line is written
						// whenever the block's directory object differs from the one last written.
						if (blockDir != null && blockDir != dirName) {
							dirName = blockDir;
							if (basePath == null) {
								writer.write(new StringBuffer("\t*SRC\t").append(dirName).append("\n").toString());
							}
							else {
								writer.write(new StringBuffer("\t*SRC\t").append(ByteUtil.relativePath(basePath, dirName)).append("\n").toString());
							}
						}
						long offset = t88.getOffset(opNo);
						writer.write(new StringBuffer("\t").append(t88.getName(opNo)).toString());
						if (offset > -1) {
							// The end is inclusive: offset 0x200 with length 0x100 writes 0x200
							// and 0x2FF.
							writer.write(new StringBuffer("\t0x").append(Long.toHexString(offset).toUpperCase()).append("\t0x").append(Long.toHexString(offset + blockEnd - blockAddr - 1).toUpperCase()).toString());
						}
					} else {
						// blockEnd is exclusive, so 1 is subtracted to write an inclusive end that
						// convertReader turns back into an exclusive one.
						writer.write(new StringBuffer().append(addedFile).append("0x").append(Integer.toHexString(blockAddr).toUpperCase()).append("\t0x").append(Integer.toHexString(blockEnd - 1).toUpperCase()).toString());
					}
					//---- ブロックのコメントを作成
					writer.write(new StringBuffer("\t// ").append(t88.getDescription(opNo)).toString());
					writer.write("\n");
					// Advanced after every block, in both modes, although only added-file mode
					// uses the running address.
					blockAddr = blockEnd;
					skipBlock = 1;
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			throw new ConverterException("CasUtil", e);
		} finally {
			// Any error text held by t88 is appended as comment lines, even when writing stopped
			// with an exception.
			if (writer != null) {
				try {
					String message = t88.getError();
					if (message != null) {
						writeComment(writer, message);
					}
				} catch (Exception e) {
					//---- writeComment は IOException を宣言せずに送出する
					if (e instanceof IOException) {
						// A write failure in this trailing comment is only logged, so it does not
						// replace an exception already leaving the try block.
						ByteUtil.logError("CasUtil", (IOException) e);
					} else {
						throw sneakyThrow(e);
					}
				}
			}
		}
	}


	/**
	 * 文字列をコメントとして書き込む
	 *
	 * @param   writer  BufferedWriter
	 * @param   text    文字列
	 */
	public static void writeComment(BufferedWriter writer, String text)
	{
		try {
			// Every line of the text is prefixed with "//" and a tab, so convertReader skips all
			// of them.
			writer.write(new StringBuffer().append(ByteUtil.prefixLines(text, "//\t")).append("\n").toString());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	/**
	 * 検査例外を宣言せずにそのまま送出する
	 *
	 * @param   thrown  送出する例外
	 *
	 * @return  戻らない
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Because of erasure the cast is never checked, so the original exception is thrown
		// unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(t)",
		// so the compiler sees that control ends there.
		throw (T) thrown;
	}
}
