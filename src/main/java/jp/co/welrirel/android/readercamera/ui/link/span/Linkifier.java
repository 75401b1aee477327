/*
 * Finds web, mail, phone and market matches in a Spannable and marks each one with a LinkSpan.
 * addLinks first clears the old LinkSpans. Then, for each bit set in the mask, it runs
 * gatherMatches with an EscapeDecoder pattern, a prefix list, and an optional filter and
 * transform, and applyPrefix normalises each URL. All matches go into one list, which
 * sortAndRemoveOverlaps orders by position and prunes before applySpan attaches anything. The
 * filters and transforms are stateless static singletons shared by every call.
 */
package jp.co.welrirel.android.readercamera.ui.link.span;

import android.text.Spannable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse the tel/WEB/the e-mail addresss included in the character string, 
 * and it sets spannable(LinkSpan) in it.
 */
public class Linkifier {

	/** Filter interface for link to be set when the subordinate information of Spanned is checked. */
	public interface MatchFilter {
		/**
		 * The matched link gets the subordinate information of Spanned,
		 * and it decides whether it sets the link.
		 * 
		 * @param s Spanned-character strings of coalescing processing object
		 * @param start Start character-strings location of the character strings which matched
		 * @param end End character-strings location of the character strings which matched
		 * @return If it returns true, link is registered.
		 */
		boolean acceptMatch(CharSequence s, int start, int end);
	}
	
	/**
	 * Transform interface for correcting character strings to be linked.
	 */
	public interface MatchTransform {
		
		/**
		 * It corrects the character strings of the link part.
		 * 
		 * @param match context find result link part 
		 * @param url current source character strings
		 * @return correction character strings
		 */
		String transformMatch(Matcher match, String url);
	}

	/**
	 * Collects the matches of the pattern as links.
	 * 
	 * @param text Spannable character strings of the coalescing processing object
	 *             (Cannot be null.)
	 * @param output new output
	 * @param regex Pattern object (Cannot be null.)
	 * @param prefixes Links set of prefix
	 * @param filter filter interface linked to the character strings which matched with the pattern
	 * @param transform transform interface linked to the character strings which matched with the pattern
	 */
	private static final void gatherMatches(
			ArrayList<LinkMatch> output, Spannable text, Pattern regex, String[] prefixes,
	        MatchFilter filter, MatchTransform transform) {
		
		String url;
		Matcher m = regex.matcher(text);

		// Each accepted match becomes a LinkMatch with the Matcher's offsets and a URL built from
		// the whole match. A null filter accepts every match, and a rejected match adds nothing.
		while (m.find()) {
			int start = m.start();
			int end = m.end();

			if (filter == null || filter.acceptMatch(text, start, end)) {
				LinkMatch item = new LinkMatch();
				url = applyPrefix(m.group(0), prefixes, m, transform);

				item.url = url;
				item.start = start;
				item.end = end;

				output.add(item);
			}
		}
	}

	private static final String applyPrefix(String url, String[] prefixes,
	        Matcher match, MatchTransform transform) {
		boolean hasPrefix;
		int i;

		// The transform runs before the prefix check, so it sees the raw match, and its result is
		// what gets prefixed.
		if (transform != null) {
			// 変換する
			url = transform.transformMatch(match, url);
		}

		// すでにプレフィックスがついていないかどうか調べる
		hasPrefix = false;
		for (i = 0; i < prefixes.length; i++) {
			if (url.regionMatches(true, 0, prefixes[i], 0, prefixes[i].length())) {
				hasPrefix = true;
				
				// ただし、大文字小文字が異なる場合はプレフィックスの表記に揃える
				if (!url.regionMatches(false, 0, prefixes[i], 0, prefixes[i].length())) {
					url = prefixes[i] + url.substring(prefixes[i].length());
				}
				
				break;
			}
		}

		// prefixの最初のものを付加する
		if (!hasPrefix) {
			url = prefixes[0] + url;
		}

		return url;
	}

	private static final void applySpan(String url, int start, int end,
	        Spannable text) {
		// Exclusive-exclusive flags keep text inserted at either edge out of the link.
		text.setSpan(new LinkSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/** Predicate for reference of phone number filter. */
	public static final MatchFilter phoneFilter = new MatchFilter() {
		public final boolean acceptMatch(CharSequence s, int start, int end) {
			// Makes two passes over the digits only. More than MAX_NUM_LENGTH digits rejects the
			// match; otherwise three or more digits accepts it. For example, "03-1234" has six
			// digits and is accepted, while "1-2" has two and is rejected.
			int digits_count = 0; 
			
			// 数値が27文字を超えたら弾く
			for (int idx = start; idx < end; idx++) {
				if (Character.isDigit(s.charAt(idx))) {
					digits_count++;
					if (digits_count > MAX_NUM_LENGTH) {
						return false;
					}
				}
			}
			
			digits_count = 0; 
			
			for (; start < end; start++) {
				if (Character.isDigit(s.charAt(start))) {
					digits_count++;
					if (digits_count >= 3) {
						return true;
					}
				}
			}
			return false;
		}
	};
	
	/** Predicate for reference of MaxLength number filter. */
	public static final MatchFilter maxLengthFilter = new MatchFilter() {
		public final boolean acceptMatch(CharSequence s, int start, int end) {
			boolean ret = false;
			
			int idxStart = start;
			int idxEnd = end;
			int charCount = 0;
			
			// Every character counts, not only digits. A match of 28 characters is rejected, and
			// any non-empty match up to 27 is accepted.
			for (int idx = idxStart; idx < idxEnd; idx++) {
				if (++charCount > MAX_NUM_LENGTH) {
					return false;
				}
			}
			
			if (start < end) {
				ret = true;
			}
			
			return ret;
		}
	};

	/** Predicate for for no-mention filter. */
	public static final MatchFilter noMentionFilter = new MatchFilter() {
		public final boolean acceptMatch(CharSequence s, int start, int end) {
			// Rejects a match that directly follows '@'. A match at index 0 has no predecessor and
			// is always accepted.
			return (start == 0 || s.charAt(start - 1) != '@');
		}
	};

	/** Predicate for for primary-transform. */
	public static final MatchTransform primaryTransform = new MatchTransform() {
		public final String transformMatch(Matcher match, String url) {
			// The url argument is ignored; the result comes from EscapeDecoder.formatPhoneNumber
			// applied to the matcher's current match.
			return EscapeDecoder.formatPhoneNumber(match);
		}
	};

	/** Predicate for for secondary-transform. */
	public static final MatchTransform secondaryTransform = new MatchTransform() {
		public final String transformMatch(Matcher match, String url) {
			// The url argument is ignored here as well; EscapeDecoder.formatTelephoneNumber builds
			// the result from the matcher.
			return EscapeDecoder.formatTelephoneNumber(match);
		}
	};

	/**
	 * Converts the character strings included in Spannable to the link.. In the condition to be set,
	 * the marking where the address was included also comes under.
	 * 
	 * @param text Spannable character strings of the coalescing processing object
	 *             (Canont be null.)
	 * @param mask The mask which set the setting condition of the link.
	 * @return If it becomes the linking processing object, the display character strings, it becomes true.
	 */
	public static final boolean addLinks(Spannable text, int mask) {
		ArrayList<LinkMatch> links;
		String[] prefixes;
		LinkSpan[] old;
		int i;

		// A zero mask returns at once and leaves existing spans untouched.
		if (mask == 0) {
			return false;
		}

		// Any other mask strips every existing LinkSpan first, so repeated calls do not stack
		// spans. This happens even when no new match is found and false is returned.
		old = text.getSpans(0, text.length(), LinkSpan.class);
		for (i = old.length - 1; i >= 0; i--) {
			text.removeSpan(old[i]);
		}

		links = new ArrayList<LinkMatch>();

		// Mask bits: 1 is web URL, 2 e-mail, 4 PHONE_NUMBER, 8 TELEPHONE_NUMBER, 0x10
		// GENERIC_ADDRESS as mailto, and 0x20 GENERIC_ADDRESS as http. For example, mask 5 gathers
		// web and phone matches plus market URLs.
		if ((mask & 1) != 0) {
			prefixes = new String[] { "http://", "https://" };
			gatherMatches(links, text, EscapeDecoder.WEB_URL, prefixes, noMentionFilter, null);
		}
		if ((mask & 2) != 0) {
			prefixes = new String[] { "mailto:" };
			gatherMatches(links, text, EscapeDecoder.EMAIL_ADDRESS, prefixes, null, null);
		}
		if ((mask & 4) != 0) {
			prefixes = new String[] { "tel:" };
			gatherMatches(links, text, EscapeDecoder.PHONE_NUMBER, prefixes, phoneFilter, primaryTransform);
		}
		if ((mask & 8) != 0) {
			prefixes = new String[] { "tel:" };
			gatherMatches(links, text, EscapeDecoder.TELEPHONE_NUMBER, prefixes, maxLengthFilter, secondaryTransform);
		}
		if ((mask & 0x10) != 0) {
			prefixes = new String[] { "mailto:" };
			gatherMatches(links, text, EscapeDecoder.GENERIC_ADDRESS, prefixes, null, null);
		}
		if ((mask & 0x20) != 0) {
			prefixes = new String[] { "http://", "https://" };
			gatherMatches(links, text, EscapeDecoder.GENERIC_ADDRESS, prefixes, null, null);
		}
		// Market URLs have no bit of their own and are gathered whenever either web bit (1 or
		// 0x20) is set.
		if ((mask & 1) != 0 || (mask & 0x20) != 0) {
			prefixes = new String[] { "market://" };
			gatherMatches(links, text, EscapeDecoder.MARKET_URL, prefixes, null, null);
		}

		/* Sort all matches according to occurrence index. */
		sortAndRemoveOverlaps(links);

		if (links.size() == 0) {
			return false;
		}

		/* Put down spans from links set. */
		for (LinkMatch item : links) {
			applySpan(item.url, item.start, item.end, text);
		}
		
		return true;
	}

	/** Sort matches by occurrence index. (Compare Array.sort) */
	private static final void sortAndRemoveOverlaps(ArrayList<LinkMatch> items) {
		int i;

		// Sorts by start ascending and, for equal starts, by end descending, so the longest match
		// at a position comes first; for example, [5,12) sorts before [5,9).
		Collections.sort(items, new Comparator<LinkMatch>() {
			public final int compare(LinkMatch a, LinkMatch b) {
				final int diff_start = a.start - b.start;
				final int diff_end = b.end - a.end;
				if (diff_start >= 0) {
					return (diff_start > 0) ? (+1) : (diff_end > 0) ? (+1) : (diff_end == 0) ? 0 : -1;
				} else {
					return -1;
				}
			}

			public final boolean equals(Object o) {
				return false;
			}
		});

		// オーバーラップしてるものは除外する
		// 先勝ち（＝長いフォーカス領域,開始位置が早い方）
		for (i = 0; i < items.size() - 1; i++) {
			LinkMatch a = items.get(i);
			LinkMatch b = items.get(i + 1);
			// After sorting, a.start <= b.start holds for each neighbour pair, so they overlap
			// when a ends after b starts. If b lies inside a, b is dropped; on a partial overlap
			// the shorter one is dropped. For example, a=[0,10) and b=[5,20) removes a.
			int remove = -1;

			// 重複あり
			if (a.start <= b.start && a.end > b.start) {

				// 小＝後者(b)側を削除
				if (b.end <= a.end) {
					remove = i + 1;
				}
				// 大
				else {
					int a_len = a.end - a.start;
					int b_len = b.end - b.start;

					// 前者(a)が長い＝後者(b)側を削除
					if (a_len > b_len) {
						remove = i + 1;
					}
					// 前者(a)が短い＝前者(a)側を削除
					else if (a_len < b_len) {
						remove = i;
					}
				}

				if (remove != -1) {
					items.remove(remove);
					// Stepping back makes the loop compare the same slot with its new neighbour.
					// At i=0 this goes to -1, and the loop's i++ brings it back to 0.
					i--;
				}
			}
		}
	}

	// Maximum input length of the telephone number
	private static final int MAX_NUM_LENGTH = 27;
}
