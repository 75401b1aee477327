/*
 * Started service that keeps the last reader screen ID in a private one-line file and relaunches
 * that screen on request. Clients never bind; the static helpers send a start_type extra. Type 2
 * with activity_id saves the ID through writeLastActivityId, and type 1 reads it back through
 * readLastActivityId and starts that screen in a new task. Each command is handled in
 * onStartCommand on the main thread, after which the service stops itself, so only the file keeps
 * state between commands.
 */
package jp.co.welrirel.android.readercamera;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * サービスクラス
 *
 */
public class ReaderService extends Service
{
    /** 保存ファイル名 */
    private final String fileName = "ReaderCamera.txt";

    /**
     * ファイル読み込み（直前のActivityIDを取得する）
     * @return int 直前アクティビティID
     */
    private int readLastActivityId(){
        // Defaults to 0, the barcode screen, when the file is absent, cannot be read or has no
        // line.
        int id = 0;
        DebugLog.info("ReaderService", "getLastActivity Start");

        // 指定ファイルが存在しない
        if(!this.getFileStreamPath(this.fileName).exists()){
            DebugLog.verbose("ReaderService", "getLastActivity Error : File not found!");
        }else{
            String data = null;
            try{
                // ファイル読み出しをする
                FileInputStream fileInput = this.openFileInput(this.fileName);
                // ファイルInputStreamからバッファを読み込む
                BufferedReader bf = new BufferedReader(new InputStreamReader(fileInput, "UTF-8"));
                // ファイル内容からStringを作成する
                data = bf.readLine(); // バッファのリードラインメソッドにより一行読み込む

                bf.close();
            } catch(IOException e){
                // ファイル読み込み失敗
                e.printStackTrace();
                DebugLog.verbose("ReaderService","getLastActivity Error : Can't file open!");
            }
            // ファイルから読み出した値が存在する場合にはその値を返す。
            if(data != null){
                id = Integer.parseInt(data);
            }
            DebugLog.info("ReaderService", "getLastActivity End : ret[" + id + "]");
        }
        return id;
    }

    /**
     * 各アクティビティへの遷移
     * @param nextActivityId　次のActivityID
     */
    private void launchActivity(int nextActivityId) {
        DebugLog.info("ReaderService", "startReaderActivity Called : Activity[" + nextActivityId + "]");
        // Uses ReaderCamera's current-ID state and its ID-to-class mapping, so an unknown ID
        // records 99 and opens the barcode screen.
        ReaderCamera.updateCurrentActivityId(nextActivityId);
        //（ReaderCameraから）変遷先のActivityを起動する
        Intent nextIntent =  new Intent(this.getApplicationContext(), ReaderCamera.getActivityClass(nextActivityId));
        if(nextIntent != null){
            // 変遷先のActivity起動
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 呼び出し元と違うタスクで動かすため NEW_TASK を指定
            startActivity(nextIntent);
        }
    }

	/**
	 * Activityの保存(Activity側からの直接的保存)
	 *
	 * @return void
	 */
	public static void sendActivityToService(Activity activity) {

	    DebugLog.info("ReaderService", "setStartActivity Start");

		// The saved ID comes from ReaderCamera.getActivityId, so an activity that is not a reader
		// saves 99, which a later relaunch opens as the barcode screen.
		if (activity == null) {
			DebugLog.verbose("ReaderService", "setStartActivity Error : Activity is Null!!");
		} else {
			// 現在のActivity情報をサービスを使用して保存
			Intent requestIntent = new Intent(activity, ReaderService.class);
			// 保存要求指定
			requestIntent.putExtra("start_type", 2);
			// 保存するActivityをint型に変換
			requestIntent.putExtra("activity_id", ReaderCamera.getActivityId(activity));

			// サービス呼び出し
			activity.startService(requestIntent);

			DebugLog.info("ReaderService", "setStartActivity End");
		}
	}

	/**
	 * 前回のActivityの起動
	 *
     * @param context Contextクラス(呼び出し元のオブジェクト)
	 * @return void
	 */
	public static void startLastActivity(Context context) {

        DebugLog.info("ReaderService", "startLastActivity Called");

        // Only queues the command; the file is read and the screen started later, in
        // onStartCommand.
        if (context == null) {
            DebugLog.verbose("ReaderService", "startLastActivity Error : Context is Null!!");
        } else {
            // 起動要求インテント作成
            Intent startIntent = new Intent(context, ReaderService.class);
            // 該当フラグの設定(起動)
            startIntent.putExtra("start_type", 1);

            // サービス呼び出し
            context.startService(startIntent);

            DebugLog.info("ReaderService", "startLastActivity End");
        }
	}

    /**
     * ファイル書き込み（直前のActivityIDを格納する）
     * @param inId
     */
    private void writeLastActivityId(int inId){
        DebugLog.info("ReaderService", "setLastActivity Called : Activity[" + inId + "]");
        // 文字列作成(保存Activity識別ID)
        String id = Integer.toString(inId);
        if(id == null){// 書き込みID指定が正しくない場合
            DebugLog.verbose("ReaderService", "setLastActivity Error : String is null!!");
        }else{
            // MODE_PRIVATE replaces the old contents, so only the latest ID remains. It is written
            // without a line terminator, and readLine still returns it.
            try{
                // ファイル書き込み準備
                FileOutputStream fileOutput = this.openFileOutput(fileName,MODE_PRIVATE);

                // ファイルライターに書き込みをする。
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(fileOutput, "UTF-8"));
                // データ書き込みをする
                writer.append(id);
                // close flushes the buffered text to the file. PrintWriter does not throw on write
                // errors, so the catch only sees failures from opening the file or creating the
                // UTF-8 writer.
                writer.close();

            } catch(IOException e){
                // ファイル書き込み失敗
                e.printStackTrace();
                DebugLog.verbose("ReaderService","setLastActivity Error : Can't file open!");
            }
        }
    }

	/**
	 * ReaderServiceのBindingへのハンドラを返す
	 *
	 * @param intent 起動インテント
	 * @return IBinder null
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients talk to the service only through startService.
		return null;
	}

    /**
     * ReaderServiceのStartCommandへのハンドラ
     *
     * @param intent 起動インテント
     * @param flags 起動フラグ
     * @param startId 起動ID
     * @return 終了ステータス
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.info("ReaderService", "onStartCommand Called");

		// サービス開始
		int resultStatus = super.onStartCommand(intent, flags, startId);

		// A null intent skips both the command and stopSelf.
		if (intent != null) {
			// 要求本体取得(デフォルト:0)
			int requestType = intent.getIntExtra("start_type", 0);
			//フラグ判別
			switch (requestType) {
			//---------------直前のActivityを起動---------------//
			case 1:// 起動
				launchActivity(readLastActivityId());
				break;
			//---------------直前起動Activityの保持--------------------------------------//
			case 2:// アクティビティIDを保存
				// activity_id defaults to 0 when the extra is absent.
				writeLastActivityId(intent.getIntExtra("activity_id", 0));
				break;
			// An unknown or missing start_type does nothing, but the service still stops.
			default:
				break;
			}
			// このサービスを終了する
			stopSelf();
		}
		return resultStatus;
	}
}
