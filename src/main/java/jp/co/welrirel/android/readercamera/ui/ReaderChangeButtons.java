/*
 * Builds an overlay row of four reader-switch buttons inside the current reader activity's finder
 * view and runs its auto-hide timer through a caller's Handler. create inflates the row and wires
 * each button to the given click listener and to this object as key, touch and focus listener. It
 * focuses the button whose index equals the activity's reader id. setVisible shows or hides the
 * row and starts or stops the timer. Each key or touch press cancels the pending timeout message
 * and each release schedules it again, so it arrives only after CT_TIMEOUT_COUNT without
 * interaction.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.ReaderCamera;

public class ReaderChangeButtons
    implements OnFocusChangeListener, OnKeyListener, OnTouchListener {

    private final String TAG        = "ChangeButtons";

    /*
     * デフォルトのリソースID設定
     */
    private final int   CT_RESID_LAYOUT        = R.layout.reader_change_buttons;


    /*
     * タイマーのタイムアウト時間(ミリ秒)
     */
    private final int   CT_TIMEOUT_COUNT        = 5000;

    /*
     * 使用するリソースID設定
     */
    private final int[] CT_RESIDS_FRAME
        = {
            R.id.reader_change_frame_barcode,
            R.id.reader_change_frame_businesscard,
            R.id.reader_change_frame_textreader,
            R.id.reader_change_frame_information
    };

    /**
     * These four arrays are parallel, and their index order must match the reader ids from
     * ReaderCamera.getActivityId. create compares each index with that id, getClickButtonId
     * returns the index, and index 3 is the wrap-around focus target of the first button.
     */
    private final int[] CT_RESIDS_BUTTONS
        = {
            R.id.reader_change_button_barcode,
            R.id.reader_change_button_businesscard,
            R.id.reader_change_button_textreader,
            R.id.reader_change_button_information
    };

    private final int[] CT_RESIDS_IMAGES
        = {
            R.id.reader_change_imageview_barcode,
            R.id.reader_change_imageview_businesscard,
            R.id.reader_change_imageview_textreader,
            R.id.reader_change_imageview_information
    };

    private final int[] CT_RESIDS_TEXTS
        = {
            R.id.reader_change_textview_barcode,
            R.id.reader_change_textview_businesscard,
            R.id.reader_change_textview_textreader,
            R.id.reader_change_textview_information
    };

    /*
     * その他設定値
     */
    private Context mContext                = null;
    /**
     * Receives the timeout message; every timer call only logs when it is null.
     */
    private Handler mHandler                = null;
    /**
     * Set only by create; until then setVisible just logs and returns false.
     */
    private LinearLayout mChangeButtons     = null;
    /**
     * Button of the running reader, focused in create and again each time the row is shown.
     */
    private ImageButton mSelectedButton     = null;
    /**
     * Image and text of the running reader's button; onFocusChange toggles their selected state
     * when any button gains or loses focus, not only this one.
     */
    private ImageView   mSelectedImageView  = null;
    private TextView    mSelectedTextView   = null;
    /**
     * Last view that gained focus, starting with the running reader's button; it is not cleared
     * when focus leaves.
     */
    private View        mFocusedChild       = null;

    /**
     * @param ctxt コンテキスト
     * @param handler  通知先
     * @param what 通知メッセージ
     */
    public ReaderChangeButtons(Context ctxt, Handler handler, int what) {

        // Only stores the handler and message code used by every timer call; no views exist until
        // create.
        mContext        = ctxt;
        mHandler        = handler;
        mMessageWhat    = what;
    }

    /**
     * @param isOpen オープンフラグ
     * @return Animation
     */
    private Animation createAnimation(boolean isOpen) {
        // Loads the open or close animation from resources; it returns null only when no Context
        // was given, and setVisible then skips animating.
        DebugLog.debug(TAG, "getAnimation Start : IsOpen[" + isOpen + "]");
        Animation   rtSet   = null;

        int     animationId = 0;

        if (null == mContext) {
            DebugLog.verbose(TAG, "getAnimation : Context is null!!");
        } else {
            /*
             * 引数のOpen用の場合はOpen用のリソースID、
             * ClOSE用は、ClOSE用のリソースIDを取得する。
             */
            if (isOpen) {
                animationId = R.anim.reader_open_changebutton;
            } else {
                animationId = R.anim.reader_close_changebutton;
            }

            DebugLog.debug(TAG, "getAnimation End : AnimationID[" + animationId + "]");
            rtSet           = AnimationUtils.loadAnimation(mContext, animationId);
        }

        return rtSet;
    }

    /*
     * クリックタイマー開始・終了メッセージ
     */
    private int mMessageWhat   = 0;

    /*
     * @param buttonId button ID
     * @return ボタンのインデックス、該当なしは99
     */
    public int getClickButtonId(int buttonId) {
        // Searches the four button ids over indices 0 to count inclusive. The text reader button's
        // id gives 2, and an id not in CT_RESIDS_BUTTONS gives 99, the same not-found code create
        // checks for from ReaderCamera.getActivityId.
        int rtSet   = 0;
        int count   = 3;

        // rtSet starts at 0, a valid index, so this flag is what separates a match at index 0 from
        // no match.
        int matched = 0;
        
        for(int loop = 0; loop <= count; loop = loop + 1) {
            if (buttonId == CT_RESIDS_BUTTONS[loop]) {
                rtSet           = loop;

                matched         = 1;
                break;
            }
        }
        
        if(0 == matched){
            rtSet           = 99;
        }

        DebugLog.debug(TAG, "getClickButtonID Called : ButtonID[" + rtSet + "]");

        return rtSet;
    }

    /**
     * タイマーカウント終了
     */
    public void stopTimer() {

        // Removing every queued message with mMessageWhat means the timeout cannot fire until
        // startTimer queues it again.
        DebugLog.debug(TAG, "stopTimer Start");

        if (null == mHandler) {
            DebugLog.verbose(TAG, "stopTimer : Handler is null!!");
        } else{
            mHandler.removeMessages(mMessageWhat);

            DebugLog.debug(TAG, "stopTimer End : ChangeButtonTimer Stoped!");
        }
    }

    /**
     * ReaderChangeButtons View生成
     * @param activity Activity
     * @param clickListener クリック時の動作を実行するリスナ
     */
    public void create(Activity activity,
        OnClickListener clickListener) {

        DebugLog.debug(TAG, "create Start");
        // Each nested check logs and builds nothing when the activity, its reader id, the finder
        // root, the inflater or the inflated view is missing; only the last step sets
        // mChangeButtons.
        if (null == activity) {
            DebugLog.verbose(TAG, "create : Activity is null!!");
        } else {
            LinearLayout            changeButtons   = null;
            ImageButton             imageButton     = null;
            ImageView               imageView       = null;
            TextView                textView        = null;

            int current     = ReaderCamera.getActivityId(activity);
            if (99 == current) {
                DebugLog.debug(TAG, "create : Can't get readerID.");
            } else {

                ViewGroup rootView  = (ViewGroup)activity.findViewById(ReaderCamera.finderViewIds[current]);
                if (null == rootView) {
                    DebugLog.verbose(TAG, "create : Can't get RootView!");
                } else {
    
                    LayoutInflater layoutInflater   = activity.getLayoutInflater();
                    if (null == layoutInflater) {
                        DebugLog.verbose(TAG, "create : Can't get LayoutInflater!");
                    } else {
                        // With attachToRoot false, the root's layout params are applied to the
                        // row, which is then attached explicitly by addView.
                        View buttonView = layoutInflater.inflate(CT_RESID_LAYOUT, rootView, false);
                        if (null == buttonView) {
                            DebugLog.verbose(TAG, "create : Can't create ChangeButtons!!");
                        } else {
                            mChangeButtons      = (LinearLayout)buttonView;
                            rootView.addView(mChangeButtons);
    
                            int count           = 3;
                            // Buttons, images and texts are looked up through the activity by
                            // their parallel ids, so the ids must exist in the inflated layout; a
                            // missing button skips all wiring for that index.
                            for(int loop = 0; loop <= count; loop = loop + 1) {
                                changeButtons   = (LinearLayout)activity.findViewById(R.id.reader_change_buttons);
                                FrameLayout framLayout     = (FrameLayout)activity.
                                        findViewById(CT_RESIDS_FRAME[loop]);
                                if (null != framLayout) {
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    Display display = activity.getWindowManager()
                                            .getDefaultDisplay();
                                    display.getMetrics(metrics);
                                    final int densityDpi = metrics.densityDpi;
                                    int frameWidth = 0;

                                    // In multi-window mode each frame's width is forced to a dp
                                    // value picked by densityDpi and converted to pixels: 320 or
                                    // 480 give 63 dp, 360 or 540 give 55 dp, and others 75 dp. At
                                    // densityDpi 320 (scale 2.0), 63 dp becomes 126 pixels.
                                    // Outside multi-window mode the layout's own widths stay.
                                    if (activity.isInMultiWindowMode()) {
                                        DebugLog.warning(TAG, "Current density is " + densityDpi + " DPI");

                                        // densityDpiの値によってフレーム幅を調整する
                                        switch (densityDpi) {
                                            case 320:
                                            case 480:
                                                frameWidth = 63;
                                                break;
                                            case 360:
                                            case 540:
                                                frameWidth = 55;
                                                break;
                                            default:
                                                frameWidth = 75;
                                                break;
                                        }

                                        DebugLog.warning(TAG, "create : Setting layout frames for multi-window mode");
                                        ViewGroup.LayoutParams params = framLayout.getLayoutParams();
                                        params.width = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                frameWidth, activity.getResources().getDisplayMetrics());
                                        framLayout.setLayoutParams(params);
                                    }
                                }


                                imageButton     = (ImageButton)activity
                                                        .findViewById(CT_RESIDS_BUTTONS[loop]);
                                imageView       = (ImageView) activity
                                                        .findViewById(CT_RESIDS_IMAGES[loop]);
                                textView        = (TextView)activity
                                                        .findViewById(CT_RESIDS_TEXTS[loop]);
                                if (null == imageButton) {
    
                                } else {
                                    // This object listens for keys, touches and focus so it can
                                    // pause the timer and track focus. Focusable-in-touch-mode
                                    // lets onTouch's requestFocus move focus to the touched
                                    // button.
                                    imageButton.setOnClickListener(clickListener);
                                    imageButton.setOnKeyListener(this);
                                    imageButton.setOnTouchListener(this);
                                    imageButton.setOnFocusChangeListener(this);
                                    imageButton.setFocusableInTouchMode(true);
    
                                    // The index equal to the reader id marks the running reader:
                                    // its button takes focus, and its image and text become the
                                    // views highlighted on focus changes.
                                    if (loop == current) {
                                        mSelectedButton         = imageButton;
                                        mSelectedImageView      = imageView;
                                        mSelectedTextView       = textView;
    
                                        mSelectedButton.requestFocus();
                                        mFocusedChild           = imageButton;
                                    }

                                    // Wraps D-pad focus around the row: left from the first button
                                    // goes to the last, and right from the last goes to the first.
                                    if (0 == loop) {
                                        imageButton.setNextFocusLeftId(CT_RESIDS_BUTTONS[3]);

                                    } else if ((count) == loop) {
                                        imageButton.setNextFocusRightId(CT_RESIDS_BUTTONS[0]);
                                    }
                                }
                            }

                            DebugLog.debug(TAG, "create End");
                        }
                    }
                }
            }
        }
    }

    /**
     * タイマーカウント開始
     * @param stopFlg タイマー停止フラグ
     */
    public void startTimer(boolean stopFlg) {

        // Schedules the timeout message after CT_TIMEOUT_COUNT. With stopFlg true, any pending
        // message is removed first so only one is queued. With false it is only added, relying on
        // an earlier stopTimer; onKey and onTouch stop it on press and restart it on release.
        DebugLog.debug(TAG, "startTimer Start : IsStop[" + stopFlg + "]");

        if (null == mHandler) {
            DebugLog.verbose(TAG, "startTimer : Handler is null!!");
        } else {
            if(stopFlg){
                mHandler.removeMessages(mMessageWhat);

                DebugLog.debug(TAG, "startTimer : ChangeButtonTimer Stoped!");
            }

            mHandler.sendEmptyMessageDelayed(mMessageWhat, CT_TIMEOUT_COUNT);

            DebugLog.debug(TAG, "startTimer End : ChangeButtonTimer Started!");
        }
    }

    /**
     * @param       visible 表示状態
     * @param       changeAnimation アニメーション動作設定
     * @return      true:visible, false:gone
     */
    public boolean setVisible(boolean visible, boolean changeAnimation) {

        // Returns false with no change when create has not built the row; otherwise returns the
        // requested state. Showing restarts the timer before the view appears and refocuses the
        // running reader's button. Hiding stops the timer and sets GONE in the same call, after
        // either starting the close animation or clearing any running one.
        DebugLog.debug(TAG, "setVisible Start : IsAnimation[" + changeAnimation + "]");
        boolean     rtSet       = false;
        View view               = null;

        if (null == mChangeButtons) {
            DebugLog.verbose(TAG, "setVisible : ChangeButtons is null!!");
        } else {
            view                = mChangeButtons;

            if(visible){
                startTimer(true);
                view.setVisibility(View.VISIBLE);

                if (null != mSelectedButton) {
                    mSelectedButton.requestFocus();
                }

                if (changeAnimation) {
                    Animation animation = createAnimation(true);
                    if (animation != null) {
                        view.startAnimation(animation);
                    }
                }

            } else {
                if (changeAnimation) {
                    Animation animation = createAnimation(false);
                    if (animation != null) {
                        view.startAnimation(animation);
                    }
                } else {
                    view.clearAnimation();
                }

                stopTimer();
                view.setVisibility(View.GONE);
            }

            DebugLog.debug(TAG, "setVisible End : Visible[" + visible + "]");
            rtSet           = visible;
        }

        return rtSet;
    }

    /**
     * @return View
     */
    public View getFocusedChild() {
        // Gives the view that last gained focus, or null if create found no button for the running
        // reader and nothing has been focused since.
        DebugLog.debug(TAG, "getFocusedChild Called: FocusedChild[" + mFocusedChild + "]");
        return mFocusedChild;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        DebugLog.debug(TAG, "ReaderChangeButton onFocusChange Called : Focus[" + hasFocus + "]");

        // Records any view that gains focus, not only image buttons.
        if ((null != view) && hasFocus) {
            DebugLog.debug(TAG, "ReaderChangeButton onFocusChange : FocusedChild[" + view.getId() + "]");
            mFocusedChild       = view;
        }

        // The highlight belongs to the running reader's image and text, not to the view passed in:
        // focus gained by any image button turns it on, and focus lost by any image button turns
        // it off.
        if ((null != view) && hasFocus
            && (view instanceof ImageButton)
            && (null != mSelectedImageView) && (null != mSelectedTextView)) {
            mSelectedImageView.setSelected(true);
            mSelectedTextView.setSelected(true);

        } else if ((null != view) && !hasFocus
            && (view instanceof ImageButton)
            && (null != mSelectedImageView) && (null != mSelectedTextView)) {
            mSelectedImageView.setSelected(false);
            mSelectedTextView.setSelected(false);
        } else {

        }
    }


    /* (non-Javadoc)
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        DebugLog.debug(TAG, "ReaderChangeButton onKey Start : Event[" + event + "]");

        // A key press on a button cancels the timeout and the release schedules it again, keeping
        // the row up while keys are used. Returning false lets the button's own key handling,
        // including clicks and focus moves, still run.
        if ((null != event) && (null != view)) {

            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                stopTimer();
                break;

            case KeyEvent.ACTION_UP:
                startTimer(false);
                break;

            default:
                break;
            }
        } else {
            DebugLog.verbose(TAG, "ReaderChangeButton onKey : Event or View are null!!");
        }

        return false;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        DebugLog.debug(TAG, "ReaderChangeButton onTouch Start : Event[" + event + "]");

        if ((null != event) && (null != view)) {

            switch (event.getAction()) {
            // Touch down also moves focus to the touched button, which updates mFocusedChild and
            // the highlight through onFocusChange; returning false lets the click still happen.
            case MotionEvent.ACTION_DOWN:
                stopTimer();
                view.requestFocus();
                break;

            case MotionEvent.ACTION_UP:
                startTimer(false);
                break;

            default:
                break;
            }
        } else {
            DebugLog.verbose(TAG, "ReaderChangeButton onTouch : Event or View are null!!");
        }

        return false;
    }
}
