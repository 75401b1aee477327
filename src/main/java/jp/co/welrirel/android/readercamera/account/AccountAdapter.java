/*
 * Adapts a list of AccountData to list rows showing the display name, hint, icon and a radio
 * button. Each row's checked state comes from a parallel Boolean list that the caller supplies.
 * Drawing a row whose flag is true also records that row's position, which getSelectedPosition
 * reports afterwards. So the selected position is known only once that row has been drawn.
 */
package jp.co.welrirel.android.readercamera.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;

/**
 * ダイアログ用のアダプター
 * 
 */
public class AccountAdapter extends ArrayAdapter<AccountData> {

    /** TAG名 */
    private static final String TAG = "ReaderCamera_AccountAdapter";
    /** レイアウトインフレータ */
    private LayoutInflater inflater = null;
    /** コンテキスト */
    private Context context = null;
    /** Boolean型arraylist */
    private ArrayList<Boolean> checkedStates = null;
    /** 選択された位置 */
    private int selectedPosition = -1;


    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param accountList アカウントリスト
     * @param checkedStates Boolean型arraylist
     */
    public AccountAdapter(
            Context context,
            ArrayList<AccountData> accountList,
            ArrayList<Boolean> checkedStates) {
        // The layout id given to super is the same one inflated in getView. checkedStates must
        // have at least as many entries as accountList, because getView indexes it by position.
        super(context, R.layout.account_list_item, accountList);
        DebugLog.warning(TAG,"AccountAdapter");
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkedStates = checkedStates;
    }
    
    /**
     * Returns -1 until a row with a true flag has been drawn, and after that the position of the
     * most recently drawn checked row.
     */
    public int getSelectedPosition(){
        return selectedPosition;
    }
    /**
     * getView実処理
     * 
     * @see android.widget.ArrayAdapter#getView
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DebugLog.warning(TAG,"getView");
        final View view;
        // Reusing convertView avoids inflating a new row on every scroll. Every field is set again
        // below, so no data from a previous row stays visible.
        if (convertView == null) {
            view = inflater.inflate(R.layout.account_list_item, null);
        } else {
            view = convertView;
        }

        // 表示内容を決定
        TextView name = (TextView) view.findViewById(R.id.accountName);
        TextView hint = (TextView) view.findViewById(R.id.accountHint);
        ImageView icon = (ImageView) view.findViewById(R.id.accountIcon);
        RadioButton radio = (RadioButton) view.findViewById(R.id.accountRadio);

        // データの設定
        AccountData item = getItem(position);

        // アカウント表示名
        name.setText(item.getSummary());

        // アカウントヒント
        hint.setText(item.getHint());

        // アカウントアイコン
        Drawable drawable = item.getIcon();
        // An account without its own icon is shown with a platform search icon instead.
        if (drawable == null) {
            drawable = context.getResources().getDrawable(
                    android.R.drawable.ic_menu_search);
        }
        icon.setImageDrawable(drawable);

        // 選択した位置
        if (checkedStates.get(position)) {
            radio.setChecked(true);
            selectedPosition = position;
        } else {
            // The unchecked case must clear the radio explicitly, because a recycled view may
            // still be checked from an earlier row.
            radio.setChecked(false);
        }
        return view;
    }

}
