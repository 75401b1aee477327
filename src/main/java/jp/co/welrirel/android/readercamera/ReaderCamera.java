/*
 * Entry activity plus static helpers shared by the four reader screens. The screens are numbered 0
 * barcode, 1 business card, 2 text and 3 information, and 99 means none. onCreate checks
 * permissions and hands off to PermissionsActivity when any is missing. Otherwise it starts the
 * reader named by the ReaderID extra, or asks ReaderService to reopen the last one, and then
 * finishes itself. The helpers map classes to IDs and IDs to classes, turn a horizontal fling into
 * the next ID on a 0-1-2-3 ring, pick slide animations, size a 4:3 preview and keep the current ID
 * in a static field.
 */
package jp.co.welrirel.android.readercamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import jp.co.welrirel.android.readercamera.barcodereader.BarcodeReader;
import jp.co.welrirel.android.readercamera.businesscardreader.BusinessCardReader;
import jp.co.welrirel.android.readercamera.informationreader.InformationReader;
import jp.co.welrirel.android.readercamera.textreader.TextReader;

/**
 * コントローラクラス
 *
 */
public class ReaderCamera extends Activity
{
    /** プレビュー用ファインダー画像IDリスト */
    public static final int[] finderViewIds =  {
                                                    R.id.BarcodeFinderScreen,
                                                    R.id.ocr_finder,
                                                    R.id.FinderScreen,
                                                    R.id.ocr_finder
                                                };

    /** 現在のActivityID */
    private static int currentActivityId = 99;
    /** 開始ActivityID */
    private static int startActivityId   = 0;

	/** 必須権限情報 */
	private final String requiredPermissions[] = {
		            Manifest.permission.CAMERA,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE,
		            Manifest.permission.GET_ACCOUNTS,
		            Manifest.permission.READ_CONTACTS,
		            Manifest.permission.WRITE_CONTACTS
		    };

    /**
     * 密度に基づくスケールとして px をdpに変換
     * @param activity 呼び出し元のActivityクラスオブジェクト
     * @param px 変換対象
     */
    public static float convertPixelsToDp(Activity activity, float px){
        // density is the display's pixels-per-dp factor; at 3.0, a 300 px move becomes 100 dp.
        float density = activity.getResources().getDisplayMetrics().density;
        float dp = 0;

        // A zero density returns 0 instead of dividing.
        if(density != 0){
            dp = px / density;
        }

        return dp;
    }

    /**
     * 開始ActivityIDの取得
     * @return int 開始ActivityID
     */
    public static int getStartActivityId(){
        return startActivityId;
    }

    /**
     * フリック時のエフェクト取得メソッド
     * @param currentId　現在のアクティビティID
     * @param nextId　次のアクティビティID
     * @param isFlick　フリック時はtrue
     */
    private static int getTransitionEffect(int currentId,int nextId,boolean isFlick){
        // Returns -1 for the right-side animations, 1 for the left-side ones, or 0 for no
        // override. The ring wrap is special-cased: a fling from 0 to 3 gives -1 and a fling from
        // 3 to 0 gives 1, so the slide follows the fling direction. Non-fling switches always give
        // 1 from screen 0 and -1 from screen 3.
        int effect = -1;

        DebugLog.info("ReaderCamera","getEffect Start : Flick[" + isFlick + "]");

        switch(currentId){
        case 0:
            if(isFlick){
                if(nextId == 3){
                    effect = -1;
                }else{
                    effect = 1;
                }
            }else{
                effect = 1;
            }
            break;
        // Screens 1 and 2 compare IDs: a lower next ID gives -1, a higher one gives 1, and the
        // same ID gives 0. For example, 2 to 1 gives -1.
        case 1:
        case 2:
            // 次のアクティビティIDが現在のアクティビティIDより小さければ右からスライド
            if(currentId > nextId){
                effect = -1;
            }else{
                // 逆ならば左からスライド
                if(currentId < nextId){
                    effect = 1;
                }else{
                    effect = 0;
                }
            }
            break;
        case 3:
            if(isFlick){
                if(nextId == 0){
                    effect = 1;
                }else{
                    effect = -1;
                }
            }else{
                effect = -1;
            }
            break;
        // Unknown current IDs such as 99 get no animation.
        default:
            effect = 0;
            break;
        }
        DebugLog.info("ReaderCamera","getEffect End : Effect[" + effect + "]");
        return effect;
    }

    /**
     * ActivityIDの取得
     *    アクティビティを識別するIDを取得します。
     * @param activity Activityクラスのオブジェクト
     * @return int アクティビティID
     */
    public static int getActivityId(Activity activity){
    	// Compares getLocalClassName, the class name relative to the package, with a list whose
    	// order defines the IDs; textreader.TextReader yields 2. A null activity, a null name or
    	// any other class yields 99.
    	int id = 99;
    	int index;
    	DebugLog.info("ReaderCamera","getActivityID Start");

    	if(activity==null){
    	    DebugLog.verbose("ReaderCamera","getActivityID : Activity is null!!");
    	}else{
        	// クラスの型名を取得
            String name = activity.getLocalClassName();
            // クラスの型名が取得できた場合
            if(name != null){
                // クラスの型指定リストを作成
                String classlist[] = { "barcodereader.BarcodeReader",
                		"businesscardreader.BusinessCardReader","textreader.TextReader",
                        "informationreader.InformationReader" };
                // クラスの型指定リストを検索
                for(index=0;index<classlist.length;index++){
                    // リストに存在するクラスの型名なら
                    if(name.equals(classlist[index])){
                        // インデックス値をIDとする
                    	id = index;
                        break;// ループを抜ける
                    }
                }
                // リストに存在しないクラスの型名なら
                if(index == classlist.length){
                    // IDを無効値とする
                	id = 99;
                }
                DebugLog.info("ReaderCamera","getActivityID End : ActivityID[" + id + "]");
            }else{
                DebugLog.verbose("ReaderCamera","getActivityID : ClassName is null!!");
            }
    	}

        return id;
    }

    /**
     * 次アクティビティの取得
     *    フリック時の開始地点、終了地点を元に、次に表示するアクティヒティを取得します。
     * @param activity Activityクラスのオブジェクト
     * @param id       カレントActivityID
     * @param e1       押下ポイント
     * @param e2       押上ポイント
     * @return 次のActivityID
     */
    public static int getNextActivity(Activity activity, int id, MotionEvent e1, MotionEvent e2){
        // 99 means the fling does not change screens.
        int next = 99;

        // Both limits are in dp: a fling must cover at least 25 dp horizontally and move at least
        // 300 dp per second.
        int distanceSeparate = 25;     //距離感度
        int speedSeparate = 300;       //スピード感度

        // The speed is distance in dp times 1000 divided by the elapsed milliseconds between the
        // down and up events.
        DebugLog.info("ReaderCamera","getNextActivity Start");

        if(activity==null){
            DebugLog.verbose("ReaderCamera","getActivityID : Activity is null!!");
        }else{
            // 横距離を求める(dpに変換）
            int  distanceX = (int)convertPixelsToDp(activity, e2.getX() - e1.getX());

            // スライドに要した時間を求める
            int  time =(int)(e2.getEventTime() - e1.getEventTime());

            // スライドされとらへん？
            if(Math.abs(distanceX) < distanceSeparate){
                DebugLog.info("ReaderCamera","getNextActivity : NextActivity non!");
            }else{
                //速度を求める
                int  speed = (Math.abs(distanceX))*1000 / time;

                // スライドが早くない？
                if(speed < speedSeparate){
                    DebugLog.info("ReaderCamera","getNextActivity : NextActivity non!");

                }else{

                    // スライドの距離と時間を確認
                    DebugLog.warning("ReaderCamera","e1.getX() = "+e1.getX());
                    DebugLog.warning("ReaderCamera","e2.getX() = "+e2.getX());
                    DebugLog.warning("ReaderCamera","diff_X    = "+distanceX);
                    DebugLog.warning("ReaderCamera","time      = "+time);

                    // 次のアクティビティを求める(左から右へのスライドはその逆となる)
                    if(distanceX > 0){
                        // A positive distanceX is a left-to-right fling and steps backwards around
                        // the ring (0 to 3, 2 to 1). Example: 150 dp in 200 ms gives 150*1000/200
                        // = 750 dp/s, above 300, so from screen 2 the next screen is 1.
                        switch(id){
                            case 0:
                                next = 3;
                                break;
                            case 1:
                                next = 0;
                                break;
                            case 2:
                                next = 1;
                                break;
                            case 3:
                                next = 2;
                                break;
                            // IDs outside 0 to 3 keep 99.
                            default:
                                break;
                        }
                    }else if(distanceX < 0){
                        // A right-to-left fling steps forwards, and 3 wraps to 0.
                        switch(id){
                            case 0:
                            case 1:
                            case 2:
                                next = id + 1;
                                break;
                            case 3:
                                next = 0;
                                break;
                            default:
                                break;
                        }
                    }

                    DebugLog.info("ReaderCamera","getNextActivity End : NextActivity["+ next +"]");
                }
            }
        }
        return next;
    }


	/**
	 * Intent生成
	 *
	 * @return Intent
	 */
	public static Intent createReaderIntent(Context context, int startId) {

		// The current ID is recorded before the intent is built. A null context returns null and
		// leaves the state unchanged.
		DebugLog.info("ReaderCamera", "changeReaderCamera Start : StartActivity[" + startId + "]");

		Intent intent = null;
        if (context == null) {
            DebugLog.verbose("ReaderCamera", "changeReaderCamera : Context is null!!");
		} else {
			// 現在のアクティビティIDの更新
			updateCurrentActivityId(startId);
			// 変遷先のアクティビティからインテント生成
			intent = new Intent(context, getActivityClass(startId));
			// NEW_TASK is required when the context passed in is not an Activity, for example a
			// service or the application context.
			if (intent != null) {
				// 起動時に必要な設定
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 呼び出し元と違うタスクで動かすため NEW_TASK を指定
			}
			DebugLog.info("ReaderCamera", "changeReaderCamera End : intent = " + intent);
		}

		return intent;
	}

    /**
     * 開始ActivityIDの指定
     * @param inId
     */
    public static void setStartActivityId(int inId){
        startActivityId = inId;
    }

    /**
     * 画面切り替え時のEffect設定
     *
     * @param activity　　　  アクティビティ
     * @param currentId　　  現在のアクティビティID
     * @param nextId　　     次のアクティビティID
     * @param isFlick　　    フリック時はtrue
     */
    public static void applyTransitionEffect(Activity activity, int currentId, int nextId, boolean isFlick){
        // Call this right after startActivity or finish for the override to apply. For effect 0,
        // both animation IDs are 0, which overridePendingTransition treats as no animation.
        int effect = 0;

        DebugLog.info("ReaderCamera","setEffect Called : StartActivity["+nextId+"]");

        effect = getTransitionEffect(currentId,nextId,isFlick);
        activity.overridePendingTransition(getOpenAnimationId(effect),getCloseAnimationId(effect));
    }

    /**
     * SurfaceViewのサイズ設定
     * @param surfaceView 　設定対象サーフェスビュー
     * @param activityId　　アクティビティID(未使用)
     * @param activity　　   アクティビティ
     */
     public static void adjustSurfaceViewSize(SurfaceView surfaceView, int activityId, Activity activity){

         // Sizes the preview to the largest 4:3 rectangle that fits the screen after the
         // soft-button height is taken from the long side, then orients it for portrait, landscape
         // and multi-window mode.
         int orientation = 0;
         DisplayMetrics dm = new DisplayMetrics();  //画面サイズ格納用
         ViewGroup.LayoutParams lp;
         int shortSide = 0;                   //短い側の幅
         int longSide  = 0;                   //長い側の幅
         int offset = 0;

         DebugLog.info("ReaderCamera","setSurfaceView Start");

         orientation = activity.getResources().getConfiguration().orientation;
         DebugLog.info("ReaderCamera","setSurfaceView Orientation = " + orientation);

         if(surfaceView == null || activity == null){
             DebugLog.verbose("ReaderCamera","setSurfaceView Parameter Error");
         }else{
             // SurfaceViewのLayoutParams取得
             lp = surfaceView.getLayoutParams();

             if(lp == null){
            	 DebugLog.verbose("ReaderCamera","setSurfaceView LayoutParams Error");
             }else{
				 //　画面サイズを算出する
				 activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

                 // ソフトボタン部分の幅を取得
                 offset = (int)activity.getResources().getDimension(R.dimen.softbutton_height);
                 // 画面サイズを求める(短い側)
                 shortSide = Math.min(dm.widthPixels, dm.heightPixels);
                 // 画面サイズを求める(長い側)
                 longSide = Math.max(dm.widthPixels, dm.heightPixels) - offset;

                 // Example: on 1080x1920 with a 144 px offset, the long side is 1776. Since 1776
                 // is not below 1080*4/3 = 1440, the else branch keeps the short side at 1080 and
                 // sets the long side to 1440. Integer division truncates any fraction.
                 if(longSide < ((shortSide * 4) / 3)){
                 // 長い側が4:3より小さい場合、長い側を基準に短い側のサイズを算出する
                     shortSide = (longSide * 3) / 4;
                 }else{
                 // 短い側を基準に長い側のサイズを算出する
                     longSide = (shortSide * 4) / 3;
                 }
                 // Normal portrait puts the 4:3 long side vertically and normal landscape puts it
                 // horizontally. Multi-window mode swaps both cases.
                 if(orientation == Configuration.ORIENTATION_PORTRAIT){
                     if(activity.isInMultiWindowMode()){
                         DebugLog.warning("ReaderCamera", " Multi-window portrait");
                         // マルチウィンドウ縦画面の場合
                         lp.width = longSide;
                         lp.height = shortSide;
                     }else{
                         DebugLog.warning("ReaderCamera", " Normal portrait");
                         // 通常時の縦画面の場合
                         lp.width = shortSide;
                         lp.height = longSide;
                     }
                     // 設定した幅を保持
                     setStartActivityId(lp.width);
                 }
                 else{
                     if(activity.isInMultiWindowMode()){
                         DebugLog.warning("ReaderCamera", " Multi-window landscape");
                         // マルチウィンドウ横画面の場合
                         lp.width = shortSide;
                         lp.height = longSide;
                     }else{
                         DebugLog.warning("ReaderCamera", " Normal landscape");
                         // 通常時の横画面の場合
                         lp.width = longSide;
                         lp.height = shortSide;
                     }
                     // 設定した幅を保持
                     setStartActivityId(lp.width);
                 }
                 DebugLog.warning("ReaderCamera", "width="+lp.width+" height="+lp.height);
                 // Assigning the params back requests a new layout; changing the fields of lp
                 // alone would not resize the view.
                 surfaceView.setLayoutParams(lp);

                 DebugLog.info("ReaderCamera","setSurfaceView End");
             }
         }
     }

     /**
      * ActivityID取得
      * @return 現在のActivityID
      */
     public static int getCurrentActivityId(){
         return currentActivityId;
     }

     /**
      * ActivityID設定
      * @param inActivityId
      */
     public static void setCurrentActivityId(int inActivityId){
         currentActivityId = inActivityId;
     }

     /**
      * 受け取ったActivityIDを元に現在のActivityIDを更新する
      * @param activityId
      */
     public static void updateCurrentActivityId(int activityId){
         // Only 0 to 3 are stored and anything else becomes 99, so an ID set through this method
         // is always a valid screen or 99.
         switch(activityId){
         case 0:
         case 1:
         case 2:
         case 3:
             setCurrentActivityId(activityId);
             break;
         default:
             setCurrentActivityId(99);
             break;
         }
     }

    /**
     * 権限チェック
     * @return 権限不足の場合false
     */
    private boolean checkPermissions(){
        // Returns true when no runtime check is needed or all five permissions are granted.
        // Otherwise it forwards the launching intent, extras included, to PermissionsActivity and
        // returns false, after which onCreate finishes this activity.
        boolean retValue = false;
        // M未満の場合
        if(!requiresRuntimePermissions()){
            DebugLog.error("ReaderCamera", "not running on M, skipping permission checks");
            retValue = true;
        }
        // M以上
        else{
            // 必須権限のLOOPカウント
            int i = 0;
            // 不足権限のカウント
            int j = 0;

            // 必須権限分チェックを実行
            for(i=0;i<requiredPermissions.length;i++){
                // 許可されていない権限がある場合
                if(checkSelfPermission(requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED){
                    // Only the count matters here; PermissionsActivity works out which permissions
                    // are missing.
                    j++;
                }
            }
            // 不足権限がない場合
            if(j == 0){
                retValue = true;
            }
            // ある場合
            else{
                Intent intent = getIntent();
                // PermissionsActivityのインテントオブジェクトを指定
                intent.setClass(this,PermissionsActivity.class);
                // PermissionsActivityを起動
                startActivity(intent);
            }
        }

        return retValue;
    }


    /**
     * Android6.0以上かどうかをチェック
     * @return M以上であればtrueを返す。
     */
    private boolean requiresRuntimePermissions() {
        // Runtime permission grants began with API 23 (M); on older releases permissions are
        // granted at install time, so the checks are skipped.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
               "MNC".equals(Build.VERSION.CODENAME);
    }

    /**
     * 外部からインテントを受け取った場合、起動するActivityを決定する。
     * @param activityId
     * @return Class
     */
    public static Class<?> getActivityClass(int activityId) {
        Class<?> className;

        DebugLog.info("ReaderCamera", "getActivityClass Called : Activity[" + activityId + "]");

        // Defaults to BarcodeReader, so 99 or any other unknown ID opens the barcode screen, while
        // updateCurrentActivityId records 99 for it.
        className = BarcodeReader.class;

        switch(activityId){
        case 0:// バーコードActivity
            className = BarcodeReader.class;
            break;
        case 1:// 名刺Activity
            className = BusinessCardReader.class;
            break;
        case 2:// テキストActivity
            className = TextReader.class;
            break;
        case 3:// 商品情報Activity
            className= InformationReader.class;
            break;
        default:
            break;
        }

        return className;
    }

    /**
     * フリック時のアニメーション開始ID取得メソッド
     * @param effect エフェクト
     */
    private static int getOpenAnimationId(int effect){
        // Any effect other than -1 or 1 returns 0, which means no enter animation.
        int retValue = 0;

        DebugLog.info("ReaderCamera","getOpenAnim Start : Effect["+effect+"]");


        if(effect == -1){//右から左へ
            retValue = R.anim.reader_open_right;
        }else if(effect == 1){//左から右へ
            retValue = R.anim.reader_open_left;
        }

        DebugLog.info("ReaderCamera","getOpenAnim End : OpenAnimationID["+retValue+"]");

        return retValue;
    }

    /**
     * フリック時のアニメーション終了ID取得メソッド
     * @param effect エフェクト
     */
    private static int getCloseAnimationId(int effect){
        // Any effect other than -1 or 1 returns 0, which means no exit animation.
        int retValue = 0;

        DebugLog.info("ReaderCamera","getCloseAnim Start : Effect["+effect+"]");


        if(effect == -1){//右から左へ
            retValue = R.anim.reader_close_right;
        }else if(effect == 1){//左から右へ
            retValue = R.anim.reader_close_left;
        }

        DebugLog.info("ReaderCamera","getCloseAnim End : CloseAnimationID["+retValue+"]");

        return retValue;
    }

	/**
	 * 各アクティビティへの遷移
	 *
	 * @param activityId 遷移先のアクティビティID
	 */
    private void launchReaderCamera(int activityId) {

		DebugLog.info("ReaderCamera","callReaderCamera Start : Called[" + activityId + "]");

		// The current ID is updated before the start, so it already holds the target screen when
		// that activity runs.
		updateCurrentActivityId(activityId);

		// Built on the application context, which is why NEW_TASK is set before starting.
		Intent intent = new Intent(getApplicationContext(),getActivityClass(activityId));

		// インテントがnull以外の場合
		if(intent != null)
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 呼び出し元と違うタスクで動かすため NEW_TASK を指定
			startActivity(intent);
		}

		DebugLog.info("ReaderCamera","callReaderCamera End : intent = " + intent);

	}


	/**
	 * メインActivityの生成
	 * Activity生成時に呼び出されるメソッドです
	 *
	 * @param savedInstanceState 保持されたActvityの状態
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		DebugLog.info("ReaderCamera","onCreate Start : Now instance = " + this);

		super.onCreate(savedInstanceState);

		//必須権限チェック
		if(!checkPermissions()){
			// PermissionsActivity has already been started with this intent, so this instance only
			// finishes.
			DebugLog.error("ReaderCamera", "onCreate: Missing critical permissions.");
			finish();
			return;
		}

		Intent intent = getIntent();
		// インテントで受け取ったIDで画面遷移を判断する
		int callId = intent.getIntExtra("ReaderID", 99);

        // ReaderID 0 to 3 opens that screen directly. The 99 default for an absent extra, or any
        // other value, asks ReaderService to reopen the last screen saved in its file. In every
        // case this activity then finishes, because it only dispatches.
        switch(callId){
        case 0:
        case 1:
        case 2:
        case 3:
        	launchReaderCamera(callId);
            break;
        default:
        	// 前回起動したActivityをサービス経由で起動
        	ReaderService.startLastActivity(this);
            break;
        }

		// Activityを終了する
		finish();

		DebugLog.info("ReaderCamera","onCreate End");
	}
}
