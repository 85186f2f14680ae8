/*
 * Inserts highlight markup and optional anchor navigation links around the words of an HTML string
 * that match a tree of search items. DoHighlight sizes the tree with SetWordRanges, copies the
 * input into an output buffer and runs ScanForWords, which splits the text into words, skips tag
 * contents and hands each finished word to ProcessWord. A match goes to HighlightWord, which keeps
 * one pending output range and merges neighbouring matches into it. Only when a later match cannot
 * join is the pending range written, by ActuallyHighlightWord through InsertHTML, and that
 * insertion shifts every later position. The last pending range is written after the scan.
 */
import java.util.Vector;

// Internal class to find, prioritize and insert highlighted ranges
class Highlight
{

   private String HilightPre = "<SPAN STYLE='background: yellow;'><FONT COLOR=red><B>";
   /**
    * Cached length of HilightPre, set in the constructor after any replacement; used to place the
    * closing markup once the opening markup has been inserted.
    */
   private int HilightPreLen;
   private String HilightPost = "</B></FONT></SPAN>";
   private int HilightPostLen;
   private String NavBack = "<B>&lt;</B>";  // Back navigation link html
   private String NavNext = "<B>&gt;</B>";  // Next navigation link html
   private String AnchorName = "spyanchor";
   private String AnchorNavPreStart = "<A HREF='#";
   private String AnchorHerePreStart = "<A NAME='";
   private String AnchorPreEnd = "'>";
   private String AnchorPost = "</A>";

   private Vector words;         // Top level of search item expression
   private boolean navigate;     // Include navigation links
   private boolean findBody;     // Look for '<body' tag in input doc

   /**
    * Reset to the empty string at the start of each DoHighlight, so it stays empty when nothing is
    * highlighted.
    */
   private String RememberedFirstAnchorName = "";  // Name of first highlighted anchor
   private String RememberedFirstFoundWord;        // Remember first word found

   private boolean foundBody;    // Current findBody in doc state
   private boolean IgnoreText;   // Ignore text inside tags such as <script>

   /**
    * Root node whose expression is replaced by the caller's vector on each DoHighlight call; its
    * operation is forced to 0x40 so SetWordRanges and MatchesWord descend into that vector.
    */
   private SearchItem siWords = new SearchItem (null);  // Super top level search expression to highlight

   private char[]     htmlIn;        // Input doc chars
   private int        htmlInLen;     // Input document length
   private StringBuffer
                      htmlOut;       // Where to put the output with highlight stuff added
   private int        outLen;        // Output length, inclusive of highlight stuff
   private int        outMaxLen;     // Length possible before needing to reallocate more space
   /**
    * InsertHTML adds each insertion's length, so positions recorded for the word being scanned
    * stay valid after earlier ranges get their markup.
    */
   private int        outPos;        // The output, same as current input document position if only
                                     //       we were adding the text as we went along
   private int        wordStartPos;  // Start position in output of current word
   /**
    * Exclusive: one past the last character appended to currentWord.
    */
   private int        wordEndPos;    // End position in output of current word

   private int        adjStartPos;         // Start position in output of current adjacent word set
   private int        adjEndPos;           // End position in output of current adjacent word set
   /**
    * Holds the position the next sequence word must carry; reset to 0 whenever a sequence
    * completes or breaks.
    */
   private int        adjWordNo;           // Current ajacent word number in expression, 0 if not adjacent
   private Vector     adjParentExpr;       // Current adjacent parent expression

   /**
    * Together with hiliteEndPos this is the pending range: it is held back so later matches can
    * extend it, and written only when a match cannot join it or the scan ends.
    */
   private int        hiliteStartPos;      // Start position in output of current adjacent word set
                                           // currently considered for highlighting
   private int        hiliteEndPos;        // End position
   /**
    * Also numbers the anchors, so with the default prefix they run spyanchor0, spyanchor1 and so
    * on.
    */
   private int        highlightedCount;    // Number of words highlighted so far

   /**
    * Cleared by each match and set by a non-matching word or a forced break; while it is clear, a
    * new plain match extends the pending range instead of starting another.
    */
   private boolean    FoundNonMatcher;     // FoundNonMatching item since last matching item
   private boolean    FoundFirstHighlight; // Found first word to potentially highlight

   // The current word being scanned
   private StringBuffer currentWord = new StringBuffer();

   // Processes a word (or non latin character) - so adds a highlight range
   // if it is in the words expression tree.
   private void ProcessWord (boolean forceNoWord)
   {
   SearchItem si;
      // Inside script, style, applet or nospy div content the word is dropped, and the next word
      // starts after the current character.
      if (IgnoreText)
      {
         currentWord.setLength(0);
         wordStartPos = outPos+1;
         return;
      }

      // An empty word, as after two separators in a row, changes nothing here, so matches
      // separated only by spaces stay joinable. When body search is on, no matching is done before
      // the body tag is seen.
      if ((currentWord.length() > 0) && ((!findBody) || (foundBody)))
      {
         // The returned word-list item tells HighlightWord whether the word belongs to an
         // operation 3 sequence.
         si = MatchesWord (currentWord.toString(), null, siWords);
         if (si != null)
         {
            if (RememberedFirstFoundWord == null)
               RememberedFirstFoundWord = currentWord.toString();
            HighlightWord (si, wordStartPos, (wordEndPos));
         }
         else
            FoundNonMatcher = true;
      }
      currentWord.setLength(0);
      // Table cell and heading tags pass true, so a highlight never merges across them even when
      // no word was being built.
      if (forceNoWord)
         FoundNonMatcher = true;
      // Called while outPos points at the separator, so the next word starts one character later.
      wordStartPos = outPos+1;
   }

   //  Actually put in the highlight markup
   //  Returns the number of characters inserted before the end of the range
   private int ActuallyHighlightWord (int startPos, int endPos, boolean nextOne)
   {
   // Inserts an optional back link and a named anchor at the front of the range, then the opening
   // markup, and after the range the closing markup and an optional next link. Every insertion
   // lands before or at the end of the range, so the returned total is how far any later output
   // position moves. Example: navigate off, a non-first range 10 to 15, a 3-character opening and
   // a 4-character closing. The opening goes at 10, the word moves to 13 to 18, the closing goes
   // at 18, and 7 is returned.
   int delta, startAdj;
   int thisPos, nextPos;
   int prevHighlightCount, nextHighlightCount;
   String anchorLink;

      delta = startAdj = 0;
      // Without navigation only the first highlight gets an anchor, which highlightAnchor reports
      // as the jump target.
      if ((navigate) || (highlightedCount == 0))
      {
         // The back link points at the previous anchor and precedes this range's own anchor, so
         // both range ends shift by its length.
         if (highlightedCount > 0)
         {
            // Back link to last anchor
            prevHighlightCount = highlightedCount - 1;
            anchorLink = AnchorNavPreStart + AnchorName + (prevHighlightCount)
                              + AnchorPreEnd + NavBack + AnchorPost;
            delta = anchorLink.length();
            InsertHTML (startPos, anchorLink, delta);
            startPos += delta;
            endPos += delta;
            startAdj += delta;
         }

         if (highlightedCount == 0)
            RememberedFirstAnchorName = AnchorName + highlightedCount;

         anchorLink = AnchorHerePreStart + AnchorName + (highlightedCount) + AnchorPreEnd
                      + AnchorPost;
         delta = anchorLink.length();
         InsertHTML (startPos, anchorLink, delta);
         startPos += delta;
         endPos += delta;
         startAdj += delta;
      }


      InsertHTML (startPos, HilightPre, HilightPreLen);
      // endPos is exclusive and now sits after the opening markup, hence the added length.
      thisPos = endPos + HilightPreLen;
      startAdj += HilightPreLen;

      InsertHTML (thisPos, HilightPost, HilightPostLen);
      thisPos += HilightPostLen;
      startAdj += HilightPostLen;

      // DoHighlight passes false for the final range, so no next link points at an anchor that is
      // never created.
      if ((navigate) && (nextOne))
      {
         nextPos = thisPos;
         nextHighlightCount = highlightedCount + 1;
         anchorLink = AnchorNavPreStart + AnchorName + (nextHighlightCount) + AnchorPreEnd
                        + NavNext + AnchorPost;
         delta = anchorLink.length();
         InsertHTML (nextPos, anchorLink, delta);
         startAdj += delta;
      }

      highlightedCount++;
      return startAdj;
   }

   // Get the minimum and maximum word length, ignoring or representing case
   // so we dont look at words that will not match
   // expressions. Recursive.
   private void SetWordRanges (SearchItem parent)
   {
   // Walks the tree depth first; a node with bit 0x40 set is a subexpression, any other is a word
   // list. Lists that do not match case have their stored words lowercased in place, which
   // MatchesWord relies on. Each node gets the shortest and longest word length below it; for
   // example a list of cat and horse gets 3 and 5. An empty word list reports 0 as its minimum,
   // and DoHighlight takes a root minimum of 0 as nothing to highlight.
   int i, j, noItems, noWords;
   int wordLen, wordMin, wordMax;
   SearchItem si;
   SearchWord siWord;
   String siString;

      wordMin = wordMax = 0;
      noItems = parent.expression.size();
      for (i=0; i<noItems; i++)
      {
         si = (SearchItem) parent.expression.elementAt(i);
         if ((si.operation & SearchItem.OPERATION_EXPRESSION) == 0)
         {
            // This is a word list
            si.wordLenMin = 0;
            si.wordLenMax = 0;
            noWords = si.words.size();
            for (j=0; j<noWords; j++)
            {
               siWord = (SearchWord) si.words.elementAt(j);
               siString = siWord.word;
               if (!si.matchCase)
               {
                  siWord.word = CharSet.ToUnicodeLowerCase (siString);
                  siString = siWord.word;
               }
               wordLen = siString.length();
               if (wordLen > si.wordLenMax)
                  si.wordLenMax = wordLen;
               if ((si.wordLenMin == 0) || (wordLen < si.wordLenMin))
                  si.wordLenMin = wordLen;
            }
         }
         else
            SetWordRanges (si);

         if (si.wordLenMax > wordMax)
            wordMax = si.wordLenMax;
         if ((wordMin == 0) || (si.wordLenMin < wordMin))
            wordMin = si.wordLenMin;
      }

      parent.wordLenMin = wordMin;
      parent.wordLenMax = wordMax;
   }

   // Process HTML tags including knowing if we need to ignore the text
   // that follows it
   private boolean ProcessTag (String tag, Vector attribs)
   {
   // Tag names arrive lowercased, with a leading slash for closing tags. Attributes arrive as
   // name=value strings with quotes removed and are lowercased here before comparing. Returning
   // false aborts the whole scan.
   String attrib, attrib2;
   int noItems, i;
   int contentTypeFound;
   String contentFound;

      noItems = attribs.size();
      // These tags end the word being built, so text on either side does not run together.
      if ((tag.equals ("br")) || (tag.equals ("p")) || (tag.equals ("hr"))
            || (tag.equals ("wbr")))
         ProcessWord (false);
      else if ((tag.equals ("td")) || (tag.equals ("/td"))
               || (tag.equals ("h1")) || (tag.equals ("h2")) || (tag.equals ("h3"))
               || (tag.equals ("h4")) || (tag.equals ("h5")) || (tag.equals ("h6"))
               || (tag.equals ("/h1")) || (tag.equals ("/h2")) || (tag.equals ("/h3"))
               || (tag.equals ("/h4")) || (tag.equals ("/h5")) || (tag.equals ("/h6")))

      {
         ProcessWord (true);
      }
      else if (tag.equals ("div"))
      {
         // Only the nospy class turns ignoring on; an ordinary div leaves the flag alone. No
         // nesting depth is kept: any closing div, applet, script or style tag clears the flag.
         for (i=0; i<noItems; i++)
         {
            attrib = (String) attribs.elementAt(i);
            attrib2 = CharSet.ToUnicodeLowerCase (attrib);
            if (attrib2.equals ("class=nospy"))
               IgnoreText = true;
         }
      }
      else if ((tag.equals ("applet")) || (tag.equals ("script")) || (tag.equals ("style")))
         IgnoreText = true;
      else if ((tag.equals ("/div")) || (tag.equals ("/applet")) || (tag.equals ("/script"))
               || (tag.equals ("/style")))
         IgnoreText = false;
      else
      {
         if ((findBody) && (tag.equals ("body")))
            foundBody = true;
         else if ((findBody) && (!foundBody) && (tag.equals ("meta")))
         {
            // Before the body, a meta tag declaring a content type aborts the scan unless its
            // content names windows-1252 or iso-8859-1. The value was collected with its inner
            // spaces, as in content=text/html; charset=iso-8859-1.
            contentTypeFound = 0;
            contentFound = null;
            for (i=0; i<noItems; i++)
            {
               attrib = (String) attribs.elementAt(i);
               attrib2 = CharSet.ToUnicodeLowerCase (attrib);
               if (attrib2.equals ("http-equiv=content-type"))
                  contentTypeFound = 1;
               else if (attrib2.startsWith ("content="))
                  contentFound = attrib2;
            }
            if ((contentTypeFound != 0) &&

                ((contentFound == null) ||
                 ((!contentFound.equals ("content=text/html; charset=windows-1252")) &&
                  (!contentFound.equals ("content=text/html; charset=iso-8859-1")))))
               return false;
         }
      }

      return true;
   }

   // Constructor
   public Highlight (String PreTag, String PostTag, String BackTag, String NextTag,
                     String AnchorPreTag)
   {
      // A null argument keeps the default markup. Lengths are cached after that choice, since
      // ActuallyHighlightWord inserts with them.
      if (PreTag != null)
         HilightPre = PreTag;
      HilightPreLen = HilightPre.length();
      if (PostTag != null)
         HilightPost = PostTag;
      HilightPostLen = HilightPost.length();
      if (BackTag != null)
         NavBack = BackTag;
      if (NextTag != null)
         NavNext = NextTag;

      if (AnchorPreTag != null)
         AnchorName = AnchorPreTag;
   }

   // Returns the first anchor name from a DoHighlight call
   String highlightAnchor()
   {
      return RememberedFirstAnchorName;
   }

   // Adds a word or words to the list of words to highlight
   private void HighlightWord (SearchItem si, int wordStartPos, int wordEndPos)
   {
   // Operation 3 items are words of a sequence that must appear in order, each carrying its
   // position wordno and a lastword flag; the sequence is highlighted as one range only when its
   // last word arrives. Other matches merge into the pending range when no non-matching word came
   // between. Otherwise the pending range is written and this word becomes the new pending range,
   // moved by the inserted length.
   int delta;

      if (si.operation == SearchItem.OPERATION_ADJACENT)
      {
         // A non-matching word in between restarts the sequence.
         if (FoundNonMatcher)
            adjWordNo = 0;

         // A word out of order or from another sequence drops any partial sequence; it may begin a
         // new one only if it is that sequence's first word.
         if ((adjWordNo != si.wordno) || (adjParentExpr != si.parentexpr))
         {
            adjWordNo = 0;
            FoundNonMatcher = false;


            // Only allow the next one if its a new adjacent list

            if (si.wordno != 0)
               return;
         }

         if (adjWordNo == 0)
         {
            adjStartPos = wordStartPos;
            adjEndPos = wordEndPos;
         }
         else
            adjEndPos = wordEndPos;

         // The finished sequence replaces the pending range once that range is written.
         // FoundNonMatcher is then set so the next plain match starts a new range rather than
         // extending this one.
         if (si.lastword)
         {
            // end of expression, highlight it
            delta = 0;
            if (FoundFirstHighlight)
               delta = ActuallyHighlightWord (hiliteStartPos, hiliteEndPos, true);
            hiliteStartPos = adjStartPos + delta;
            hiliteEndPos = adjEndPos + delta;

            FoundFirstHighlight = true;
            adjWordNo = 0;
            FoundNonMatcher = true;
         }
         else
         {
            adjWordNo++;
            adjParentExpr = si.parentexpr;
            FoundNonMatcher = false;
         }
         return;
      }

      /////// Not adjacent
      if (!FoundFirstHighlight)
      {
         // First highlight item, nothing to do really
         hiliteStartPos = wordStartPos;
         hiliteEndPos = wordEndPos;
         FoundFirstHighlight = true;
      }
      else
      {
         // A plain match in the middle of a sequence drops the partial sequence.
         if (adjWordNo != 0)
         {
            delta = ActuallyHighlightWord (hiliteStartPos, hiliteEndPos, true);
            hiliteStartPos = wordStartPos + delta;
            hiliteEndPos = wordEndPos + delta;
            adjWordNo = 0;
         }
         else
         {
            if (!FoundNonMatcher)
            {
               // Example: in red car, with both words matching and only a space between, the
               // pending range grows from red to cover car, giving one span across the space.
               hiliteEndPos = wordEndPos;
            }
            else
            {
               delta = ActuallyHighlightWord (hiliteStartPos, hiliteEndPos, true);
               hiliteStartPos = wordStartPos + delta;
               hiliteEndPos = wordEndPos + delta;
            }
         }
      }

      FoundNonMatcher = false;
      adjWordNo = 0;
   }

   // Adds some HTML text to the output document that contains the
   // highlighted words
   void InsertHTML (int pos, String html, int len)
   {
      // Capacity is reserved ahead of the insert when the tracked size would be exceeded. Callers
      // pass the string's length as len, and outPos advances by it so the scan's current position
      // still names the same input character.
      if (outLen + len > outMaxLen)
      {
         // Larger than before, get a bigger buffer
         outMaxLen = outLen*2;
         if ((outLen + len) > outMaxLen)
            outMaxLen = outLen + len;
         htmlOut.ensureCapacity (outMaxLen);
      }
      htmlOut.insert (pos, html);
      outPos += len;
   }

   // Does the word match the expression or subexpression search criteria?
   private SearchItem MatchesWord (String word, String lcase, SearchItem parent)
   {
   // Searches depth first in vector order and returns the first word list holding the word, or
   // null. The length ranges from SetWordRanges prune whole subtrees; for example a 7-letter word
   // is rejected at once under a node whose range is 3 to 5. The lowercase form is made once and
   // passed down the recursion. Lists that do not match case compare against it, which works
   // because SetWordRanges lowercased their stored words.
   SearchItem si;
   SearchWord siWord;
   int j, noSubItems, wordLen;

      // pre-calculated bounds checking

      wordLen = word.length();
      if ((wordLen < parent.wordLenMin) || (wordLen > parent.wordLenMax))
         return null;

      if (lcase == null)
         lcase = CharSet.ToUnicodeLowerCase (word);

      noSubItems = parent.expression.size();
      for (j=0; j<noSubItems; j++)
      {
         si = (SearchItem) parent.expression.elementAt(j);
         if ((si.operation & SearchItem.OPERATION_EXPRESSION) != 0)
         {
         SearchItem siRes;
            siRes = MatchesWord (word, lcase, si);
            if (siRes != null)
               return siRes;
         }
         else
         {
            // pre-calculated bounds checking

            if ((wordLen >= si.wordLenMin) && (wordLen <= si.wordLenMax))
            {
               int i, noItems;
               noItems = si.words.size();
               for (i=0; i<noItems; i++)
               {
                  siWord = (SearchWord) si.words.elementAt (i);
                  if (si.matchCase)
                  {
                     if (siWord.word.equals(word))
                        return si;
                  }
                  else
                  {
                     if (siWord.word.equals(lcase))
                        return si;
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns the HTML with highlights inserted. It returns an empty string when html is null, when
    * the search tree holds no words, or when the scan is aborted.
    */
   String DoHighlight (String html, Vector in_words, boolean navigation, boolean use_body)
   {
      // Per-call results are reset first, so one instance can be reused; highlightAnchor and
      // highlightFirstWord report the latest call.
      RememberedFirstAnchorName = "";
      RememberedFirstFoundWord = null;
      words = in_words;
      navigate = navigation;
      findBody = use_body;

      try
      {

         if ((html == null) || (siWords == null))
         {
            System.err.println ("DoHighlight: null doc / no memory");
            return "";
         }

         // SetWordRanges must run before any matching, because it lowercases stored words and sets
         // the length bounds MatchesWord prunes with.
         siWords.expression = words;
         siWords.operation = SearchItem.OPERATION_EXPRESSION;
         SetWordRanges (siWords);

         if (siWords.wordLenMin == 0)
         {
            System.err.println ("DoHighlight: no words to highlight");
            return "";
         }
         htmlInLen = html.length();
         htmlIn = new char[htmlInLen];
         if (htmlIn == null)
         {
            System.err.println ("DoHighlight: htmlIn fail");
            return html;
         }

         html.getChars (0, htmlInLen, htmlIn, 0);

         // Output starts as a copy of the input document
         htmlOut = new StringBuffer (html);
         // Output starts identical to the input, so input index and output position agree until
         // the first insertion.
         outLen = htmlInLen;
         outMaxLen = outLen;

         IgnoreText = false;
         adjStartPos = adjEndPos = adjWordNo = 0;
         adjParentExpr = null;
         hiliteStartPos = hiliteEndPos = 0;

         outPos = 0;
         wordStartPos = wordEndPos = 0;
         currentWord.setLength(0);
         highlightedCount = 0;
         FoundNonMatcher = false;

         FoundFirstHighlight = false;

         // A false result comes from an unsupported charset meta tag. After a successful scan, the
         // range still pending is written with no next link.
         if (!ScanForWords ())
         {
            htmlIn = null;
            return "";
         }

         // Done main search. Now highlight remembered highlights
         if (FoundFirstHighlight)
            ActuallyHighlightWord (hiliteStartPos, hiliteEndPos, false);
      }
      catch (Throwable tr)
      {
         // Any failure is printed, and the method falls through to return the output buffer as it
         // stands.
         System.err.println ("DoHighlight fail " + tr.getMessage());
         tr.printStackTrace();
      }

      htmlIn = null;
      return htmlOut.toString();
   }

   /**
    * Walks the input once, character by character, with outPos following the matching output
    * position and advancing by one per character. In a tag, the lowercased name and the
    * space-separated attributes are collected and passed to ProcessTag at the closing bracket. A
    * tag does not end a word in progress, so bo<b>ld</b> forms the single word bold, whose range
    * spans the markup.
    */
   private boolean ScanForWords()
   {
   StringBuffer tag = new StringBuffer();
   Vector attribs;
   StringBuffer attrBuffer;
   boolean inTag = false, inQuote = false;
   boolean foundValue = false;
   int i;
   char ch;

      foundBody = false;

      if (tag == null)
         return false;

      attribs = new Vector();
      if (attribs == null)
         return false;
      attrBuffer = new StringBuffer();
      if (attrBuffer == null)
         return false;

      for (i=0; i<htmlInLen; i++)
      {
         // All tests below use the mapped character, but the &nbsp; check reads the raw array.
         ch = CharSet.MapUnicodeChar (htmlIn[i]);
         if (inTag)
         {
            if (inQuote)
            {
               if (ch == '"')
                  inQuote = false;
               else
               {
                  // Quoted text is kept only once the tag name is complete; the quote marks
                  // themselves are never kept.
                  if (!foundValue)
                  {}
                  else
                     attrBuffer.append(ch);
               }
            }
            else
            {
               if (ch == '"')
                  inQuote = true;
               else if (ch == ' ')
               {
                  // A space ends an attribute and marks the tag name as complete, so later
                  // characters go to attributes.
                  if (attrBuffer.length() > 0)
                  {
                     attribs.addElement (attrBuffer.toString());
                     attrBuffer.setLength(0);
                  }
                  foundValue = true;
               }
               else if (ch == '>')
               {
                  if (attrBuffer.length() > 0)
                     attribs.addElement (attrBuffer.toString());
                  if (!ProcessTag (tag.toString(), attribs))
                     return false;
                  inTag = false;
                  // When no word is in progress, the next word starts just after the closing
                  // bracket.
                  if (currentWord.length() == 0)
                     wordStartPos = outPos + 1;
               }
               else
               {
                  if (foundValue)
                     attrBuffer.append(ch);
                  else
                     tag.append(CharSet.ToUnicodeLowerCaseCh(ch));
               }
            }
         }
         else
         {
            // Outside of tag
            if (ch == '<')
            {
               inTag = true;
               inQuote = false;
               attrBuffer.setLength(0);
               attribs.removeAllElements();
               tag.setLength(0);
               foundValue = false;
            }
            else
            {
               // dont include &nbsp in word
               if ((ch == '&') && (i+5<htmlInLen) && (htmlIn[i+1] == 'n')
                  && (htmlIn[i+2] == 'b') && (htmlIn[i+3] == 's')
                  && (htmlIn[i+4] == 'p') && (htmlIn[i+5] == ';'))
               {
                  ProcessWord (false);
                  i += 5;
                  outPos += 5;
               }
               else
               {
                  if (CharSet.IsUnicodeSeparator (ch))
                     ProcessWord (false);
                  else if (!CharSet.IsUnicodeCharLatin (ch))
                  {
                     // A non-Latin character ends the current word and is matched as a
                     // one-character word. wordStartPos is pulled back onto it because ProcessWord
                     // had set it one past.
                     ProcessWord (false);
                     wordStartPos--;
                     currentWord.append(ch);
                     wordEndPos = outPos + 1;
                     ProcessWord (false);
                  }
                  else
                  {
                     currentWord.append(ch);
                     wordEndPos = outPos + 1;
                  }
               }
            }
         }
         outPos++;
      }

      // Flushes a word that runs to the end of the input.
      ProcessWord (false);
      return true;
   }

   /**
    * Null when the last DoHighlight matched nothing; otherwise the first matching word as built
    * from the mapped document characters.
    */
   String highlightFirstWord()
   {
      return RememberedFirstFoundWord;
   }
}
