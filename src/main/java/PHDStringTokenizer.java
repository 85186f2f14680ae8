/*
 * Splits a string at any of a set of delimiter characters, consuming exactly one delimiter between
 * tokens, so consecutive delimiters produce empty tokens. With comma delimiters, a,,b gives a, an
 * empty token and b, while a trailing comma yields nothing more. The skipped flag records whether
 * the delimiter after the last token has been consumed, so hasMoreTokens and nextToken can both
 * call skipDelimiter without consuming twice.
 */
import java.util.NoSuchElementException;

public class PHDStringTokenizer  {
	
	/******************************************************************
	**********                        Version                   *******/
	private static String _Version = "1.1";
	
	/**
		Returns the version of this class
	**/
	public static String Version()
	{
		return _Version;
	}
	
	/******************************************************************
	**********                  Public Methods                  *******/
	 public
	 String nextToken()
	 {
	  // Throws NoSuchElementException at the end of the string and never returns null.
	  skipDelimiter();
	  if(currentPosition>=maxPosition)
	   throw new NoSuchElementException();
	  int start=currentPosition;

	  while(currentPosition<maxPosition && 
		    delimiters.indexOf(str.charAt(currentPosition))<0)
	   currentPosition++;
	  skipped = false;

	  String token=str.substring(start,currentPosition);
	  if (alwaysTrim)
		token = token.trim();
	  return token;
	 }
	
	 public
	 PHDStringTokenizer(String s)
	 { this(s," \t\n\r",false); }
	
	 public
	 PHDStringTokenizer(String s,String c)
	 { this(s,c,false); }

   // The alwaysTrim parameter is an extension for this implementation
	 public
	 PHDStringTokenizer(String p_str,String p_delim,boolean p_alwaysTrim)
	 { str=p_str;
	   delimiters=p_delim;
	   alwaysTrim = p_alwaysTrim;
	   currentPosition=0;
	   maxPosition=str.length();
	   // True at the start, so a leading delimiter yields an empty first token.
	   skipped=true;
	  }
	 
	 
	 public
	 boolean hasMoreTokens()
	 { skipDelimiter();
	   if(currentPosition>=maxPosition)
		return false;
	   else return true;
	  }
	 
	 
	private void skipDelimiter()
	{ if (!skipped)
		if(currentPosition<maxPosition)
			if(delimiters.indexOf(str.charAt(currentPosition))>=0)
			{currentPosition++; skipped=true;}
	}

	
	/******************************************************************
	**********                       Private                    *******/
	private int currentPosition;
	private int maxPosition;
	private String str;
	private String delimiters;
	private boolean skipped;
	private boolean alwaysTrim;

}
