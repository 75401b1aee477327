/*
 * Lists the device's accounts that have a contacts sync adapter, wraps each one in AccountData,
 * and works out which list position should start out selected. The constructor sets two static
 * fields from screen width and carrier: the default account type and the default account name.
 * isDefaultAccount, getDefaultItemIndex, getCurrentSelectedItem and getSelectedItem all match
 * against these fields, so they rely on a constructor having run. The chosen account is kept in
 * private shared preferences under a name key and a type key; saveSelectedItem writes them and
 * getSelectedItem reads them back.
 */
package jp.co.welrirel.android.readercamera.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.DeviceFeatures;

/**
 * アカウント管理用クラス
 */
public class AccountUtil {

	/** タグ名	*/
	private static final String TAG = "ReaderCamera_AccountUtil";
	
	/** デフォルト選択アカウント	*/
	private static String accountType = "jp.co.welrirel";
	
	/** デバイスタイプ	*/
	private static String deviceType = "Phone";
	
	/** コンテキスト */
	private Context context;
	
	/** AccountManager	*/
	private AccountManager accountManager;
	
	/**
	 * コンストラクタ
	 * @param context	コンテキスト
	 */
	public AccountUtil( Context context ) {
		super();
		this.context = context;
		this.accountManager = AccountManager.get(this.context);
    	
    	// デバイスタイプを確認
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            // A smallestScreenWidthDp below 600 counts as a phone; for example, 360 gives Phone
            // and 800 gives Tablet.
            deviceType = "Phone";
        } else {
            deviceType = "Tablet";
        }
    	
    	// Docomoの場合、Docomoのアカウントをデフォルトとします
    	if (DeviceFeatures.getCarrier().equals("DOCOMO")) {
            // On this carrier both the default type and the default name are replaced, overriding
            // the screen-width result. Because both fields are static, each new instance
            // overwrites them for every caller.
            accountType = "com.android.nttdocomo";
            deviceType = "docomo";
        }
	}
	
	/**
	 * アカウントリストの取得
	 * @return	アカウントリスト
	 */
	public List<AccountData> getAccounts2( ) {
        // 同期ありのアカウント
        return loadAccounts(true);
	}	
	
	/**
	 * アカウントを検索します。
	 * @param accountList	対象となるアカウント一覧
	 * @param name	アカウント名
	 * @param type	アカウントタイプ
	 * @return	対象となるアカウントの位置。存在しない場合は-1が返されます。
	 */
	private int indexOfItem( ArrayList<AccountData> accountList, String name, String type) {
		// Name and type are both compared ignoring case, and the first matching index is returned.
		DebugLog.info(TAG,"searchAccountItem");
		int size = accountList.size();
        for (int i = 0; i < size; i++) {
            String na = accountList.get(i).getName();
            String ty = accountList.get(i).getType();
            if (na.equalsIgnoreCase(name) && ty.equalsIgnoreCase(type)) {
                return i; // 見つかった位置を返却
            }
        }
        return -1; // 見つからなかった
	}
	
	/**
	 * アカウントがを検索します。
	 * @param authenticators	使用可能なアカウントの一覧
	 * @param accountType	アカウントタイプの名称
	 * @return	対象となるアカウント
	 */
	private AuthenticatorDescription findAuthenticator(AuthenticatorDescription[] authenticators, String accountType) {
        // Returns the first authenticator whose type equals accountType exactly, or null if none
        // does.
        DebugLog.debug(TAG,"getAuthenticator " + accountType);
        AuthenticatorDescription currentAuth = null;
        for (AuthenticatorDescription auth : authenticators) {
            if (accountType.equals(auth.type)) {
                currentAuth = auth;
                break;
            }
        }
        return currentAuth;
	}	

    /**
     * 同期アダプタを選択します。
     * @param syncAdapters	同期アダプタの一覧
     * @param accountType	アカウントタイプ名
     * @return	同期アダプタ
     */
    private SyncAdapterType findSyncAdapterType(SyncAdapterType[] syncAdapters, String accountType) {
        SyncAdapterType currentSyncAdapterType = null;
        try {
            if (syncAdapters == null) {
                syncAdapters = ContentResolver.getSyncAdapterTypes();
            }

            // Only an adapter for the contacts authority with a matching account type is returned.
            // Any exception during the scan is logged, and the method returns null.
            for (SyncAdapterType sync : syncAdapters) {
                // コンタクトの同期だけを対象とします。
                if (accountType.equals(sync.accountType) && ContactsContract.AUTHORITY.equals(sync.authority)) {
                    currentSyncAdapterType = sync;
                    break;
                }
            }
        } catch (Exception ex) {
            // ignore, but log debug
            DebugLog.debug(TAG,"getSyncAdapterType() : Problem loading accounts: " + ex.toString());
        }
        return currentSyncAdapterType;
    }	
	
	/**
	 * 選択したアカウントを保存します。
	 * @param context	Context
	 * @param account	選択したアカウント
	 */
	public static void saveSelectedItem( Context context, AccountData account ) {
        DebugLog.info(TAG, "setSelectedItem");
		// Uses the same preference file and keys that getSelectedItem reads. commit writes the
		// values before returning.
		SharedPreferences pref = context.getSharedPreferences("PREF_READERCAMERA", Context.MODE_PRIVATE);
	    if (pref != null){
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putString("PREF_NAME", account.getName());
	        editor.putString("PREF_TYPE", account.getType());
	        editor.commit();
	    }
	}
	
	/**
	 * 端末のデフォルトアカウントかどうかを判定します。
	 * @param name	アカウント名
	 * @param type	アカウントタイプ
	 * @return	端末のデフォルトアカウントの場合、<code>true</code>が返されます。
	 */
	private boolean isDefaultAccount( String name, String type ) {
		// deviceType is compared against the account name; for example, on a large screen an
		// account named Tablet with the default type matches.
		return ( deviceType.equals(name) && accountType.equals(type));
	}
	
	/**
     * デフォルトアカウントを取得します。
     * 
     * @param accountList アカウント一覧
     * @return インデックス番号
     */
    public int getDefaultItemIndex(ArrayList<AccountData> accountList) {
        DebugLog.info(TAG, "getDefaultAccountItem");
        
        // Falls back to 0 when no default account is listed. With an empty list, 0 is still
        // returned even though no item exists there.
        int index = indexOfItem(accountList, deviceType, accountType);
        
        if( index < 0 ) {
        	// 見つからなかった場合
        	index = 0; // とりあえず最初を選択しておく
        }
        
        return index;
    }	
    
    /**
     * 選択状態のアカウントアイテムを取得します。
     * @param accountList	有効なアカウントリスト
     * @param accountName	アカウント名
     * @param accountType	アカウントタイプ
     * @return	選択されたアカウントの位置
     */
    public int getCurrentSelectedItem( String accountName, String accountType, ArrayList<AccountData> accountList ) {
        DebugLog.info(TAG,"getCurrentSelectedItem");
    	
        // The requested account wins, then the default, then 0. For example, if the requested
        // account is missing and the default is at index 2, the result is 2; if neither is found,
        // it is 0.
        int defaultIndex = indexOfItem( accountList, deviceType, AccountUtil.accountType);
        if (defaultIndex < 0) {
            defaultIndex = 0; // とりあえず最初を選択しておく
        }
        
        int index = indexOfItem(accountList, accountName, accountType);
        if (index < 0) {
            index = defaultIndex;
        }
        
        return index;
    }
    
    /**
     * 選択状態のアカウントアイテムを取得します。
     * @param accountList	有効なアカウントリスト
     * @return	選択されたアカウントの位置
     */
    public int getSelectedItem( ArrayList<AccountData> accountList ) {
        DebugLog.info(TAG,"getSelectedItem");
    	
        int defaultIndex = indexOfItem( accountList, deviceType, accountType );
        
        if (defaultIndex < 0) {
            defaultIndex = 0; // とりあえず最初を選択しておく
        }

        String prefsName = "PREF_READERCAMERA";

        // アカウント情報を保存しているプリファレンスを取得
        SharedPreferences pref = context
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // A saved name and type take priority. If they no longer match any listed account, the
        // default index is returned instead.
        if (null != pref) {
            // プリファレンス情報取得
            String name = pref.getString("PREF_NAME", "");
            String type = pref.getString("PREF_TYPE", "");
            // 選択されているアイテムを復元
            int index = indexOfItem(accountList, name, type);
            if (index >= 0) {
                return index;
            }
        }
        return defaultIndex;
    }

    /**
     * 有効なアカウントリストを取得します。
     * @param	requireUploading	アップロード対応を必須とするか
     * @return	有効なアカウントのリスト
     */
    public List<AccountData> loadAccounts( boolean requireUploading ) {
        final AccountManager accountManager = this.accountManager;
        final AuthenticatorDescription[] authDescs = accountManager.getAuthenticatorTypes(); // サービスが対応しているアカウント一覧
        final Account[] accounts = accountManager.getAccounts(); // 登録されているアカウント一覧
        final ArrayList<AccountData> list = new ArrayList<AccountData>();
        AccountData defaultAccount = null;
        SyncAdapterType[] syncs = null;
        try {
            // If the sync adapter types cannot be loaded, an empty list is returned and no
            // accounts are examined.
            syncs = ContentResolver.getSyncAdapterTypes();
        } catch (Exception ex) {
            DebugLog.debug(TAG,"getAccounts() : Problem loading accounts: " + ex.toString());
            return list;
        }

        for (Account account : accounts) {
            AuthenticatorDescription description = findAuthenticator(
                    authDescs, account.type);
            // Accounts whose type has no registered authenticator are skipped.
            if (description == null) {
                continue;
            }
            // 同期アダプタを取得する。
            SyncAdapterType syncAdapter = findSyncAdapterType(syncs, account.type);
            boolean supportsContact = false;
            boolean supportsUpload = false;
            // These two types, and accounts with no contacts sync adapter, get supportsContact
            // false, so they never enter the list whatever their upload flag says.
            if ("com.kddi.ast.au".equals(account.type)
                    || "com.kddi.ast.auoneid".equals(account.type)) {
                supportsContact = false;
                supportsUpload = true;
            } else if (syncAdapter == null) {
                // 同期アダプタが存在しない場合は対象外とします。
                supportsContact = false;
                supportsUpload = true;
            } else {
                supportsContact = true;
                // With requireUploading set, the contacts adapter must also support uploading;
                // getAccounts2 passes true.
                if (requireUploading) {
                    // 同期できる場合のみ場合有効とします。
                    supportsUpload = syncAdapter.supportsUploading();
                } else {
                    supportsUpload = true;
                }
            }
            if (supportsContact && supportsUpload) {
                AccountData item = new AccountData(context, account.name,
                        description);
                // Only the first listed account that matches the default name and type is
                // remembered.
                if (null == defaultAccount
                        && isDefaultAccount(account.name, account.type)) {
                    defaultAccount = item;
                }
                list.add(item);
            }
            // Runs after every account and moves the remembered default to position 0. For
            // example, [A, D, B] becomes [D, A, B], and later accounts are appended after these.
            if (defaultAccount != null) {
                int index = list.indexOf(defaultAccount);
                if (index > 0) {
                    list.remove(index);
                    list.add(0, defaultAccount);
                }
            }
        }
        // The default account comes first when present, and the rest follow in the order
        // AccountManager returned them.
        return list;
    }
    
}
