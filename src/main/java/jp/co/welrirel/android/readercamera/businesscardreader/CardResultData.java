/*
 * Holds the OCR result of one scanned business card and turns it into labelled display text,
 * clipboard text and a new entry in the Android contacts provider. setResultData copies the
 * numbered OCR fields into a RawResult, cuts every string to 64 characters with limitLength, then
 * builds labelled DisplayData with buildDisplayData. getDisplayData and copyToClipboard read that
 * DisplayData, while setContentProvider reads the RawResult and writes one raw contact plus its
 * data rows in a single batch. resultItem, displayData and exchangeAccount are shared instance
 * state: setResultData must run first for the other methods to produce anything, and
 * clearResultData resets all three. The context must be a BusinessCardReader, because saving casts
 * it to reach the card image and the background setting.
 */
package jp.co.welrirel.android.readercamera.businesscardreader;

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
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.HalfWidthKanaConverter;
import jp.co.welrirel.android.readercamera.R;
import jp.co.welrirel.android.readercamera.account.AccountData;
import jp.co.welrirel.android.readercamera.hardware.CameraManager;

public class CardResultData {
	
	/**
	 * OCR output kept as arrays of candidate strings per field; a null array means the field was
	 * not returned. Single-value fields such as names, postal parts and URL only ever use element
	 * 0, while phones, emails, companies, departments, titles, addresses and others use several
	 * elements.
	 */
	private static class RawResult {
		String[] lastNames = null;
		String[] firstNames = null;
		String[] names = null;
		String[] yomi = null;
		String[] telephones = null;
		String[] cellPhones = null;
		String[] emails = null;
		String[] faxes = null;
		String[] postalCodes = null;
		String[] regions = null;
		String[] localities = null;
		String[] streets = null;
		String[] buildingInfos = null;
		String[] addresses = null;
		String[] companies = null;
		String[] departments = null;
		String[] titles = null;
		String[] urls = null;
		String[] others = null;
	}
	
	/**
	 * Each non-null builder holds a localized label from the string resources followed by the
	 * value; null means there is nothing to show. The three telephone slots hold landline, mobile
	 * and fax entries in that order, and the array fields have the same length as the matching
	 * RawResult arrays.
	 */
	public static class DisplayData {
		StringBuilder firstName = null;
		StringBuilder lastName = null;
		StringBuilder name = null;
		StringBuilder yomi = null;
		StringBuilder telephone1 = null;
		StringBuilder telephone2 = null;
		StringBuilder telephone3 = null;
		StringBuilder email1 = null;
		StringBuilder email2 = null;
		StringBuilder email3 = null;
		StringBuilder postalCode = null;
		StringBuilder region = null;
		StringBuilder locality = null;
		StringBuilder street = null;
		StringBuilder buildingInfo = null;
		StringBuilder[] addresses = null;
		StringBuilder[] companies = null;
		StringBuilder[] departments = null;
		StringBuilder[] titles = null;
		StringBuilder url = null;
		StringBuilder[] others = null;
	};
	
	/**
	 * Used for label strings and the content resolver, and cast to BusinessCardReader in
	 * setContentProvider.
	 */
	private Context context = null;
	private DisplayData displayData = null;
	private RawResult resultItem = null;
	/**
	 * Set true by setContentProvider when a phone number gets a different type because the account
	 * is the exchange type, or directly by setExchangeAccount; only clearResultData sets it back
	 * to false.
	 */
	private boolean exchangeAccount = false;
	
	public CardResultData(Context context) {
		this.context = context;
	}
	
	/**
	 * Relies on applyBatch returning one result per operation in the same order, so index i of
	 * resultList belongs to operation i. The first operation whose URI path contains the
	 * RawContacts path is the raw contact insert, and parseId reads the new row id from the end of
	 * its result URI. In the batch built by setContentProvider that is always operation 0. Returns
	 * -1 if no operation matches.
	 */
	private long findRawContactId(ArrayList<ContentProviderOperation> operationList, ContentProviderResult[] resultList) {
	    final int size = operationList.size();
	    for (int i = 0; i < size; i++) {
	        ContentProviderOperation operation = operationList.get(i);
	        if (operation.getUri().getEncodedPath().contains(RawContacts.CONTENT_URI.getEncodedPath())) {
	        	return ContentUris.parseId(resultList[i].uri);
	        }
	    }
	    return -1;
	}

	/**
	 * Cuts every string in the RawResult, in place, to at most 64 characters; for example a
	 * 70-character company name keeps its first 64 characters and a 20-character one is left
	 * unchanged. Null arrays are skipped, and for most fields null elements are skipped too.
	 */
	private void limitLength(RawResult resultItem) {
		DebugLog.debug("OCR_ResultData", "limitationResultData");
		int index;

		// A null argument leaves nothing to trim, so the method then does nothing.
		if (resultItem != null) {
			//	氏名リミット以内に抑える
			//	漢字氏名
			if ((resultItem.lastNames == null) && (resultItem.firstNames == null)) {
				//	漢字氏名無時処理
				if (resultItem.names != null) {
					// names is only trimmed when neither split name array exists, because that is
					// the only case in which setContentProvider and buildDisplayData read it.
					for(index = 0; index < resultItem.names.length; index++) {
						if (resultItem.names[index] != null){
							if (resultItem.names[index].length() > 64){
								resultItem.names[index] = resultItem.names[index].substring(0,64);
							}
						}
					}
				}
			} else {
				//	漢字氏名有時処理
				//	姓
				if (resultItem.lastNames != null) {
					// With at least one split name array present, names is ignored here and later,
					// so only the family and given name arrays are trimmed.
					for(index = 0; index < resultItem.lastNames.length; index++) {
						if (resultItem.lastNames[index] != null){
							if (resultItem.lastNames[index].length() > 64){
								resultItem.lastNames[index] = resultItem.lastNames[index].substring(0,64);
							}
						}
					}
				}
				//	名
				if (resultItem.firstNames != null) {
					for(index = 0; index < resultItem.firstNames.length; index++) {
						if (resultItem.firstNames[index] != null){
							if (resultItem.firstNames[index].length() > 64){
								resultItem.firstNames[index] = resultItem.firstNames[index].substring(0,64);
							}
						}
					}
				}
			}
			//	読み氏名
			if (resultItem.yomi != null) {
				// The reading is trimmed after setResultData has already run it through
				// HalfWidthKanaConverter, so the limit applies to the converted text.
				for(index = 0; index < resultItem.yomi.length; index++) {
					if (resultItem.yomi[index] != null){
						if (resultItem.yomi[index].length() > 64){
							resultItem.yomi[index] = resultItem.yomi[index].substring(0,64);
						}
					}
				}
			}

			//	電話番号リミット以内に抑える
			//	固定電話
			if (resultItem.telephones != null) {
				for(index = 0; index < resultItem.telephones.length; index++) {
					if (resultItem.telephones[index] != null){
						if (resultItem.telephones[index].length() > 64){
							resultItem.telephones[index] = resultItem.telephones[index].substring(0,64);
						}
					}
				}
			}
			//	携帯電話
			if (resultItem.cellPhones != null) {
				for(index = 0; index < resultItem.cellPhones.length; index++) {
					if (resultItem.cellPhones[index] != null){
						if (resultItem.cellPhones[index].length() > 64){
							resultItem.cellPhones[index] = resultItem.cellPhones[index].substring(0,64);
						}
					}
				}
			}
			//	FAX
			if (resultItem.faxes != null) {
				for(index = 0; index < resultItem.faxes.length; index++) {
					if ((resultItem.faxes[index] != null) && (resultItem.faxes[index].length() > 64)) {
						resultItem.faxes[index] = resultItem.faxes[index].substring(0,64);
					}
				}
			}
			
			//	メールアドレスリミット以内に抑える
			if (resultItem.emails != null) {
				for(index = 0; index < resultItem.emails.length; index++) {
					if (resultItem.emails[index] != null){
						if (resultItem.emails[index].length() > 64){
							resultItem.emails[index] = resultItem.emails[index].substring(0,64);
						}
					}
				}
			}
			
			//	住所リミット以内に抑える
			//	郵便番号
			if (resultItem.postalCodes != null) {
				for(index = 0; index < resultItem.postalCodes.length; index++) {
					if (resultItem.postalCodes[index] != null){
						if (resultItem.postalCodes[index].length() > 64){
							resultItem.postalCodes[index] = resultItem.postalCodes[index].substring(0,64);
						}
					}
				}
			}
			//	都道府県
			if (resultItem.regions != null) {
				for(index = 0; index < resultItem.regions.length; index++) {
					if (resultItem.regions[index] != null){
						if (resultItem.regions[index].length() > 64){
							resultItem.regions[index] = resultItem.regions[index].substring(0,64);
						}
					}
				}				
			}
			//	市区町村
			if (resultItem.localities != null) {
				for(index = 0; index < resultItem.localities.length; index++) {
					if (resultItem.localities[index] != null){
						if (resultItem.localities[index].length() > 64){
							resultItem.localities[index] = resultItem.localities[index].substring(0,64);
						}
					}
				}				
			}
			//	通り名
			if (resultItem.streets != null) {
				for(index = 0; index < resultItem.streets.length; index++) {
					if (resultItem.streets[index] != null){
						if (resultItem.streets[index].length() > 64){
							resultItem.streets[index] = resultItem.streets[index].substring(0,64);
						}
					}
				}				
			}
			//	番地・部屋番
			if (resultItem.buildingInfos != null) {
				for(index = 0; index < resultItem.buildingInfos.length; index++) {
					if (resultItem.buildingInfos[index] != null){
						if (resultItem.buildingInfos[index].length() > 64){
							resultItem.buildingInfos[index] = resultItem.buildingInfos[index].substring(0,64);
						}
					}
				}				
			}
			//	住所
			if (resultItem.addresses != null) {
				for(index = 0; index < resultItem.addresses.length; index++) {
					if (resultItem.addresses[index] != null) {
						if (resultItem.addresses[index].length() > 64) {
							resultItem.addresses[index] = resultItem.addresses[index].substring(0,64);
						}
					}
				}				
			}
			
			//	所属会社リミット以内に抑える
			//	所属会社
			if (resultItem.companies != null) {
				for(index = 0; index < resultItem.companies.length; index++) {
					if (resultItem.companies[index] != null) {
						if (resultItem.companies[index].length() > 64) {
							resultItem.companies[index] = resultItem.companies[index].substring(0,64);
						}
					}
				}				
			}
			//	所属部署
			if (resultItem.departments != null) {
				for(index = 0; index < resultItem.departments.length; index++) {
					if (resultItem.departments[index] != null) {
						if (resultItem.departments[index].length() > 64) {
							resultItem.departments[index] = resultItem.departments[index].substring(0,64);
						}
					}
				}				
			}
			//	肩書
			if (resultItem.titles != null) {
				for(index = 0; index < resultItem.titles.length; index++) {
					if (resultItem.titles[index] != null) {
						if (resultItem.titles[index].length() > 64) {
							resultItem.titles[index] = resultItem.titles[index].substring(0,64);
						}
					}
				}				
			}
			//	URL
			if (resultItem.urls != null) {
				for(index = 0; index < resultItem.urls.length; index++) {
					if (resultItem.urls[index] != null) {
						if (resultItem.urls[index].length() > 64) {
							resultItem.urls[index] = resultItem.urls[index].substring(0,64);
						}
					}
				}				
			}
			//	その他
			if (resultItem.others != null) {
				for(index = 0; index < resultItem.others.length; index++) {
					if (resultItem.others[index] != null) {
						if (resultItem.others[index].length() > 64) {
							resultItem.others[index] = resultItem.others[index].substring(0,64);
						}
					}
				}				
			}
		
		}
	}
	
	/**
	 * Builds one batch of contact operations: the raw contact insert under the given account sits
	 * at index 0, and every following data row points back to it with withValueBackReference. The
	 * batch is applied once and the new raw contact id is returned, or -1 when there is no result
	 * data, when applyBatch returns null or when it throws. As a side effect it may set
	 * exchangeAccount.
	 */
	public long setContentProvider(AccountData account) {
	    DebugLog.debug("OCR_ResultData","setContentProvider");
	    
	    long rawContactId = -1;
	    
	    // Without setResultData having run, no operations are built and -1 is returned.
	    if (resultItem != null) {//	名刺データが有る時
	        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
	        ContentValues values = new ContentValues();
	        
	        // This insert must stay first: every back reference below uses index 0, and
	        // findRawContactId looks for it to read the new id.
	        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
			builder.withValue(RawContacts.ACCOUNT_TYPE, account.getType());
			builder.withValue(RawContacts.ACCOUNT_NAME, account.getName());
			operationList.add(builder.build());
			// The account type decides below whether some phone numbers get a different type.
			String accountType = account.getType();

			values.clear();
	        values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
	        // The undivided name is only used when the card has no separate family or given name;
	        // it is then stored as the family name.
	        if ((resultItem.lastNames == null) && (resultItem.firstNames == null)) {//	漢字氏名が無い時
	        	if (resultItem.names != null) {
	        		if (resultItem.names.length > 0) {
						if (resultItem.names[0] != null) {
							values.put(StructuredName.FAMILY_NAME, resultItem.names[0].toString());
						}
					}
	        	}
	        } else {//	漢字氏名が有る時
        		//	姓
        		if (resultItem.lastNames != null) {
	            	if (resultItem.lastNames.length > 0) {
						if (resultItem.lastNames[0] != null) {
							values.put(StructuredName.FAMILY_NAME, resultItem.lastNames[0].toString());
						}
					}
	            }
        		//	名
        		if (resultItem.firstNames != null) {
	            	if (resultItem.firstNames.length > 0) {
						if (resultItem.firstNames[0] != null) {
							values.put(StructuredName.GIVEN_NAME, resultItem.firstNames[0].toString());
						}
					}
	            }
	        }
	        //	読み氏名
	        if (resultItem.yomi != null) {
	        	if (resultItem.yomi.length > 0) {
					if (resultItem.yomi[0] != null) {
						// The whole reading goes into the phonetic family name column; there is no
						// separate given-name reading.
						values.put(StructuredName.PHONETIC_FAMILY_NAME, resultItem.yomi[0].toString());
					}
				}
	        }
		    
	        // The structured name row is always inserted, even when only its MIME type is set
	        // because no name was read.
	        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValues(values);
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			operationList.add(builder.build());

			// Number of phone slots is the sum of landlines, mobiles and faxes, capped at 3.
			// Example: 2 landlines, 2 mobiles and 1 fax give 5, capped to 3, so the slots become
			// landline, landline, mobile and the rest are dropped.
			int intCnt = 0;
			if (resultItem.telephones != null) {
				intCnt = intCnt + resultItem.telephones.length;
			}
			if (resultItem.cellPhones != null) {
				intCnt = intCnt + resultItem.cellPhones.length;
			}
			if (resultItem.faxes != null) {
				intCnt = intCnt + resultItem.faxes.length;
			}
			if (intCnt > 3)	intCnt = 3;
			String[] extraPhone = new String[intCnt];
			int[] extraPhoneType = new int [intCnt];
			int index;
			int innerIndex;
			// Cnt is the next free phone slot, shared by all three loops so mobiles fill after
			// landlines and faxes after both.
			int Cnt = 0;

			//  電話番号の設定
			if ((resultItem.telephones != null) && (resultItem.telephones.length > 0)) {
				for (index = 0; index < resultItem.telephones.length; index++) {
					if (Cnt < 3) {
						// Landlines are handled first, so here index always equals Cnt and the
						// slot index matches the slot cursor.
						extraPhone[index] = resultItem.telephones[index];
						extraPhoneType[index] = Phone.TYPE_WORK;
						// For the exchange account type the third landline is stored as a home
						// number instead of work, and the flag is raised.
						if (accountType.equals("com.android.exchange")) {
							if (index == 2) {
								extraPhoneType[index] = Phone.TYPE_HOME;
								exchangeAccount = true;
							}
						}
						Cnt++;
					} else {
						break;
					}
				}
			}

			// The first mobile is stored as mobile; on the exchange account type every later
			// mobile is stored as a work number instead.
			if ((resultItem.cellPhones != null) && (resultItem.cellPhones.length > 0)) {
				for (index = 0; index < resultItem.cellPhones.length; index++) {
					if (Cnt < 3) {
						extraPhone[Cnt] = resultItem.cellPhones[index];
						extraPhoneType[Cnt] = Phone.TYPE_MOBILE;
						if (accountType.equals("com.android.exchange")) {
							if (index >= 1) {
								extraPhoneType[Cnt] = Phone.TYPE_WORK;
								exchangeAccount = true;
							}
						}
						Cnt++;
					} else {
						break;
					}
				}
			}

			// Faxes default to work fax; on the exchange account type the second fax becomes a
			// home fax and the third a plain work number.
			if ((resultItem.faxes != null) && (resultItem.faxes.length > 0)) {
				for (index = 0; index < resultItem.faxes.length; index++) {
					if (Cnt < 3) {
						extraPhone[Cnt] = resultItem.faxes[index];
						extraPhoneType[Cnt] = Phone.TYPE_FAX_WORK;
						if (accountType.equals("com.android.exchange")) {
							if (index == 1) {
								extraPhoneType[Cnt] = Phone.TYPE_FAX_HOME;
								exchangeAccount = true;
							}
							if (index == 2) {
								extraPhoneType[Cnt] = Phone.TYPE_WORK;
								exchangeAccount = true;
							}
						}
						Cnt++;
					} else {
						break;
					}
				}
			}
			
			DebugLog.debug("OCR_ResultData","extraPhone.length = " + extraPhone.length);
			DebugLog.debug("OCR_ResultData","Cnt = " + Cnt);
			//  電話番号を設定
			if (extraPhone.length > 0) {
				for (innerIndex = 0; innerIndex < extraPhone.length; innerIndex++) {
					if (extraPhone[innerIndex] != null) {
						values.clear();
						values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
						values.put(Phone.NUMBER, extraPhone[innerIndex]);
						values.put(Phone.TYPE, extraPhoneType[innerIndex]);
						builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder.withValues(values);
						builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
						operationList.add(builder.build());
					}
				}
			}
			//  E-mail
			if (resultItem.emails != null) {
				for(index = 0; index < resultItem.emails.length; index++) {
					if (index < 3) {
						if (resultItem.emails[index] != null){
							values.clear();
							values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
							values.put(Email.ADDRESS,resultItem.emails[index].toString());
							values.put(Email.TYPE,Email.TYPE_WORK);
							builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							builder.withValues(values);
							builder.withValueBackReference(Email.RAW_CONTACT_ID, 0);
							operationList.add(builder.build());
						}
					} else {
						break;
					}
				}
			}
			
			//  住所
			values.clear();
			// The postal row is always inserted, even when no address part was read and only its
			// MIME type is set.
			values.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			if ((resultItem.postalCodes != null)
					&& (resultItem.postalCodes.length > 0)
					&&(resultItem.postalCodes[0] != null)) {
				values.put(StructuredPostal.POSTCODE, resultItem.postalCodes[0].toString());
			}
			if ((resultItem.regions != null)
					&& (resultItem.regions.length > 0)
					&&(resultItem.regions[0] != null)) {
				values.put(StructuredPostal.REGION, resultItem.regions[0].toString());
			}
			if ((resultItem.localities != null)
					&& (resultItem.localities.length > 0)
					&&(resultItem.localities[0] != null)) {
				values.put(StructuredPostal.CITY, resultItem.localities[0].toString());
			}
			// The street is streets[0], followed by a space and buildingInfos[0] when that exists;
			// for example "A" and "B" give "A B".
			if ((resultItem.streets != null)
					&& (resultItem.streets.length > 0)
					&&(resultItem.streets[0] != null)) {
				StringBuilder streetInfoStr = new StringBuilder();
				streetInfoStr.append(resultItem.streets[0]);
				if ((resultItem.buildingInfos != null)
						&& (resultItem.buildingInfos.length > 0)
						&& (resultItem.buildingInfos[0] != null)) {
					streetInfoStr.append(' ');
					streetInfoStr.append(resultItem.buildingInfos[0]);
				}
				values.put(StructuredPostal.STREET,streetInfoStr.toString());
			}
			// The work type is set when any of the four arrays is non-null, even if its first
			// element is null.
			if (resultItem.postalCodes != null 
				|| resultItem.regions != null
				|| resultItem.localities != null
				|| resultItem.streets != null) {
				values.put(StructuredPostal.TYPE,StructuredPostal.TYPE_WORK);
			}
			// All non-null address candidates are joined with single spaces; for example two
			// candidates "X" and "Y" give "X Y".
			StringBuilder address = new StringBuilder();
			if ((resultItem.addresses != null) && (resultItem.addresses.length > 0)) {
				for (index = 0; index < resultItem.addresses.length; index++) {
					if (resultItem.addresses[index] != null) {
						address.append(resultItem.addresses[index]);
						if (index < (resultItem.addresses.length - 1)) {
							address.append(' ');
						}
					}
				}
			}
			DebugLog.debug("OCR_ResultData","address.length() = " + address.length());
			// A joined address replaces any street built above and forces the work type, so the
			// undivided address wins over the split parts.
			if (address.length() > 0) {
				values.put(StructuredPostal.STREET,address.toString());
				values.put(StructuredPostal.TYPE,StructuredPostal.TYPE_WORK);
			}
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValues(values);
			builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0);
			operationList.add(builder.build());
			    
			//  会社、部署、肩書、Web,その他
			boolean companyFlg = false;
			// Company and department candidates are each joined with spaces, then combined as
			// company, space, department; for example company "C" and department "D" give "C D",
			// and either alone gives just that part.
			StringBuilder company = new StringBuilder();
			if ((resultItem.companies != null) && (resultItem.companies.length > 0)) {
				for(index = 0; index < resultItem.companies.length; index++) {
					if (resultItem.companies[index] != null) {
						company.append(resultItem.companies[index]);
						if (index < (resultItem.companies.length - 1)) {
							company.append(' ');
						}
					}
				}
			}
			StringBuilder depart = new StringBuilder();
			if ((resultItem.departments != null) && (resultItem.departments.length > 0)) {
				for (index = 0; index < resultItem.departments.length; index++) {
					if (resultItem.departments[index] != null) {
						depart.append(resultItem.departments[index]);
						if (index < (resultItem.departments.length - 1)) {
							depart.append(' ');
						}
					}
				}
			}
			StringBuilder org = new StringBuilder();
			if (company.length() > 0) {
				org.append(company);
				if (depart.length() > 0) {
					org.append(' ');
				}
			}
			if (depart.length() > 0) {
				org.append(depart);
			}
			if (org.length() > 0) {
				companyFlg = true;
			}
			DebugLog.debug("OCR_ResultData","org.length() = " + org.length());
			    
			boolean titleFlg = false;
			StringBuilder title = new StringBuilder();
			if ((resultItem.titles != null) && (resultItem.titles.length > 0)) {
				for(index = 0; index < resultItem.titles.length; index++) {
					if (resultItem.titles[index] != null) {
						title.append(resultItem.titles[index]);
						if (index < (resultItem.titles.length - 1)) {
							title.append(' ');
						}
					}	
				}
			}
			DebugLog.debug("OCR_ResultData","title.length() = " + title.length());
			if (title.length() > 0) {
				titleFlg = true;
			}
			    
			// Only the first URL candidate is ever used.
			boolean urlFlg = false;
			if ((resultItem.urls != null) && (resultItem.urls.length > 0)) {
				if (resultItem.urls[0] != null) {
					urlFlg = true;	    	
				}
			}
			boolean othersFlg = false;
			// Other lines are joined with a newline after each entry, so a non-empty result always
			// ends in a newline.
			StringBuilder others = new StringBuilder();
			if ((resultItem.others != null) && (resultItem.others.length > 0)) {
				for(index = 0; index < resultItem.others.length; index++) {
					if (resultItem.others[index] != null) {
						others.append(resultItem.others[index]);
						others.append('\n');
					}
				}
			}
			DebugLog.debug("OCR_ResultData","others.length() = " + others.length());
			if (others.length() > 0) {
				othersFlg = true;
			}

			// When the activity reports isLightBackground, company, title, URL and other lines all
			// go into one note row, separated by newlines in that order; for example organization
			// "C D" and title "T" give "C D" newline "T". No organization or website row is
			// written in this branch.
			if (((BusinessCardReader)context).isLightBackground()) {
				boolean firstFlg = false;
				StringBuilder note = new StringBuilder();
				if (companyFlg == true) {
				    note.append(org.toString());
				    firstFlg = true;
				}
				if (titleFlg == true) {
					if (firstFlg == true){
						note.append('\n');
					}
					note.append(title.toString());
				    firstFlg = true;
				}
				if (urlFlg == true) {
					if (firstFlg == true) {
						note.append('\n');
					}
					note.append(resultItem.urls[0].toString());
				    firstFlg = true;
				}
				if (othersFlg == true) {
					if (firstFlg == true) {
						note.append('\n');
					}
					note.append(others.toString());
				    firstFlg = true;
				}
				if (firstFlg == true) {
			        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					// The back reference column is the shared raw contact id column of the data
					// table, so taking it from Organization here still links the note to the raw
					// contact.
					builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
					builder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
					builder.withValue(Note.NOTE, note.toString());
					operationList.add(builder.build());
				}					
			} else {
				// Otherwise the organization row is always inserted, with company and title only
				// when present, followed by optional website and note rows.
				values.clear();
				values.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				if (companyFlg == true) {
					values.put(Organization.COMPANY,org.toString());
					values.put(Organization.TYPE, Organization.TYPE_WORK);
				}
				if (titleFlg == true) {
					values.put(Organization.TITLE, title.toString());
				}
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValues(values);
				builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
				operationList.add(builder.build());
				    
				//  webアドレス
				if (urlFlg == true) {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
					builder.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
					builder.withValue(Website.URL, resultItem.urls[0].toString());
					operationList.add(builder.build());
				}
				if (othersFlg == true) {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
					builder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
					builder.withValue(Note.NOTE, others.toString());
					operationList.add(builder.build());
				}
			}
			
			//  写真
			byte[] data = ((BusinessCardReader)context).getCameraHelper().getMemoryFile();
			DebugLog.debug("OCR_ResultData","data = " + data);
			if (data != null) {
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(Photo.RAW_CONTACT_ID, 0);
				builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				builder.withValue(Photo.PHOTO, data);
				operationList.add(builder.build());
			}

			// Any exception from the batch is logged and turned into -1, so callers only see the
			// return value and no partial id.
			try {
				ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
				if (results != null) {
					rawContactId = findRawContactId(operationList, results);	
				} else {
					rawContactId = -1;
				}
			} catch (Exception e) {
				DebugLog.verbose("OCR_ResultData","Exception encoutered while inserting contact: " + e);
				rawContactId = -1;
			} 
			
			DebugLog.debug("OCR_ResultData","setContentProvider end  ---- : " + rawContactId);

	    }
	    return rawContactId;
	}
	
	/**
	 * Returns the live RawResult held by this object, or null before setResultData and after
	 * clearResultData.
	 */
	public RawResult getResultItem() {
		DebugLog.debug("OCR_ResultData","getResultDataItem");
		return resultItem;
	}
	
	/**
	 * Writes every labelled DisplayData line, each followed by a newline, in the order name,
	 * reading, phones, emails, address parts, addresses, companies, departments, titles, URL and
	 * others, as one plain-text clip. Nothing happens when the manager is null or buildDisplayData
	 * has not produced data.
	 */
	public void copyToClipboard(ClipboardManager clipboardManager) {
		DebugLog.debug("OCR_ResultData","copyResultData");
	    if (clipboardManager != null) {
	    	if (displayData != null) {
	    		int index;
	    		StringBuilder dataBuilder = new StringBuilder();
	    	    CharSequence text;  
				// Mirrors buildDisplayData: the undivided name is only present when neither split
				// name was set.
				if ((displayData.firstName == null) && (displayData.lastName == null)) {//	漢字氏名が無い時
					if (displayData.name != null) {
						dataBuilder.append(displayData.name);
						dataBuilder.append("\n");
					}
				} else {//	漢字氏名が有る時
					if (displayData.lastName != null) {
						dataBuilder.append(displayData.lastName);
						dataBuilder.append("\n");
					}
					if (displayData.firstName != null) {
						dataBuilder.append(displayData.firstName);
						dataBuilder.append("\n");
					}
				}
				//	読み仮名
				if (displayData.yomi != null) {
					dataBuilder.append(displayData.yomi);
					dataBuilder.append("\n");
				}
				//	固定電話
				if (displayData.telephone1 != null) {
					dataBuilder.append(displayData.telephone1);
					dataBuilder.append("\n");
				}
				if (displayData.telephone2 != null) {
					dataBuilder.append(displayData.telephone2);
					dataBuilder.append("\n");
				}
				if (displayData.telephone3 != null) {
					dataBuilder.append(displayData.telephone3);
					dataBuilder.append("\n");
				}
				//  メールアドレス
				if (displayData.email1 != null) {
					dataBuilder.append(displayData.email1);
					dataBuilder.append("\n");
				}
				if (displayData.email2 != null) {
					dataBuilder.append(displayData.email2);
					dataBuilder.append("\n");
				}
				if (displayData.email3 != null){
					dataBuilder.append(displayData.email3);
					dataBuilder.append("\n");
				}
				//  住所
				if (displayData.postalCode != null) {
					dataBuilder.append(displayData.postalCode);
					dataBuilder.append("\n");
				}
				if (displayData.region != null) {
					dataBuilder.append(displayData.region);
					dataBuilder.append("\n");
				}
				if (displayData.locality != null) {
					dataBuilder.append(displayData.locality);
					dataBuilder.append("\n");
				}
				if (displayData.street != null) {
					dataBuilder.append(displayData.street);
					dataBuilder.append("\n");
				}
				if (displayData.buildingInfo != null) {
					dataBuilder.append(displayData.buildingInfo);
					dataBuilder.append("\n");
				}
				if (displayData.addresses != null)	{
					// Loops use the RawResult array length, which equals the DisplayData array
					// length because buildDisplayData sizes each array from the same RawResult
					// array.
					for (index = 0; index < resultItem.addresses.length; index++) {
						if (displayData.addresses[index] != null) {
							dataBuilder.append(displayData.addresses[index]);
							dataBuilder.append("\n");
						}
					}
				}
				if (displayData.companies != null) {
					for (index = 0; index < resultItem.companies.length; index++) {
						if (displayData.companies[index] != null) {
							dataBuilder.append(displayData.companies[index]);
							dataBuilder.append("\n");
						}
					}
				}
				if (displayData.departments != null) {
					for (index = 0; index < resultItem.departments.length; index++) {
						if (displayData.departments[index] != null) {
							dataBuilder.append(displayData.departments[index]);
							dataBuilder.append("\n");
						}
					}
				}
				if (displayData.titles != null)	{
					for (index = 0; index < resultItem.titles.length; index++) {
						if (displayData.titles[index] != null) {
							dataBuilder.append(displayData.titles[index]);
							dataBuilder.append("\n");
						}
					}
				}
				if (displayData.url != null) {
					dataBuilder.append(displayData.url);
					dataBuilder.append("\n");
				}
				if (displayData.others != null)	{
					// Other entries already carry their own bracket labels and are appended with
					// no newline between them.
					for (index = 0;	index < resultItem.others.length; index++) {	
						if (displayData.others[index] != null) {
							dataBuilder.append(displayData.others[index]);
						}
					}
				}
				text = dataBuilder;  
	    		
	    		// The clip label is the fixed string "text_data"; the copied text includes the
	    		// display labels, not only the raw values.
	    		ClipData clip = ClipData.newPlainText("text_data", text);
	    		DebugLog.debug("OCR_ResultData","copyResultData.length:" + dataBuilder.length());
	    		clipboardManager.setPrimaryClip(clip);
	    	}
	    }
	}

	/**
	 * Copies each numbered OCR field into its RawResult array, then trims and rebuilds the display
	 * data. The trim must run before buildDisplayData so the display strings are already cut to 64
	 * characters. A null result leaves all current state untouched, and exchangeAccount is never
	 * reset here.
	 */
	public void setResultData(CameraManager.OcrResult cameraResult) {
		DebugLog.debug("OCR_ResultData","setResultDataAll");
		if (cameraResult != null) {
			resultItem = new RawResult();
			resultItem.lastNames = cameraResult.getFieldValues(6);
			resultItem.firstNames = cameraResult.getFieldValues(8);
			resultItem.names = cameraResult.getFieldValues(5);
			// The reading is converted with HalfWidthKanaConverter before storing, so both the
			// display and the contact see the converted text.
			resultItem.yomi = HalfWidthKanaConverter
					.convertHalfWidthKanaArray(cameraResult.getFieldValues(7));
			resultItem.telephones = cameraResult.getFieldValues(0);
			resultItem.cellPhones = cameraResult.getFieldValues(1);
			resultItem.faxes = cameraResult.getFieldValues(4);
			resultItem.emails = cameraResult.getFieldValues(3);
			resultItem.postalCodes = cameraResult.getFieldValues(9);
			resultItem.regions = cameraResult.getFieldValues(11);
			resultItem.localities = cameraResult.getFieldValues(12);
			resultItem.streets = cameraResult.getFieldValues(13);
			resultItem.buildingInfos = cameraResult.getFieldValues(14);
			resultItem.addresses = cameraResult.getFieldValues(10);
			resultItem.companies = cameraResult.getFieldValues(15);
			resultItem.departments = cameraResult.getFieldValues(16);
			resultItem.titles = cameraResult.getFieldValues(17);
			resultItem.urls = cameraResult.getFieldValues(2);
			resultItem.others = cameraResult.getFieldValues(18);
			limitLength(resultItem);
			buildDisplayData();
		}
	}
	
	/**
	 * Lets callers set the flag directly; setContentProvider can still set it to true later.
	 */
	public void setExchangeAccount(boolean isExchange) {
		DebugLog.debug("OCR_ResultData","setExchangeAccount : " + isExchange);
		exchangeAccount = isExchange;
	}
	
	/**
	 * Replaces displayData with a new object built from resultItem; without result data the old
	 * displayData is kept. Each value is prefixed with its label from context.getText.
	 */
	public void buildDisplayData() {
		int index;
		DebugLog.debug("OCR_ResultData","setDispDataAll");
		if (resultItem != null) {
			displayData = new DisplayData();
			if ((resultItem.lastNames == null) && (resultItem.firstNames == null)){//	漢字氏名が無い時
			    if (resultItem.names != null) {
			    	if (resultItem.names.length > 0) {
						if (resultItem.names[0] != null){
						    displayData.name = new StringBuilder();
						    displayData.name.append(context.getText(R.string.reader_label_result_name));
						    displayData.name.append(resultItem.names[0]);
						}
					}
			    } 
			} else {//	漢字氏名が有る時
				//	姓
			    if (resultItem.lastNames != null) {
			    	if (resultItem.lastNames.length > 0) {
						if (resultItem.lastNames[0] != null){
						    displayData.lastName = new StringBuilder();
						    displayData.lastName.append(context.getText(R.string.reader_label_result_last_name));
						    displayData.lastName.append(resultItem.lastNames[0]);
						}
					}
			    } 
			    //	名
				if (resultItem.firstNames != null) {
			    	if (resultItem.firstNames.length > 0) {
						if (resultItem.firstNames[0] != null){
						    displayData.firstName = new StringBuilder();
						    displayData.firstName.append(context.getText(R.string.reader_label_result_first_name));
						    displayData.firstName.append(resultItem.firstNames[0]);
						}
					}
			    } 
		    }
			//	読み仮名
		    if (resultItem.yomi != null) {
		    	if (resultItem.yomi.length > 0) {
					if (resultItem.yomi[0] != null){
					    displayData.yomi = new StringBuilder();
					    displayData.yomi.append(context.getText(R.string.reader_label_result_yomi));
					    displayData.yomi.append(resultItem.yomi[0]);
					}
				}
		    }
		    // Unlike setContentProvider, this phone count is not capped, so data holds every phone
		    // entry but only the first three reach the display. Example: 1 landline, 2 mobiles and
		    // 1 fax give data of landline, mobile, mobile, fax, and the fax is not shown.
		    int dataCnt = 0;
			if (resultItem.telephones != null) {
				dataCnt = dataCnt + resultItem.telephones.length;
		    }
		    if (resultItem.cellPhones != null) {
		    	dataCnt = dataCnt + resultItem.cellPhones.length;
		    }
		    if (resultItem.faxes != null) {
		    	dataCnt = dataCnt + resultItem.faxes.length;
		    }
		    
		    int Cnt = 0;
		    int Cnt2 = 0;
			StringBuilder[] data = new StringBuilder[dataCnt];
			//	配列を初期化
			for (Cnt2 = 0; Cnt2 < dataCnt; Cnt2++){
				data[Cnt2] = new StringBuilder();
			}
			    
			//	固定電話
			Cnt2 = 0;
			if ((resultItem.telephones != null) && (resultItem.telephones.length > 0)) {
				for(Cnt = 0; Cnt < resultItem.telephones.length; Cnt++) {
					if (resultItem.telephones[Cnt] != null){		    	
						data[Cnt2].append(context.getText(R.string.reader_label_result_tel));
						data[Cnt2].append(resultItem.telephones[Cnt]);
						Cnt2++;		
					}
				}
			}
			//	携帯電話
			if ((resultItem.cellPhones != null) && (resultItem.cellPhones.length > 0)) {
				for(Cnt = 0; Cnt < resultItem.cellPhones.length; Cnt++) {
					if (resultItem.cellPhones[Cnt] != null){
				   		data[Cnt2].append(context.getText(R.string.reader_label_result_cell));
						data[Cnt2].append(resultItem.cellPhones[Cnt]);
						Cnt2++;		
					}
				}
			}
			//	FAX
			if ((resultItem.faxes != null) && (resultItem.faxes.length > 0)) {
				for(Cnt = 0; Cnt < resultItem.faxes.length; Cnt++) {
					if (resultItem.faxes[Cnt] != null){
						data[Cnt2].append(context.getText(R.string.reader_label_result_fax));
						data[Cnt2].append(resultItem.faxes[Cnt]);
						Cnt2++;		
					}
				}
			}
			// Each shown slot is copied into a new builder, so later edits to data do not change
			// the display fields.
			if (dataCnt > 0) {
				displayData.telephone1 = new StringBuilder(data[0]);
				if (dataCnt > 1) {
					displayData.telephone2 = new StringBuilder(data[1]);
					if (dataCnt > 2) {
						displayData.telephone3 = new StringBuilder(data[2]);
					}
				}
			}

			//	メールアドレス
			if ((resultItem.emails != null) && (resultItem.emails.length > 0)) {
				if (resultItem.emails[0] != null){
				    displayData.email1 = new StringBuilder();
				    displayData.email1.append(context.getText(R.string.reader_label_result_email));
				    displayData.email1.append(resultItem.emails[0]);
				    if (resultItem.emails.length > 1) {
						if (resultItem.emails[1] != null){
						    displayData.email2 = new StringBuilder();
						    displayData.email2.append(context.getText(R.string.reader_label_result_email));
						    displayData.email2.append(resultItem.emails[1]);
						    if (resultItem.emails.length > 2) {
								if (resultItem.emails[2] != null){
								    displayData.email3 = new StringBuilder();
								    displayData.email3.append(context.getText(R.string.reader_label_result_email));
								    displayData.email3.append(resultItem.emails[2]);
								}
							}
						}
					}
				}
			}
			//	住所
			if ((resultItem.postalCodes != null) && (resultItem.postalCodes.length > 0)) {
				if (resultItem.postalCodes[0] != null){
				    displayData.postalCode = new StringBuilder();
				    displayData.postalCode.append(context.getText(R.string.reader_label_result_pcode));
				    displayData.postalCode.append(resultItem.postalCodes[0]);
				}
			}
			if ((resultItem.regions != null) && (resultItem.regions.length > 0)) {
				if (resultItem.regions[0] != null){
				    displayData.region = new StringBuilder();
				    displayData.region.append(context.getText(R.string.reader_label_result_adr_region));
				    displayData.region.append(resultItem.regions[0]);
				}
			}
			if ((resultItem.localities != null) && (resultItem.localities.length > 0)) {
				if (resultItem.localities[0] != null){
				    displayData.locality = new StringBuilder();
				    displayData.locality.append(context.getText(R.string.reader_label_result_adr_locality));
				    displayData.locality.append(resultItem.localities[0]);
				}
			}
			if ((resultItem.streets != null) && (resultItem.streets.length > 0)) {
				if (resultItem.streets[0] != null){
				    displayData.street = new StringBuilder();
				    displayData.street.append(context.getText(R.string.reader_label_result_adr_street));
				    displayData.street.append(resultItem.streets[0]);
				}
			}
			if ((resultItem.buildingInfos != null) && (resultItem.buildingInfos.length > 0)) {
				if (resultItem.buildingInfos[0] != null){
				    displayData.buildingInfo = new StringBuilder();
				    displayData.buildingInfo.append(context.getText(R.string.reader_label_result_adr_info));
				    displayData.buildingInfo.append(resultItem.buildingInfos[0]);
				}
			}
			// The display array has the same length as the OCR array; entries whose candidate is
			// null stay null.
			if ((resultItem.addresses != null) && (resultItem.addresses.length > 0)) {
				displayData.addresses = new StringBuilder[resultItem.addresses.length];
				for (index = 0; index < resultItem.addresses.length; index++) {
					if (resultItem.addresses[index] != null){
						displayData.addresses[index] = new StringBuilder();
						displayData.addresses[index].append(context.getText(R.string.reader_label_result_adress));
						displayData.addresses[index].append(resultItem.addresses[index]);
					}
				}
			}
			//	所属会社
			if ((resultItem.companies != null) && (resultItem.companies.length > 0)) {
				displayData.companies = new StringBuilder[resultItem.companies.length];
				for (index = 0; index < resultItem.companies.length; index++) {
					if (resultItem.companies[index] != null) {
						displayData.companies[index] = new StringBuilder();
						displayData.companies[index].append(context.getText(R.string.reader_label_result_company));
						displayData.companies[index].append(resultItem.companies[index]);
					}
				}
			}
			//	所属部署
			if ((resultItem.departments != null) && (resultItem.departments.length > 0)) {
				displayData.departments = new StringBuilder[resultItem.departments.length];
				for (index = 0; index < resultItem.departments.length; index++) {
					if (resultItem.departments[index] != null) {
						displayData.departments[index] = new StringBuilder();
						displayData.departments[index].append(context.getText(R.string.reader_label_result_depry));
						displayData.departments[index].append(resultItem.departments[index]);
					}
				}
			}
			//	肩書
			if ((resultItem.titles != null) && (resultItem.titles.length > 0)) {
				displayData.titles = new StringBuilder[resultItem.titles.length];
				for (index = 0; index < resultItem.titles.length; index++) {
					if (resultItem.titles[index] != null){
						displayData.titles[index] = new StringBuilder();
						displayData.titles[index].append(context.getText(R.string.reader_label_result_title));
						displayData.titles[index].append(resultItem.titles[index]);
					}
				}
			}
			//	URL
			if ((resultItem.urls != null) && (resultItem.urls.length > 0)) {
				if (resultItem.urls[0] != null){
				    displayData.url = new StringBuilder();
				    displayData.url.append(context.getText(R.string.reader_label_result_url));
				    displayData.url.append(resultItem.urls[0]);
				}
			}
			if ((resultItem.others != null) && (resultItem.others.length > 0)) {
				displayData.others = new StringBuilder[resultItem.others.length];
				for (index = 0; index < resultItem.others.length; index++) {
					if (resultItem.others[index] != null){
						displayData.others[index] = new StringBuilder();
						// Other lines are wrapped between left and right bracket labels with the
						// "other" label in front of the value.
						displayData.others[index].append(context.getText(R.string.reader_label_left_Parentheses));
						displayData.others[index].append(context.getText(R.string.reader_label_result_other));
						displayData.others[index].append(resultItem.others[index]);
						displayData.others[index].append(context.getText(R.string.reader_label_right_Parentheses));
					}
				}
			}		    
		}
	}
	
	/**
	 * Returns null until buildDisplayData has run with result data, and after clearResultData.
	 */
	public DisplayData getDisplayData() {
		return displayData;
	}
	
	/**
	 * Drops all per-card state so the next scan starts with no result, no display data and the
	 * flag false.
	 */
	public void clearResultData() {
		DebugLog.debug("OCR_ResultData","clearResultData");
		resultItem = null;
		displayData = null;
		exchangeAccount = false;
	}
	
	/**
	 * Reports the flag set by setExchangeAccount or by the phone mapping in setContentProvider.
	 */
	public boolean isExchangeAccount() {
		DebugLog.debug("OCR_ResultData","isExchangeAccount : " + exchangeAccount);
		return exchangeAccount;
	}
}
