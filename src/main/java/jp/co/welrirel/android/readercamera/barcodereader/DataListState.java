/*
 * Implements the reader state that lists saved barcode text files from the app's barcode folder
 * under the data directory and lets the user open or delete them. enter inflates the layout,
 * fills the list from listTxtFiles and enables the action bar menu only when files exist. Tapping
 * an item loads its bytes into the reader's result store and switches to mode 1, and Back switches
 * to mode 0. Deletion goes from openMenu to a confirmation dialog shown by menuClickListener, then
 * to deleteOneListener or deleteAllListener. menuMode records which menu is open so
 * onFontScaleChanged and onOrientationChanged can reopen it, and every listener first resets the
 * reader's idle timer.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ui.DialogHelper;

/**
 * 一覧表示状態
 */
public class DataListState implements ReaderState{
	/** Modules Tag */
	private final String tag					= "StateDataList";

	/** メニュー表示種別 */
	private enum MenuMode {
		/** メニュー無し */
		NONE,
		/** 選択データの削除 */
		DELETE_ONE,
		/** 画面下メニュー表示 */
		DELETE_ALL
	};

	/** BarcodeReaderインスタンス */
	private BarcodeReader reader	= null;
	/** ListViewインスタンス */
	private ListView dataList		= null;
	/** TextViewインスタンス */
	private TextView noDataView		= null;
	/** ダイアログインスタンス */
	private AlertDialog menuDialog	= null;
	/** Toast機能インスタンス */
	private Toast toast				= null;
	/** ファイル数 */
	private int fileCount			= 0;
	/** 選択されたファイルindex */
	private int selectedIndex		= -1;
	/** メニュー表示種別 */
	private MenuMode menuMode		= MenuMode.NONE;

	/** ListView onItemClickリスナ */
	private OnItemClickListener listClickListener = new OnItemClickListener() {
		// selectData lists the folder again and uses this position directly as an index into the
		// .txt files of that listing.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DebugLog.warning(tag, "ListClickListener : position = " + position);
			//リセット
			reader.resetIdleTimer();
			//選択
			selectData(position);
		}
	};

	/** メニュー呼び出し時のdialog onKeyリスナ */
	private OnKeyListener menuKeyListener = new OnKeyListener() {
		// Consumes Menu on both key down and key up, Search on key up, and the volume and camera
		// keys in either direction, so these keys do not reach the activity while the menu is
		// open.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			DebugLog.warning(tag, "MenuKeyListener");
			boolean ret = false;
			int keyAction = event.getAction();
			if(keyAction == KeyEvent.ACTION_DOWN) {
				//リセット
				reader.resetIdleTimer();
				
				switch(keyCode) {
				case KeyEvent.KEYCODE_MENU:
					ret = true;
					break;
				}
			}else if(keyAction == KeyEvent.ACTION_UP) {
				switch(keyCode) {
				case KeyEvent.KEYCODE_MENU:
					// Only closes the dialog if it is the menu currently tracked in menuDialog.
					if(dialog == menuDialog) {
						dismissDialog(menuDialog);
						ret = true;
					}
					break;
				case KeyEvent.KEYCODE_SEARCH:
					ret = true;
					break;
				}
			}
			switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP :
			case KeyEvent.KEYCODE_VOLUME_DOWN :
			case KeyEvent.KEYCODE_CAMERA :
				ret = true;
				break;
			}
			return ret;
		}
	};

	/** メニュー呼び出し時のdialog doOncancelリスナ */
	private OnCancelListener menuCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			DebugLog.warning(tag, "MenuCancelListener");
			//リセット
			reader.resetIdleTimer();
			
			// Going through dismissDialog also resets menuMode, so a cancelled menu is not
			// reopened on resume.
			dismissDialog((AlertDialog)dialog);
		}
	};

	/** dialog onclickリスナ */
	private OnClickListener dialogClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DebugLog.warning(tag, "DialogClickListener");
			//リセット
			reader.resetIdleTimer();
			
			dismissDialog((AlertDialog)dialog);
		}
	};

	/** dialog onCancelリスナ */
	private OnCancelListener dialogCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			DebugLog.warning(tag, "DialogCancelListener");
			//リセット
			reader.resetIdleTimer();
			
			dismissDialog((AlertDialog)dialog);
		}
	};

	/** 選択データ削除dialog押下リスナ */
	private OnClickListener deleteOneListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DebugLog.warning(tag, "DeleteDataClickListener");
			//リセット
			reader.resetIdleTimer();
			
			dismissDialog((AlertDialog)dialog);
			// fileCount is recounted by refreshDataList only when the deletion succeeded; if no
			// .txt files remain, the empty view is shown.
			if(deleteSelectedFile()) {
				if(!refreshDataList()) {
					showNoData();
				}
			}
			// Disables the action bar menu once nothing is left to delete.
			if(fileCount <= 0) {
				reader.updateActionBarMenu(false);
			}
		}
	};

	/** 全データ削除dialog押下リスナ */
	private OnClickListener deleteAllListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DebugLog.warning(tag, "DeleteAllDataClickListener");
			//リセット
			reader.resetIdleTimer();

			dismissDialog((AlertDialog)dialog);

			int result = 0;
			int deletedCount = 0;
			// Deletes every entry returned by listDataFiles, not only .txt files, and counts the
			// deletions that succeeded.
			String barcodeDir = Environment.getDataDirectory().getPath() + "/data/jp.co.welrirel.android.readercamera/barcode/";
			File fileDir = new File(barcodeDir); 
			if(fileDir.isDirectory()) {
				File[] dataFiles = listDataFiles();
				if(dataFiles != null) {
					int deleteFileCount = dataFiles.length;
					deletedCount = 0;
					for(int i = 0; i < deleteFileCount; i++) {
						if(dataFiles[i].delete()) {
							deletedCount++;
						}
					}
					// Success only when every file was removed; for example, 3 of 4 deleted leaves
					// result at 0, rebuilds the list and shows the error dialog.
					if(deletedCount == deleteFileCount) {
						result = 1;
					}
				}
			}
			if(result == 1) {
				showNoData();
				toast = DialogHelper.showNotifyDialog2(reader, R.string.reader_msg_delete_complete);
			}else {
				refreshDataList();
				menuDialog = DialogHelper.showErrorDialog2(reader, reader.getString(R.string.reader_msg_delete_failed),
					true, reader.mDialogKeyListener, dialogClickListener, dialogCancelListener);
			}
			// Subtracts the removed count and floors the result at 0; with fileCount 2 and 3 files
			// removed (one of them not .txt), -1 becomes 0.
			if(deletedCount > 0) {
				fileCount -= deletedCount;
				if(fileCount < 0) {
					fileCount = 0;
				}
			}
			if(fileCount <= 0) {
				reader.updateActionBarMenu(false);
			}
		}
	};

	/** メニュー呼び出し時のdialog onItemClickリスナ */
	private OnItemClickListener menuClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DebugLog.warning(tag, "MenuClickListener");
			//リセット
			reader.resetIdleTimer();
			
			OnClickListener okClickListener = null;
			int stringId = 0;

			// The tapped position is not used; only menuMode picks the action, and in NONE mode
			// nothing happens.
			switch(menuMode) {
			case DELETE_ONE:
				okClickListener = deleteOneListener;
				stringId = R.string.reader_msg_delete_onedata;
				break;
			case DELETE_ALL:
				okClickListener = deleteAllListener;
				stringId = R.string.reader_msg_delete_alldata;
				break;
			default:
				break;
			}
			if(okClickListener != null) {
				// Closing the menu resets menuMode to NONE before the confirmation dialog takes
				// its place in menuDialog.
				dismissDialog(menuDialog);
				menuDialog = DialogHelper.showQuestionDialog2(reader, reader.getString(stringId),
						true, reader.mDialogKeyListener, okClickListener, null, dialogClickListener, dialogCancelListener, DialogInterface.BUTTON_NEGATIVE);
			}
		}
	};

	/** OnItemLongClick リスナ */
	private OnItemLongClickListener listLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			DebugLog.warning(tag, "ListLongClickListener : position = " + position);
			//リセット
			reader.resetIdleTimer();
			
			// Remembers the item for deleteSelectedFile; returning true consumes the long press.
			selectedIndex = position;
			openMenu(MenuMode.DELETE_ONE);
			return true;
		}
	};

	public DataListState(final BarcodeReader instance) {
		reader = instance;
	}

	/**
	 * データを選択する
	 */
	private void selectData(final int index) {

		// Only indices 0 to 9 are handled, so items after the tenth do not open.
		if(index < 0 || index > 9) { return; }

		FileInputStream fileIn = null;
		String filePath = null;
		File[] fileList = listTxtFiles();

		if(fileList == null || fileList[index] == null
			|| !fileList[index].exists() || !fileList[index].isFile()) { return; }

		filePath = fileList[index].getAbsolutePath();
		if(filePath != null) {
			//データファイル読み込み
			try {
				fileIn = new FileInputStream(filePath);
				// Sizes the buffer with available() and fills it with a single read.
				byte[] fileContent = new byte[fileIn.available()];
				fileIn.read(fileContent);
				fileIn.close();

				fileIn = null;

				// selectedIndex is set only after the read succeeds; the bytes are stored through
				// setRawData, which uses the default charset, and mode 1 then shows the result.
				selectedIndex = index;

				reader.getResultStore().setRawData(fileContent);
				// 読取結果表示へ切り替える
				reader.switchMode(reader.MODE_RESULT);
			}
			catch (Exception e) {
				// On any failure the error is logged and the state stays on the list.
				DebugLog.warning(this.tag, "selectList : " + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * dialog画面を消す
	 */
	private void dismissDialog(final AlertDialog dialog){
		// Always clears menuDialog and menuMode, even when the dialog passed is not menuDialog,
		// and cancels any pending toast.
		if(dialog != null) {
			dialog.dismiss();
			menuDialog = null;
			menuMode = MenuMode.NONE;
		}
		if(toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	/**
	 * メニュー表示
	 */
	private void openMenu(final MenuMode mode){
		//メニュー表示
		DebugLog.warning(tag, "openMenu : " + mode);
		// Closing the previous dialog resets menuMode, so the new mode has to be assigned after
		// this call.
		dismissDialog(menuDialog);
		menuMode = mode;

		//メニューの選択肢文字列を定義しているresource Idの取得
		int resourceId = 0;
		switch(mode) {
		case DELETE_ONE:
			resourceId = R.array.reader_menu_barcode_datalist;
			break;
		case DELETE_ALL:
			resourceId = R.array.reader_menu_barcode_datalist_all;
			break;
		default:
			break;
		}
		// With mode NONE, resourceId stays 0 and getStringArray throws; the catch resets menuMode
		// and no dialog is shown.
		try{
			String[] itemsList = reader.getResources().getStringArray(resourceId);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(reader, R.layout.simple_list_item_1_ex, itemsList);
			menuDialog = DialogHelper.showListDialog2(reader, R.string.reader_label_menu_title,
				arrayAdapter , true, menuKeyListener, menuClickListener, menuCancelListener, null);
		}catch(Exception e) {
			DebugLog.warning(tag, "openMenu : " + e.toString());
			menuMode = MenuMode.NONE;
		}
	}

	/**
	 * データ一覧の更新
	 */
	private boolean refreshDataList(){
		boolean ret = false;
		ArrayAdapter<String> dataAdapter = null;
		// Counts only names ending in .txt, starting again from zero on each call.
		fileCount = 0;
		File[] fileList = listTxtFiles();
		if(fileList != null) {
			dataAdapter = new ArrayAdapter<String>(reader, R.layout.simple_list_item_1_ex);
			for(int i = 0; i < fileList.length; i++){
				// The label drops ".txt" and the three characters before it, so
				// "ABCDEFxyz.txt" becomes "ABCDEF".
				dataAdapter.add(fileList[i].getName().substring(0, fileList[i].getName().lastIndexOf(".txt") - 3));
				fileCount++;
			}
			// Returns false when there is no list view or no .txt file, and the old adapter is
			// left in place; callers then show the empty view.
			if(dataList != null && fileCount > 0) {
				dataList.setAdapter(dataAdapter);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * データが存在しないことの表示
	 */
	private void showNoData(){
		if(dataList != null) {
			dataList.setVisibility(View.GONE);
		}
		if(noDataView != null){
			noDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * index選択を解除する
	 */
	private void clearSelection(){
		// Back leaves the list: the selection is cleared and mode 0 is shown.
		selectedIndex = -1;
		// カメラ表示へ切り替える
		reader.switchMode(reader.MODE_PREVIEW);
	}

	/**
	 * 選択して指しているファイルを削除する
	 * @return ファイル削除結果
	 */
	private boolean deleteSelectedFile(){
		boolean ret = false;
		File[] fileList = listTxtFiles();
		// selectedIndex must lie within the current listing; a success shows a toast, and a
		// failure stores the error dialog in menuDialog so dismissDialog can close it later.
		if(fileList != null && fileList[selectedIndex] != null
			&& fileList[selectedIndex].exists() && fileList[selectedIndex].isFile()) {
			ret = fileList[selectedIndex].delete();
		}
		if(ret) {
			toast = DialogHelper.showNotifyDialog2(reader, R.string.reader_msg_delete_complete);
		}else {
			menuDialog = DialogHelper.showErrorDialog2(reader, reader.getString(R.string.reader_msg_delete_failed),
				true, reader.mDialogKeyListener, dialogClickListener, dialogCancelListener);
		}
		return ret;
	}

	/**
	 * データ保存フォルダ内に存在するファイルを配列に格納して返します
	 * @return 配列化したファイルリスト
	 */
	private File[] listDataFiles() {
		File[] fileList;
		// Returns null when the folder does not exist; listFiles gives no ordering guarantee, and
		// indices are only consistent between calls made on an unchanged folder.
		String path = Environment.getDataDirectory().getPath() + "/data/jp.co.welrirel.android.readercamera/barcode/";
		File file = new File(path);

		if(!file.isDirectory()) return null;
		fileList = file.listFiles();
		return fileList;
	}

	/**
	 * データ保存フォルダ内の.txtファイルのみを一覧と同じ順で返します
	 * @return .txtファイルの配列
	 */
	private File[] listTxtFiles() {
		File[] fileList = listDataFiles();
		if(fileList == null) return null;
		ArrayList<File> txtFiles = new ArrayList<File>();
		for(int i = 0; i < fileList.length; i++) {
			if(fileList[i].getName().endsWith(".txt")) {
				txtFiles.add(fileList[i]);
			}
		}
		return txtFiles.toArray(new File[txtFiles.size()]);
	}

	@Override
	public void enter() {
		DebugLog.warning(tag, "initializeState");
		if(reader != null) {
			reader.setContentView(R.layout.barcode_reader_datalist);

			//タイトルを黒い文字で表示する
			if (reader.isLightBackground()) {
				TextView title_View = (TextView) reader.findViewById(R.id.datalisttitle);
				title_View.setTextColor(Color.BLACK);
			}
			dataList	= (ListView)reader.findViewById(R.id.datalist);
			noDataView	= (TextView)reader.findViewById(R.id.nodata);
			// When the reader flags a pending finish, the file at selectedIndex is deleted before
			// the list is rebuilt, and then the flag is cleared.
			if(reader.isPendingFinish()) {
				deleteSelectedFile();
				reader.setPendingFinish(false);
			}
			if(refreshDataList()) {
				if(dataList != null){
					dataList.setOnItemClickListener(listClickListener);
					// Long-press delete is attached only when the background is not light.
					if(!reader.isLightBackground()) {
						dataList.setOnItemLongClickListener(listLongClickListener);
					}
					dataList.setVisibility(View.VISIBLE);
					// Without navigation the earlier selection is restored; if the last item was
					// removed, selectedIndex equals fileCount and steps back one (5 files, index 4
					// deleted, fileCount 4, so index 3 is selected).
					if(!reader.isNavigationAvailable()) {
						if(selectedIndex >= 0) {
							//最終項目選択時、最終項目選択状態を維持
							if(selectedIndex == fileCount) {
								selectedIndex--;
							}
							dataList.setSelection(selectedIndex);
						}
						dataList.requestFocus();
					}
				}
				if(noDataView != null) {
					noDataView.setVisibility(View.GONE);
				}
			}else {
				showNoData();
			}
			if(fileCount > 0) {
				reader.updateActionBarMenu(true);
			}else {
				reader.updateActionBarMenu(false);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {return false;}

	@Override
	public boolean onTouchEvent(MotionEvent event) {return false;}

	@Override
	public void exit() {
		// menuMode is reset here directly because dismissDialog resets it only when a dialog is
		// open.
		dataList = null;
		noDataView = null;
		fileCount = 0;
		menuMode = MenuMode.NONE;
		dismissDialog(menuDialog);
	}

	@Override
	public boolean onKeyPressed(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public void onResume(){
		// Acts only on a non-menu dialog (an error or confirmation dialog while menuMode is NONE);
		// an open menu is left alone.
		if(menuMode == MenuMode.NONE){
			if(menuDialog != null) {
				menuDialog.show();
			}
		}
	}
	
	@Override
	public boolean onKeyLongPressed(int keyCode, KeyEvent event) {return false;}

	@Override
	public void onPause(){
		if(menuMode == MenuMode.NONE) {
			if(menuDialog != null) {
				menuDialog.dismiss();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch(keyCode) {
		// Back is always consumed; Menu opens delete-all only when files exist, otherwise the key
		// is left to the caller.
		case KeyEvent.KEYCODE_BACK :
			clearSelection();
			ret = true;
			break;
		case KeyEvent.KEYCODE_MENU :
			if(fileCount > 0) {
				openMenu(MenuMode.DELETE_ALL);
				ret = true;
			}
			break;
		}
		return ret;
	}

	@Override
	public void onLowBattery() {
		dismissDialog(menuDialog);
	}

	@Override
	public void onOrientationChanged() {
		// Reopens the menu recorded in menuMode, rebuilding its dialog.
		if(menuMode != MenuMode.NONE) {
			openMenu(menuMode);
		}
	}
	
	@Override
	public void onKeyboardChanged(){}

	@Override
	public void onFontScaleChanged() {
		// The view is rebuilt first; the menu reopens only if menuMode survived, because onCameraError's
		// dismissDialog clears it whenever a dialog was open.
		enter();
		if(menuMode != MenuMode.NONE) {
			openMenu(menuMode);
		}
	}

	@Override
	public void onCameraError() {
		dismissDialog(menuDialog);
	}

	@Override
	public void onCameraStopped() {
		dismissDialog(menuDialog);
	}

	@Override
	public void onDestroy() {
		dismissDialog(menuDialog);
	}
	
	@Override
	public void onMenuSelected(){
		DebugLog.warning(tag, "createMainMenuList");
		// Unlike onKeyUp, this opens delete-all without checking fileCount.
		openMenu(MenuMode.DELETE_ALL);
	}
}
