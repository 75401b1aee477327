/*
 * Builds the help guide overlay inside the current reader's finder container and trims rows that
 * do not apply: the H key row when DeviceFeatures says so, the flick or touch rows according to
 * create's flags, and, through removeExposureItem, the exposure row when a per-reader capability
 * check fails. getGuideInfo turns the activity id from ReaderCamera.getActivityId into an enum
 * entry giving the container id from ReaderCamera.finderViewIds and the two labels naming the
 * reader reached by flicking left or right. create stores the guide and its keyboard list, and
 * setVisible and setKeyboardListVisible act only on those stored views, returning false before
 * create has succeeded. removeExposureItem searches the same container.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;
import jp.co.welrirel.android.readercamera.barcodereader.BarcodeReader;
import jp.co.welrirel.android.readercamera.businesscardreader.BusinessCardReader;
import jp.co.welrirel.android.readercamera.informationreader.InformationReader;
import jp.co.welrirel.android.readercamera.textreader.TextReader;

/**
 * ヘルプガイドクラス
 *
 */
public class HelpGuide {
    /** TAGに付与する共通のタグ名称 **/
    private final String tagName = "HelpGuide";
    /** ヘルプガイド画面のレイアウトID **/
    private final int layoutId = R.layout.reader_helpguide;

    /**
     * ヘルプガイド共通項目
     *
     */
    private enum GuideInfo {
        /** QR/バーコードリーダーのヘルプ表示項目 **/
        _BARCODEREADER(ReaderCamera.finderViewIds[0],
                R.string.reader_label_help_change_businesscard,
                R.string.reader_label_help_change_information),
        /** 名刺リーダーのヘルプ表示項目 **/
        _BUSINESSCARDREADER(ReaderCamera.finderViewIds[1],
                R.string.reader_label_help_change_textreader,
                R.string.reader_label_help_change_barcode),
        /** 文字リーダーのヘルプ表示項目 **/
        _TEXTREADER(ReaderCamera.finderViewIds[2],
                R.string.reader_label_help_change_information,
                R.string.reader_label_help_change_businesscard),
        /** 情報リーダーのヘルプ表示項目 **/
        _INFORMATIONREADER(ReaderCamera.finderViewIds[3],
                R.string.reader_label_help_change_barcode,
                R.string.reader_label_help_change_textreader);
        /** ヘルプガイド画面を追加するルートViewのID **/
        private int readerId;
        /** このActiviryの左へのフリックによるリーダー変更先を示す文字列ID **/
        private int flickLeftRes;
        /** このActiviryの右へのフリックによるリーダー変更先を示す文字列ID **/
        private int flickRightRes;

        /**
         * ヘルプガイド共通項目を設定します。
         * @param readerId ヘルプガイド画面を追加するルートViewのID
         * @param flickLeftRes 左へのフリックによるリーダー変更先を示す文字列ID
         * @param flickRightRes 右へのフリックによるリーダー変更先を示す文字列ID
         */
        private GuideInfo(int readerId, int flickLeftRes, int flickRightRes) {
            // The left flick labels make a ring: barcode → business card → text → information →
            // barcode. The right flick labels run the same ring the other way, for example text
            // goes right to business card.
            this.readerId = readerId;
            this.flickLeftRes = flickLeftRes;
            this.flickRightRes = flickRightRes;
        }
    }

    /** ヘルプガイド画面の表示Viewオブジェクト **/
    private FrameLayout guideView = null;
    /** ヘルプガイド画面のキーボードリストViewオブジェクト **/
    private LinearLayout keyboardList = null;

    /**
     * コンストラクタ
     */
    public HelpGuide() {
    }

    /**
     * ヘルプ表示リーダーに対する共通情報を取得します。
     * @param readerId 取得するリーダーのID
     * @return 引数のリーダーに対する共通情報（無い場合はnull）
     */
    private GuideInfo getGuideInfo(int readerId) {
        // Same id mapping as the description panel: 0 barcode, 1 business card, 2 text, 3
        // information. Any other id returns null, and both callers then log and change nothing.
        GuideInfo readerInfo = null;
        switch(readerId) {
        case 0:
            readerInfo = GuideInfo._BARCODEREADER;
            break;
        case 1:
            readerInfo = GuideInfo._BUSINESSCARDREADER;
            break;
        case 2:
            readerInfo = GuideInfo._TEXTREADER;
            break;
        case 3:
            readerInfo = GuideInfo._INFORMATIONREADER;
            break;
        default:
            break;
        }
        return readerInfo;
    }


    /**
     * 露出コントロールガイドの非対応項目を削除します。
     * @param activity 出力されるActivityオブジェクト
     */
    public void removeExposureItem(Activity activity) {
        DebugLog.info(tagName, "create Exposure start");
        if (activity == null) {
            DebugLog.verbose(tagName, "create : Activity is null!!");
        } else {
            // Resolves the same container that create uses, so the exposure row is looked for
            // under the container the guide is attached to.
            GuideInfo readerinfo = this.getGuideInfo(ReaderCamera.getActivityId(activity));
            if (readerinfo == null) {
                DebugLog.info(tagName, "create : Can't get readerID.");
            } else {
                ViewGroup rootView = (ViewGroup) activity.findViewById(readerinfo.readerId);
                if (rootView == null) {
                    DebugLog.verbose(tagName, "create : Can't get RootView!");
                } else {
                    // Each reader type answers with its own check: business card
                    // isDeviceSupportFlag, information getRotationAllowed, text getFlashSupport,
                    // barcode isBarcodeModeSupported. An activity of any other class keeps false,
                    // and the row is removed.
                    boolean isDeviceSupport = false;
                    if (activity instanceof BusinessCardReader) {
                        isDeviceSupport = ((BusinessCardReader) activity).isDeviceSupportFlag();
                    } else if (activity instanceof InformationReader) {
                        isDeviceSupport = ((InformationReader) activity).getRotationAllowed();
                    } else if (activity instanceof TextReader) {
                        isDeviceSupport = ((TextReader) activity).getFlashSupport();
                    } else if (activity instanceof BarcodeReader) {
                        isDeviceSupport = ((BarcodeReader) activity).isBarcodeModeSupported();
                    }   

                    // 対応していない機種ではアイテムを削除
                    if (isDeviceSupport == false) {
                        // The guide list and the exposure row are both looked up under the
                        // container. If the list is missing, nothing is removed.
                        LinearLayout helpGuideLinearLayout = (LinearLayout)rootView.findViewById(R.id.guide_list);
                        if (helpGuideLinearLayout != null) {
                            helpGuideLinearLayout.removeView(rootView.findViewById(R.id.flick_exposure));
                        }
                    }
                    DebugLog.info(tagName, "create Exposure end");
                }
            }
        }
    }

    /**
     * ヘルプガイドを表描画します。
     * @param activity 出力されるActivityオブジェクト
     * @param showFlick フリックの項目を表示するか否か
     * @param showTapTouch タッチの項目を表示するか否か
     */
    public void create(Activity activity, boolean showFlick, boolean showTapTouch) {
        DebugLog.info(tagName, "create Start");

        if (activity == null) {
            DebugLog.verbose(tagName, "create : Activity is null!!");
        } else {
            GuideInfo readerinfo = this.getGuideInfo(ReaderCamera.getActivityId(activity));
            if (readerinfo == null) {
                DebugLog.info(tagName, "create : Can't get readerID.");
            } else {
                ViewGroup rootView = (ViewGroup) activity.findViewById(readerinfo.readerId);
                if (rootView == null) {
                    DebugLog.verbose(tagName, "create : Can't get RootView!");
                } else {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    if (inflater == null) {
                        DebugLog.verbose(tagName, "create : Can't get LayoutInflater!");
                    } else {
                        // attachToRoot is false and the view is added explicitly on the next line.
                        // Each successful call adds another guide and overwrites guideView and
                        // keyboardList, so earlier guides can no longer be reached through this
                        // object.
                        this.guideView = (FrameLayout) inflater.inflate(this.layoutId, rootView, false);
                        if (this.guideView == null) {
                            DebugLog.verbose(tagName, "create : Can't create HelpGuide!!");
                        } else {
                            rootView.addView(this.guideView);
                            // The lookup runs after addView, so the newly added guide's views are
                            // part of the search under rootView.
                            this.keyboardList = (LinearLayout) rootView.findViewById(R.id.keyboard_list);

                            // キーボード切替の設定を反映する
                            if (DeviceFeatures.isSwitchKeyboardHelpGuide()) {
                                // ヘルプガイドにHキーを表示しない
                                if (this.keyboardList != null) {
                                    // When DeviceFeatures.isSwitchKeyboardHelpGuide() is true, the
                                    // H key row is removed from the keyboard list. This happens
                                    // only if that list was found.
                                    this.keyboardList.removeView(rootView.findViewById(R.id.help_H_key));
                                }
                            }

                            // フリック表記の設定
                            if (showFlick) {
                                // The flick labels are looked up through the whole activity rather
                                // than rootView. The right label is set only when the left one was
                                // found.
                                TextView guideFlickLeftText =
                                        (TextView) activity.findViewById(R.id.guide_flick_left);
                                if (guideFlickLeftText != null) {
                                    guideFlickLeftText.setText(readerinfo.flickLeftRes);
                                    TextView guideFlickRightText =
                                            (TextView) activity.findViewById(R.id.guide_flick_right);
                                    if (guideFlickRightText != null) {
                                        guideFlickRightText.setText(readerinfo.flickRightRes);
                                    }
                                }
                            } else {
                                // With showFlick false, the whole flick list is removed from the
                                // guide list instead of being relabelled.
                                LinearLayout helpGuideLinearLayout = (LinearLayout) rootView.findViewById(R.id.guide_list);
                                if (helpGuideLinearLayout != null) {
                                    helpGuideLinearLayout.removeView(rootView.findViewById(R.id.flick_list));
                                }
                            }

                            // タッチの設定を反映する
                            if (showTapTouch == false) {
                                // The touch and tap row is removed only when showTapTouch is
                                // false. Like the other removals, it is skipped if the guide list
                                // cannot be found.
                                LinearLayout helpGuideLinearLayout = (LinearLayout) rootView.findViewById(R.id.guide_list);
                                if (helpGuideLinearLayout != null) {
                                    helpGuideLinearLayout.removeView(rootView.findViewById(R.id.touch_tap));
                                }
                            }

                            DebugLog.info(tagName, "create End");
                        }
                    }
                }
            }
        }
    }

    /**
     * ヘルプガイドの表示/非表示を設定します。
     * @param visible 表示するか否か
     * @return 非表示の場合false
     */
    public boolean setVisible(boolean visible) {
        DebugLog.info(tagName, "setVisible Called : Visible[" + visible + "]");

        // Before a successful create, or after an inflate that returned null, the guide cannot be
        // shown and false is returned. Otherwise the requested state is applied and returned.
        if (this.guideView == null) {
            DebugLog.verbose(tagName, "setVisible : HelpGuide is null!!");
            visible = false;
        } else {
            if (visible) {
                // ON
                this.guideView.setVisibility(View.VISIBLE);
            } else {
                // OFF
                this.guideView.setVisibility(View.GONE);
            }
        }
        return visible;
    }

    /**
     * キーボードリストの表示/非表示を設定します。
     * @param visible 表示するか否か
     * @return 非表示の場合false
     */
    public boolean setKeyboardListVisible(boolean visible) {
        DebugLog.info(tagName, "setKeyboardListVisible Called : Visible[" + visible + "]");

        // keyboardList can stay null even after create, if no view with keyboard_list is found
        // under the container. In that case this method always returns false.
        if (this.keyboardList == null) {
            DebugLog.verbose(tagName, "setKeyboardListVisible : KeyboardList is null!!");
            visible = false;
        } else {
            if (visible) {
                // ON
                this.keyboardList.setVisibility(View.VISIBLE);
            } else {
                // OFF
                this.keyboardList.setVisibility(View.GONE);
            }
        }
        return visible;
    }

}
