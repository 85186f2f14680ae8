/**
 * One element of a parsed wildcard pattern: '*', '?', or a literal run whose length is cached in
 * strlen.
 */
final class WildSearchItem
{
    public boolean asterisk;
    public boolean onechar;
    public String str;
    public int strlen;

    public WildSearchItem (boolean _asterisk, boolean _onechar, String _str)
    {
        asterisk = _asterisk;
        onechar = _onechar;
        str = _str;
        if (str != null) strlen = str.length();
    }
}
