/*
 * Builds the explanation panel for the current reader screen and shows or hides it, optionally
 * animated, while a delayed handler message serves as the panel's timer. getReaderInfo turns the
 * activity id from ReaderCamera.getActivityId into an enum entry that supplies the parent
 * container id and the title, image and sentence resources. create must run first: it inflates the
 * panel, fills it and attaches it, and setVisible does nothing but return false until a panel
 * exists. Showing restarts the timer and hiding cancels it, so at most one timerWhat message is
 * pending after either call; what the handler does on delivery is up to its owner.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;

/**
 * リーダー説明描画クラス
 *
 */
public class ReaderDescription {
    /** TAGに付与する共通のタグ名称 **/
    private final String tagName = "Description";
    /** 説明画面のレイアウトID **/
    private final int layoutId = R.layout.reader_description;
    /** 説明画面の表示時間 **/
    private final int timerDelayMs = 2000;

    /**
     * リーダーごとの共通項目
     *
     */
    private enum ReaderInfo {
        /** バーコードリーダーの表示情報 **/
        _BARCODEREADER(R.id.FinderScreen,
                R.string.reader_label_barcode_reader,
                R.drawable.img_barcode_explanation,
                R.string.reader_description_barcode),
        /** 名刺リーダーの表示情報 **/
        _BUSINESSCARDREADER(R.id.finder,
                R.string.reader_label_business_card_reader,
                R.drawable.img_businesscard_explanation,
                R.string.reader_description_businesscard),
        /** 文章リーダーの表示情報 **/
        _TEXTREADER(R.id.FinderScreenFrame,
                R.string.reader_label_text_reader,
                R.drawable.img_text_explanation,
                R.string.reader_description_text),
        /** 情報リーダーの表示情報 **/
        _INFORMATIONREADER(R.id.finder,
                R.string.reader_label_info_reader,
                R.drawable.img_information_explanation,
                R.string.reader_description_information);

        /** 説明画面を追加するルートViewのID **/
        private int viewId;
        /** 説明文章のタイトル文字列ID **/
        private int titleRes;
        /** 説明画像のID **/
        private int imageRes;
        /** 説明文章の文字列ID **/
        private int sentenceRes;

        /**
         * リーダーごとの共通項目を設定します。
         * @param viewId 説明画面を追加するルートViewのID
         * @param titleRes タイトル文章の文字列ID
         * @param imageRes 説明画像のID
         * @param sentenceRes 説明文章の文字列ID
         */
        private ReaderInfo(int viewId, int titleRes, int imageRes, int sentenceRes) {
            // Each constant pairs a parent container id with three resources used by create; the
            // container differs per reader, and the business card and information readers share
            // R.id.finder.
            this.viewId = viewId;
            this.titleRes = titleRes;
            this.imageRes = imageRes;
            this.sentenceRes = sentenceRes;
        }
    }

    /** Context **/
    private Context context = null;
    /** Handler **/
    private Handler handler = null;
    /** 説明画面の表示Viewオブジェクト **/
    private FrameLayout descriptionView = null;
    /** Timerのメッセージパラメータ **/
    private int timerWhat = 0;

    /**
     * コンストラクタ
     * @param context Context
     * @param handler Handler
     * @param timerWhat メッセージタイマーの種類
     */
    public ReaderDescription(Context context, Handler handler, int timerWhat) {
        // The handler and timerWhat are used only by startTimer and stopTimer, and a null handler
        // makes both log and do nothing; the context is used only to load animations, so a null
        // context just turns animation off.
        this.context = context;
        this.handler = handler;
        this.timerWhat = timerWhat;
    }

    /**
     * 表示リーダーに対する共通情報項目を取得します。
     * @param readerId 取得するリーダーのID
     * @return 引数のリーダーに対する共通項目（無い場合はnull）
     */
    private ReaderInfo getReaderInfo(int readerId) {
        // Mapping: 0 barcode, 1 business card, 2 text, 3 information. Any other id, for example -1
        // or 4, returns null, and create then logs and adds no panel.
        ReaderInfo readerInfo = null;
        switch(readerId) {
        case 0:
            readerInfo = ReaderInfo._BARCODEREADER;
            break;
        case 1:
            readerInfo = ReaderInfo._BUSINESSCARDREADER;
            break;
        case 2:
            readerInfo = ReaderInfo._TEXTREADER;
            break;
        case 3:
            readerInfo = ReaderInfo._INFORMATIONREADER;
            break;
        default:
            break;
        }
        return readerInfo;
    }

    /**
     * 説明を出力/消去する時のアニメーションを作成して返します。
     * @param isOpen 表示/非表示
     * @return アニメーション
     */
    private Animation createAnimation(boolean isOpen) {
        DebugLog.info(tagName, "getAnimation Start : IsOpen[" + isOpen + "]");

        // Stays null when the context is missing; setVisible checks for null and skips
        // startAnimation, so the visibility change still happens, only without animation.
        Animation anim = null;
        if (context == null) {
            DebugLog.verbose(tagName, "getAnimation : Context is null!!");
        } else {
            int animationId = 0;
            if (isOpen) {
                animationId = R.anim.reader_open_description;
            } else {
                animationId = R.anim.reader_close_description;
            }
            DebugLog.info(tagName, "getAnimation End : AnimationID[" + animationId + "]");
            // The open or close animation resource is chosen by isOpen, and a new Animation object
            // is loaded on every call.
            anim = AnimationUtils.loadAnimation(this.context, animationId);
        }
        return anim;
    }

    /**
     *  説明表示時のタイマーを停止します。
     */
    public void stopTimer() {
        DebugLog.info(tagName, "stopTimer Start");

        if (this.handler == null) {
            DebugLog.verbose(tagName, "stopTimer : Handler is null!!");
        } else {
            // removeMessages cancels every pending message with this what value on the handler,
            // whoever posted it; a message already delivered is not affected.
            this.handler.removeMessages(this.timerWhat);
            DebugLog.info(tagName, "stopTimer End : DescriptionTimer Stoped!");
        }
    }

    /**
     * 説明を表描画します。
     * @param activity 表示されるActivityオブジェクト
     */
    public void create(Activity activity) {
        DebugLog.info(tagName, "create Start");

        if (activity == null) {
            DebugLog.verbose(tagName, "create : Activity is null!!");
        } else {
            // Each step of the chain can fail (null activity, unknown id, missing container,
            // missing inflater, null inflate result) and only logs; only the null inflate result
            // changes state, by setting descriptionView to null.
            ReaderInfo info = this.getReaderInfo(ReaderCamera.getActivityId(activity));
            if (info == null) {
                DebugLog.info(tagName, "create : Can't get readerID.");
            } else {
                ViewGroup rootView = (ViewGroup) activity.findViewById(info.viewId);
                if (rootView == null) {
                    DebugLog.verbose(tagName, "create : Can't get RootView!");
                } else {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    if (inflater == null) {
                        DebugLog.verbose(tagName, "create : Can't get LayoutInflater!");
                    } else {
                        // attachToRoot is false, so the panel's own root is returned with layout
                        // params from rootView and is added only after its fields are filled.
                        // Calling create again adds a second panel, and descriptionView then
                        // refers only to the newest one.
                        this.descriptionView = (FrameLayout) inflater.inflate(this.layoutId, rootView, false);
                        if (this.descriptionView == null) {
                            DebugLog.verbose(tagName, "create : Can't create Description!!");
                        } else {
                            // Each child view is optional: a missing id leaves that part of the
                            // panel as the layout defines it, and the other parts are still
                            // filled.
                            TextView titleView = (TextView) this.descriptionView.findViewById(R.id.DescriptionName);
                            if (titleView != null) {
                                titleView.setText(info.titleRes);
                            }
                            ImageView imageView = (ImageView) this.descriptionView.findViewById(R.id.DescriptionImage);
                            if (imageView != null) {
                                imageView.setImageResource(info.imageRes);
                            }
                            TextView sentenceView = (TextView) this.descriptionView.findViewById(R.id.DescriptionSentence);
                            if (sentenceView != null) {
                                sentenceView.setText(info.sentenceRes);
                            }
                            rootView.addView(this.descriptionView);
                            DebugLog.info(tagName, "create End");
                        }
                    }
                }
            }
        }
    }

    /**
     * 説明表示時のタイマーを開始します。
     * @param isStop 開始前に既存のタイマーを停止するか否か
     */
    public void startTimer(boolean isStop) {
        DebugLog.info(tagName, "startTimer Start : IsStop[" + isStop + "]");

        if (this.handler == null) {
            DebugLog.verbose(tagName, "startTimer : Handler is null!!");
        } else {
            if (isStop) {
                // With isStop true, any pending message is removed first, so the 2000 ms count
                // restarts from now and only one message stays queued; with false, an earlier
                // message can still arrive first.
                this.handler.removeMessages(this.timerWhat);
                DebugLog.info(tagName, "startTimer : DescriptionTimer Stoped!");
            }
            // The empty message with what set to timerWhat reaches the handler after timerDelayMs,
            // 2000 ms.
            this.handler.sendEmptyMessageDelayed(this.timerWhat, this.timerDelayMs);
            DebugLog.info(tagName, "startTimer End : DescriptionTimer Started!");
        }
    }

    /**
     * 説明の表示/非表示を設定します。
     * @param visible 表示するか否か
     * @param isAnimation アニメーションを付与するか否か
     * @return 非表示の場合false
     */
    public boolean setVisible(boolean visible, boolean isAnimation) {
        DebugLog.info(tagName, "setVisible Start : IsAnimation[" + isAnimation + "]");

        // Before create, or after a failed inflate, nothing is changed and false is returned, so
        // the return value reflects whether the panel can actually be shown.
        if (this.descriptionView == null) {
            DebugLog.verbose(tagName, "setVisible : Description is null!!");
            visible = false;
        } else {
            if (visible) {
                // ON
                this.startTimer(true);
                this.descriptionView.setVisibility(View.VISIBLE);
                if (isAnimation) {
                    Animation animation = this.createAnimation(true);
                    if (animation != null) {
                        this.descriptionView.startAnimation(animation);
                    }
                }
            } else {
                // OFF
                if (isAnimation) {
                    Animation animation = this.createAnimation(false);
                    if (animation != null) {
                        this.descriptionView.startAnimation(animation);
                    }
                } else {
                    // Without animation, any animation still running is cleared so the panel
                    // disappears at once.
                    this.descriptionView.clearAnimation();
                }
                // Hiding cancels the timer before setting GONE, so no pending timer message
                // arrives after the panel has been closed here.
                this.stopTimer();
                this.descriptionView.setVisibility(View.GONE);
            }
            DebugLog.info(tagName, "setVisible End : Visible[" + visible + "]");
        }
        // Returns the requested state when a panel exists, otherwise false.
        return visible;
    }
}
