/*
 * Builds the display data for one account: a summary made of its display name and the count of its
 * contacts, an icon from the authenticator's package, and a hint chosen by account type and name.
 * Everything is computed once in the constructor, which queries the contacts provider through
 * countContacts and buildSelection. The getters only return the stored values. When the
 * authenticator is null, type, summary, icon and hint all stay null.
 */
package jp.co.welrirel.android.readercamera.account;

import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseIntArray;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.common.account.AccountNames;

/**
 * アカウント情報
 * 
 * 
 */
public class AccountData {

    /** TAG名 */
    private static final String TAG = "ReaderCamera_AccountData";
    /** アカウント名 */
    private String accountName = null;
    /** アカウントタイプ */
    private String accountType = null;
    /** アカウント表示名 */
    private String summary = null;
    /** アカウントアイコン */
    private Drawable icon = null;
    /** アカウントヒント */
    private String hint = null;
    /** コンタクトの数 */
    private int contactsCount = 0;
    /** コンテキスト */
    private Context context = null;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param accountName アカウント名
     * @param authenticator アカウント種
     */
    public AccountData(Context context,
            String accountName,
            AuthenticatorDescription authenticator) {

        DebugLog.warning(TAG,"AccountData");
        // The context must be stored before countContacts runs, because that method gets the
        // content resolver from this field.
        this.context = context;
        this.accountName = accountName;

        if (authenticator != null) {
            accountType = authenticator.type;
            String packageName = authenticator.packageName;
            PackageManager packageManager = context.getPackageManager();
            AccountNames names = AccountNames.getInstance();
            // AccountNames supplies the display name. summary is then replaced by the string
            // resource filled with that name and the count; for example, a name with 12 contacts
            // gives the formatted text containing both.
            summary = names.getAccountName(context, accountType, this.accountName);
            // dataSet is passed as null, so buildSelection matches only raw contacts whose
            // DATA_SET is NULL.
            contactsCount = countContacts(this.accountName, accountType, null);
            if (contactsCount >= 0) {
                summary = String.format(
                        context.getString(R.string.reader_account_countacts_count),
                        summary, contactsCount);
            }

            // An iconId of 0 means the authenticator declares no icon, and the platform default
            // app icon is used. A nonzero id that cannot be resolved throws
            // IllegalArgumentException out of the constructor.
            if (authenticator.iconId != 0) {
                icon = packageManager.getDrawable(packageName,
                        authenticator.iconId, null);
                if (icon == null) {
                    throw new IllegalArgumentException(
                            "IconID provided, but drawable not found");
                }
            } else {
                icon = context.getResources().getDrawable(
                        android.R.drawable.sym_def_app_icon);
            }
            // アカウントヒントのメッセージを変更
            if (accountType.equals("jp.co.welrirel")
                    && this.accountName.equals("Phone")) {
                // For the account type that AccountUtil uses as its default, the hint depends on
                // both the account name (Phone or Tablet) and the carrier. Any other carrier gets
                // one shared hint for either name.
                if (DeviceFeatures.getCarrier().equals("KDDI")) {
                    hint = context
                            .getString(R.string.reader_Dialog_HintPhone_Phone);
                } else {
                    hint = context.getString(R.string.reader_Dialog_HintPhone_SBM);
                }
            } else if (accountType.equals("jp.co.welrirel")
                    && this.accountName.equals("Tablet")) {
                if (DeviceFeatures.getCarrier().equals("KDDI")) {
                    hint = context
                            .getString(R.string.reader_Dialog_HintPhone_Tablet);
                } else {
                    hint = context.getString(R.string.reader_Dialog_HintPhone_SBM);
                }
            } else if (accountType.equals("com.google")) {
                hint = context.getString(R.string.reader_Dialog_HintGoogle);
            } else if (accountType.equals("com.android.exchange")) {
                hint = context.getString(R.string.reader_Dialog_HintExchnage);
            } else if (accountType.equals("com.android.nttdocomo")) {
                hint = context.getString(R.string.reader_Dialog_HintDocomo);
            } else {
                // Unrecognised types get an empty hint rather than null, so the adapter can always
                // set the text.
                hint = "";
            }
        }
    }

    /**
     * アカウント選択
     * 
     * @param accountName アカウント名
     * @param accountType アカウントタイプ
     * @param dataSet データセット
     * @return セットした選択内容
     */
    private static String buildSelection(String accountName,
            String accountType, String dataSet) {
        // Builds a WHERE fragment for RawContacts. Values go through sqlEscapeString, which wraps
        // them in single quotes and doubles any embedded quote, so a'b becomes 'a''b'.
        StringBuilder selection = new StringBuilder();
        // If either the name or the type is null, the fragment instead selects rows with no
        // account at all, meaning name, type and data set are all NULL.
        if ((accountName != null) && (accountType != null)) {
            selection
                    .append(" ( ")
                    .append(RawContacts.ACCOUNT_NAME)
                    .append("=")
                    .append(DatabaseUtils.sqlEscapeString(accountName))
                    .append(" AND ")
                    .append(RawContacts.ACCOUNT_TYPE)
                    .append("=")
                    .append(DatabaseUtils.sqlEscapeString(accountType))
                    .append(" AND ")
                    // データセットが空の場合はNULLで判定します。
                    .append(RawContacts.DATA_SET);
            // TextUtils.isEmpty treats null and zero length alike, and both match rows whose
            // DATA_SET is NULL.
            if (TextUtils.isEmpty(dataSet)) {
                selection.append(" IS NULL ");
            } else {
                selection.append("=").append(DatabaseUtils.sqlEscapeString(dataSet));
            }
            selection.append(" ) ");
        } else {
            // アカウント名、アカウントタイプ、データセットがすべてnullのものを対象とします
            selection
                    .append(" ( ")
                    .append(RawContacts.ACCOUNT_NAME)
                    .append(" IS NULL ")
                    .append(" AND ")
                    .append(RawContacts.ACCOUNT_TYPE)
                    .append(" IS NULL ")
                    .append(" AND ")
                    .append(RawContacts.DATA_SET)
                    .append(" IS NULL ")
                    .append(" ) ");
        }
        DebugLog.warning(TAG,"getSelectionAccount:" + selection.toString());
        return selection.toString();
    }

    /**
     * コンタクトの数えます。
     * 
     * @param accountName アカウント名
     * @param accountType アカウントタイプ
     * @param dataSet データセット
     * @return コンタクトの数
     */
    private int countContacts(String accountName, String accountType,
            String dataSet) {
        // Only CONTACT_ID is read. Several raw contacts can belong to one aggregated contact, so
        // what gets counted is distinct contact ids, not rows.
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = new String[] { RawContacts.CONTACT_ID };
        DebugLog.warning(TAG,"getContactsCount uri:" + uri);
        DebugLog.warning(TAG,"getContactsCount projection:" + projection);
        StringBuilder selection = new StringBuilder();
        // Without both a name and a type, no account filter is added and every raw contact not
        // marked deleted is counted.
        if ((accountName != null) && (accountType != null)) {
            selection
                    .append(buildSelection(accountName, accountType,
                            dataSet)).append(" AND ");
        }
        // DELETED=0 excludes raw contacts that are flagged for deletion but not yet removed.
        selection.append(RawContacts.DELETED).append("=0");
        Cursor cursor = context.getContentResolver().query(uri, projection,
                selection.toString(), null, null);
        // The SparseIntArray acts as a set keyed by contact id; for example, rows with ids 5, 5
        // and 9 give a size of 2.
        SparseIntArray foundContacts = new SparseIntArray();
        int count;
        // A null cursor or zero rows gives a count of 0. The do-while runs only after at least one
        // row is confirmed, so moveToFirst always lands on a row.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            int contactId = 0;
            do {
                contactId = cursor.getInt(0);
                foundContacts.put(contactId, contactId);
            } while (cursor.moveToNext());
            count = foundContacts.size();
        } else {
            count = 0;
        }
        // The cursor is closed whether or not any rows were found.
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * アカウント名を取得します。
     * 
     * @return アカウント名
     */
    public String getName() {
        return accountName;
    }

    /**
     * アカウントの種を取得します。
     * 
     * @return アカウントタイプ
     */
    public String getType() {
        return accountType;
    }

    /**
     * アカウントの表示名を取得します。
     * 
     * @return 表示名
     */
    public String getSummary() {
        return summary;
    }

    /**
     * アカウントのアイコンを取得します。
     * 
     * @return アイコン
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * アカウントヒントを取得します。
     * 
     * @return アカウントヒント
     */
    public String getHint() {
        return hint;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns the raw account name, not the summary with its count.
        return accountName;
    }

}
