/*
 * Patterns that Linkifier and the result parsers match links with (web, mail, phone, generic
 * address, market URL), the transforms that turn a phone match into a tel: number, and decode,
 * which turns the full-width characters of a phone number into ASCII.
 */
package jp.co.welrirel.android.readercamera.ui.link.span;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * リンク判定用のパターンと電話番号の変換。
 */
public final class EscapeDecoder {

	/** ホスト名(ラベル.ラベル...トップレベルドメイン) */
	private static final String HOST_NAME =
		"(?:[a-zA-Z0-9](?:[a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}";

	/** IPv4アドレス */
	private static final String IP_ADDRESS = "(?:[0-9]{1,3}\\.){3}[0-9]{1,3}";

	/** URLに使える文字(%エスケープを含む) */
	private static final String URL_CHAR = "(?:[a-zA-Z0-9;/?:@&=#~\\-.+!*'(),_$]|%[a-fA-F0-9]{2})";

	/** 電話番号の数字(全角を含む) */
	private static final String TEL_DIGIT = "[0-9\uFF10-\uFF19]";

	/** 電話番号の区切り・ポーズ記号(全角を含む) */
	private static final String TEL_SEPARATOR = "[\\-\uFF0D.\uFF0E,\uFF0C()\uFF08\uFF09pP\uFF50\uFF30]";

	/** WEBアドレス: スキーム(省略可)、ホスト名またはIPアドレス、ポート、パス */
	public static final Pattern WEB_URL = Pattern.compile(
		"(?:(?:[hH][tT][tT][pP][sS]?|[rR][tT][sS][pP])://"
		+ "(?:[a-zA-Z0-9$\\-_.+!*'(),;?&=%]{1,64}(?::[a-zA-Z0-9$\\-_.+!*'(),;?&=%]{1,25})?@)?)?"
		+ "(?:" + HOST_NAME + "|" + IP_ADDRESS + ")(?::[0-9]{1,5})?"
		+ "(?:/" + URL_CHAR + "*)?(?![a-zA-Z0-9])");

	/** メールアドレス */
	public static final Pattern EMAIL_ADDRESS = Pattern.compile(
		"[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(?:\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	/** 電話番号(半角): 国番号、市外局番(括弧付き)、区切り付きの数字 */
	public static final Pattern PHONE_NUMBER = Pattern.compile(
		"(?:\\+[0-9]+[\\- .]*)?(?:\\([0-9]+\\)[\\- .]*)?[0-9][0-9\\- .]+[0-9]");

	/** 電話番号(全角可): + * # で始まってもよく、数字と区切り・ポーズ記号が続く */
	public static final Pattern TELEPHONE_NUMBER = Pattern.compile(
		"[+\uFF0B*\uFF0A#\uFF03]?[(\uFF08]?" + TEL_DIGIT
		+ "(?:" + TEL_SEPARATOR + "*[0-9\uFF10-\uFF19#\uFF03*\uFF0A]){2,}");

	/** アドレスに使える半角文字の並び(形式を問わないメール・WEBアドレス) */
	public static final Pattern GENERIC_ADDRESS = Pattern.compile(
		"[a-zA-Z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%{}|^`]+");

	/** マーケットURL */
	public static final Pattern MARKET_URL = Pattern.compile("market://" + URL_CHAR + "+");

	/** メールアドレスとみなす文字列(連続したドットなども許す) */
	public static final Pattern primaryPattern = Pattern.compile(
		"[a-zA-Z0-9!#$%&'*+/=?^_`{|}~.\\-]+@[a-zA-Z0-9\\-]+(?:\\.[a-zA-Z0-9\\-]+)+");

	/** URLとみなす文字列(スキーム付き、空白以外の文字が続く) */
	public static final Pattern secondaryPattern = Pattern.compile(
		"(?:[hH][tT][tT][pP][sS]?|[rR][tT][sS][pP]|market)://[^\\s\u3000]+");

	private EscapeDecoder() {
	}

	/**
	 * PHONE_NUMBERに一致した文字列から数字と+だけを取り出す。
	 *
	 * @param matcher 一致した結果
	 * @return 電話番号
	 */
	public static final String formatPhoneNumber(Matcher matcher) {
		final String match = matcher.group(0);
		final StringBuilder buffer = new StringBuilder(match.length());

		for (int i = 0; i < match.length(); i++) {
			final char c = match.charAt(i);
			if (c == '+' || Character.isDigit(c)) {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * TELEPHONE_NUMBERに一致した文字列を返す。全角文字や記号はそのまま残す。
	 *
	 * @param matcher 一致した結果
	 * @return 電話番号
	 */
	public static final String formatTelephoneNumber(Matcher matcher) {
		return matcher.group(0);
	}

	/**
	 * 全角英数字・記号を半角に変換する。
	 *
	 * @param text 対象文字列
	 * @return 変換後の文字列(nullはnull)
	 */
	public static final String decode(String text) {
		if (text == null) {
			return null;
		}
		final StringBuilder buffer = new StringBuilder(text.length());

		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// U+FF01..U+FF5E are the full-width forms of '!'..'~'
			if (c >= '\uFF01' && c <= '\uFF5E') {
				buffer.append((char) (c - 0xFEE0));
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
