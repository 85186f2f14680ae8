/*
 * Loads word-expansion rules from a file and uses them to fill a SearchItem's word list with
 * variants of a search word. ReadRules must run first, because it stores spycd, resets the static
 * rules Vector and sets numRules. MakeLineIntoRule takes the first two non-empty lines as
 * languageCountry and description, and ProcessLine turns each later line into a stem, synonym or
 * spelling Rule. AddWordAndProcessRules adds each new word once and recursively applies every rule
 * to it.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

class Rule {
	
	static final int RULE_STEM = 1;
	static final int RULE_SYNONYM = 2;
	static final int RULE_SPELLING = 3;
	
	int type;
	/**
	 * A stem rule keeps the suffix to match in element 0 and replacement suffixes after it, all
	 * without '*'. A spelling rule maps element 0 to element 1, and a synonym rule lists
	 * equivalent lowercase words.
	 */
	Vector tokens;
	int numTokens;
	
	static Vector rules;
	/**
	 * Set only when ReadRules completes; AddWordAndProcessRules loops up to this count.
	 */
	static int numRules;
	static String languageCountry;
	static String description;
	
	private static SpyCD spycd;
    
    /* class Rule */
    Rule( int type, Vector tokens ) {
    	this.type = type;
    	this.tokens = tokens;
    	numTokens = this.tokens.size();
    }
    
    static void ProcessRulesForSearchItem(SearchItem si, String word) {
    	String str = CharSet.ToUnicodeLowerCase(word);
		si.words.removeAllElements();
		AddWordAndProcessRules(si, str, true);	// this does the real work
    }
    
    private void AddStems( SearchItem si, String str, boolean processRules ) {
    	AddStems( si, str, processRules, (char)0 );
    }
    
    private void AddStems( SearchItem si, String str, boolean processRules, char suffix ) {
    	// A one-character base gets no stems, so a '#' or '$' rule never expands a two-letter
    	// word.
    	if( str.length() == 1 )
	    	return;			// if str is only 1 character
    	for( int i = 1; i < numTokens; i++ ) {
    		String suffixToken = (String) tokens.elementAt(i);
    		char c;
	    	// A replacement starting with '#' or '$' has that marker replaced by the stripped
	    	// final letter, so with base "mak" and suffix 'e' the token "$r" yields "maker".
	    	if( suffixToken.length() > 1 && suffix != 0 ) {
	    		c = suffixToken.charAt(0);
	    		if( c == '#' || c == '$' )
	    			suffixToken = suffix + suffixToken.substring(1);
	    	}
    		AddWordAndProcessRules( si, str+suffixToken, processRules );
    	}
    }

    static void AddWordAndProcessRules( SearchItem si, String str, boolean processRules ) {
	char c;
	int wordLength;
	if( (wordLength = str.length()) == 0 )
            return;
	// The duplicate check also ends recursion: synonyms a and b each find the other already
	// listed.
	for( int i = 0; i < si.words.size(); i++ ) 
            if( str.equals( ((SearchWord)si.words.elementAt(i)).word ) )
        	return;			// word is already here, so we're done..
	SearchWord sw = new SearchWord( str );
	if( sw == null ) {
	    spycd.ReportError( SpyCD.NO_MEMORY );
	    return;
	} else
	    si.words.addElement( sw );
	if( !processRules )
	    return;
        c = str.charAt( wordLength-1 );
        for( int i = 0; i < Rule.numRules; i++ ) {
            Rule rule = (Rule) rules.elementAt(i);
            switch( rule.type ) {
            case Rule.RULE_STEM:
        	if( rule.numTokens < 2 )
        	    break;
        	String suffix = (String) rule.tokens.elementAt(0);
        	int length = suffix.length();
        	// An empty match suffix appends every replacement to the whole word, and stems made
        	// this way are not expanded further.
        	if( length == 0 )
		    rule.AddStems( si, str, false );	// always add all stems. There is no associated suffix in the search word
		else {
		    char x = suffix.charAt(0);
		    if( x == '#' ) {
			if( length == 1 && CharSet.IsConsonant(c) )
			    rule.AddStems( si, str.substring(0,wordLength-1), false, c );
		    } else if( x == '$' ) {
			if( length == 1 && CharSet.IsVowel(c) )
			    rule.AddStems( si, str.substring(0,wordLength-1), false, c );
		    } else if( str.endsWith( suffix ) )
			rule.AddStems( si, str.substring(0, wordLength-suffix.length()), true );
		}
        	break;

            case Rule.RULE_SYNONYM:	
		// Any token equal to str adds every other token in the rule and expands it.
		for( int j = 0; j < rule.numTokens; j++ ) {	// first pass
		    if( ((String)rule.tokens.elementAt(j)).equals( str ) ) {
			for( int k = 0; k < rule.numTokens; k++ ) {	// second pass: k != j
			    if( k != j ) 
				AddWordAndProcessRules( si, (String)rule.tokens.elementAt(k), true );     // check for word rules (e.g. "modem" => "modems")
			}
		    }
		}
        	break;

            case Rule.RULE_SPELLING:
        	if( rule.numTokens >= 2 && ((String) rule.tokens.elementAt(0)).equals( str ) ) 
                    AddWordAndProcessRules( si, (String)rule.tokens.elementAt(1), true );
        	break;
            }
        }
        return;			// just for clarity
    }
    
    static void ReadRules( SpyCD spycd, String fname ) {
    	Rule.spycd = spycd;
        rules = new Vector();
        String line;
    	languageCountry = null;
    	description = null;
        try {
            URL url = new URL( spycd.getDocumentBase(), fname.trim() );
            InputStream is = url.openStream();
            DataInputStream dis = new DataInputStream( is );
            if( (line = dis.readLine()) != null ) {
                line = line.trim();
                // The first line picks the format: "1" means text lines, and "2" means strings
                // read by RandomFile.ReadString until EOFException. Any other value loads no
                // rules.
                if( line.equals( "1" ) ) {
                    while( (line = dis.readLine()) != null ) 
                        MakeLineIntoRule( line );
                } else if( line.equals( "2" ) ) {
                    try {
                    	while( true ) 
                            MakeLineIntoRule( RandomFile.ReadString( is, true ) );
                        } catch( EOFException e ) {
                    }
                }
            }
            is.close();
            numRules = Rule.rules.size();
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean ProcessLine( String line ) {
    	int stem = 0;
    	String delim;
    	
    	// Any '*' makes a stem rule and any '>' makes a spelling rule. A line with both is
    	// rejected, and other lines are split on commas.
    	if( line.indexOf('*') != -1 )
	    stem = 1;
    	int type = stem != 0 ? Rule.RULE_STEM : Rule.RULE_SYNONYM;
    	if( line.indexOf('>') != -1 ) {
	    if( stem != 0 )
		return false;
	    delim = ">";
	    type = Rule.RULE_SPELLING;
    	} else 
	    delim = ",";
    	Vector tokens = new Vector();
	    if( tokens == null )
		return false;
        PHDStringTokenizer parser = new PHDStringTokenizer( line, delim, true );
	    	if( parser == null )
		    return false;
        while( parser.hasMoreTokens() ) {
            String token = parser.nextToken();
            if( token == null )
                break;
            if( token.length() == 0 )
		continue;
            if( stem != 0 ) {
            	// Each stem token must start with its only '*'. One bad token rejects the whole
            	// line, and stem tokens keep their case.
            	if( token.charAt(0) == '*' && token.indexOf('*',1) == -1 )
		    tokens.addElement( token.substring(1) );
            	else
		    return false;
            } else
		tokens.addElement( CharSet.ToUnicodeLowerCase( token ));
        }
        // A line with no non-empty tokens adds nothing but still counts as valid.
        if( tokens.size() > 0 ) {
            Rule nr = new Rule( type, tokens );
            Rule.rules.addElement( nr );
        }
        return true;
    }

    private static void MakeLineIntoRule( String line ) {
        if( line.length() == 0 ) {
	    return;
        } else if( languageCountry == null ) {
    	    languageCountry = line;
    	    return;
        } else if( description == null ) {
    	    description = line;
    	    return;
        }
    	
    	if( !ProcessLine( line ) )
            System.err.println( "Bad rule/No memory: " + line );
    }
}
