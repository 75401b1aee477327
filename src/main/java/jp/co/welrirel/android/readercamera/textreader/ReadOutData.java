/*
 * Holds the data of one text capture: the JPEG in an android.os.MemoryFile, the extracted text
 * lines with their count, the recognition result item and a growing buffer of recognized text.
 * PreviewScreenState reads the JPEG and the line count to show the picture and select lines.
 * deleteReadOutData clears the buffers either fully or while keeping the recognized text. The
 * getters hand out the stored array, item and buffer themselves rather than copies.
 */
package jp.co.welrirel.android.readercamera.textreader;

import android.os.MemoryFile;

import java.io.IOException;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;

/**
 * 読み取り情報保持クラスです
 */
public class ReadOutData {
	
	/** 抽出した認識範囲データ */
	private CameraManager.TextLine[] extractedTextLines = null;
	
	/** 認識結果 */
	private CameraManager.TextItem recognizedTextData = null;
	
	/** 認識データ */
	private StringBuffer recognizingText = new StringBuffer(256);
	
	/** 画像ファイル */
	private MemoryFile jpegMemoryFile = null;
	
	/** 抽出した認識データのライン数 */
	private int textLineNum = 0;

	/**
	 * 認識結果を削除します。
	 */
	private void deleteRecognizedTextData() {
		DebugLog.warning(getClass()
				.getSimpleName(), "deleteRecognizedTextData");
		if (recognizedTextData != null) {
			// 文字/文章認識結果データ
			recognizedTextData = null;
			DebugLog.warning(getClass()
					.getSimpleName(), "mRecognizedTextData:" + recognizedTextData);
		}
	}

	/**
	 * 抽出した認識範囲データを削除します。
	 */
	private void deleteExtractedTextData() {
		DebugLog.warning(getClass()
				.getSimpleName(), "deleteExtractedTextData");
		if (extractedTextLines != null) {
			extractedTextLines = null;
		}			
	}

	/**
	 * 認識文字列を削除します。
	 */
	public void deleteRecognizingText() {
		DebugLog.warning(getClass()
				.getSimpleName(), "deleteRecognizingText");
		// 認識文字列バッファ
		if (recognizingText.length() != 0) {
			recognizingText.delete(0,
					recognizingText.length());
		}
		DebugLog.warning(getClass()
				.getSimpleName(), "mRecognizingText:" + recognizingText);
	}

	/**
	 * 抽出した認識範囲数を取得します。
	 * @return textLineNum
	 */
	public int getTextLineNum() {
		return textLineNum;
	}

	/**
	 * 削除フラグで指定されているバッファを削除します。
	 * @param deleteMode 削除するバッファを制御します(0:全データ, 1:認識データ以外)
	 */
	public void deleteReadOutData(int deleteMode) {
		// Mode 0 releases the image, extracted lines, result item and recognized text; mode 1
		// keeps the text; any other mode deletes nothing. Neither mode resets textLineNum, which
		// keeps its last value until setExtractedTextData sets it again.
		DebugLog.warning(getClass()
				.getSimpleName(), "deleteReadOutData() start");
		switch(deleteMode) {
		case 0: // 認識データを削除する
			releaseJpegPictureData(); // 画像ファイル
			deleteExtractedTextData(); // 抽出した認識範囲データ
			deleteRecognizedTextData(); // 認識結果
			deleteRecognizingText(); // 認識データ
			break;
			
		case 1:
			releaseJpegPictureData(); // 画像ファイル
			deleteExtractedTextData(); // 抽出した認識範囲データ
			deleteRecognizedTextData(); // 認識結果
			// 認識データは保持しておく
			break;
		}
		DebugLog.warning(getClass()
				.getSimpleName(), "deleteReadOutData() end");
	}

	/**
	 * 抽出した認識データと認識範囲数を設定します。
	 * @param textlineNum 抽出した認識データのライン数
	 * @param extractedTextLines 抽出した認識データ
	 */
	public void setExtractedTextData(int textlineNum, CameraManager.TextLine[] extractedTextLines) {
		DebugLog.warning(getClass()
				.getSimpleName(), " setExtractedTextData() textlineNum:" + textlineNum);
		// The count and the array are stored as given, without checking the count against the
		// array length.
		this.textLineNum = textlineNum;
		this.extractedTextLines = extractedTextLines;
	}

	/**
	 * 認識した文字列を保存します。
	 * @param readOutDataText 認識出力データ
	 */
	public void setShowingTextData(StringBuffer readOutDataText) {
		// Empty input clears the buffer and non-empty input is appended. For example, "ab" then
		// "cd" gives "abcd", and a following empty buffer resets it to "".
		if (readOutDataText.length() == 0) {
			DebugLog.warning(getClass()
					.getSimpleName(),
					" setShowingTextData() readOutDataText.length: 0");
			recognizingText.delete(0, recognizingText.length());
		} else {
			recognizingText.append(readOutDataText.toString());
		}
		DebugLog.warning(getClass()
				.getSimpleName(), " setShowingTextData() mRecognizingText:" + recognizingText.toString());
	}

	/**
	 * 認識結果を設定します。
	 * @param textItem CameraManager文字/文章認識結果データ
	 */
	public void setRecognizedTextData(CameraManager.TextItem textItem) {
		recognizedTextData = textItem;
	}

	/**
	 * Jpeg画像をMemoryFileに保存します。
	 * @param data 撮影画像データ
	 * @return MemoryFileへの保存に成功したか
	 */
	public boolean setJpegPictureData(byte[] data) {
		boolean result = true;
		int destOffset = 0;

		DebugLog.warning(getClass()
				.getSimpleName(), "setJpegPictureData");

		try {
			// The file is sized exactly to data.length and written from offset 0 to offset 0, so
			// getJpegPictureData can size its array from length().
			jpegMemoryFile = new MemoryFile(
					String.valueOf(0),
					data.length);
		} catch (IOException e) {
			DebugLog.verbose(getClass()
					.getSimpleName(), e.toString());
		} catch (OutOfMemoryError e) {
			DebugLog.verbose(getClass()
					.getSimpleName(), e.toString());
		} catch (Exception e) {
			DebugLog.verbose(getClass()
					.getSimpleName(), e.toString());
		}
		
		if (jpegMemoryFile != null) {
			try {
				// Purging lets the system drop the contents under memory pressure. A later read
				// then fails, getJpegPictureData returns null and the preview shows its failure
				// dialog.
				jpegMemoryFile.allowPurging(true);
				jpegMemoryFile.writeBytes(
						data, 0, destOffset, data.length);
			} catch (IOException e) {
				DebugLog.verbose(getClass()
						.getSimpleName() , e.toString());
				result = false;
			} catch (OutOfMemoryError e) {
				DebugLog.verbose(getClass()
						.getSimpleName() , e.toString());
				result = false;
			} catch (Exception e) {
				DebugLog.verbose(getClass()
						.getSimpleName() , e.toString());
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * 認識文字列を取得します。
	 * @return 認識文字列
	 */
	public StringBuffer getRecognizingText() {
		// Returns the live buffer, so changes made by the caller alter the stored text.
		return recognizingText;
	}

	/**
	 * 抽出した認識範囲データを取得します。
	 * @return extractedTextLines 抽出した認識範囲データ
	 */
	public CameraManager.TextLine[] getExtractedTextData() {
		return extractedTextLines;
	}

	/**
	 * CameraManager文字/文章認識結果データを取得します。
	 * @return textItem CameraManager文字/文章認識結果データ
	 */
	public CameraManager.TextItem getRecognizedTextData() {
		return recognizedTextData;
	}

	/**
	 * 認識文字列に空文字列を追加します。
	 */
	public void appendEmptyText() {
		recognizingText.append("");
	}

	/**
	 * Jpeg画像データを取得します。
	 * @return JPEG画像データ
	 */
	public byte[] getJpegPictureData() {
		byte[] result = null;
		int destOffset = 0;

		DebugLog.warning(getClass()
				.getSimpleName() , "getJpegPictureData");

		if (jpegMemoryFile != null) {
			// Each call reads into a fresh array of the file's length; any exception or error
			// during the read yields null rather than partial data.
			result = new byte[jpegMemoryFile.length()];
			if (result != null) {
				try {
					jpegMemoryFile.readBytes(result, 0,
							destOffset, result.length);
				} catch (IOException e) {
					DebugLog.verbose(getClass()
							.getSimpleName() ,e.toString());
					result = null;
				} catch (OutOfMemoryError e) {
					DebugLog.verbose(getClass()
							.getSimpleName() ,e.toString());
					result = null;
				} catch (Exception e) {
					DebugLog.verbose(getClass()
							.getSimpleName() , e.toString());
					result = null;
				}
			}
		}

		return result;
	}

	/**
	 * 撮影した画像をMemoryFileから解放します。
	 */
	public void releaseJpegPictureData() {
		DebugLog.warning(getClass()
				.getSimpleName (), "releaseJpegPictureData");
		// Closing and nulling makes repeated releases harmless and lets setJpegPictureData create
		// a new file afterwards.
		if (jpegMemoryFile != null) {
			jpegMemoryFile.close();
			jpegMemoryFile = null;
		}
	}
}
