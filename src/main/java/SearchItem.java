/*
 * Evaluates a parsed search query against index tables fetched relative to spycd's document base,
 * and produces a list of PrioritisedPageList matches. DoSearch folds the top-level items left to
 * right through EvaluateExpression. Each item's own operation bits say how it joins the next item.
 * Bracketed sub-expressions recurse, and a list that starts with an adjacent item becomes a phrase
 * match. A single word goes through the priority table, then the page list table, and phrase words
 * also go through the position files. All helpers share static state, so DoSearch or
 * SearchResultsPossible must set spycd first, and the position file handles live only during
 * FindContiguousWords.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * One query term or bracketed group, holding either looked-up words or child items, plus the flags
 * that say how it combines with its successor.
 */
class SearchItem
    {
    static final int OPERATION_NONE = 0;	// Must be 0
    static final int OPERATION_AND = 1;		// Must be 1
    static final int OPERATION_OR  = 2;
    static final int OPERATION_ADJACENT = 3;
    /**
     * The low two bits hold the combining type, and EvaluateExpression treats NONE like AND. The
     * type stored on an item governs how it joins the item after it, not the one before.
     */
    static final int OPERATION_TYPE_MASK = 3;

    static final int OPERATION_EXPRESSION = 64;
    static final int OPERATION_NOT = 128;
    /**
     * Modifier bits sit above the type bits, so masking with OPERATION_TYPE_MASK strips EXPRESSION
     * and NOT; for example, 128|2 = 130 is a negated item joined to the next by OR.
     */
    static final int OPERATION_MODIFIER_MASK = 192;

    /**
     * Query text for this item, echoed in the phrase-not-found report and in wordsNotFound.
     */
    String OriginalText;
    int operation;		// Bitwise-OR of an OPERATION_* type and OPERATION_* modifiers; a type of 0 means AND

    /**
     * Child SearchItems, read only when OPERATION_EXPRESSION is set.
     */
    Vector expression;

    /**
     * SearchWord entries whose priorityNo indexes the priority table; an empty vector marks a word
     * with no index entries.
     */
    Vector words;
    /**
     * Copied onto every page entry this item yields. NormalisePageList then keeps such entries
     * ahead of later arrivals and never replaces them.
     */
    boolean ListMatchCaseFirst;
    int wordno;
    boolean lastword;
    Vector parentexpr;
    boolean matchCase;
    int wordLenMin, wordLenMax;

    /**
     * Priorities run from 0 (emphatic) to 3, and each word holds at most this many priority table
     * entries.
     */
    private static int NUM_PRIORITIES = 4;

    private static SpyCD spycd;

    /**
     * Collects the space-separated OriginalText of words with no index entries during
     * SearchResultsPossible.
     */
    private static String wordsNotFound;

    private static URL posn1URL, posn4URL;

    /**
     * At most one of posn1rf and posn4rf is open at once, and ReadPositions swaps them on demand,
     * while posn2rf stays open for the whole phrase check.
     */
    private static RandomFile posn1rf, posn2rf, posn4rf;

    SearchItem(String t)
	{
	OriginalText = t;
	words = null;		// To be defined later
	expression = null;
	operation = OPERATION_NONE;
	}

    /**
     * Takes one page list per phrase word, in phrase order, and keeps those entries of the last
     * word whose positions continue a contiguous run back through every earlier word. posn4rf is
     * left unopened here because ReadPositions opens it when a 4-byte list is first needed. Any
     * exception, including one from ReadPositions, yields null, and the static handles are cleared
     * either way.
     */
    private static Vector FindContiguousWords(Vector PageLists)
	{
	Vector pl = null;
	
	try
	    {
	    posn1URL = new URL(spycd.getDocumentBase(), spycd.Posn1NamesFileName);
	    posn1rf = new RandomFile(posn1URL);
	    URL posn2URL = new URL(spycd.getDocumentBase(), spycd.Posn2NamesFileName);
	    posn2rf = new RandomFile(posn2URL);

	    posn4URL = new URL(spycd.getDocumentBase(), spycd.Posn4NamesFileName);

	    pl = LookupPositions(PageLists, (Vector)PageLists.elementAt(PageLists.size() - 1));
	    if (posn1rf != null)
		posn1rf.close();
	    posn2rf.close();

	    if (posn4rf != null)
		posn4rf.close();
	    }
	catch (Exception e)
	    {
	    pl = null;
	    e.printStackTrace();
	    }
	
	posn1rf = null;
	posn2rf = null;
	posn4rf = null;
	
	return pl;
	}

    /**
     * Replaces v1 with one entry per page that was absent, in ascending page order, each with
     * priority 3 and pos 3 so phrase matching never reads positions for it, and rewrites pp1 to
     * index the new entries. For example, PageCount 4 with only page 1 present gives entries for
     * pages 0, 2 and 3, and pp1 becomes [0, -1, 1, 2].
     */
    private static void OperationNOT(Vector v1, int pp1[])
	{
	// Remove everything in this vector, and invert pp1
	v1.removeAllElements();

	int MatchCount = 0;
	
	for (int i = 0; i < spycd.PageCount; i++)
	    {
	    if (pp1[i] == -1)
		{
		// Add it
		PrioritisedPageList pl = new PrioritisedPageList();
		pl.priority = 3;
		pl.pageno = i;
		pl.pos = 3;
		pl.anchorno = 0;
		pl.position = 0;
		pl.ListMatchCaseFirst = false;
		pl.displayHTMLwords = null;
		v1.addElement(pl);
		pp1[i] = MatchCount++;
		}
	    else
		pp1[i] = -1;
	    }
	}

    /**
     * Returns null on abort or on lookup failure. Sub-expressions come back unnormalised, and
     * single words are normalised unless the caller asks otherwise, because the phrase path needs
     * every (page, priority) entry with its own position list intact.
     */
    private static Vector EvaluateItem(SearchItem item, boolean DontNormalise)
	{
	if (spycd.aborting)
	    return null;

	Vector pl = new Vector();
	if (pl == null)
	    return null;
	
	if ((item.operation & OPERATION_EXPRESSION) != 0)
	    {
	    pl = EvaluateExpression(item.expression);
	    }
	else
	    {
	    // Single word
	    if (!LookupPriorities(pl, item))
		return null;
	    
	    if (!DontNormalise)
		pl = NormalisePageList(pl);
	    }
	return pl;
	}
    
    /**
     * Filters v1 in place to pages also present in v2, found through the pp2 page index. Each
     * surviving entry takes the smaller anchor and the smaller priority of the pair, where
     * priority 0 ranks highest.
     */
    private static void OperationAND(Vector v1, int pp1[], Vector v2, int pp2[])
	{
	for (int i = 0, MatchCount1 = v1.size(); i < MatchCount1; i++)
	    {
	    PrioritisedPageList pl1 = (PrioritisedPageList) v1.elementAt(i);

	    // Use pp2 to cross-reference this page list IN V2
	    int idx2 = pp2[pl1.pageno];
	
	    if (idx2 == -1)
		{
		// Remove item from V1
		pp1[pl1.pageno] = -1;
		v1.removeElementAt(i);
		// The entries after it move down one place, and so do their indices in pp1.
		for (int k = i; k < MatchCount1 - 1; k++)
		    pp1[((PrioritisedPageList) v1.elementAt(k)).pageno] = k;
		// Steps back so the element shifted into slot i is examined next.
		i--;
		MatchCount1--;
		}
	    else
		{
		PrioritisedPageList pl2 = (PrioritisedPageList) v2.elementAt(idx2);
		if (pl2.anchorno < pl1.anchorno)
		    pl1.anchorno = pl2.anchorno;

		// Update priority
		if (pl2.priority < pl1.priority)	// 0 means emphatic
		    pl1.priority = pl2.priority;
		}
	    }
	}

    /**
     * Drops from v the entries whose page is absent from pp, then returns a fresh page map that
     * marks the survivors' pages with 0 rather than with indices. Callers only test it against -1,
     * so each phrase word narrows the page set for the next.
     */
    private static int[] DoAdjacentAND(int pp[], Vector v)
	{
	int[] pp1 = new int[spycd.PageCount];
	if (pp1 == null)
	    return null;

	int i, MatchCount1 = spycd.PageCount;
	for (i = 0; i < MatchCount1; i++)	// All of pp1 will get set...
	    pp1[i] = -1;

	for (i = 0, MatchCount1 = v.size(); i < MatchCount1; i++)
	    {
	    PrioritisedPageList pl = (PrioritisedPageList) v.elementAt(i);
	    int pn = pl.pageno;
	    if (pp[pn] == -1)
		{
		v.removeElementAt(i);
		i--;
		MatchCount1--;
		}
	    else
		pp1[pn] = 0;		// Just provide a pointer in the bitmap
	    }
	
	return pp1;
	}

    /**
     * Treats the whole item list as a phrase. Each word list is evaluated without normalisation
     * and cut to pages holding every earlier word, so an empty list at any step ends early with
     * that empty result. Only when every word survives does FindContiguousWords compare positions,
     * and an empty outcome reports the joined phrase text through spycd.
     */
    private static Vector EvaluateAdjacentExpression(Vector items)
	{
	Vector vv = new Vector();
	if (vv == null)
	    return null;

	Vector pl;

	SearchItem item = (SearchItem) items.elementAt(0);

	pl = EvaluateItem(item, true);
	// OK to specify DontNormalise since this can only
	// be called for words (and word expressions).
	// The dontNormalise parameter will stay false for
	// expressions inside EvaluateItem()
	if (pl == null)
	   return null;

	int pp[] = MakePagePos(pl);
	if (pp == null)
	    return null;

	// No page holds the first word, so the empty list is the answer.
	if (pl.size() == 0)
	    return pl;

	vv.addElement(pl);

	String oText = item.OriginalText;

	for (int i = 1, MatchCount = items.size(); i < MatchCount; i++)
	    {
	    item = (SearchItem) items.elementAt(i);
	    // Every word after the first must carry exactly OPERATION_ADJACENT, with no NOT or
	    // EXPRESSION bits; anything else fails the whole phrase with null.
	    if (item.operation != SearchItem.OPERATION_ADJACENT)
		return null;

	    pl = EvaluateItem(item, true);
	    if (pl == null)
		return null;
	    if (pl.size() == 0)
		return pl;

	    pp = DoAdjacentAND(pp, pl);

	    if (pl.size() == 0)
		return pl;

	    vv.addElement(pl);

	    oText = oText + " " + item.OriginalText;
	    }

	// vv now holds one list per word, and the last list serves as the reference list in
	// LookupPositions.
	pl = FindContiguousWords(vv);
	if (pl != null)
	    {
	    if (pl.size() == 0)
		{
		spycd.ReportError(spycd.Lang(SpyCD.L_FOUND_UNORDERED) + " <B>" + oText + "</B>");
		}
	    }

	return pl;
	}

    /**
     * Answers whether an item could match at all, without reading page lists. A negated item
     * always could, though a bracketed one is still walked first so its missing words get
     * recorded. A plain word fails only when no SearchWord was found for it, which also appends
     * its text to wordsNotFound.
     */
    private static boolean EvaluateItemPossibility(SearchItem item)
	{
	boolean not = (item.operation & OPERATION_NOT) != 0;

	if ((item.operation & OPERATION_EXPRESSION) != 0)
	    {
	    boolean b = EvaluateExpressionPossibility(item.expression);
	    if (not)
		{
		// Surely that's not right...?
		return true;
		}
	    
	    return b;
	    }
	
	if (not)
	    return true;
	
	// Single word
	if (item.words.size() == 0)
	    {
	    wordsNotFound += item.OriginalText + " ";
	    return false;
	    }

	return true;
	}

    /**
     * Entry point for a search: stores spycd for every static helper, evaluates the top-level
     * items, and normalises the merged list so each page appears once in priority order. Returns
     * null on failure.
     */
    static Vector DoSearch(SpyCD spycd)
	{
	SearchItem.spycd = spycd;
	Vector v = EvaluateExpression(SearchItem.spycd.searchWords);
	if (v != null)
	    v = NormalisePageList(v);
	
	return v;
	}

    /**
     * Reads one page list from the page list table, starting at byte offset position, and appends
     * one entry per record. Each record is a page number of PageNoBytes bytes and a flag byte,
     * optionally followed by a position list index. The loop ends after the record whose flag byte
     * has bit 7 set, or on abort after adding the current record.
     */
    private static boolean LookupPageList(Vector MatchPages, int priority, int position, boolean ListMatchCaseFirst)
	{
	try
	    {
	    URL url = new URL(spycd.getDocumentBase(), spycd.PageListTableName);
	    InputStream is = url.openStream();
	    
	    RandomFile.FullSkip(is, position);
	    
	    boolean matchEnl = false;
	    
	    for (;;)
		{
		int pageno = RandomFile.ReadUnsignedInt(spycd.PageNoBytes, is);
		
		int pos = RandomFile.ReadByteSafely(is);
		if ((pos & 0x80) != 0)
		    {
		    // Last entry of this list
		    matchEnl = true;
		    pos &= 0x7f;
		    }
		// The low five bits hold the anchor number, and bits 5-6 choose the width of the position
		// index. For example, flag byte 0xA3 marks the last record, anchor 3 and p1 1, so a
		// posn2size index follows and pos becomes 2.
		byte anchorno = (byte) (pos & 0x1f);
		
		int p1 = pos >> 5;

		int apos = 0;
		// A p1 of 2 has no index to read, which leaves apos 0 and pos 3, and LookupPositions skips
		// such entries.
		switch (p1)
		    {
		case 0:		apos = RandomFile.ReadUnsignedInt(spycd.posn1size, is);
		          break;
		      case 1:		apos = RandomFile.ReadUnsignedInt(spycd.posn2size, is);
		          break;
		      case 3:		apos = RandomFile.ReadUnsignedInt(spycd.posn4size, is);
		          break;
		      }
		
		// Add it
		PrioritisedPageList pl = new PrioritisedPageList();
		pl.priority = priority;
		pl.pageno = pageno;
		pl.pos = (byte) (p1 + 1);
		pl.anchorno = anchorno;
		pl.position = apos;
		pl.ListMatchCaseFirst = ListMatchCaseFirst;
		pl.displayHTMLwords = null;
		MatchPages.addElement(pl);
		if (spycd.aborting)
		    break;
		
		if (matchEnl)
		    break;
		}
	    
	    is.close();
	    }
	catch (Exception e)
	    {
	    e.printStackTrace();
	    return false;
	    }
	
	return true;
	}

    /**
     * Builds a new list with one entry per page, grouped by priority 0 to 3 and kept in arrival
     * order within each group. pp[p] is where the next priority-p entry goes, so an insert bumps
     * pp[p] and every lower-ranked slot. Case-first entries are appended and bump every slot, so
     * they stay ahead of all later arrivals. For example, arrivals A(p2), B(p0) and C(p2) yield
     * [B, A, C] with pp [1, 1, 3, 3].
     */
    private static Vector NormalisePageList(Vector v1)
	{
	// Eliminate duplicates; where there are duplicates, take
	// the highest priority.
	PrioritisedPageList pages[] = new PrioritisedPageList[spycd.PageCount];
	if (pages == null)
	    return null;

	int i;

	for (i = 0; i < spycd.PageCount; i++)
	    pages[i] = null;

	// Insertion point for each priority level in the final list
	int pp[] = new int[NUM_PRIORITIES];
	if (pp == null)
	    return null;
	for (i = 0; i < NUM_PRIORITIES; i++)
	    pp[i] = 0;

	Vector pl = new Vector();
	if (pl == null)
	    return null;

	for (i = 0; i < v1.size(); i++)
	    {
	    PrioritisedPageList pn1 = (PrioritisedPageList) v1.elementAt(i);

	    // Is this page already in the list?
	    PrioritisedPageList pn2 = pages[pn1.pageno];
	    // For a page already placed, the smaller anchor is always kept. The stored entry is
	    // promoted only if it is not case-first and the new priority number is smaller.
	    if (pn2 != null)
		{
		// Duplicate
		// Keep the lowest anchor number
		if (pn1.anchorno < pn2.anchorno)
		    pn2.anchorno = pn1.anchorno;

		if (pn2.ListMatchCaseFirst || pn1.priority >= pn2.priority)
		    continue;

		// Use the higher priority
		// Take it out of the list
		int idx = pl.indexOf(pn2);
		if (idx == -1)
		    return null;
		pl.removeElementAt(idx);
		pn2.priority = pn1.priority;
		pn1 = pn2;

		for (int j = 0; j < NUM_PRIORITIES; j++)
		    if (pp[j] > idx)
			pp[j]--;
		}
	    
	    if (pn1.ListMatchCaseFirst)
		{
		pages[pn1.pageno] = pn1;
		pl.addElement(pn1);
		
		for (int d1 = 0; d1 < NUM_PRIORITIES; d1++)
		    pp[d1]++;
		}
	    else
		{
		// Add to end of relevant priority
		int idx = pn1.priority;
		pl.insertElementAt(pn1, pp[idx]);
		
		pages[pn1.pageno] = pn1;

		for (int j = pn1.priority; j < NUM_PRIORITIES; j++)
		    pp[j]++;
		}
	    }
	
	return pl;
	}

    /**
     * Maps each page number to the index of its entry in v1, or to -1 if absent; with duplicates
     * the last index wins. Page numbers must be below spycd.PageCount.
     */
    private static int[] MakePagePos(Vector v1)
	{
	int[] pp1 = new int[spycd.PageCount];
	if (pp1 == null)
	    return null;

	int i, j;

	for (i = 0, j = spycd.PageCount; i < j; i++)
	    {
	    // Faster to mark them all not present, and then mark the
	    // present pages (including second & subsequent duplicates) than
	    // it is to test each time for a duplicate
	    pp1[i] = -1;
	    }
	
	for (i = 0, j = v1.size(); i < j; i++)
	    {
	    PrioritisedPageList pl1 = (PrioritisedPageList) v1.elementAt(i);
	    pp1[pl1.pageno] = i;
	    }

	return pp1;
	}

    /**
     * Runs before a search and returns null when the query could match. Otherwise it returns the
     * text of the missing words, each followed by a space. Words missing only inside an OR branch
     * that still succeeds are not reported.
     */
    static String SearchResultsPossible(SpyCD spycd)
	{
	SearchItem.spycd = spycd;
	
	wordsNotFound = new String();
    
	if (!EvaluateExpressionPossibility(SearchItem.spycd.searchWords))
	    return wordsNotFound;
	
	return null;
	}

    /**
     * Tests each entry of compWith, the last phrase word's list, against the earlier words' lists
     * in AllPages, and returns the entries that match. An empty compWith gives null.
     */
    private static Vector LookupPositions(Vector AllPages, Vector compWith) throws IOException
	{
	int a = compWith.size();
	if (a == 0)
	    return null;
	
	Vector MatchPages = new Vector();
	
	for (int i = 0; i < a; i++)
	    {
	    PrioritisedPageList lastWordEntry = (PrioritisedPageList) compWith.elementAt(i);
	    // pos 3 entries carry no position index; they come from a record with p1 2 or from
	    // OperationNOT.
	    if (lastWordEntry.pos != 3)
		{
		// Only pages with word position data can be checked
		int posarr[] = ReadPositions(lastWordEntry);
		if (LookupContiguousPositions(AllPages, posarr, lastWordEntry))
		    MatchPages.addElement(lastWordEntry);
		}
	    
	    if (spycd.aborting)
		break;
	    }
	
	return MatchPages;
	}

    /**
     * Runs a k-way merge: each round takes the smallest head across the arrays and keeps
     * duplicates. The output is trimmed unless exactly max values were taken, and a single array
     * is returned as is.
     */
    private static int[] mergeContiguousPositions(Vector arrays, int max)
	{
	// Create a single, ascending order array of positions.
	// All input arrays are ascending order.

	int ArrCount = arrays.size();
	if (ArrCount == 0)
	    return null;

	// Fast way for simple case...
	int arr[] = (int[]) arrays.elementAt(0);
	if (ArrCount == 1)
	    return arr;	// Probably the case

	int adata[][] = new int[ArrCount][];
	int alen[] = new int[ArrCount];
	int idx[] = new int[ArrCount];
	int i, ai, j, k;

	for (i = 0; i < ArrCount; i++)
	    {
	    adata[i] = (int []) arrays.elementAt(i);
	    alen[i] = adata[i].length;
	    idx[i] = 0;
	    }

	int[] arr1 = new int[max];
	int idx1 = 0;

	while (true)
	    {
	    // Obtain smallest
	    ai = -1;
	    j = -1;
	    for (i = 0; i < ArrCount; i++)
		{
		int in = idx[i];
		if (in < alen[i])
		    {
		    k = adata[i][in];

		    if (j == -1)
			{
			j = k;
			ai = i;
			}
		    else if (k < j)
			{
			ai = i;
			j = k;
			}
		    }
		}

	    if (ai == -1)
		break;

	    idx[ai]++;
	    arr1[idx1++] = j;
	    }

	if (idx1 == max)
	    return arr1;

	int[] arr2 = new int[idx1];
	System.arraycopy(arr1, 0, arr2, 0, idx1);
	return arr2;
	}

    /**
     * Reads the position list for one page entry. pos gives the entry width in bytes, and the
     * stored position is an entry index, shifted left by 1 or 2 to reach the byte offset for
     * widths 2 and 4. Values are read until one carries its end flag. The array starts at 10 and
     * doubles, then is trimmed, so 12 values grow it to 20 and return a copy of length 12.
     */
    private static int[] ReadPositions(PrioritisedPageList pl) throws IOException
	{
	// Pre-condition: posn1rf or posn4rf is open. The other must be closed
	if (pl.pos == 1 && posn1rf == null)
	    {
	    if (posn4rf == null)
		throw new IOException("Spy-CD error: ReadPositions 1");
	    // Close posn4rf and open posn1rf
	    posn4rf.close();
	    posn4rf = null;
	    posn1rf = new RandomFile(posn1URL);
	    }
	if (pl.pos == 4 && posn4rf == null)
	    {
	    if (posn1rf == null)
		throw new IOException("Spy-CD error: ReadPositions 2");
	    // Close posn1rf and open posn4rf
	    posn1rf.close();
	    posn1rf = null;
	    posn4rf = new RandomFile(posn4URL);
	    }
	
	// Move to the word position list
	switch (pl.pos)
	    {
	case 1:
            posn1rf.MoveTo(pl.position);
	      break;
	  case 2:
	      posn2rf.MoveTo(pl.position << 1);
	      break;
	  case 4:
	      posn4rf.MoveTo(pl.position << 2);
	      break;
	  default:
	      return null;
	  }
	
	int MaxArray = 10;
	int array[] = new int[MaxArray];
	int idx = 0;
	SignedInt lsi;
	
	boolean AtEnd = false;
	
	while (!AtEnd)
	    {
	    switch (pl.pos)
		{
	    case 1:		lsi = new SignedInt((short)1, posn1rf.is);
	        posn1rf.IncPtr(1);
	          break;
	      case 2:		lsi = new SignedInt((short)2, posn2rf.is);
	        posn2rf.IncPtr(2);
	          break;
	      case 4:		lsi = new SignedInt((short)4, posn4rf.is);
	        posn4rf.IncPtr(4);
	          break;
	      default:	return null;
	      }

	    AtEnd = lsi.atend;

	    if (idx >= MaxArray)
		{
		int MaxArray2 = MaxArray << 1;
		int array2[] = new int[MaxArray2];
		System.arraycopy(array, 0, array2, 0, MaxArray);
		MaxArray = MaxArray2;
		array = array2;
		}
	    array[idx++] = lsi.value;
	    }
	
	if (idx == MaxArray)
	    return array;

	int[] array2 = new int[idx];
	System.arraycopy(array, 0, array2, 0, idx);

	return array2;
	}

    /**
     * For each SearchWord, reads up to four consecutive plpsize-byte entries from offset
     * priorityNo * plpsize in the priority table, stopping at the one flagged as last; a fifth
     * entry fails the lookup, and a shorter list is ended with -1. Each entry packs a priority in
     * its low two bits and a page list byte offset above them. For example, 45 gives priority 1 at
     * offset 11, and LookupPageList then expands it into MatchPages.
     */
    private static boolean LookupPriorities(Vector MatchPages, SearchItem item)
	{
	try
	    {
	    URL urlPL = new URL(spycd.getDocumentBase(), spycd.PriorityListTableName);
	    RandomFile rf = new RandomFile(urlPL);
	    
	    int i, j, idx, PriorityNo;
	    SignedInt lsi;
	    int iEnd = item.words.size();
	    
	    for (i = 0; i < iEnd; i++)
		{
		SearchWord w = (SearchWord) item.words.elementAt(i);
		PriorityNo = w.priorityNo;
		
		idx = 0;
		w.priorityEntries = new int[NUM_PRIORITIES];
		if (w.priorityEntries == null)
		    return false;
		
		int sp = PriorityNo * spycd.plpsize;
		// Obtain priority entries
		boolean AtEnd = false;
		
		while (!AtEnd)
		    {
		    if (idx == NUM_PRIORITIES)
			return false;
		    
		    // Move to sp
		    rf.MoveTo(sp);
		    // Read item from file
		    lsi = new SignedInt(spycd.plpsize, rf.is);
		    
		    w.priorityEntries[idx++] = lsi.value;
		    AtEnd = lsi.atend;
		    rf.IncPtr(spycd.plpsize);
		    sp += spycd.plpsize;
		    }

		if (idx != NUM_PRIORITIES)
		    w.priorityEntries[idx] = -1;
		
		if (spycd.aborting)
		    break;
		}
	    
	    rf.close();
	    
	    for (i = 0; i < iEnd; i++)
		{
		SearchWord w = (SearchWord) item.words.elementAt(i);
		for (j = 0; j < NUM_PRIORITIES; j++)
		    {
		    int ei = w.priorityEntries[j];
		    if (ei == -1)
			break;
		    
		    if (!LookupPageList(MatchPages, (ei & 3), ei >> 2, item.ListMatchCaseFirst))
			return false;
		    }
		}
	    }
	catch (Exception e)
	    {
	    e.printStackTrace();
	    return false;
	    }
	
	return true;
	}

    /**
     * Walks from the second-to-last phrase word back to the first. At each word it gathers the
     * entries on lastWordEntry's page with its priority and keeps the positions that sit exactly one
     * before a surviving position. It merges those into the set tested against the next earlier
     * word, and fails if any word has none. For example, last-word positions [5, 9] and
     * previous-word positions [4, 7] leave [4], so the word before that needs a 3.
     */
    private static boolean LookupContiguousPositions(Vector vv, int posarr[], PrioritisedPageList lastWordEntry)
	throws IOException
	{
	// Does the corresponding position item exist in each vector
	// of PageNos in vv?
	int vLen = vv.size();
	if (vLen == 1)
	    return false;	// Can only happen for a 1-word expression, which is minded by the calling function

	// Tracks the smallest anchor among matched entries; 32 lies above any five-bit anchor number.
	byte minAnchorNo = 32;
	Vector vv1;
	PrioritisedPageList wordEntry;
	
	for (int i = vLen - 2; i >= 0; i--)
	    {
	    vv1 = (Vector) vv.elementAt(i);
	    
	    int vLen1 = vv1.size();
	    
	    Vector vPosArr = new Vector();
	    
	    for (int j = 0; j < vLen1; j++)
		{
		wordEntry = (PrioritisedPageList) vv1.elementAt(j);
		
		// Compare this PageNo and priority with lastWordEntry's; pos 3 entries have no positions to compare
		if (wordEntry.pageno != lastWordEntry.pageno || wordEntry.priority != lastWordEntry.priority || wordEntry.pos == 3)
		    continue;
		
		int posarr2[] = ReadPositions(wordEntry);
		// Compare posarr with posarr2
		int res[] = LookforContiguity(posarr, posarr2);
		if (res != null)
		    {
		    vPosArr.addElement(res);
		    
		    if (wordEntry.anchorno < minAnchorNo)
			minAnchorNo = wordEntry.anchorno;
		    }
		}
	    
	    if (vPosArr.size() == 0)
		return false;
	    
	    // The merged positions stand in for posarr at the next earlier word
	    posarr = mergeContiguousPositions(vPosArr, posarr.length);
	    }
	
	// lastWordEntry's anchor is raised to that smallest matched anchor when it is lower.
	if (minAnchorNo > lastWordEntry.anchorno)
	    lastWordEntry.anchorno = minAnchorNo;	// Mark it for display
	
	return true;
	}

    /**
     * Folds item possibilities left to right with no precedence, using the previous item's type to
     * choose OR or AND, so ADJACENT and NONE count as AND. An empty list counts as possible.
     */
    private static boolean EvaluateExpressionPossibility(Vector v)
	{
	int MatchCount = v.size();
	if (MatchCount == 0)
	    return true;
	
	SearchItem item = (SearchItem) v.elementAt(0);
	
	boolean check = EvaluateItemPossibility(item);

	// If OR, new item should use OR *after* it, too
	boolean use_or = (item.operation & OPERATION_TYPE_MASK) == SearchItem.OPERATION_OR;
	
	for (int i = 1; i < MatchCount; i++)
	    {
	    item = (SearchItem) v.elementAt(i);
	    
	    boolean check1 = EvaluateItemPossibility(item);
	    
	    if (use_or)
		check = check || check1;
	    else // OPERATION_AND
		check = check && check1;
	    
	    use_or = (item.operation & OPERATION_TYPE_MASK) == SearchItem.OPERATION_OR;
	    }
	
	return check;
	}	
    
    /**
     * Walks two ascending arrays together and returns each arr2 value l that has l + 1 in arr1,
     * meaning positions of the earlier word just before one in arr1; returns null when none match.
     * A matched arr2 value is consumed, while an arr2 value not below the current arr1 element is
     * kept for the next one. For example, arr1 [5, 9] and arr2 [4, 7] give [4]: 4 pairs with 5,
     * then 7 is skipped and arr2 runs out.
     */
    private static int[] LookforContiguity(int arr1[], int arr2[])
	{
	// Both arrays are in order
	int arr1len = arr1.length, arr2len = arr2.length;
	if (arr1len == 0 || arr2len == 0)
	    return null;

	int[] result = new int[arr1len];
	int i, j, l;
	int idx2 = 0;	// Always pointer to next element in arr2 to be obtained
	int idx1 = 0;
	i = 0;

	outer:
	while (i < arr1len)
	    {
	    j = arr1[i];
	    // We know that elements from 0 to (i - 1) have been considered
	    while (idx2 != arr2len)
		{
		l = arr2[idx2++];
		if (j == l + 1)
		    {
		    // Add to new array; don't use this one again
		    result[idx1++] = l;
		    }
		else if (l < j)
		    continue;
		else
		    // Consider this one again for the next element of arr1
		    idx2--;

		i++;
		continue outer;
		}
	    break;
	    }

	if (idx1 == 0)
	    return null;

	if (idx1 == arr1len)
	    return result;	// Probably the case

	int[] result2 = new int[idx1];
	System.arraycopy(result, 0, result2, 0, idx1);

	return result2;
	}

    /**
     * Appends to v1 each v2 entry whose page v1 lacks and records its new index in pp1. A page in
     * both keeps v1's entry, which takes the smaller anchor and the smaller priority, and the
     * appended v2 objects become shared with v1.
     */
    private static void OperationOR(Vector v1, int pp1[], Vector v2, int pp2[])
	{
	for (int i = 0, MatchCount2 = v2.size(); i < MatchCount2; i++)
	    {
	    PrioritisedPageList pl2 = (PrioritisedPageList) v2.elementAt(i);

	    // Use pp1 to cross-reference this page list IN V1
	    int idx1 = pp1[pl2.pageno];
	    
	    if (idx1 == -1)
		{
		// Copy into v1, and add pointer to pp1!
		v1.addElement(pl2);
		pp1[pl2.pageno] = v1.size() - 1;
		}
	    else
		{
		// Update anchor number
		PrioritisedPageList pl1 = (PrioritisedPageList) v1.elementAt(idx1);
		if (pl2.anchorno < pl1.anchorno)
		    pl1.anchorno = pl2.anchorno;

		// Update priority level
		if (pl2.priority < pl1.priority)	// 0 means emphatic
		    pl1.priority = pl2.priority;
		}
	    }
	}

    /**
     * Evaluates an item list strictly left to right with no precedence. Each operand is looked up,
     * negated if flagged, then merged into v1 using the type bits of the item before it. A list
     * whose first item is ADJACENT and that has more items is handed whole to the phrase path. Any
     * failed operand returns null, and an empty list returns an empty vector.
     */
    private static Vector EvaluateExpression(Vector items)
	{
	Vector vv = new Vector();
	
	int MatchCount = items.size();
	if (MatchCount == 0)
	    return vv;	// Contains nothing
	
	SearchItem item = (SearchItem) items.elementAt(0);

	if (item.operation == SearchItem.OPERATION_ADJACENT && MatchCount > 1)
	    return EvaluateAdjacentExpression(items);
	
	Vector v1 = EvaluateItem(item, false);
	if (v1 == null)
	    return null;
	
	int[] pp1 = MakePagePos(v1);
	if (pp1 == null)
	    return null;

	if ((item.operation & OPERATION_NOT) != 0)
	    OperationNOT(v1, pp1);

	// Convert to only possible operations, AND and OR
	int operation = item.operation & OPERATION_TYPE_MASK;
	
	for (int i = 1; i < MatchCount; i++)
	    {
	    item = (SearchItem) items.elementAt(i);
	    
	    Vector v2 = EvaluateItem(item, false);
	    if (v2 == null)
		return null;

	    int[] pp2 = MakePagePos(v2);
	    if (pp2 == null)
		return null;
	    
	    if ((item.operation & OPERATION_NOT) != 0)
		OperationNOT(v2, pp2);
	    
	    // ADJACENT reaches this switch only when it appears after the first item, which the phrase
	    // path does not cover.
	    switch (operation)
		{
	    case SearchItem.OPERATION_AND:
	    case SearchItem.OPERATION_NONE:
		OperationAND(v1, pp1, v2, pp2);
		  break;
	      case SearchItem.OPERATION_OR:
		  OperationOR(v1, pp1, v2, pp2);
		  break;
	      case SearchItem.OPERATION_ADJACENT:
		  // Can't happen
		  spycd.ReportError("Bad OPERATION_ADJACENT");
		  return null;
	      default:
		  spycd.ReportError("Unrecognised operation " + operation);
		  return null;
		}
	    
	    // Get operation between this item and the next
	    operation = item.operation & OPERATION_TYPE_MASK;
	    }

	return v1;
	}
    }
