/*
 * Static string helpers: token substitution with a recursion limit, splitting that keeps a
 * trailing empty field and honours an escape, whitespace trimming, word counting, and small lookup
 * and padding helpers. replaceTokens works by recursion, restarting from the beginning after each
 * substitution with a depth budget one smaller. main prints sample results to standard error.
 */
package com.evtator.client.support.applet.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class TextUtil {

	private static Logger logger = Logger.getLogger(TextUtil.class.getName());

	/**
	 * Only the first prefix occurrence is examined; true when a postfix appears anywhere after it,
	 * even with nothing in between.
	 */
	public static boolean containsToken(String text, String tokenPrefix, String tokenPostfix) {
		if (text == null) {
			return false;
		}
		int tokenStartIdx = text.indexOf(tokenPrefix);
		if (tokenStartIdx < 0) {
			return false;
		}
		int tokenEndIndex = text.indexOf(tokenPostfix, tokenStartIdx + tokenPrefix.length());
		return tokenEndIndex > 0;
	}

	public static String replaceTokens(String text, Map<String, String> tokenMap, String tokenPrefix, String tokenPostfix) {
		// Allows up to 10 substitution rounds.
		return replaceTokens(text, tokenMap, tokenPrefix, tokenPostfix, 10);
	}

	/**
	 * A null text is returned as is; once maxRec reaches zero a warning is logged and the text is
	 * returned without further substitution.
	 */
	public static String replaceTokens(String text, Map<String, String> tokenMap, String tokenPrefix, String tokenPostfix, int maxRec) {
		if (text == null) {
			return text;
		}
		if (maxRec <= 0) {
			logger.log(Level.WARNING, "Max recursion limit reached");
			return text;
		}
		int tokenStartIdx = text.indexOf(tokenPrefix);
		if (tokenStartIdx < 0) {
			return text;
		}
		// An empty token such as ${} is left in place; the text after it is expanded at the same
		// depth, then the whole result is processed again one level deeper.
		if (text.substring(tokenStartIdx + tokenPrefix.length()).startsWith(tokenPostfix)) {
			// ${}
			text = text.substring(0, tokenStartIdx + tokenPrefix.length())
				+ replaceTokens(text.substring(tokenStartIdx + tokenPrefix.length() + tokenPostfix.length()), tokenMap, tokenPrefix, tokenPostfix, maxRec);
			text = replaceTokens(text, tokenMap, tokenPrefix, tokenPostfix, maxRec - 1);  // process again
			return text;
		}
		int tokenEndIdx = text.indexOf(tokenPostfix, tokenStartIdx + tokenPrefix.length());
		// No postfix follows anywhere, so no later token can be complete either; the prefix is
		// kept and the remainder is scanned the same way.
		if (tokenEndIdx < 0) {
			// unterminated token
			text = text.substring(0, tokenStartIdx + tokenPrefix.length())
				+ replaceTokens(text.substring(tokenStartIdx + tokenPrefix.length()), tokenMap, tokenPrefix, tokenPostfix, maxRec);
			return text;
		}
		// The name runs to the first postfix, so nesting is not recognised: "${a${b}}" yields the
		// name "a${b".
		String tokenName = text.substring(tokenStartIdx + tokenPrefix.length(), tokenEndIdx);

		String textBefore = text.substring(0, tokenStartIdx);
		String textAfter = text.substring(tokenEndIdx + tokenPostfix.length());

		String tokenVal = tokenMap.get(tokenName);
		if (tokenVal == null) {
			// A name absent from the map is written back exactly as it appeared.
			tokenVal = tokenPrefix + tokenName + tokenPostfix;
		}
		// Rescanning from the start expands tokens inside substituted values: with a -> "${b}" and
		// b -> "B", "before${a}after" becomes "before${b}after", then "beforeBafter".
		return replaceTokens(textBefore + tokenVal + textAfter, tokenMap, tokenPrefix, tokenPostfix, maxRec - 1);
	}

	/**
	 * Like String.split but doesn't remove separator at the end of the string
	 */
	public static List<String> split(String text, String separator, String escapeStr) {
		// An empty text yields an empty list rather than a list with one empty element.
		if (text.length() == 0) {
			return Collections.emptyList();
		}
		// Pattern.quote makes the separator literal; String.split drops trailing empty fields, so
		// "a/b/" gives [a, b] here.
		String[] ss = text.split(Pattern.quote(separator));
		List<String> result = new ArrayList<String>();
		for (String s: ss) {
			result.add(s);
		}
		// One empty field is put back for a trailing separator: "a//" gives [a, ""]; a text
		// consisting of the separator alone gains nothing.
		if (text.length() > separator.length() && text.endsWith(separator)) {
			result.add("");
		}
		// A field ending in the escape is joined to the next one with the separator, and i stays
		// put so chained escapes keep merging: "/ab/c\/e/d/" gives ["", ab, c/e, d, ""].
		for (int i = 0; i < result.size();) {
			String s = result.get(i);
			if (s.endsWith(escapeStr) && i + 1 < result.size()) {
				// s.length() - 1 removes one character, matching a one-character escape such as
				// the backslash used by testSplit.
				result.set(i, s.substring(0, s.length() - 1) + separator + result.get(i + 1));
				result.remove(i + 1);
			} else {
				i++;
			}
		}
		return result;
	}

	/**
	 * Quotes the string and lists each char's code in hex, e.g. "ab" gives 'ab' (0x61, 0x62).
	 */
	public static String getStringInfo(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append("'" + s + "' (");
		for (int i = 0; i < s.length(); i++) {
			if (i != 0) {
				sb.append(", ");
			}
			char c = s.charAt(i);
			sb.append("0x" + Integer.toHexString(c));
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Uses Character.isWhitespace: "  abc  " becomes "abc  ".
	 */
	public static String trimLeft(String s) {
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return s.substring(i);
	}

	/**
	 * Mirror of trimLeft: "  abc  " becomes "  abc".
	 */
	public static String trimRight(String s) {
		int i = s.length();
		while (i - 1 >= 0 && Character.isWhitespace(s.charAt(i - 1))) {
			i--;
		}
		return s.substring(0, i);
	}

	/**
	 * Splits on runs of whitespace and counts only parts holding at least one letter or digit, so
	 * "a - b" counts 2.
	 */
	public static int countWords(String text) {
		if (text == null) {
			return 0;
		}
		String trimmedText = text.trim();
		if (trimmedText.isEmpty()) {
			return 0;
		}
		int count = 0;
		for (String textPart: trimmedText.split("\\s+")) {
			if (isWord(textPart)) {
				count++;
			}
		}
		return count;
	}

	public static boolean isWord(String text) {
		return isWord(text, 0, text.length());
	}

	/**
	 * True as soon as any char in [start, end) is a letter or digit; an empty range is false.
	 */
	private static boolean isWord(String text, int start, int end) {
		for (int i = start; i < end; i++) {
			if (Character.isLetterOrDigit(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints sample results for token replacement, split and trimming to standard error.
	 */
	public static void main(String[] args) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "${b}");
		map.put("b", "B");

		String test1 = "before${a}after ${} abc ${ abcd ${";
		System.err.println(test1 + " -> " + replaceTokens(test1, map, "${", "}"));

		testSplit("/ab/c\\/e/d/");
		testSplit("a/b");
		testSplit("");

		testTrim("abc");
		testTrim("  abc");
		testTrim("abc  ");
		testTrim("  abc  ");
	}

	private static void testSplit(String text) {
		List<String> s = split(text, "/", "\\");
		System.err.println(text + " -> " + s + " (" + s.size() + " items)");
	}

	private static void testTrim(String text) {
		testTrimLeft(text);
		testTrimRight(text);
	}

	private static void testTrimLeft(String text) {
		System.err.println("trimLeft: '" + text + "' -> '" + trimLeft(text) + "'");
	}

	private static void testTrimRight(String text) {
		System.err.println("trimRight: '" + text + "' -> '" + trimRight(text) + "'");
	}

	/**
	 * A miss returns the text length instead of -1, e.g. ("abc", "x", 0) gives 3, so the result
	 * can serve directly as a substring end.
	 */
	public static int indexOfOrEnd(String text, String searchText, int startIdx) {
		int idx = text.indexOf(searchText, startIdx);
		if (idx >= 0) {
			return idx;
		}
		return text.length();
	}

	public static String stripPrefix(String prefix, String text) {
		// A null prefix or null text leaves the text unchanged.
		if (text == null || prefix == null) {
			return text;
		}
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		} else {
			return text;
		}
	}

	/**
	 * Zero or a negative count gives an empty string.
	 */
	public static String blanks(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

}
