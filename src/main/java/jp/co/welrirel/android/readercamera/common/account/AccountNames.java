/*
 * Singleton that turns an account name into display text. For a fixed system key, the names
 * "Phone" and "Tablet" are replaced by their localized string resources. Any other combination
 * returns the given name unchanged. getInstance creates the single instance lazily under the class
 * lock.
 */
package jp.co.welrirel.android.readercamera.common.account;

import android.content.Context;

import jp.co.welrirel.android.readercamera.R;

/**
 * アカウント名を管理するシングルトンクラス
 *
 */
public class AccountNames {
    /** インスタンス */
    private static AccountNames mInstance = null;

    /**
     * インスタンス取得
     * @return このクラスのインスタンス
     */
    public static synchronized AccountNames getInstance() {
        if (mInstance == null) {
            mInstance = new AccountNames();
        }
        return mInstance;
    }

    /**
     * アカウント名を取得する
     * @param context Context
     * @param systemKey システムキー
     * @param accountName アカウント名
     * @return 変換したアカウント名
     */
    synchronized public String getAccountName(Context context, final String systemKey, final String accountName) {
        if (context != null && systemKey != null && accountName != null) {
            if (systemKey.equals("jp.co.welrirel") && accountName.equals("Phone")) {
                return context.getResources().getString(R.string.reader_account_name_Phone);
            } else if (systemKey.equals("jp.co.welrirel") && accountName.equals("Tablet")) {
                return context.getResources().getString(R.string.reader_account_name_Tablet);
            }
        }
        // Reached when any argument is null or the key and name do not match, so a null
        // accountName comes back as null.
        return accountName;
    }
}
