/*
 * Holds one result string and a read counter, and reset clears both, including during
 * construction. setResultData decodes bytes as Shift_JIS, while setRawData uses the platform
 * default charset. Both ignore null input and keep the previous data.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import jp.co.welrirel.android.readercamera.DebugLog;

public class ReadResult {
	/** 出力データ */
	private String data				= null;
	/** 読取回数 */
	private int count				= 0;

	public ReadResult() {
		reset();
	}

	/**
	 * 結果データを取得
	 * @return 結果データ
	 */
	public String getResultData(){
		return data;
	}

	/**
	 * 結果データを設定
	 * @param raw 設定するデータ(byte[])
	 */
	public void setResultData(final byte[] raw){
		if(raw != null) {
			try{
				// If decoding fails the previous string is kept and only a warning is logged.
				data = new String(raw, "SJIS");
			}catch(Exception e){
				DebugLog.warning("ReadResult", "setResultData : " + e.toString());
			}
		}
	}

	/**
	 * 読取回数を取得する
	 * @return 読取回数
	 */
	public int getCount(){
		return count;
	}

	/**
	 * 結果データを設定
	 * @param raw 設定するデータ(byte[])
	 */
	public void setRawData(final byte[] raw){
		if(raw != null){
			data = new String(raw);
		}
	}

	/**
	 * 読取回数を1加算
	 * @return インクリメント後の値
	 */
	public int incrementCount(){
		count++;
		return count;
	}

	/**
	 * リセット
	 */
	public void reset() {
		data	= null;
		count	= 0;
	}
}
