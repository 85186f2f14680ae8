/*
 * The default locale is read once, when the object is built, and both getters answer from that
 * snapshot.
 */
import java.util.Locale;

/*
 * Reports the language and country of the default locale.
 *
 */

class spyjdk11 extends spyjdk10
{
   private Locale clientLocale = Locale.getDefault();

   public spyjdk11()
   {
   }

   public String getLanguage()
   {
      return clientLocale.getLanguage();
   }

   public String getCountry()
   {
      return clientLocale.getCountry();
   }
}
