/*
 * Builds a ContactItem from phonebook text that contains MEMORY: anywhere. Fields are read by
 * prefix: names, reading, nickname, up to three numbered phones and mails, the MEMORY: note,
 * addresses and URL. ADD: and ADR: values are merged into one address list, ADD: first.
 * matchMultipleValuePrefix gathers the numbered TEL1: to TEL3: or MAIL1: to MAIL3: fields in
 * order; text without MEMORY: gives null.
 */
package jp.co.welrirel.android.readercamera.ui.link.parser;

import java.util.ArrayList;

import jp.co.welrirel.android.readercamera.DebugLog;
import jp.co.welrirel.android.readercamera.ui.link.model.ContactItem;

/**
 * <AU by KDDI電話帳のQRコード読取時の結果パーサ>
 * AU by KDDIの電話帳用のQRコードを読み取ったときの結果を解析し、出力用フォーマットに変換する。
 */
final class AusbPhoneBookResultParser extends AbstractAusbResultParser {

    /**
     * 電話帳と判定されたOCR結果文字列を解析し電話帳情報を取得する。
     * @param text <String> OCRで読み取った文字列
     * @return phoneBookParsedResult <ContactItem> 電話帳情報
     */
    public static ContactItem parsePhoneBook(String text) {
        DebugLog.warning("PhoneBookAUSBResultParser", "parse");
        ContactItem phoneBookParsedResult = null;

        // MEMORY: is the only marker checked, and it may sit anywhere in the text, not only at the
        // start.
        if(text != null && text.indexOf("MEMORY:") >= 0){
            final String[] names         = matchAusbPrefixedField("NAME1:", text, true);
            final String[] reading       = matchAusbPrefixedField("NAME2:", text, true);
            final String[] nickNames     = matchAusbPrefixedField("NICKNAME:", text, true);
            final String[] phoneNumbers  = matchMultipleValuePrefix("TEL", text, true);
            final String[] emailAddies   = matchMultipleValuePrefix("MAIL", text, true);
            // The note is the one field fetched with the trim flag false.
            final String[] note          = matchAusbPrefixedField("MEMORY:", text, false);
            final String[] address2      = matchAusbPrefixedField("ADD:", text, true);
            final String[] address       = matchAusbPrefixedField("ADR:", text, true);
            // ADD: values come first, then ADR: values, each in the order the lookup returned
            // them.
            final ArrayList<String> addressList = new ArrayList<String>();

            if(address2 != null){
                for(int i = 0; i < address2.length; i++){
                    addressList.add(address2[i]);
                }
            }

            if(address != null){
                for(int i = 0; i < address.length; i++){
                    addressList.add(address[i]);
                }
            }

            // An empty merged list becomes null rather than a zero-length array, so having neither
            // tag looks the same as any other missing field.
            final String[] addresses = (addressList.isEmpty()) ? null : addressList.toArray(new String[0]);

            final String[] url           = matchAusbPrefixedField("URL:", text, true);

            // Arguments follow the ContactItem constructor order; the fifth (extra phone numbers),
            // eighth (postal codes) and tenth (birthday) slots are always null here.
            phoneBookParsedResult = new ContactItem(names, reading, nickNames,
                                                      phoneNumbers, null,
                                                      emailAddies,
                                                      note,
                                                      null,
                                                      addresses,
                                                      null,
                                                      url);
        }

        return phoneBookParsedResult;
    }

    /**
     * 引数のOCR結果文字列を解析し電話番号またはEMAIL情報を取得する。
     * @param prefix <String> 弁別情報
     * @param rawText <String> OCRで読み取った文字列
     * @param trim <boolean> 前後の空白を削除するかの弁別
     *
     * @return String[] <String[]> 弁別情報により電話番号orメール情報が格納されている。
     * @return <null>  prefixがnull
     */
    private static String[] matchMultipleValuePrefix(final String prefix,
            final String rawText,
            final boolean trim) {
        DebugLog.warning("PhoneBookAUSBResultParser", "matchMultipleValuePrefix");
        String prefix1;
        String prefix2;
        String prefix3;
        String[] valuelist = null;

        // A null prefix returns null, whereas a prefix other than TEL or MAIL skips both branches
        // and converts an empty list.
        if (null == prefix) {
            return valuelist;
        }

        final ArrayList<String> value = new ArrayList<String>(3);

        if(prefix.equals("TEL")){
            prefix1 = "TEL1:";
            prefix2 = "TEL2:";
            prefix3 = "TEL3:";

            // Each numbered field is looked up separately and only found values are added, so text
            // holding only TEL1: and TEL3: gives a two-element array in that order.
            final String number1 = matchSingleAusbPrefixedField(prefix1, rawText, trim);
            if (null != number1){
                value.add(number1);
            }

            final String number2 = matchSingleAusbPrefixedField(prefix2, rawText, trim);
            if (null != number2){
                value.add(number2);
            }

            final String number3 = matchSingleAusbPrefixedField(prefix3, rawText, trim);
            if (null != number3){
                value.add(number3);
            }
        }
        else if(prefix.equals("MAIL")){
            prefix1 = "MAIL1:";
            prefix2 = "MAIL2:";
            prefix3 = "MAIL3:";

            final String mail1 = matchSingleAusbPrefixedField(prefix1, rawText, trim);
            if(null != mail1){
                value.add(mail1);
            }
            final String mail2 = matchSingleAusbPrefixedField(prefix2, rawText, trim);
            if(null != mail2){
                value.add(mail2);
            }

            final String mail3 = matchSingleAusbPrefixedField(prefix3, rawText, trim);
            if(null != mail3){
                value.add(mail3);
            }

        }

        valuelist = toStringArray(value);

        return valuelist;
    }
}
