/*
 * Fallback that reports no locale information; spyjdk11 overrides it.
 *
 */

class spyjdk10
{
   /**
    * Null means the language is unknown, and getCountry returns null likewise.
    */
   public String getLanguage()
   {
      return null;
   }

   public String getCountry()
   {
      return null;
   }
}
