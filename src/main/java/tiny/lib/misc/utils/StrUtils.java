/*
 * Static string helpers: null-safe emptiness checks and comparisons, a fuzzy similarity score,
 * placeholder expansion for text with pro/lite blocks, search-term highlighting, joining and
 * splitting, and hex or byte digests. The similarity score is a three-step pipeline.
 * equalsNonStrict lowercases both strings and strips non-letters with cleanNonLetters, makeNGramms
 * packs adjacent character pairs, and distNGramms measures how far each pair must shift to find
 * its match. The digest helpers all go through hashStringToBytes; hashString adds hex encoding,
 * and the named wrappers turn failures into a logged empty string or null. Apart from constants
 * and two compiled patterns, the class holds no state.
 */
package tiny.lib.misc.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;

@SuppressWarnings("UnusedDeclaration")
public final class StrUtils {
	public final static String EMPTY_STR = "";
	public final static CharSequence EMPTY_CHR = "";
	/**
	 * Upper and lower bounds of the score returned by equalsNonStrict.
	 */
	public final static int EQUALS_FULL = 100;
	public final static int EQUALS_NONE = 0;

	/**
	 * Non-greedy so that two blocks in one text are removed separately; DOTALL lets a block span
	 * line breaks; tag case is ignored.
	 */
	private final static Pattern proBlockPattern = Pattern.compile("<pro>(.*?)</pro>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private final static Pattern liteBlockPattern = Pattern.compile("<lite>(.*?)</lite>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@org.jetbrains.annotations.Contract("null -> true; !null -> any")
	public static boolean isNullOrEmpty(@Nullable CharSequence str) {
		return str == null || str.length() == 0;
	}

	@org.jetbrains.annotations.Contract("null -> false; !null -> any")
	public static boolean isNotNullOrEmpty(@Nullable CharSequence str) {
		return str != null && str.length() > 0;
	}

	@org.jetbrains.annotations.Contract("null -> true; !null -> any")
	public static boolean isNullOrWhitespace(@Nullable CharSequence str) {
		// trim drops leading and trailing characters up to the space character, so a string of
		// only tabs and spaces counts as whitespace.
		return str == null || str.toString().trim().length() == 0;
	}

	@org.jetbrains.annotations.Contract("null -> false; !null -> any")
	public static boolean isNotNullOrWhitespace(@Nullable CharSequence str) {
		return str != null && str.toString().trim().length() > 0;
	}

	@org.jetbrains.annotations.Contract("null -> true; !null -> any")
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	@org.jetbrains.annotations.Contract("null -> false; !null -> any")
	public static boolean isNotEmpty(CharSequence str) {
		return str != null && str.length() > 0;
	}

	@Nullable
	public static String valueOf(@Nullable String str, String defaultValue) {
		return str != null ? str : defaultValue;
	}

	public static int toInt(@NotNull String str, int defaultValue) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int compare(@Nullable String s1, @Nullable String s2) {
		// The same reference, including both null, gives 0; otherwise null orders before any
		// non-null string.
		return s1 == s2 ? 0 : s1 == null ? -1 : s2 == null ? 1 : s1.compareTo(s2);
	}

	public static int compareIgnoreCase(@Nullable String s1, @Nullable String s2) {
		return s1 == s2 ? 0 : s1 == null ? -1 : s2 == null ? 1 : s1.compareToIgnoreCase(s2);
	}

	public static boolean equals(@Nullable String s1, @Nullable String s2) {
		// The reference check covers both-null; a single null is never equal.
		return s1 == s2 || !(s1 == null || s2 == null) && s1.equals(s2);
	}

	public static boolean equalsIgnoreCase(@Nullable String s1, @Nullable String s2) {
		return s1 == s2 || !(s1 == null || s2 == null) && s1.equalsIgnoreCase(s2);
	}

	/**
	 * Clean string (leave only letters).
	 *
	 * @param s String to clean
	 * @return Cleaned string
	 */
	@Nullable
	private static String cleanNonLetters(@Nullable String s) {
		if (s == null) return null;
		int len = s.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (Character.isLetter(c)) sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Make nGramms.
	 *
	 * @param s Original string
	 * @return Int array; each element packs the current char and the previous one, 16 bits each.
	 */
	@NotNull
	private static int[] makeNGramms(@Nullable String s) {
		if (s == null) return new int[0];
		int len = s.length();
		int[] ret = new int[len];
		// v keeps the previous character in its high 16 bits and the current one in its low 16,
		// because older characters shift out of the int. For "ab" the entries are 'a' and
		// ('a'<<16)|'b'.
		for (int i = 0, v = 0; i < len; i++) {
			v = (v << 16) | (s.charAt(i));
			ret[i] = v;
		}
		return ret;
	}

	/**
	 * Find distance of nGramm strings.
	 *
	 * @param na Left side
	 * @param nb Right side
	 * @return 0 <= distance <= 1
	 */
	private static float distNGramms(@NotNull int[] na, @NotNull int[] nb) {
		int dif = na.length - nb.length;
		// what is the shorter array (na on equal length) and where is the longer; dif becomes the
		// number of extra alignment positions to try.
		int[] what = dif > 0 ? nb : na;
		int[] where = dif > 0 ? na : nb;
		dif = Math.abs(dif);

		final int whatLen = what.length;
		final int whereLen = where.length;

		final int maxOffset = 6; // search up to 6 positions around each element
		float bestDist = 1f;
		// Each offset slides the shorter array along the longer one, and the best (smallest)
		// normalised distance over all offsets is kept.
		for (int offset = 0; offset <= dif; offset++) {
			int dist = 0;
			for (int i = 0; i < whatLen; i++) {
				boolean found = false;
				// Looks j positions ahead and behind in where, nearest first, and adds j to the
				// cost of the first hit, so a close match costs little. At j = 0 both checks look
				// at the same slot.
				for (int j = 0; j < maxOffset; j++) {
					int k = i + offset + j;
					boolean v1 = k < whereLen && where[k] == what[i];
					k = i + offset - j;
					boolean v2 = k >= 0 && where[k] == what[i];
					found = v1 || v2;
					if (found) {
						dist += j;
						break;
					}
				}
				// A pair with no match within the window costs the full maxOffset.
				if (!found) dist += maxOffset;
			}

			// Normalises to 0..1 by the worst possible cost. With an empty shorter array this is
			// 0/0, NaN, which never beats bestDist, so the result stays 1.
			float f = (float) dist / (whatLen * maxOffset);
			// An exact alignment cannot be improved on, so the search stops early.
			if (Math.abs(f) < 0.00001) return f;
			if (f < bestDist) bestDist = f;
		}

		return bestDist;
	}

	/**
	 * Use nGramm distance to compare two strings.
	 *
	 * @param s1 Left side
	 * @param s2 Right side
	 * @return 0 <= similarity <= 100
	 */
	public static int equalsNonStrict(@Nullable String s1, @Nullable String s2) {
		if (s1 == s2)
			return EQUALS_FULL;
		if (s1 == null || s2 == null)
			return EQUALS_NONE;

		String s = cleanNonLetters(s1.toLowerCase());
		String s3 = cleanNonLetters(s2.toLowerCase());

		int[] s1n = makeNGramms(s);
		int[] s2n = makeNGramms(s3);

		float d = distNGramms(s1n, s2n);
		// Converts distance to a 0..100 score. For "abc" against "abd" the pairs 'a' and 'ab'
		// match at cost 0 and 'bc' misses at cost 6, so d = 6/18 and the score rounds to 67.
		return Math.round((1f - d) * 100f + .0f);
	}

	@NotNull
	public static String formatRawString(@NotNull String rawString, boolean removeProBlocks, boolean removeLiteBlocks) {
		String appName = RuntimeUtils.getApplicationLabel();
		String appVersion = RuntimeUtils.getApplicationVersion(null);
		String companyName = ResourceUtils.getNamedResourceString(ExFactory.getContext(), "license_company_name", "COMPANY");
		String privacyUrl = ResourceUtils.getNamedResourceString(ExFactory.getContext(), "license_privacy_url", "http://privacy");
		String appNameFull = appName + ' ' + appVersion;

		// Substitutes the application and license values into every occurrence of each
		// placeholder.
		String ret = rawString.replace("%app_name%", appName)
				.replace("%app_name_full%", appNameFull)
				.replace("%app_version%", appVersion)
				.replace("%company_name%", companyName)
				.replace("%privacy_url%", privacyUrl);

		// Drops whole blocks, tags and content, of the kind not wanted.
		if (removeProBlocks) {
			ret = proBlockPattern.matcher(ret).replaceAll("");
		}
		if (removeLiteBlocks) {
			ret = liteBlockPattern.matcher(ret).replaceAll("");
		}

		// Blocks kept above lose only their tag markers, so their content remains in the text.
		return ret.replace("<pro>", StrUtils.EMPTY_STR)
				.replace("</pro>", StrUtils.EMPTY_STR)
				.replace("<lite>", StrUtils.EMPTY_STR)
				.replace("</lite>", StrUtils.EMPTY_STR);
	}

	@Nullable
	public static SpannableString highlightMatches(@Nullable String string, @Nullable String match, int color) {
		if (string == null) {
			return null;
		} else if (match == null || string.length() < match.length()) {
			return new SpannableString(string);
		}

		SpannableStringBuilder highlightBuilder = new SpannableStringBuilder(string);
		int startIdx = 0;

		if (!isNullOrEmpty(match)) {
			// The search is case-insensitive. startIdx advances past each hit, so overlapping hits
			// are not marked: "aaa" with "aa" gets one span at 0.
			while ((startIdx = string.toLowerCase().indexOf(match.toLowerCase(), startIdx)) >= 0) {
				highlightBuilder.setSpan(new BackgroundColorSpan(color), startIdx, startIdx + match.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				startIdx += match.length();
			}
		}

		return new SpannableString(highlightBuilder);
	}

	/**
	 * Make upper case of first character.
	 *
	 * @param str Original string.
	 * @return Formatted string.
	 */
	@Nullable
	public static String upCaseFirstLetter(@Nullable String str) {
		if (isNullOrEmpty(str))
			return str;

		//noinspection ConstantConditions
		assert str != null;
		// Strings that start with a non-letter also pass this check; toUpperCase leaves such
		// characters unchanged.
		boolean isFirstLetterUpper = Character.isUpperCase(str.charAt(0));
		if (!isFirstLetterUpper) {
			StringBuilder sb = new StringBuilder(str.length());
			sb.append(str.substring(0, 1).toUpperCase());
			sb.append(str.substring(1));
			return sb.toString();
		}

		return str;
	}

	@NotNull
	public static String join(@NotNull String delimiter, @Nullable String[] items) {
		if (items == null || items.length == 0) return EMPTY_STR;
		int delimeterLen = delimiter.length();
		int tlen = 0;
		// Sums item lengths plus one delimiter per item. Subtracting one delimiter gives the exact
		// output length, used as the builder capacity. A total equal to one delimiter means a
		// single empty item.
		for (String s : items) tlen += s.length() + delimeterLen;
		if (tlen == delimeterLen) return EMPTY_STR;

		StringBuilder sb = new StringBuilder(tlen - delimeterLen);
		boolean f = true;
		for (String s : items) {
			if (!f) {
				sb.append(delimiter);
			}
			f = false;
			sb.append(s);
		}
		return sb.toString();
	}

	@NotNull
	public static String[] explode(@Nullable String delimiter, @NotNull String what) {
		if (delimiter != null) {
			// Single regex metacharacters are escaped so they split literally; any other delimiter
			// string is compiled as a regular expression.
			if (delimiter.equals(".")) delimiter = "\\.";
			if (delimiter.equals("-")) delimiter = "\\-";
			if (delimiter.equals("+")) delimiter = "\\+";
			if (delimiter.equals("[")) delimiter = "\\[";
			if (delimiter.equals("]")) delimiter = "\\]";
			if (delimiter.equals("(")) delimiter = "\\(";
			if (delimiter.equals(")")) delimiter = "\\)";
		}

		Pattern p = Pattern.compile(delimiter);
		// Pattern.split drops trailing empty strings, so "a,b,," split on "," gives two items.
		return p.split(what);
	}

	@NotNull
	public static String avoidNulls(@Nullable String str) {
		return str == null ? EMPTY_STR : str;
	}

	@NotNull
	public static CharSequence avoidNulls(@Nullable CharSequence str) {
		return str == null ? EMPTY_CHR : str;
	}

	@Nullable
	public static String toString(@Nullable Object o) {
		return o != null ? o.toString() : null;
	}

	@Nullable
	public static String[] fromValues(@Nullable Object... values) {     //NON-NLS
		String[] ss = null;
		if (values != null) {
			ss = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				// A null element becomes the text "null", not a null entry.
				ss[i] = String.valueOf(values[i]);
			}
		}
		return ss;
	}

	@NotNull
	public static String SHA256Sum(@NotNull String input) {
		try {
			return hashString("SHA-256", input);               //NON-NLS
		} catch (Exception e) {
			L.e("StrUtils", "SHA256Sum", e);       //NON-NLS
		}
		return EMPTY_STR;
	}

	@NotNull
	public static String SHA512Sum(@NotNull String input) {
		try {
			return hashString("SHA-512", input);               //NON-NLS
		} catch (Exception e) {
			L.e("StrUtils", "SHA512Sum", e);       //NON-NLS
		}
		return EMPTY_STR;
	}

	@NotNull
	public static String MD5Sum(@NotNull String input) {
		try {
			return hashString("MD5", input);               //NON-NLS
		} catch (Exception e) {
			L.e("StrUtils", "MD5Sum", e);          //NON-NLS
		}
		return EMPTY_STR;
	}

	@Nullable
	public static byte[] SHA256SumBytes(@NotNull String input) {
		try {
			return hashStringToBytes("SHA-256", input);               //NON-NLS
		} catch (Exception e) {
			L.e("StrUtils", "SHA256Sum", e);       //NON-NLS
		}
		return null;
	}

	@Nullable
	public static byte[] SHA512SumBytes(@NotNull String input) {
		try {
			return hashStringToBytes("SHA-512", input);               //NON-NLS
		} catch (Exception e) {
			L.e("StrUtils", "SHA512Sum", e);       //NON-NLS
		}
		return null;
	}

	@Nullable
	public static byte[] MD5SumBytes(@NotNull String input) {
		try {
			return hashStringToBytes("MD5", input);               //NON-NLS
		} catch (Exception e) {
			L.e("StrUtils", "MD5Sum", e);          //NON-NLS
		}
		return null;
	}

	public static byte[] hashStringToBytes(@NotNull String algo, @NotNull String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = java.security.MessageDigest.getInstance(algo);
		digest.reset();
		// Hashes the UTF-8 bytes of the input; reset is applied to the fresh instance before
		// hashing.
		return digest.digest(input.getBytes("UTF-8"));  //NON-NLS
	}

	@NotNull
	public static String hashString(@NotNull String algo, @NotNull String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] byteData = hashStringToBytes(algo, input);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two,
			// zero-padding each byte: 0x0a becomes "10a", then "0a".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	public static boolean equalsIgnoreCaseAndSomeChars(@Nullable String s1,
													   @Nullable String s2,
													   @Nullable String... ignoreList) {
		// Null inputs become empty strings, so null equals "".
		String s = avoidNulls(s1);
		String s3 = avoidNulls(s2);

		if (ignoreList != null) {
			for (String ignore : ignoreList) {
				// Each entry is removed as literal text, not as a pattern, before the
				// case-insensitive comparison.
				s = s.replace(ignore, "");
				s3 = s3.replace(ignore, "");
			}
		}

		return equalsIgnoreCase(s, s3);
	}

	public static boolean equalsIgnoreCaseAndWhitespaces(String s1, String s2) {
		return equalsIgnoreCaseAndSomeChars(s1, s2, " ");
	}
}
