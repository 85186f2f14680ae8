/*
 * Character classes for the query parser, the rules and the highlighter. Lower-casing goes char by
 * char, so a word keeps its length whatever the default locale; MapUnicodeChar folds typographic
 * quotes, dashes and the no-break space to their ISO-8859-1 forms.
 */
final class CharSet
	{
	// a, e, i, o, u and their accented Latin-1 forms, lower case
	private static final String VOWELS = "aeiou\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5" +
		"\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8" +
		"\u00f9\u00fa\u00fb\u00fc";

	static char ToUnicodeLowerCaseCh(char c)
		{
		return Character.toLowerCase(c);
		}

	static String ToUnicodeLowerCase(String str)
		{
		char buf[] = str.toCharArray();
		for (int i = 0; i < buf.length; i++)
			buf[i] = ToUnicodeLowerCaseCh(buf[i]);
		return new String(buf);
		}

	static boolean WordHasSomeCapitals(String str)
		{
		for (int i = 0; i < str.length(); i++)
			if (Character.isUpperCase(str.charAt(i)))
				return true;
		return false;
		}

	static char MapUnicodeChar(char c)
		{
		switch (c)
			{
			case '\u2018': case '\u2019': case '\u201a': case '\u2032':
				return '\'';
			case '\u201c': case '\u201d': case '\u201e': case '\u2033':
				return '"';
			case '\u2013': case '\u2014':
				return '-';
			case '\u00a0':
				return ' ';
			}
		return c;
		}

	static boolean IsUnicodeSeparator(char c)
		{
		return !Character.isLetterOrDigit(c);
		}

	// false for Thai, Lao and the scripts from U+2E80 up, which are written without spaces
	static boolean IsUnicodeCharLatin(char c)
		{
		return c < '\u2e80' && (c < '\u0e00' || c > '\u0eff');
		}

	static boolean IsVowel(char c)
		{
		return VOWELS.indexOf(Character.toLowerCase(c)) != -1;
		}

	static boolean IsConsonant(char c)
		{
		return Character.isLetter(c) && !IsVowel(c);
		}
	}
