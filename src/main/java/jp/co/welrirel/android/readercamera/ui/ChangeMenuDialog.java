/*
 * Builds the reader-switch list dialog: one row per ReaderType with its label and description, and
 * the current reader's row checked. The adapter and the caller's key, item-click and cancel
 * listeners go to DialogHelper.showListDialog2. The checked row is read from the static
 * selectedIndex each time a row view is built, so create stores it before the adapter can draw.
 */
package jp.co.welrirel.android.readercamera.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckedTextView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;

public class ChangeMenuDialog {

    private static final String TAG = "ChangeMenu";

    /**
     * reader機能一覧.
     *
     */
    private enum ReaderType {
        /**
         * Declaration order is the row order, so the index passed as currentReaderType and the
         * position given to the item-click listener both follow this order.
         */
        _BARCODEREADER(R.string.reader_label_changebutton_barcode,
            R.string.reader_description_menu_barcode),
        _BUSINESSCARDREADER(R.string.reader_label_changebutton_businesscard,
            R.string.reader_description_menu_businesscard),
        _TEXTREADER(R.string.reader_label_changebutton_text,
            R.string.reader_description_menu_text),
        _INFORMATIONREADER(R.string.reader_label_changebutton_information,
            R.string.reader_description_menu_information);

        private int labelResId;
        private int descriptionResId;

        /**
         * ReaderType.
         * @param labelResId ラベルリソースID
         * @param descriptionResId 説明リソースID
         */
        ReaderType(int labelResId, int descriptionResId) {
            this.labelResId = labelResId;
            this.descriptionResId = descriptionResId;
        }
    }

    /**
     * Static, so the value from the most recent create call decides the checked row for every
     * adapter built here.
     */
    private static int  selectedIndex   = 0;

    /**
     * @param context context
     * @param currentReaderType current ReaderType
     * @param keyListener onKeyリスナ
     * @param clickListener onClickリスナ
     * @param cancelListener onCancelリスナ
     * @return ダイアログ
     */
    public static AlertDialog create(Context context,  int currentReaderType,
        OnKeyListener keyListener, OnItemClickListener clickListener,
        OnCancelListener cancelListener){
        // Stored before the adapter exists because getView reads it later; an index outside 0..3
        // leaves every row unchecked.
        selectedIndex       = currentReaderType;

        AlertDialog rtSet   = null;

        List<Map<String, Object>> inputData = new ArrayList<Map<String,Object>>();

        ReaderType[] readerTypes = ReaderType.values();
        if(null == readerTypes){
            DebugLog.verbose(TAG, "create : Can't get ResourceId.");
        } else{
            int length = ReaderType.values().length;
            for(int index = 0; index < length; index =  index + 1){
                Map<String, Object> dataMap = new HashMap<String, Object>();

                String label = context.getString(readerTypes[index].labelResId);
                String description = context.getString(readerTypes[index].descriptionResId);

                // These keys must match the adapter's from array below, which binds title to text1
                // and description to text2.
                dataMap.put("title", label);
                dataMap.put("description", description);
                inputData.add(dataMap);
            }

            SimpleAdapter simpleAdapter = new SimpleAdapter(
                context,
                inputData,
                R.layout.simple_list_item_2_ex,
                new String[] {"title", "description"},
                new int[] {android.R.id.text1, android.R.id.text2}) {

                // The check is set on every call, including recycled row views, so a reused view
                // never keeps another row's check. text1 in the row layout must be a
                // CheckedTextView for the cast to succeed.
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {

                    View v = super.getView(position, convertView, parent);
                    CheckedTextView textView = (CheckedTextView) v.findViewById(android.R.id.text1);
                    if (position == selectedIndex) {
                        textView.setChecked(true);
                    } else {
                        textView.setChecked(false);
                    }

                    return v;
                }

            };

            // Listeners are only passed through; choosing a row is handled by the caller's
            // item-click listener.
            rtSet               = DialogHelper.showListDialog2(
                    context,
                    R.string.reader_label_switch,
                    simpleAdapter,
                    true,
                    keyListener,
                    clickListener,
                    cancelListener,
                    null);
        }

        return rtSet;
    }
}
