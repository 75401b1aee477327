/*
 * Gate activity that makes sure five runtime permissions are granted before it forwards its
 * launching intent to a reader screen. onResume calls checkPermissions, which rebuilds the missing
 * list through collectMissingPermissions and then either shows an explanation dialog or forwards
 * at once. The dialog's positive button requests only the missing permissions.
 * onRequestPermissionsResult then collects again and forwards when none are left. If some are
 * still missing, it shows the explanation dialog again when every one of them still allows a
 * rationale, and otherwise offers the app details settings screen. The two showing flags keep at
 * most one dialog open, and checkOnResume makes the resume after a result callback skip its check
 * once.
 */
package jp.co.welrirel.android.readercamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrirel.android.readercamera.barcodereader.BarcodeReader;
import jp.co.welrirel.android.readercamera.businesscardreader.BusinessCardReader;
import jp.co.welrirel.android.readercamera.informationreader.InformationReader;
import jp.co.welrirel.android.readercamera.textreader.TextReader;

/**
 * 権限チェック クラス
 */
public class PermissionsActivity extends Activity{

    // 定数宣言
    /**
     * 必須権限
     */
    private final String requiredPermissions[] = {Manifest.permission.CAMERA,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                  Manifest.permission.GET_ACCOUNTS,
                                                  Manifest.permission.READ_CONTACTS,
                                                  Manifest.permission.WRITE_CONTACTS};
    private String logTag = "PermissionsActivity";//log出力用

    /**
     * Passed to requestPermissions; onRequestPermissionsResult never compares its requestCode
     * argument with it.
     */
    private int requestCode = 1;
    /**
     * Cleared by onRequestPermissionsResult so that the next onResume skips exactly one check;
     * onResume then sets it back to true.
     */
    private boolean checkOnResume = true;             //OnResumeでの処理有効/無効フラグ
    /**
     * Rebuilt on every collectMissingPermissions call and holds the missing entries of
     * requiredPermissions in array order. It is also the array sent to requestPermissions, so its
     * positions line up with grantResults.
     */
    private ArrayList<String> missingPermissions;     //全ての不足権限
    /**
     * Equals missingPermissions.size() after each collectMissingPermissions; 0 means everything is
     * granted.
     */
    private int deniedCount;                          //全ての不足権限数
    /**
     * Both flags are set true right after show() and cleared only by the dismiss listeners; each
     * show method refuses to open while either flag is true.
     */
    private boolean permissionDialogShowing = false;  //権限ありなしダイアログ表示中フラグ
    private boolean settingsDialogShowing = false;    //設定表示ダイアログ表示中フラグ
    /**
     * Parallel to requiredPermissions: missingFlags[i] is true while requiredPermissions[i] is
     * missing. The size of 5 matches that array, so adding a permission means growing this array
     * and missingIndexes too.
     */
    private boolean[] missingFlags = {false,false,false,false,false};
    /**
     * missingIndexes[i] is the position of requiredPermissions[i] in missingPermissions and
     * grantResults, or -1 when granted. Example: with only CAMERA and READ_CONTACTS missing, the
     * flags become {true,false,false,true,false} and the indexes {0,-1,-1,1,-1}.
     */
    private int[] missingIndexes = {-1,-1,-1,-1,-1};

    /**
     * 未許可(権限なし）の権限が不足権限配列として作成される
     */
    private void collectMissingPermissions(){
        // A new list on every call, so entries from an earlier pass are dropped rather than
        // appended to.
        missingPermissions = new ArrayList<String>();
        deniedCount = 0;

        // j is the next free position in missingPermissions and ends equal to deniedCount.
        int j = 0;
        for(int i=0;i<requiredPermissions.length;i++){
            // 権限の許可チェック(許可されている/GRANTEDの場合)
            if(checkSelfPermission(requiredPermissions[i])== PackageManager.PERMISSION_GRANTED){
                // Granted entries are reset explicitly so that flags and indexes from a previous
                // pass cannot linger.
                missingFlags[i] = false;
                missingIndexes[i] = -1;
            }
            // 権限の許可チェック（未許可/DENIEDの場合）
            else{
                deniedCount++;
                missingFlags[i] = true;
                // Records where this permission lands in the list, which is also its slot in a
                // later grantResults array.
                missingIndexes[i] = j;
                // 未許可パーミッションを配列に追加
                missingPermissions.add(requiredPermissions[i]);
                j++;
            }
        }
    }

    /**
     * 権限チェック
     */
    private void checkPermissions(){
        // 不足権限をチェック
        collectMissingPermissions();

        // 不足権限が存在する場合
        if(deniedCount != 0){
            // Nothing is requested yet; the request starts only when the user taps the dialog's
            // positive button.
            showPermissionsDialog();
        }
        // 不足権限が存在しない場合
        else{
            // All permissions are granted, so the activity forwards and finishes without showing
            // any dialog.
            launchNextActivity();
        }
    }

    /**
     * 不足権限に対する権限許可をリクエスト
     */
    private void requestMissingPermissions(){
        String buff[];

        Log.v(logTag,"buildPermissionsRequest Start");

        // Copies the list into an array in list order, so that grantResults indexes match
        // missingIndexes.
        buff = new String[missingPermissions.size()];

        // 不足パーミッションを配列に移し替える
        for(int i=0;i<missingPermissions.size();i++){
            buff[i] = missingPermissions.get(i);
        }
        Log.v(logTag,"requestPermissions count: "+buff.length);
        // パーミションの許可リクエストを実行
        requestPermissions(buff, requestCode);
    }

    /**
     * 全ての不足権限が再確認ダイアログの表示対象かチェック
     * @return 全て表示対象であればtrue、表示対象外の権限があればfalse
     */
    private boolean allShowRationale(){
        // Starts true, so an empty missing list yields true.
        boolean showRationale = true;

        // 不足権限がある場合
        if(deniedCount > 0){
            // The while loop has an empty body. The assignment in the condition stores each
            // shouldShowRequestPermissionRationale result and stops at the first false.
            // showRationale therefore ends false if any missing permission gets no rationale from
            // the platform, for example one denied with "don't ask again", and true otherwise.
            Iterator<String> i = missingPermissions.iterator();
            // 再確認ダイアログの表示対象外の権限が見つかるまでチェック
            while(i.hasNext() && (showRationale = shouldShowRequestPermissionRationale(i.next())));
        }

        // 不足権限がない場合はtrue
        return showRationale;
    }

    /**
     * PermissionsActivityの次のレイアウトを起動する
     */
    private void launchNextActivity(){
        // Reuses the launching intent, keeping all of its extras, and only changes its target
        // class. A CallActivity of Barcode, Text, BusinessCard or Information selects that reader;
        // any other value, or no value, falls back to ReaderCamera.
        Intent intent = getIntent();
        // CallActivityで起動するActivityを選択する。
        String callActivity = intent.getStringExtra("CallActivity");

        // CallActivityが指定されていない場合
        if(callActivity == "" || callActivity == null){
            //ReaderCameraを起動
            intent.setClass(this, ReaderCamera.class);
        }else{
            // 指定された各Activityを呼び出す。
            if(callActivity.equals("Barcode")){
                //バーコード画面を起動
                intent.setClass(this, BarcodeReader.class);
            }
            else if(callActivity.equals("Text")){
                //ＯＣＲ画面を起動
                intent.setClass(this, TextReader.class);
            }
            else if(callActivity.equals("BusinessCard")){
                //名刺画面を起動
                intent.setClass(this, BusinessCardReader.class);
            }else if(callActivity.equals("Information")){
                //商品情報画面を起動
                intent.setClass(this, InformationReader.class);
            }else{
                //ReaderCameraを起動
                intent.setClass(this, ReaderCamera.class);
            }
        }
        // finish removes this gate from the back stack, so Back from the reader does not return to
        // it.
        startActivity(intent);
        finish();
    }

    /**
     * 権限許可確認ダイアログ
     */
    private void showPermissionsDialog(){
        // The guard stops a second dialog from stacking when onResume or the result callback calls
        // this while a dialog is already open.
        if(!permissionDialogShowing && !settingsDialogShowing){
            // Not cancelable, so touches outside the dialog do nothing; only the buttons or Back
            // close it.
            new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.permissions_check_dialog_title)
                .setMessage(R.string.permissions_check_dialog_message)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog,
                                         int keyCode, KeyEvent event) {
                        // Back closes the whole activity. Returning true for every key consumes
                        // all key events, so other keys have no effect on the dialog.
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            finish();
                        }
                        return true;
                    }

                })
                .setNegativeButton(R.string.permissions_dialog_button_exit,
                                   new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.permissions_dialog_button_next,
                                   new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button press also dismisses the dialog, and the dismiss listener
                        // clears permissionDialogShowing before the result callback can need to
                        // show a dialog again.
                        requestMissingPermissions();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        permissionDialogShowing = false;
                    }
                })
                .show();
            // Set only after show(); the dismiss listener above resets it.
            permissionDialogShowing = true;
        }
    }

    /**
     * 設定画面「設定」「終了」ダイアログ
     */
    private void showSettingsDialog(){
        // Uses the same guard as showPermissionsDialog, so this dialog and the permission dialog
        // never appear together.
        if(!permissionDialogShowing && !settingsDialogShowing){
            new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.permissions_setting_dialog_title)
                .setMessage(R.string.permissions_setting_dialog_message)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog,
                                         int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            finish();
                        }
                        return true;
                    }

                })
                .setNegativeButton(R.string.permissions_dialog_button_exit,
                                   new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.permissions_dialog_button_setting,
                                   new DialogInterface.OnClickListener() {

                    /**
                     * アプリケーション詳細設定画面を開く
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system app details screen for the ReaderCamera component in
                        // the current user's profile, with no source bounds or options, where the
                        // user can grant permissions by hand. This activity stays alive, and when
                        // it resumes with checkOnResume true, onResume runs the check again.
                        LauncherApps la = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
                        UserHandle userHandle = android.os.Process.myUserHandle();
                        ComponentName componentName = new ComponentName(
                                "jp.co.welrirel.android.readercamera",
                                "jp.co.welrirel.android.readercamera.ReaderCamera");
                        Rect rect = null;
                        Bundle opts = null;
                        la.startAppDetailsActivity(componentName, userHandle, rect, opts);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        settingsDialogShowing = false;
                    }
                })
                .show();
            settingsDialogShowing = true;
        }
    }

    /**
     * PermissionsActivityのonCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log.v(logTag,"onCreate: start");

        super.onCreate(savedInstanceState);
        // Only sets the layout here; the permission check is left to onResume, which always
        // follows onCreate.
        setContentView(R.layout.permissions);

        Log.v(logTag,"onCreate: end");
    }

    /**
     * 権限チェック結果（パーミッションリクエスト後に呼ばれる）
     * 全権限付与済みの場合、PermissionsActivityから次のActivityへ遷移。
     * 権限の付与に失敗した場合、確認ダイアログが表示される。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults){
        // The labelled block lets the success branch and the rationale branch leave early with
        // break; the settings branch just runs to the end.
        the_loop:{
            // OnResumeをスキップ
            checkOnResume = false;

            // Walks the flags backwards so that removals by index take the higher positions first
            // and the lower indexes stay valid; with indexes 0 and 1 both granted, 1 is removed
            // before 0. An empty grantResults skips every removal.
            for(int i=missingFlags.length-1;i>=0;i--){
                //許可された権限をリストから削除
                if(missingFlags[i] && grantResults.length > 0 && grantResults[missingIndexes[i]] == PackageManager.PERMISSION_GRANTED){
                    missingPermissions.remove(missingIndexes[i]);
                    missingFlags[i] = false;//チェック済みとしてフラグOFF
                    missingIndexes[i] = -1;
                    deniedCount--;//不足パーミッションが減った
                }
            }
            //未許可権限をリストに再設定
            collectMissingPermissions();

            // 権限不足なし
            if(deniedCount == 0){
                // Everything is now granted, so the activity forwards to the selected reader and
                // finishes.
                launchNextActivity();
                break the_loop;
            }
            // 再確認ダイアログの表示対象外の権限があるかチェック
            if(!allShowRationale()){// 表示対象外の権限があれば設定画面ダイアログ
                // At least one missing permission gets no rationale, so only the settings screen
                // can grant it.
                showSettingsDialog();
            }
            // 全て表示対象であれば、権限許可確認ダイアログ
            else{
                // Every missing permission still allows a rationale, so the user is asked again
                // through the explanation dialog.
                showPermissionsDialog();
                break the_loop;
            }
        }
    }

    /**
     * onResume時の処理
     * パーミッションリクエストをする場合、指定されない限りPermissionsActivityはresumeしているので
     * onRequestPermissionsResult()の結果を待つ前にこのメソッドが呼ばれる。
     * その時にパーミッションの許可チェックを呼ぶと、
     * RequestCodeとGrantResultsの配列の要素が違う状況を作ることになるため、それを防ぐための処理を
     * 行う。
     */
    @Override
    protected void onResume(){
        Log.v(logTag,"onResume: start");
        super.onResume();

        // A normal resume runs the full check. The one resume after a result callback is skipped
        // and the flag is re-armed, so each request round is judged only by
        // onRequestPermissionsResult.
        if(checkOnResume){
            // 権限チェック
            checkPermissions();
        }
        else{
            checkOnResume = true;
        }

        Log.v(logTag,"onResume: End");
    }
}
