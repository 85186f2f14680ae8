/*
 * Parses a search string into a tree of SearchItem objects held in spycd.searchWords, then
 * resolves each word against the current word database. buildSearchWords walks the characters. It
 * hands each finished word to StoreSearchWord, and it opens or closes nested lists with
 * StartExpression and StopExpression. All parser state lives in static fields, so only one parse
 * can run at a time, and buildSearchWords resets that state before it starts. StoreSearchWord does
 * one of two things with a word. An operator word becomes flag bits on the previous item. Any
 * other word becomes a new item, whose word list is filled either by scanning the whole word list
 * for a wildcard match or by a hash-table lookup of the word and its rule-derived forms. Instances
 * carry one matched word with its priority number.
 */
import java.io.EOFException;
import java.util.Vector;

class SearchWord
{
    String word;
    /**
     * Priority number read from the database along with the word, or -1 when the word was typed
     * rather than read.
     */
    int priorityNo;
    int[] priorityEntries;
    private static final byte MSG_PARENTHESES_IN_EXPRESSION = SpyCD.L_BAD_BRACKETS;
    private static final byte MSG_AFTER_OPERATOR = SpyCD.L_INCORRECT_PLACE;
    private static final byte MSG_SEARCH_ERROR = SpyCD.L_BAD_WILD;
    /**
     * Operator names in two forms: the upper forms appear in error messages, and the lower forms
     * are compared against lower-cased typed words. StoreOperatorNames replaces all of them.
     */
    private static String ANDupper = "AND";
    private static String ANDlower = "and";
    private static String ORupper = "OR";
    private static String ORlower = "or";
    private static String NOTupper = "NOT";
    private static String NOTlower = "not";
    private static String NEARupper = "NEAR";
    private static String NEARlower = "near";
    private static SpyCD spycd; /* Class instance */
    /**
     * List that new items are appended to: either the top-level spycd.searchWords or the
     * expression vector of an open sub-expression or phrase.
     */
    private static Vector currentExpression;
    private static StringBuffer currentWord;
    private static boolean inDquotes;
    private static boolean inSquotes;
    private static int parentheses;
    /**
     * Set by NOT and applied to the next stored item or group, then cleared.
     */
    private static boolean nextIsNOT;
    /**
     * Most recent item in the current list. Operators modify its operation, and the next item's
     * wordno counts on from it. It is null at the start of each list.
     */
    private static SearchItem lastSearchItem;
    /**
     * Stack of enclosing lists: StartExpression pushes onto it and StopExpression pops from it.
     */
    private static Vector parents;

    /**
     * Closes the innermost sub-expression or phrase and returns to the list that enclosed it. It
     * expects a matching StartExpression to have pushed that list onto parents.
     */
    private static void StopExpression ()
    {
        // A dangling NOT before the closing mark is reported, and the group then stays open.
        if (nextIsNOT)
        {
            spycd.ReportError (NOTupper + spycd.Lang (MSG_AFTER_OPERATOR));
            return;
        }

        // A closing mark with no open group is reported, as the caller's count may let one through.
        if (parents.size() == 0)
        {
            spycd.ReportError (spycd.Lang (SpyCD.L_MISMATCHED_PARENTHESES));
            return;
        }

        currentExpression = (Vector)parents.elementAt (parents.size() - 1);
        parents.removeElement (currentExpression);

        int n = currentExpression.size();

        // No item was stored since StartExpression, so the parent's last element is the empty
        // group item itself, and it is dropped; for example "()" leaves nothing behind.
        if (lastSearchItem == null)
        {
            currentExpression.removeElementAt (--n);
        }

        lastSearchItem = null;

        // Operators that follow now attach to the closed group item, which is the parent's last
        // element.
        if (n > 0)
        {
            lastSearchItem = (SearchItem)currentExpression.lastElement();
        }
    }

    /**
     * Turns the pending word in currentWord into either an operator effect or a new SearchItem in
     * currentExpression. Example for "a AND NOT b": a is stored with operation 0, AND changes it
     * to 1, NOT sets nextIsNOT, and b is stored with operation 0x80 and wordno 1.
     */
    private static void StoreSearchWord ()
    {
        // This is called at every delimiter, so empty runs between delimiters are ignored here.
        if (currentWord.length() == 0) return;

        String word = currentWord.toString();
        String uword = CharSet.ToUnicodeLowerCase (word);

        SearchItem s;
        SearchWord sw;

			// Inside double quotes, operator words are ordinary words of the phrase.
			if (!inDquotes)
        {
          if (uword.equals (ANDlower))
          {
              if (lastSearchItem == null || (lastSearchItem.operation & SearchItem.OPERATION_TYPE_MASK) != 0)
              {
                  spycd.ReportError (ANDupper + spycd.Lang (MSG_AFTER_OPERATOR));
                  return;
              }

              if (nextIsNOT)
              {
                  spycd.ReportError (NOTupper + spycd.Lang (MSG_AFTER_OPERATOR));
                  return;
              }

              // Keeps the NOT bit 0x80 and the sub-expression bit 0x40 and sets the low bits to 1,
              // so a negated item 0x80 becomes 0x81.
              lastSearchItem.operation = (lastSearchItem.operation & SearchItem.OPERATION_MODIFIER_MASK) + SearchItem.OPERATION_AND;
              currentWord.setLength (0);
              return;
          }

          if (uword.equals (ORlower))
          {
              if (lastSearchItem == null || (lastSearchItem.operation & SearchItem.OPERATION_TYPE_MASK) != 0)
              {
                  spycd.ReportError (ORupper + spycd.Lang (MSG_AFTER_OPERATOR));
                  return;
              }

              if (nextIsNOT)
              {
                  spycd.ReportError (NOTupper + spycd.Lang (MSG_AFTER_OPERATOR));
                  return;
              }

              // Same masking as for AND, so a sub-expression item 0x40 becomes 0x42.
              lastSearchItem.operation = (lastSearchItem.operation & SearchItem.OPERATION_MODIFIER_MASK) + SearchItem.OPERATION_OR;
              currentWord.setLength (0);
              return;
          }

          if (uword.equals (NOTlower))
          {
              // Toggled rather than set, so NOT NOT cancels out.
              nextIsNOT = !nextIsNOT;
              currentWord.setLength (0);
              return;
          }

          if (uword.equals (NEARlower))
          {
              spycd.ReportError ("NEAR not supported yet");
              currentWord.setLength (0);
              return;
          }
        }

			// Single quotes demand an exact-case match, which cannot be combined with wildcards.
			if (inSquotes)
        {
				if (word.indexOf ('*') != -1 || word.indexOf ('?') != -1)
            {
                spycd.ReportError (spycd.Lang (MSG_SEARCH_ERROR));
                return;
            }
        }

        s = new SearchItem (word);

        if (s == null)
        {
            spycd.ReportError (SpyCD.NO_MEMORY);
            return;
        }

        s.words = new Vector();

        if (s.words == null)
        {
            spycd.ReportError (SpyCD.NO_MEMORY);
            return;
        }

        s.matchCase = inSquotes;
        // Numbering restarts at 0 in each new group, because StartExpression clears
        // lastSearchItem.
        s.wordno = (lastSearchItem == null ? 0 : lastSearchItem.wordno + 1);
        s.lastword = false;
        s.parentexpr = currentExpression;
        s.ListMatchCaseFirst = false;
        s.operation = inDquotes ? SearchItem.OPERATION_ADJACENT : SearchItem.OPERATION_NONE;

        if (nextIsNOT) s.operation |= SearchItem.OPERATION_NOT;

        // The typed word seeds the word list; AddWildCardsStemsAndSynonyms or LookupWords later
        // replace it.
        sw = new SearchWord (word);

        if (sw == null)
        {
            spycd.ReportError (SpyCD.NO_MEMORY);
            return;
        }

        s.words.addElement (sw);
        boolean lookuped = false;

        if (!inSquotes)
        {
            // A lone '*' gets an empty word list and its NOT bit flipped, so plain '*' is stored
            // negated and 'NOT *' is stored plain. No lookup runs for it.
            if (word.equals ("*"))
            {
                s.words.removeAllElements();
                s.operation ^= SearchItem.OPERATION_NOT;
                lookuped = true;

            } else
            {
                lookuped = AddWildCardsStemsAndSynonyms (s, word);
            }
        }

        // Exact-case words and words without wildcards are resolved through the hash table. The
        // second argument keeps only exact-case spellings.
        if (!lookuped)
        {
            LookupWords (s, inSquotes);
        }

        // Only once the item is stored does it become lastSearchItem, and only then is the pending
        // NOT consumed.
        currentExpression.addElement (s);
        lastSearchItem = s;
        currentWord.setLength (0);
        nextIsNOT = false;
    }

    /**
     * Used for words read from the database, together with their priority number.
     */
    SearchWord (String w, int l)
    {
        word = w;
        priorityNo = l;
        priorityEntries = null;
    }

    SearchWord (String w)
    {
        word = w;
        priorityNo = -1;
        priorityEntries = null;
    }

    /**
     * Fills wordArray with every database word that matches the pattern w, ignoring case, by
     * reading the whole word list in order.
     */
    private static void WildCardSearch (Vector wordArray, String w)
    {
			wordArray.removeAllElements();

        // Remove double stars
        while (true)
        {
            int posdst = w.indexOf ("**");
            if (posdst == -1) break;
            // Each pass drops one star, so "a***b" shrinks to "a*b"; consecutive stars match the
            // same as one.
            w = w.substring (0, posdst) + w.substring (posdst + 1);
        }

        // Both the pattern and each candidate are lower-cased, while the stored word keeps its
        // database spelling.
        w = CharSet.ToUnicodeLowerCase (w);

        Vector v = GetWildSearchItems (w);
        int nv = v.size();
        // StoreSearchWord skips empty words, so v always has at least one item.
        WildSearchItem firstItem = (WildSearchItem)v.elementAt (0);
        WildSearchItem lastItem = (WildSearchItem)v.elementAt (nv - 1);

        try
        {
            // From offset 1 the entries are read one after another; each entry is a priority
            // number of spycd.prionosize bytes followed by the word.
            spycd.currentDb.WordListMoveTo (1);

            // The loop ends only on abort or on the EOFException raised past the last entry, which
            // is caught silently. The end-of-group flag is ignored here because every entry is
            // examined.
            while (!spycd.aborting)
            {
                SignedInt si = new SignedInt (spycd.prionosize, spycd.currentDb);
                int priorityNo = si.value;

                String word;
                word = RandomFile.ReadString (spycd.currentDb);

						if (WildCardMatch (CharSet.ToUnicodeLowerCase (word), v, firstItem, lastItem))
                {
                    SearchWord sw = new SearchWord (word, priorityNo);

                    if (sw == null)
                    {
                        spycd.ReportError (SpyCD.NO_MEMORY);
                        return;
                    }

                    wordArray.addElement (sw);
                }
            }

        } catch (EOFException e)
        {
        } catch (Exception e)
        {
          e.printStackTrace();
        }

        v.removeAllElements();
        v = null;
    }

    /**
     * Recursively matches w against items w_item_pos through nv inclusive. WildCardMatch has
     * already removed a trailing literal, so the last item in range is always '*' or '?', and that
     * item decides whether leftover characters are allowed. Example with items [*, "b", *] and w
     * "xbyy": '*' first tries "xbyy", then "byy", where b matches and the final '*' takes "yy".
     */
    private static boolean SearchItemMatch (String w, Vector v, int w_item_pos, int nv)
    {
        if (w_item_pos > nv) return true;

        WildSearchItem item = (WildSearchItem)v.elementAt (w_item_pos);

        if (item.str != null)
        {
            // A literal must match at the current position.
            if (!w.startsWith (item.str)) return false;
            return SearchItemMatch (w.substring (item.strlen), v, w_item_pos + 1, nv);
        }

        int wlen = w.length();

			if (item.asterisk)
        {
            // A final '*' absorbs whatever remains.
            if (w_item_pos == nv) return true;

				// Otherwise the star first matches nothing, then 1, 2 and more characters,
				// stopping at the first split where the rest matches.
				if (SearchItemMatch (w, v, w_item_pos + 1, nv))
            {
                return true;
            }

            int hdr_len = 1;

            while (hdr_len < wlen)
                if (SearchItemMatch (w.substring (hdr_len++), v, w_item_pos + 1, nv))
                {
                    return true;
                }

            return false;
        }

        // A '?' consumes exactly one character, and as the last item it succeeds only if that was
        // the final character.
        if (item.onechar)
        {
            if (wlen == 0) return false;

            w = w.substring (1);

            if (w_item_pos == nv)
            {
                if (wlen == 1)  return true;
                return false;
            }

            return SearchItemMatch (w, v, w_item_pos + 1, nv);
        }

        return false;
    }

    /**
     * Decides whether the lower-cased word w matches the parsed pattern v. A leading literal is
     * checked with startsWith and a trailing one with endsWith; both are cut off before the middle
     * items go to SearchItemMatch. Example: pattern "ab*c" on "abxyc" leaves "xy" and only the
     * '*', which matches.
     */
    private static boolean WildCardMatch (String w, Vector v, WildSearchItem firstItem, WildSearchItem lastItem)
    {
        int wlen = w.length();
        int nv = v.size();

        boolean  firstItemStr = firstItem.str != null;
        boolean lastItemStr = ( (WildSearchItem)v.elementAt (nv - 1)).str != null;

        int w_item_pos = 0;
        int nw_item_pos = nv - 1;

        // Every pattern reaching here contains '*' or '?', so a one-item pattern is one of them:
        // '*' matches any word, and '?' matches any one-character word.
        if (nv == 1)
        {
            if (firstItem.asterisk) return true;

            if (wlen == 1) return true;

            return false;
        }

			if (firstItemStr)
        {
            if (!w.startsWith (firstItem.str)) return false;

            w = w.substring (firstItem.strlen);
				wlen -= firstItem.strlen;
            w_item_pos = 1;
        }

        if (lastItemStr)
        {
            if (!w.endsWith (lastItem.str)) return false;

            // A successful endsWith guarantees that wlen is at least lastItem.strlen, so these
            // substring bounds hold.
            w = w.substring (0, wlen - lastItem.strlen);
            wlen -= lastItem.strlen;
            nw_item_pos--;
        }

        // Only one middle item is left, and it is judged as in the one-item case.
        if (w_item_pos == nw_item_pos)
        {
				if ( ( (WildSearchItem)v.elementAt (w_item_pos)).asterisk) return true;
            if (wlen == 1) return true;
            return false;
        }

			return SearchItemMatch (w, v, w_item_pos, nw_item_pos);
    }

    /**
     * Installs operator names, falling back to the English ones for null arguments. The lower
     * forms come from the same CharSet function applied to typed words, so operator matching
     * ignores case.
     */
    static void StoreOperatorNames (String andname, String orname, String notname, String nearname)
    {
        ANDupper = (andname == null ? "AND" : andname);
        ANDlower = CharSet.ToUnicodeLowerCase (ANDupper);
        ORupper = (orname == null ? "OR" : orname);
        ORlower = CharSet.ToUnicodeLowerCase (ORupper);
        NOTupper = (notname == null ? "NOT" : notname);
        NOTlower = CharSet.ToUnicodeLowerCase (NOTupper);
        NEARupper = (nearname == null ? "NEAR" : nearname);
        NEARlower = CharSet.ToUnicodeLowerCase (NEARupper);
    }

    /**
     * Parses the first n characters into spycd.searchWords. Example: 'x (y OR "p q")' yields x
     * plus a group holding y (operation 2) and a phrase item (operation 64). The phrase item's
     * list holds p and q with operation 3, and q is marked lastword.
     */
    static void buildSearchWords (SpyCD spycd1, char[] lettersInSearchString, int n)
    {
        char c;
        spycd = spycd1;

        spycd.searchWords = new Vector();
        currentWord = new StringBuffer (n);

        if (!(spycd.searchWords != null && currentWord != null)) return;

        currentWord.setLength (0);
        // Parser state is static, so all of it is reset before each parse.
        parents = new Vector();

        if (parents == null)
        {
            spycd.ReportError (SpyCD.NO_MEMORY);
            return;
        }

        inDquotes = false;
        inSquotes = false;
        parentheses = 0;
        nextIsNOT = false;
        currentExpression = spycd.searchWords;
        lastSearchItem = null;

			for (int i = 0; i < n; i++)
        {
            if (spycd.aborting) return;

            c = CharSet.MapUnicodeChar (lettersInSearchString[i]);

            if (c == '"')
            {
                // The pending word is stored before the quote flips the mode, so it gets the mode
                // that was in force while it was typed.
                StoreSearchWord();
                inDquotes = !inDquotes;

					if (inDquotes)
                {
                    StartExpression();
                }

                else
                {
						// Marks the final word of the phrase before leaving it.
						if (lastSearchItem != null)
                    {
							lastSearchItem.lastword = true;
                    }

						StopExpression();
                }

				} else if (c == '\'')
            {
                StoreSearchWord();
                // Single quotes only switch exact-case matching for the following words; they open
                // no group.
                inSquotes = !inSquotes;
            } else if (c == '(')
            {
               if (inDquotes)
               {
                   spycd.ReportError (spycd.Lang (MSG_PARENTHESES_IN_EXPRESSION));
                   return;
               }

						StoreSearchWord();
                StartExpression();
            } else if (c == ')')
            {
                StoreSearchWord();
                StopExpression();
					} else if (CharSet.IsUnicodeSeparator (c) && (c != '*' && c != '?'))
            {
						// '*' and '?' stay in the word even if CharSet classes them as separators,
						// so wildcards reach StoreSearchWord intact.
						StoreSearchWord();
            } else if (!CharSet.IsUnicodeCharLatin (c))
            {
                // Store the pending word, then the non-latin character as a word of its own
                StoreSearchWord();
                currentWord.append (c);
                StoreSearchWord();
            } else
            {
                currentWord.append (c);
            }
        }

        // Flushes the word that runs to the end of the input; a NOT with nothing after it is then
        // reported.
        StoreSearchWord();

			if (nextIsNOT)
        {
            spycd.ReportError (NOTupper + spycd.Lang (MSG_AFTER_OPERATOR));
            return;
        }
    }

    /**
     * Replaces s.words with the database spellings of each word in it. Each word is lower-cased,
     * hashed and probed linearly, and a slot holding 0 means the word is absent. A matching slot
     * points at a group of case variants that ends at the entry whose priority number carries the
     * end flag.
     */
    private static void LookupWords (SearchItem s, boolean inSquotes)
    {
        String word;
        SearchWord sw;
        Vector searchItemWords;
        int n = s.words.size();
        searchItemWords = new Vector();
        if (searchItemWords == null) return;
        int np = 0;
        boolean ListMatchCaseFirstSeen = false;

        try
        {
            for (int i = 0; i < n && !spycd.aborting; i++)
            {
                sw = ( (SearchWord)s.words.elementAt (i));
                word = sw.word;

                String uword = CharSet.ToUnicodeLowerCase (word);
                int h = SpyCD.stringHashCode (uword) % spycd.hashtableentries;

                int offset = 0;

                while (true)
                {
                    // The table holds word-list offsets in short or int form, depending on the
                    // database.
                    if (spycd.currentDb.WordHashTableIsShort) offset = spycd.currentDb.ShortWordHashTable[h];
                    else offset = spycd.currentDb.IntWordHashTable[h];

						  if (offset != 0)
                    {
                        spycd.currentDb.WordListMoveTo (offset);

                        SignedInt si = new SignedInt (spycd.prionosize, spycd.currentDb);
                        int priorityNo = si.value;
                        boolean lastoffset = si.atend;

                        word = RandomFile.ReadString (spycd.currentDb);

                        // Check if it really matches the lower case search word
                        if (!CharSet.ToUnicodeLowerCase (word).equals (uword))
                        {
                            // It didn't. Hash collision. Probe for next hash entry
                            h++;
                            // Probing wraps around, so with 8 entries a collision at slot 7 moves
                            // on to slot 0.
                            if (h == spycd.hashtableentries) h = 0;
                            continue;
                        }

                        // Yeah it matched. Store the words in the list

							boolean bInsert = true;

                        // In single quotes only the variant spelled exactly as typed is kept.
                        if (inSquotes && !word.equals (sw.word)) bInsert = false;

                        if (bInsert)
                        {
                            SearchWord swNew = new SearchWord (word, priorityNo);

                            if (swNew == null) return;

                            // When the typed word had capitals, exact-case variants go to the
                            // front at index np in the order they are read, and the rest follow.
                            if (s.ListMatchCaseFirst && word.equals (sw.word))
                            {
                                searchItemWords.insertElementAt (swNew, np++);
                                ListMatchCaseFirstSeen = true;
									 }

                            else
                            {
                                searchItemWords.addElement (swNew);
                            }
                        }

                        // In single quotes, stop once the exact-case word has been stored
                        if (inSquotes && bInsert)
                        {
                            break;
                        }

                        // Reads the remaining case variants of the group up to the flagged last
                        // one.
                        while (!lastoffset)
                        {
                            si = new SignedInt (spycd.prionosize, spycd.currentDb);
                            priorityNo = si.value;
                            lastoffset = si.atend;

                            word = RandomFile.ReadString (spycd.currentDb);
                            bInsert = !inSquotes;

                            if (inSquotes && word.equals (sw.word)) bInsert = true;

                            if (bInsert)
                            {
                                SearchWord swNew = new SearchWord (word, priorityNo);

                                if (swNew == null) return;

                                if (s.ListMatchCaseFirst && word.equals (sw.word))
                                {
                                    searchItemWords.insertElementAt (swNew, np++);
                                    ListMatchCaseFirstSeen = true;
                                } else
                                {
                                    searchItemWords.addElement (swNew);
                                }
                            }

                            // In single quotes, stop once the exact-case word has been stored
                            if (inSquotes && bInsert)
                            {
                                break;
                            }
						  }
                    }

                    // Reached after the group is read or on an empty slot, so each candidate word
                    // is looked up at most once.
                    break;
                }
            }
        } catch (Exception e)
        {
          e.printStackTrace();
        }

        // Words not found simply vanish, so s.words can end up empty; after an exception it holds
        // whatever was collected so far.
        s.words = searchItemWords;
        // The flag stays true only if an exact-case variant really sits at the front.
        if (!ListMatchCaseFirstSeen) s.ListMatchCaseFirst = false;
    }

    /**
     * Returns true when a wildcard scan has already filled s.words, so the caller skips
     * LookupWords. Otherwise it prepares the item for lookup and returns false.
     */
    private static boolean AddWildCardsStemsAndSynonyms (SearchItem s, String word)
    {
        if (word.indexOf ('?') != -1 || word.indexOf ('*') != -1)
        {
            WildCardSearch (s.words, word);
            return true;
        }

        // Capitals in the typed word make LookupWords list exact-case spellings first.
        s.ListMatchCaseFirst = CharSet.WordHasSomeCapitals (word);
        // Single non-latin characters, which buildSearchWords splits off as words of their own,
        // skip the rules. Whatever s.words holds afterwards is looked up.
        boolean bRuleing = !(word.length() == 1 && !CharSet.IsUnicodeCharLatin (word.charAt (0)));

        if (bRuleing)
        {
            Rule.ProcessRulesForSearchItem (s, word);
        }

        return false;
    }

    /**
     * Splits a pattern into literal runs, '*' items and '?' items in order; for example "ab?c*"
     * gives ["ab", ?, "c", *].
     */
    private static Vector GetWildSearchItems (String w)
    {
        Vector v = new Vector();
        int wlen = w.length();
        String str = null;

        for (int w_item_pos = 0; w_item_pos < wlen; w_item_pos++)
        {
            char c = w.charAt (w_item_pos);
            boolean asterisk = (c == '*');
            boolean onechar = (c == '?');

            if (asterisk || onechar)
            {
					// A wildcard closes the literal run gathered so far.
					if (str != null)
                {
                    v.addElement (new WildSearchItem (false, false, str));
                    str = null;
                }
            }

            if (asterisk)
            {
                v.addElement (new WildSearchItem (true, false, null));  // asterisk
            } else if (onechar)
            {
                v.addElement (new WildSearchItem (false, true, null));  // onechar
            } else
            {
                if (str == null) str = new String();
                str += c;
            }
        }

        // A trailing literal has no wildcard after it to close it.
        if (str != null)
        {
				v.addElement (new WildSearchItem (false, false, str));
        }

        return v;
    }

    /**
     * Opens a sub-expression or phrase. A new item with its own list is appended to the current
     * list, the current list is pushed onto parents, and the new list becomes current.
     */
    private static void StartExpression ()
    {
        SearchItem newExpr = new SearchItem (null);

        if (newExpr == null)
        {
            spycd.ReportError (SpyCD.NO_MEMORY);
            return;
        }

        newExpr.expression = new Vector();

        if (newExpr.expression == null)
        {
            spycd.ReportError (SpyCD.NO_MEMORY);
            return;
        }

        newExpr.operation = SearchItem.OPERATION_EXPRESSION;

        // A pending NOT applies to the whole group.
        if (nextIsNOT) newExpr.operation |= SearchItem.OPERATION_NOT;

        currentExpression.addElement (newExpr);
        parents.addElement (currentExpression);
        currentExpression = newExpr.expression;
        // Cleared so that the group's first item cannot take an operator and its wordno starts at
        // 0.
        lastSearchItem = null;
        nextIsNOT = false;
    }
}
