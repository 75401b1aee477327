/*
 * Holds one decoded reader result and turns it into screen text, clipboard text and a new contact.
 * setResultData copies the numbered slots of a CameraManager.DecodedResult into RawData and cuts
 * every string to 64 characters. It then builds DisplayData by putting a label resource in front
 * of the first value of each field. copyToClipboard joins the DisplayData texts, and insertContact
 * reads RawData and writes one raw contact plus its data rows in a single batch. Both read the
 * rawData and displayData fields, which stay null until setResultData runs and go back to null
 * after clearResultData.
 */
package jp.co.welrirel.android.readercamera.informationreader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountData;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;

public class ResultData {

	/**
	 * ログ出力用タグ
	 */
	private static final String TAG = "InformationReader_ResultData";

	/**
	 * コンテキスト
	 */
	private Context	context = null;

	/**
	 * 画面表示データ
	 */
	private DisplayData displayData = null;

	/**
	 * 生データ
	 */
	private RawData rawData = null;

	/**
	 * 画面表示データクラス
	 */
	public static class DisplayData {
		/**
		 * Each text is a label resource followed by the first value of its RawData array; times,
		 * day off, access, parking, seat, charge and other texts are also wrapped in the
		 * parenthesis resources. A field stays null when buildDisplayData found no value for it.
		 */
		StringBuilder shopNameText = null;
		StringBuilder phoneText1 = null;
		StringBuilder phoneText2 = null;
		StringBuilder phoneText3 = null;
		StringBuilder emailText1 = null;
		StringBuilder emailText2 = null;
		StringBuilder emailText3 = null;
		StringBuilder addressText = null;
		StringBuilder timeText = null;
		StringBuilder dayOffText = null;
		StringBuilder urlText = null;
		StringBuilder accessText = null;
		StringBuilder parkingText = null;
		StringBuilder seatText = null;
		StringBuilder chargeText = null;
		/**
		 * Same length as RawData.others, with a null slot wherever the matching raw entry is null.
		 */
		StringBuilder[] otherTexts = null;
	}

	/**
	 * 生データクラス
	 */
	private static class RawData {
		/**
		 * Each array is taken as returned by DecodedResult.getData and may be null; setResultData
		 * has already cut every non-null entry to at most 64 characters.
		 */
		String[] shopNames = null;
		String[] phones = null;
		String[] emails = null;
		String[] addresses = null;
		String[] times = null;
		String[] dayOffs = null;
		String[] urls = null;
		String[] accesses = null;
		String[] parkings = null;
		String[] seats = null;
		String[] charges = null;
		String[] others = null;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public ResultData(Context context) {
		super();
		// The context is used for label text and the content resolver; only insertContact casts it
		// to InformationReader, for the theme flag and the photo bytes, so it must be one there.
		this.context = context;
	}

	/**
	 * 電話帳登録メソッド
	 * @param accountData アカウント情報
	 * @return ＩＤ
	 */
	public long insertContact(AccountData accountData) {
		// Builds a list of insert operations in which operation 0 creates the raw contact under
		// the given account. Every later row points back to it with withValueBackReference(...,
		// 0), and the list is then applied as one batch. Returns the new raw contact id, or -1
		// when no data is held, when the batch throws, or when it returns null.
		DebugLog.warning(TAG, "setContentProvider");

		// 返値を初期化。
		long rawContactIdReturn = -1;

		// 登録データが存在する場合のみ。
		if (rawData != null) {
			rawContactIdReturn = -1;
			// The raw-contact insert must stay at index 0, because every data row below refers
			// back to that index.
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder = null;
			ContentValues values = new ContentValues();

			// RawConect を登録。
			builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountData.getType())
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountData.getName());
			operationList.add(builder.build());
			values.clear();

			// Data(名前)を登録。
			values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			// Only the first shop name is stored, as the family name; if it is missing, the name
			// row is still inserted with just its MIME type.
			if (rawData.shopNames != null && rawData.shopNames.length > 0
					&& rawData.shopNames[0] != null) {
				// 店名を姓として設定。
				values.put(StructuredName.FAMILY_NAME, rawData.shopNames[0].toString());
			}
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValues(values);
			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
			operationList.add(builder.build());

			// Data(電話番号)を登録。
			if (rawData.phones != null && rawData.phones.length > 0) {

				// 登録可能な件数分登録。
				for (int i = 0; i < rawData.phones.length && i < 3; i++) {
					// At most the first three slots are looked at, and a null slot is skipped but
					// still counts toward the three. Slot 0 becomes TYPE_MOBILE and slots 1 and 2
					// become TYPE_HOME. Example: {"A", null, "C", "D"} gives A as mobile and C as
					// home, and D is dropped.
					if (rawData.phones[i] != null) {
						// Clearing first keeps columns from the previous row out of this one.
						values.clear();
						values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
						values.put(Phone.NUMBER, rawData.phones[i].toString());
						// 先頭に見つかった電話番号を識別できるようにする。
						values.put(Phone.TYPE, Phone.TYPE_MOBILE);
						if (i >= 1) {
							values.put(Phone.TYPE, Phone.TYPE_HOME);
						}
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder.withValues(values);
						builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
						operationList.add(builder.build());
					}
				}
			}

			// Data(メールアドレス)を登録。
			if (rawData.emails != null && rawData.emails.length > 0) {

				// 登録可能な件数分登録。
				for (int i = 0; i < rawData.emails.length && i < 3; i++) {
					// Same three-slot limit as phones, but every address is stored as TYPE_MOBILE.
					if (rawData.emails[i] != null) {
						values.clear();
						values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
						values.put(Email.DATA, rawData.emails[i].toString());
						values.put(Email.TYPE, Email.TYPE_MOBILE);
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder.withValues(values);
						builder.withValueBackReference(Email.RAW_CONTACT_ID, 0);
						operationList.add(builder.build());
					}
				}
			}

			// Data(住所)を登録。
			if (rawData.addresses != null && rawData.addresses.length > 0
					&& rawData.addresses[0] != null) {
				values.clear();
				values.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				// Only the first address is stored, whole, in the street column, typed as work.
				values.put(StructuredPostal.STREET, rawData.addresses[0].toString());
				values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValues(values);
				builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0);
				operationList.add(builder.build());
			}

			// Collects the lines for one note row; each piece is followed by a newline, and null
			// or empty arrays add nothing.
			StringBuilder otherinfo = new StringBuilder();

			// URL があれば、登録。
			if (rawData.urls != null && rawData.urls.length > 0 && rawData.urls[0] != null) {
				// Under the light theme the URL becomes the first line of the note instead of a
				// Website row.
				boolean useLightTheme = ((InformationReader) this.context).getUseLightTheme();
				// 軽量化テーマでは OtherData にて登録。
				if (useLightTheme == true) {
					otherinfo.append(rawData.urls[0].toString());
					otherinfo.append('\n');
				} else {
					// Data(URL)を登録。
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Website.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
							.withValue(Website.URL, rawData.urls[0].toString());
					operationList.add(builder.build());
				}
			}

			// その他は、OtherData にまとめて登録。

			if (rawData.times != null && rawData.times.length > 0
					&& rawData.times[0] != null) {
				// Only element 0 of the times, day-off, access, parking, seat and charge arrays is
				// used, in that order, while every non-null entry of others is added. Example:
				// times {"10-20"} and charges {"500"} alone give the note "10-20\n500\n".
				otherinfo.append(rawData.times[0]);
				otherinfo.append('\n');
			}
			if (rawData.dayOffs != null && rawData.dayOffs.length > 0
					&& rawData.dayOffs[0] != null) {
				otherinfo.append(rawData.dayOffs[0]);
				otherinfo.append('\n');
			}
			if (rawData.accesses != null && rawData.accesses.length > 0
					&& rawData.accesses[0] != null) {
				otherinfo.append(rawData.accesses[0]);
				otherinfo.append('\n');
			}
			if (rawData.parkings != null && rawData.parkings.length > 0
					&& rawData.parkings[0] != null) {
				otherinfo.append(rawData.parkings[0]);
				otherinfo.append('\n');
			}
			if (rawData.seats != null && rawData.seats.length > 0
					&& rawData.seats[0] != null) {
				otherinfo.append(rawData.seats[0]);
				otherinfo.append('\n');
			}
			if (rawData.charges != null && rawData.charges.length > 0
					&& rawData.charges[0] != null) {
				otherinfo.append(rawData.charges[0]);
				otherinfo.append('\n');
			}
			if (rawData.others != null) {
				for (int i = 0; i < rawData.others.length; i++) {
					if (rawData.others[i] != null) {
						otherinfo.append(rawData.others[i]);
						otherinfo.append('\n');
					}
				}
			}
			DebugLog.warning(TAG, "others.length() = " + otherinfo.length());
			// No note row is written when nothing was collected.
			if (otherinfo.length() > 0) {
				// 他データが存在する場合のみ。
				// OtherData を登録。
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Note.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
						.withValue(Note.NOTE, otherinfo.toString());
				operationList.add(builder.build());
			}

			// DataPhoto を登録。
			InformationReader reader = ((InformationReader) this.context);
			// The photo bytes come from the InformationReader's helper rather than from the
			// decoded result; a null array means no photo row.
			byte[] image = reader.getReaderSystemHelper().getMemoryFile();
			DebugLog.warning(TAG, "data = " + image);
			if (image != null) {
				// DataPhoto を登録。
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Photo.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, image);
				operationList.add(builder.build());
			}

			// 登録実行。
			try {
				// All operations run as one batch against the contacts authority; any exception is
				// only logged, leaving the return value at -1.
				ContentProviderResult[] results = context.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operationList);
				if (results != null) {
					// results lines up with operationList by index, which findRawContactId relies
					// on.
					rawContactIdReturn = findRawContactId(operationList, results);
				}
			} catch (Exception ex) {
				DebugLog.verbose(TAG, "Exception encoutered while inserting contact: " + ex);
			}
			DebugLog.warning(TAG, "setContentProvider end  ---- : " + rawContactIdReturn);
		}
		return rawContactIdReturn;
	}

	/**
	 * 画面表示データ取得メソッド
	 * @return 画面表示データ
	 */
	public DisplayData getDisplayData() {
		// Null until setResultData has run with a non-null result, and null again after
		// clearResultData.
		return displayData;
	}

	/**
	 * クリップボードコピーメソッド
	 * @param clipboard クリップボード
	 */
	public void copyToClipboard(ClipboardManager clipboard) {
		DebugLog.warning(TAG, "copyResultData");

		// Nothing is copied when the clipboard or the display data is null.
		if (clipboard != null) {
			if (displayData != null) {
				// The order here is shop, phones, emails, address, URL, time, day off, access,
				// parking, seat, charge, others, which differs from the note order in
				// insertContact; each single text ends with a newline.
				StringBuilder copyResultData = new StringBuilder();
				if (displayData.shopNameText != null) {
					copyResultData.append(displayData.shopNameText);
					copyResultData.append("\n");
				}
				if (displayData.phoneText1 != null) {
					copyResultData.append(displayData.phoneText1);
					copyResultData.append("\n");
				}
				if (displayData.phoneText2 != null) {
					copyResultData.append(displayData.phoneText2);
					copyResultData.append("\n");
				}
				if (displayData.phoneText3 != null) {
					copyResultData.append(displayData.phoneText3);
					copyResultData.append("\n");
				}
				if (displayData.emailText1 != null) {
					copyResultData.append(displayData.emailText1);
					copyResultData.append("\n");
				}
				if (displayData.emailText2 != null) {
					copyResultData.append(displayData.emailText2);
					copyResultData.append("\n");
				}
				if (displayData.emailText3 != null) {
					copyResultData.append(displayData.emailText3);
					copyResultData.append("\n");
				}
				if (displayData.addressText != null) {
					copyResultData.append(displayData.addressText);
					copyResultData.append("\n");
				}
				if (displayData.urlText != null) {
					copyResultData.append(displayData.urlText);
					copyResultData.append("\n");
				}
				if (displayData.timeText != null) {
					copyResultData.append(displayData.timeText);
					copyResultData.append("\n");
				}
				if (displayData.dayOffText != null) {
					copyResultData.append(displayData.dayOffText);
					copyResultData.append("\n");
				}
				if (displayData.accessText != null) {
					copyResultData.append(displayData.accessText);
					copyResultData.append("\n");
				}
				if (displayData.parkingText != null) {
					copyResultData.append(displayData.parkingText);
					copyResultData.append("\n");
				}
				if (displayData.seatText != null) {
					copyResultData.append(displayData.seatText);
					copyResultData.append("\n");
				}
				if (displayData.chargeText != null) {
					copyResultData.append(displayData.chargeText);
					copyResultData.append("\n");
				}
				if (displayData.otherTexts != null) {
					for (int i = 0; i < rawData.others.length; i++) {
						if (displayData.otherTexts[i] != null) {
							copyResultData.append(displayData.otherTexts[i]);
						}
					}
				}
				// The joined text is set as the clipboard's primary clip, in plain-text form.
				ClipData clipdata = ClipData.newPlainText("text_data",
						copyResultData);
				DebugLog.warning(TAG, "copyResultData.length:" + copyResultData.length());
				clipboard.setPrimaryClip(clipdata);
			}
		}
	}

	/**
	 * 読み取りデータセットメソッド
	 * @param decodeResult 読み取り情報
	 */
	public void setResultData(CameraManager.DecodedResult decodeResult) {
		DebugLog.warning(TAG, "setResultDataAll");

		// A null result leaves the held data as it was.
		if (decodeResult != null) {
			// Slot numbers do not follow the field order: slot 1 goes to addresses, 2 to phones, 3
			// to URLs, 4 to emails, 7 to seats, 8 to parkings, 9 to accesses and 10 to charges.
			rawData = new RawData();
			rawData.shopNames = decodeResult.getData(0);
			rawData.phones = decodeResult.getData(2);
			rawData.emails = decodeResult.getData(4);
			rawData.addresses = decodeResult.getData(1);
			rawData.times = decodeResult.getData(5);
			rawData.dayOffs = decodeResult.getData(6);
			rawData.urls = decodeResult.getData(3);
			rawData.accesses = decodeResult.getData(9);
			rawData.parkings = decodeResult.getData(8);
			rawData.seats = decodeResult.getData(7);
			rawData.charges = decodeResult.getData(10);
			rawData.others = decodeResult.getData(11);
			// Truncation must come before buildDisplayData, so the screen and clipboard show the
			// same cut values that insertContact later stores.
			truncateRawData(rawData);
			buildDisplayData();
		}
	}

	/**
	 * 読み取りデータ取得メソッド
	 * @return 読み取りデータ
	 */
	public RawData getRawData() {
		DebugLog.warning(TAG, "getResultDataItem");
		return rawData;
	}

	/**
	 * 表示データ構築メソッド
	 */
	public void buildDisplayData() {
		DebugLog.warning(TAG, "setDispDataAll");
		// A fresh DisplayData is built each time, so texts from an earlier result never linger;
		// with no raw data, the previous display data is kept.
		if (rawData != null) {
			displayData = new DisplayData();

			// 表示バッファに設定。
			if (rawData.shopNames != null && rawData.shopNames.length > 0
					&& rawData.shopNames[0] != null) {
				displayData.shopNameText = new StringBuilder();
				displayData.shopNameText.append(context
						.getText(R.string.reader_label_result_shop_name));
				displayData.shopNameText.append(rawData.shopNames[0]);
			}
			if (rawData.addresses != null && rawData.addresses.length > 0
					&& rawData.addresses[0] != null) {
				displayData.addressText = new StringBuilder();
				displayData.addressText.append(context.getText(R.string.reader_label_result_adress));
				displayData.addressText.append(rawData.addresses[0]);
			}
			// Phone texts are filled in a chain that stops at the first null, unlike
			// insertContact, which skips nulls. Example: {"A", null, "C"} shows only A here, while
			// the contact gets both A and C.
			if (rawData.phones != null && rawData.phones.length > 0 && rawData.phones[0] != null) {
				displayData.phoneText1 = new StringBuilder();
				displayData.phoneText1.append(context.getText(R.string.reader_label_result_tel));
				displayData.phoneText1.append(rawData.phones[0]);
				if (rawData.phones.length > 1 && rawData.phones[1] != null) {
					displayData.phoneText2 = new StringBuilder();
					displayData.phoneText2.append(context.getText(R.string.reader_label_result_tel));
					displayData.phoneText2.append(rawData.phones[1]);
					if (rawData.phones.length > 2 && rawData.phones[2] != null) {
						displayData.phoneText3 = new StringBuilder();
						displayData.phoneText3
								.append(context.getText(R.string.reader_label_result_tel));
						displayData.phoneText3.append(rawData.phones[2]);
					}
				}
			}
			// Emails follow the same stop-at-first-null chain as phones, up to three.
			if (rawData.emails != null && rawData.emails.length > 0 && rawData.emails[0] != null) {
				displayData.emailText1 = new StringBuilder();
				displayData.emailText1.append(context.getText(R.string.reader_label_result_email));
				displayData.emailText1.append(rawData.emails[0]);
				if (rawData.emails.length > 1 && rawData.emails[1] != null) {
					displayData.emailText2 = new StringBuilder();
					displayData.emailText2
							.append(context.getText(R.string.reader_label_result_email));
					displayData.emailText2.append(rawData.emails[1]);
					if (rawData.emails.length > 2 && rawData.emails[2] != null) {
						displayData.emailText3 = new StringBuilder();
						displayData.emailText3
								.append(context.getText(R.string.reader_label_result_email));
						displayData.emailText3.append(rawData.emails[2]);
					}
				}
			}
			if (rawData.times != null && rawData.times.length > 0 && rawData.times[0] != null) {
				displayData.timeText = new StringBuilder();
				// Time, day off, access, parking, seat, charge and other texts put the left and
				// right parenthesis resources around label and value.
				displayData.timeText
						.append(context.getText(R.string.reader_label_left_Parentheses));
				displayData.timeText.append(context.getText(R.string.reader_label_result_time));
				displayData.timeText.append(rawData.times[0]);
				displayData.timeText
						.append(context.getText(R.string.reader_label_right_Parentheses));
			}
			if (rawData.dayOffs != null && rawData.dayOffs.length > 0 && rawData.dayOffs[0] != null) {
				displayData.dayOffText = new StringBuilder();
				displayData.dayOffText.append(context
						.getText(R.string.reader_label_left_Parentheses));
				displayData.dayOffText.append(context.getText(R.string.reader_label_result_dayoff));
				displayData.dayOffText.append(rawData.dayOffs[0]);
				displayData.dayOffText.append(context
						.getText(R.string.reader_label_right_Parentheses));
			}
			if (rawData.urls != null && rawData.urls.length > 0 && rawData.urls[0] != null) {
				displayData.urlText = new StringBuilder();
				displayData.urlText.append(context.getText(R.string.reader_label_result_url));
				displayData.urlText.append(rawData.urls[0]);
			}
			if (rawData.accesses != null && rawData.accesses.length > 0
					&& rawData.accesses[0] != null) {
				displayData.accessText = new StringBuilder();
				displayData.accessText.append(context
						.getText(R.string.reader_label_left_Parentheses));
				displayData.accessText.append(context.getText(R.string.reader_label_result_access));
				displayData.accessText.append(rawData.accesses[0]);
				displayData.accessText.append(context
						.getText(R.string.reader_label_right_Parentheses));
			}
			if (rawData.parkings != null && rawData.parkings.length > 0
					&& rawData.parkings[0] != null) {
				displayData.parkingText = new StringBuilder();
				displayData.parkingText.append(context
						.getText(R.string.reader_label_left_Parentheses));
				displayData.parkingText.append(context.getText(R.string.reader_label_result_park));
				displayData.parkingText.append(rawData.parkings[0]);
				displayData.parkingText.append(context
						.getText(R.string.reader_label_right_Parentheses));
			}
			if (rawData.seats != null && rawData.seats.length > 0 && rawData.seats[0] != null) {
				displayData.seatText = new StringBuilder();
				displayData.seatText.append(context.getText(R.string.reader_label_left_Parentheses));
				displayData.seatText.append(context.getText(R.string.reader_label_result_seat));
				displayData.seatText.append(rawData.seats[0]);
				displayData.seatText.append(context.getText(R.string.reader_label_right_Parentheses));
			}
			if (rawData.charges != null && rawData.charges.length > 0 && rawData.charges[0] != null) {
				displayData.chargeText = new StringBuilder();
				displayData.chargeText
						.append(context.getText(R.string.reader_label_left_Parentheses));
				displayData.chargeText.append(context.getText(R.string.reader_label_result_charge));
				displayData.chargeText.append(rawData.charges[0]);
				displayData.chargeText.append(context
						.getText(R.string.reader_label_right_Parentheses));
			}
			if (rawData.others != null && rawData.others.length > 0) {
				// The array keeps the raw indices, so a null raw entry leaves a null slot that
				// copyToClipboard skips.
				displayData.otherTexts = new StringBuilder[rawData.others.length];
				for (int i = 0; i < rawData.others.length; i++) {
					if (rawData.others[i] != null) {
						displayData.otherTexts[i] = new StringBuilder();
						displayData.otherTexts[i].append(context
								.getText(R.string.reader_label_left_Parentheses));
						displayData.otherTexts[i].append(context
								.getText(R.string.reader_label_result_other));
						displayData.otherTexts[i].append(rawData.others[i]);
						displayData.otherTexts[i].append(context
								.getText(R.string.reader_label_right_Parentheses));
					}
				}
			}
		}
	}

	/**
	 * 読み取りデータ破棄メソッド
	 */
	public void clearResultData() {
		DebugLog.warning(TAG, "clearResultData");

		// Dropping both fields makes insertContact return -1 and copyToClipboard do nothing until
		// new data is set.
		rawData = null;
		displayData = null;
	}

	/**
	 * 動作：データ桁数制限.<br>
	 * <br>
	 * 引数：decodeResult 読み取り情報<br>
	 */
	private void truncateRawData(RawData decodeResult) {

		// Works on the arrays held by the RawData passed in, replacing each over-long string with
		// its first 64 chars. Unlike the display and contact code, it goes through every element,
		// not just the first.
		DebugLog.warning(TAG, "limitationResultData");

		// データが存在する場合のみ。
		if (decodeResult != null) {

			// 店名。
			if (decodeResult.shopNames != null) {
				for (int i = 0; i < decodeResult.shopNames.length; i++) {
					if (decodeResult.shopNames[i] != null) {
						// Length and cut count UTF-16 chars: a 70-char string becomes its first
						// 64, while one of exactly 64 is left alone.
						if (decodeResult.shopNames[i].length() > 64)
							decodeResult.shopNames[i] = decodeResult.shopNames[i].substring(0,
									64);
					}
				}
			}

			// 住所。
			if (decodeResult.addresses != null) {
				for (int i = 0; i < decodeResult.addresses.length; i++) {
					if (decodeResult.addresses[i] != null) {
						if (decodeResult.addresses[i].length() > 64)
							decodeResult.addresses[i] = decodeResult.addresses[i].substring(0,
									64);
					}
				}
			}

			// 電話番号。
			if (decodeResult.phones != null) {
				for (int i = 0; i < decodeResult.phones.length; i++) {
					if (decodeResult.phones[i] != null) {
						if (decodeResult.phones[i].length() > 64)
							decodeResult.phones[i] = decodeResult.phones[i].substring(0,
									64);
					}
				}
			}

			// メールアドレス。
			if (decodeResult.emails != null) {
				for (int i = 0; i < decodeResult.emails.length; i++) {
					if (decodeResult.emails[i] != null) {
						if (decodeResult.emails[i].length() > 64)
							decodeResult.emails[i] = decodeResult.emails[i].substring(0,
									64);
					}
				}
			}

			// 営業時間。
			if (decodeResult.times != null) {
				for (int i = 0; i < decodeResult.times.length; i++) {
					if (decodeResult.times[i] != null) {
						if (decodeResult.times[i].length() > 64)
							decodeResult.times[i] = decodeResult.times[i].substring(0,
									64);
					}
				}
			}

			// 定休日。
			if (decodeResult.dayOffs != null) {
				for (int i = 0; i < decodeResult.dayOffs.length; i++) {
					if (decodeResult.dayOffs[i] != null) {
						if (decodeResult.dayOffs[i].length() > 64)
							decodeResult.dayOffs[i] = decodeResult.dayOffs[i].substring(0,
									64);
					}
				}
			}

			// URL。
			if (decodeResult.urls != null) {
				for (int i = 0; i < decodeResult.urls.length; i++) {
					if (decodeResult.urls[i] != null) {
						if (decodeResult.urls[i].length() > 64)
							decodeResult.urls[i] = decodeResult.urls[i].substring(0,
									64);
					}
				}
			}

			// 席情報。
			if (decodeResult.seats != null) {
				for (int i = 0; i < decodeResult.seats.length; i++) {
					if (decodeResult.seats[i] != null) {
						if (decodeResult.seats[i].length() > 64)
							decodeResult.seats[i] = decodeResult.seats[i].substring(0,
									64);
					}
				}
			}

			// 駐車場情報。
			if (decodeResult.parkings != null) {
				for (int i = 0; i < decodeResult.parkings.length; i++) {
					if (decodeResult.parkings[i] != null) {
						if (decodeResult.parkings[i].length() > 64)
							decodeResult.parkings[i] = decodeResult.parkings[i].substring(0,
									64);
					}
				}
			}

			// アクセス情報。
			if (decodeResult.accesses != null) {
				for (int i = 0; i < decodeResult.accesses.length; i++) {
					if (decodeResult.accesses[i] != null) {
						if (decodeResult.accesses[i].length() > 64)
							decodeResult.accesses[i] = decodeResult.accesses[i].substring(0,
									64);
					}
				}
			}

			// 料金情報。
			if (decodeResult.charges != null) {
				for (int i = 0; i < decodeResult.charges.length; i++) {
					if (decodeResult.charges[i] != null) {
						if (decodeResult.charges[i].length() > 64)
							decodeResult.charges[i] = decodeResult.charges[i].substring(0,
									64);
					}
				}
			}

			// その他。
			if (decodeResult.others != null) {
				for (int i = 0; i < decodeResult.others.length; i++) {
					if (decodeResult.others[i] != null) {
						if (decodeResult.others[i].length() > 64)
							decodeResult.others[i] = decodeResult.others[i].substring(0,
									64);
					}
				}
			}
		}
	}

	/**
	 * 動作：Raw Contact ID 検索.<br>
	 * <br>
	 * 引数：operationList 操作リスト<br>
	 * 引数：results 操作結果<br>
	 * <br>
	 * @return 操作リストの中から RawContactId を探してそのIDを返却します。
	 */
	private long findRawContactId(ArrayList<ContentProviderOperation> operationList,
			ContentProviderResult[] results) {
		// Stays -1 if no operation targets the raw contacts path.
		long rawContactId = -1;
		ContentProviderOperation operation;
		int operationSize = operationList.size();
		for (int i = 0; i < operationSize; i++) {
			operation = operationList.get(i);
			// The first operation whose URI path contains the raw contacts path is taken; in
			// insertContact that is index 0.
			if (operation.getUri().getEncodedPath()
					.contains(ContactsContract.RawContacts.CONTENT_URI.getEncodedPath())) {
				// The result at the same index carries the new row's URI, whose trailing id
				// parseId reads.
				rawContactId = ContentUris.parseId(results[i].uri);
				break;
			}
		}
		return rawContactId;
	}
}
