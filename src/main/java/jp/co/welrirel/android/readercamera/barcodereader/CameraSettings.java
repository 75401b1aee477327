/*
 * Keeps the barcode reader's camera preferences (exposure level, torch mode, antibanding) and
 * writes them into the camera the reader currently holds. Each setter reads Camera.Parameters,
 * changes one value and writes them back. It records the new value only if setParameters did not
 * throw, so the fields mirror the last accepted setting. applyCameraLayout replays every stored
 * value together with fixed focus, preview and picture size, orientation and zoom, so it has to
 * run again whenever the camera is reopened. Exposure is stored as a level from 0 to 4 and
 * converted for each camera.
 */
package jp.co.welrirel.android.readercamera.barcodereader;

import android.hardware.Camera;

import java.util.List;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;

public class CameraSettings {
	/** Modules Tag */
	private final String tag				= "CameraSettings";

	/** 最大ズーム率 */
	private final int maxZoomRatio			= 200;
	/** プレビューサイズ(横) */
	private final int previewWidth			= 640;

	/** プレビューサイズ(縦) */
	private final int previewHeight			= 640 * 3 / 4;

	/** コントラスト・露出の-2 */
	private final int brightnessLevelZero	= 0;

	/** コントラスト・露出の-1 */
	private final int brightnessLevelOne	= 1;

	/** コントラスト・露出の0 */
	private final int brightnessLevelTwo	= 2;

	/** コントラスト・露出の+1 */
	private final int brightnessLevelThree	= 3;

	/** コントラスト・露出の+2 */
	private final int brightnessLevelFour	= 4;

	/** BarcodeReaderインスタンス */
	private BarcodeReader reader			= null;

	/** カメラレイアウトがセットされているかフラグ */
	private boolean layoutSet				= false;
	/** フラッシュモード */
	private String flashMode				= Camera.Parameters.FLASH_MODE_OFF;
	/** フリッカーモード */
	private String flickerMode				= Camera.Parameters.ANTIBANDING_AUTO;
	/** コントラスト・露出のレベル */
	private int brightness = CameraSettings.this.brightnessLevelTwo;

	/**
	 * The reader supplies the camera, display rotation and camera manager; the camera methods
	 * dereference it without a null check.
	 */
	public CameraSettings(final BarcodeReader reader) {
		DebugLog.info(tag, "Constructor");
		this.reader = reader;
	}

	/**
	 * コントラスト・露出の変換
	 */
	private int convertBrightness(final Camera.Parameters param, final int level) {
		//-2:1.0/-1:0.5/0:0/1:-0.5/2:-1.0
		int brightness = 0;

		// Level 2 returns 0 without reading the parameters; other levels are divided by the
		// camera's exposure step to get a compensation index.
		if(level != brightnessLevelTwo) {
			float step = param.getExposureCompensationStep();
			// A step of 0 would make the division meaningless, so the result stays 0.
			if(step != 0) {
				switch(level){
				case brightnessLevelZero:
					// Example with a step of 0.5: level 0 gives 2, level 1 gives 1, level 3 gives
					// -1 and level 4 gives -2.
					brightness = Math.round(1.0f / step);
					break;
				case brightnessLevelOne:
					brightness = Math.round(0.5f / step);
					break;
				case brightnessLevelThree:
					brightness = Math.round(-0.5f / step);
					break;
				case brightnessLevelFour:
					brightness = Math.round(-1.0f / step);
					break;
				case brightnessLevelTwo:
				default:
					brightness = 0;
					break;
				}

				int max = 0;
				int min = 0;
				max = param.getMaxExposureCompensation();
				min = param.getMinExposureCompensation();
				// An index outside the camera's range falls back to 0 instead of being clamped;
				// with step 0.5 and range -1..1, level 0's 2 becomes 0.
				if(brightness < min || max < brightness) {
					brightness = 0;
				}
			}
		}
		return brightness;
	}

	/**
	 * ズーム設定
	 */
	private void applyZoom(final Camera camera) {
		//ズーム設定
		Camera.Parameters param		= camera.getParameters();
		if(param != null) {
			int i = 0;
			int zoom				= 0;
			int ratioMax			= 0;
			List<Integer> ratio		= null;

			ratio		= param.getZoomRatios();
			ratioMax	= (ratio != null) ? ratio.size() : 0;
			// Zoom ratios are in hundredths and ascending, so this keeps the highest index whose
			// ratio is at most 200 (2.0x) and stops at the first larger ratio; ratios
			// 100,150,200,250 give index 2, and the index stays 0 if the first ratio is already
			// larger.
			for(i = 0; i < ratioMax && ratio.get(i) <= CameraSettings.this.maxZoomRatio; i++) {
				DebugLog.info(CameraSettings.this.tag, "setZoom : ZoomRatio[" + ratio.get(i) + "]");
				zoom = i;
			}
			param.setZoom(zoom);
			DebugLog.info(CameraSettings.this.tag, "setZoom : Zoom[" + zoom + "]");
			// A rejected zoom is only logged, and the camera keeps its previous zoom.
			try{
				camera.setParameters(param);
			}catch(Exception e) {
				DebugLog.verbose(CameraSettings.this.tag, "setZoom : " + e.toString());
			}
		}
	}

	/**
	 * コントラスト・露出の設定をする
	 */
	public void setBrightness(int setting) {
		DebugLog.info(tag, "setBrightness =  " + setting);
		//コントラスト・露出設定
		Camera camera = reader.getCamera();
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			if(param != null) {
				//コントラスト・露出の設定値をCamera-APIの設定値に切り替える
				int brightness = convertBrightness(param, setting);
				try{
					param.setExposureCompensation(brightness);
					camera.setParameters(param);
					CameraSettings.this.brightness = setting;
				}catch(Exception e) {
					DebugLog.verbose(tag, "setBrightness : " + e.toString());
				}
			}
		}
	}

	/**
	 * フリッカー設定をする
	 */
	public void setFlicker(final String flicker) {
		DebugLog.info(tag, "setFlicker : flicker = " + flicker);
		Camera camera = reader.getCamera();
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			if(param != null) {
				try{
					// If setParameters throws, flickerMode keeps its old value and
					// applyCameraLayout keeps reapplying that old value.
					param.setAntibanding(flicker);
					camera.setParameters(param);
					flickerMode = flicker;
				}catch(Exception e){
					DebugLog.verbose(tag, "setFlicker : " + e.toString());
				}
			}
		}
	}

	/**
	 * Turns the torch on or off and does nothing when the camera reports no flash modes; the
	 * accepted mode is remembered for applyCameraLayout and isTorchOn.
	 */
	public void setLight(boolean setting) {
		if(!hasFlash()){
			DebugLog.info(tag, "setLight : MobileLight is not supported.");
			return;
		}
		DebugLog.info(tag, "setLight : setting = " + setting);
		String flash = Camera.Parameters.FLASH_MODE_OFF;
		if (setting) {
			flash = Camera.Parameters.FLASH_MODE_TORCH;
		}
		Camera camera = reader.getCamera();
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			if(param != null) {
				try{
					param.setFlashMode(flash);
					camera.setParameters(param);
					flashMode = flash;
				}catch(Exception e) {
					DebugLog.verbose(tag, "setLight : " + e.toString());
				}
			}
		}
	}

	/**
	 * 初期化
	 */
	public boolean initialize() {
		DebugLog.info(tag, "initializeCameraSettings : start");
		Camera camera = reader.getCamera();

		boolean ret = false;
		// Returns false when the reader has no camera yet; otherwise it returns
		// applyCameraLayout's result.
		if(camera == null) {
			DebugLog.verbose(tag, "initializeCameraSettings : CameraInstance is null");
		}else {
			//カメラの設定を行う
			ret = applyCameraLayout();
			DebugLog.info(tag, "initializeCameraSettings : end");
		}
		return ret;
	}

	/**
	 * カメラレイアウトフラグを設定する
	 * @param isSet 設定済みflag
	 */
	public void setLayoutSet(final boolean isSet){
		// The flag is only stored here and never set by this class, so callers decide when the
		// layout counts as applied.
		layoutSet = isSet;
	}

	/**
	 * カメラレイアウトの設定をする
	 */
	public boolean applyCameraLayout() {
		DebugLog.info(tag, "setCameraLayout : start");
		
		int flag = 0;
		Camera camera = reader.getCamera();

		if(camera == null) {
			DebugLog.warning(tag, "setCameraLayout : CameraInstance is null");
			flag = 0;
		}else {
			Camera.Parameters param = camera.getParameters();
			// Every value is staged on one Parameters object and written with a single
			// setParameters call, so one rejected value discards the whole batch, and that failure
			// is only logged.
			if(param!=null){
				// モバイルコントラスト・コントラスト・露出
				param.setExposureCompensation(convertBrightness(param, brightness));
				// フォーカスモード
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				// プレビューサイズ
				param.setPreviewSize(previewWidth, previewHeight);
				// ピクチャサイズ
				param.setPictureSize(previewWidth, previewHeight);
				// カメラの向き
				int displayRotation		= 0;
				int displayOrientation			= 0;

				//View回転角度の取得
				displayRotation = reader.getDisplayRotationDegrees();

				// Without a camera manager displayOrientation stays 0, and that 0 is passed to
				// setDisplayOrientation.
				CameraManager cameraManager = reader.getCameraManager();
				if(cameraManager != null) {
					displayOrientation = cameraManager.convertDegree(displayRotation);
				}

				//プレビュー回転角度の設定
				camera.setDisplayOrientation(displayOrientation);
				// Display rotations 0 and 180 count as portrait and all others as landscape; this
				// value is set as a raw parameter string.
				if(displayRotation == 0 || displayRotation == 180) {
					param.set("orientation", "portrait");
				}else {
					param.set("orientation", "landscape");
				}

				// The stored flash mode is written only when the camera lists flash modes.
				if(hasFlash()) {
					param.setFlashMode(flashMode);
				}

				param.setAntibanding(flickerMode);
				try {
					camera.setParameters(param);
				}catch(Exception e) {
					DebugLog.verbose(tag, "initializeCameraSettings : " + e.toString());
				}

				// Zoom uses its own read-modify-write after the main batch, so a zoom failure does
				// not undo the layout.
				applyZoom(camera);
				flag = 1;
				DebugLog.info(tag, "setCameraLayout : end");
			}
		}
		// Returns true whenever parameters were available, even if the batch setParameters call
		// failed.
		return flag == 0 ? false:true;
	}

	/**
	 * 現在のコントラスト/露出の値を返す
	 */
	public int getBrightness(){
		return brightness;
	}

	/**
	 * ライティング機能持ちかの判断を行う
	 */
	public boolean hasFlash() {
		// Defaults to true when there is no camera or no parameters, so the answer is only
		// meaningful once the camera is open; false means getSupportedFlashModes returned null.
		boolean ret = true;
		Camera camera = reader.getCamera();
		if(camera != null) {
			Camera.Parameters param = camera.getParameters();
			if(param != null) {
				List<String> flashModeList = param.getSupportedFlashModes();
				if(flashModeList == null) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * ライティングをONにしているか
	 */
	public boolean isTorchOn() {
		// Reflects the last mode accepted by setLight, not a fresh query of the camera.
		return ((flashMode != null) && (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)));
	}

	/**
	 * カメラレイアウトを設定済みかの値を返す
	 */
	public boolean isLayoutSet(){
		return layoutSet;
	}
	
	/**
	 * フリッカーモードを取得する
	 * @return フリッカーモード
	 */
	public String getFlickerMode(){
		return flickerMode;
	}
}
