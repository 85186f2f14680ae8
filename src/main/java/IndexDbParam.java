/*
 * Reads database descriptions from numbered applet parameters index1, index2 and so on, and picks
 * the one to use. Each value is a comma-separated list of index URL, language page URL, base path
 * and locale code. getIndexParameter turns one value into an entry using PHDStringTokenizer and
 * getNextIndexToken. LoadIndexParameters collects all entries into the applet's IndexParams list
 * and chooses one by the browser's language and country.
 */
import java.applet.Applet;
import java.util.NoSuchElementException;
import java.util.Vector;

final class IndexDbParam
{
   String URLNoExt;          // URL of this index minus the .his extension
   boolean Available = true; // True if the database associated with this index is available
   String Description; // For information purposes
   String CreationDate; // For information purposes
   String LanguageURL;       // URL of main html for this language
   String LanguageName;      // language name or country name + language name
   String LanguageNameInEnglish; // language name in English
   String BaseUrl0;
   String LocaleLanguage;    // Locale language code
   String LocaleCountry;     // Locale country code

   // Get the next string index{num}==string
   // If the parameter is not present, a NoSuchElementException is thrown
   // Empty content returns null for no index.
   // Returns null if there is a problem
   static final IndexDbParam getIndexParameter (Applet applet, int num) throws NoSuchElementException
   {
   IndexDbParam param;
   int len;
   String url, subUrl, str;
   int pos;

      // Numbering must be contiguous: the first missing parameter ends the list, while an empty
      // one yields null and the caller moves on.
      str = PHDUtils.getCStringParameter (applet, "index" + num, null);
      if (str == null)
         throw new NoSuchElementException();  // Done

      str = str.trim();
      len = str.length();
      if (len == 0)
         return null;  // parsed OK but no index found

      // Tokens are trimmed and one comma is consumed per token, so an empty field as in url,,base
      // yields an empty token that getNextIndexToken turns into null.
      PHDStringTokenizer pst = new PHDStringTokenizer (str, ",", true);

      url = pst.nextToken();
      if (url == null)
         return null;

      len = url.length();
      if (len == 0)
         return null;   // parsed, but no data

      // For example db/main.his becomes db/main.
      if ((len > 4) && (url.substring(len-4).equals(".his")))
         // Strip off .his just in case incorrectly there
         url = url.substring(0, len-4);

      param = new IndexDbParam();
      if (param == null)
         return null;

      param.URLNoExt = url;

      // Update the base URL to include the passed in sub path if any
      subUrl = "";
      // The base path defaults to the URL's directory, up to and including its last slash. A
      // relative third field is appended, so db/main with docs/ gives db/docs/; an absolute one
      // replaces it.
      pos = url.lastIndexOf ('/');
      if (pos != -1)
         subUrl = url.substring(0, pos+1);

      param.LanguageURL = getNextIndexToken (pst);

      str = getNextIndexToken (pst);
      if (str != null)
      {
         if (SpyCD.isAbsoluteURL (str))
            subUrl = str;
         else
            subUrl += str;
      }
      param.BaseUrl0 = subUrl;

      str = getNextIndexToken (pst);
      // No locale field means English with an empty country.
      if (str == null)
      {
         param.LocaleLanguage = "en";
         param.LocaleCountry = "";
         param.LanguageName = "English";
         param.LanguageNameInEnglish = param.LanguageName;
      }
      else
      {
         // A code such as enGB splits into language en and country GB, and the joined code enGB
         // becomes the language name; the token needs at least two characters.
         param.LocaleLanguage = str.substring(0,2).toLowerCase();
         param.LocaleCountry = str.substring(2).toUpperCase();
         param.LanguageName = param.LocaleLanguage + param.LocaleCountry; // Default
         param.LanguageNameInEnglish = null;
      }

      return param;
   }

   // Get the next token and error check
   // Returns null for empty or missing token
   private static final String getNextIndexToken (PHDStringTokenizer pst)
   {
   String str;

      if (!pst.hasMoreTokens())
         return null;
      str = pst.nextToken();
      if (str.length() == 0)
         return null;
      return str;
   }

   // Loads the index parameters into the applet's index list
   final static IndexDbParam LoadIndexParameters (SpyCD applet, String language, String country)
   {
   // Both language and country must be non-null; an empty country restricts matching to language
   // alone.
   IndexDbParam par, closestPar = null;
   int num;
   boolean found = false, useCountry;

      // Init the list of database and associated values
      useCountry = country.length() > 0;
      applet.IndexParams = new Vector();
      if (applet.IndexParams == null)
         return null;

      // The first entry matching both language and country wins. Failing that, the first entry
      // with a matching language is chosen, and failing that, the first entry of the list.
      for (num=1; true; num++)
      {
         // This is complex.
         // We have parameters language and country likely as passed in from the users browser defaults
         // We have n parameters index1, index2 etc containing information on each database
         // We want to find the user selected database, or automatically select one matching what they have
         // set on their browser or failing that, the first in the list.

         try
         {
            par = IndexDbParam.getIndexParameter (applet, num);
         }
         catch (NoSuchElementException nsee)
         {
            break; // Done to end of list
         }

         if (par != null)
         {
            // Every non-empty entry is listed, whether or not it is chosen.
            applet.IndexParams.addElement (par);
            if (!found)
            {
               if (language.equals(par.LocaleLanguage))
               {
                  if ((useCountry) && (country.equals(par.LocaleCountry)))
                  {
                     // Local and country match. Great.
                     closestPar = par;
                     found = true;
                  }
                  else if (closestPar == null)
                     // Might be first we hit with a matching language
                     closestPar = par;
               }
            }
         }
      } // For all db in parameter list


      // Zero index parameters
      if (applet.IndexParams.size() == 0)
         return null;

      if (closestPar != null)
         return closestPar;  // Preferred user default

      return ((IndexDbParam) applet.IndexParams.elementAt(0));  // Just the first one in a list
   }
}
