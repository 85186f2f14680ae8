/*
 * Displays search results in an AWT panel: an optional block of simple HTML at the top, then one
 * fixed-height section for each entry of SpyCD.PplPagesFound. Each section is built by filling a
 * layout template with that page's title, name, URL and abstract. splitHTMLintoWords turns text
 * into ResultsWord tokens that carry font style, link number and layout markers; layoutHTML or
 * layoutPplWords positions them, and paintLines draws them line by line with links coloured and
 * underlined. Scrolling is line-based, and painting, hit-testing and the scrollbar all share
 * firstLine, lines, linesOnPanel and lineHeight. Nothing can be measured until the first paint
 * sets lineHeightSet, so RemakePage and SetScrollbars defer work until then, while hitWord maps
 * mouse points back to words for mouseMove and mouseUp.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.util.Vector;

public
class ResultsPanel extends Panel {

/**
 * Pixels added to the font height for each line; it is also the left margin of the top HTML and
 * the starting lineHeight before the font has been measured.
 */
static final private int LEADING = 2;

/**
 * Values of ResultsWord.special from here up are placeholders in the results template, and
 * MergePpl replaces each with the words of a page field. Values 0 to 4 are the word, line break,
 * blockquote, end-blockquote and tab codes that the layout routines act on.
 */
static final private int TITLEWORD = ResultsWord.HTML_TITLE;
static final private int TITLE_LINKWORD = ResultsWord.HTML_TITLE_LINK;
static final private int FILENAMEWORD = ResultsWord.HTML_FILENAME;
static final private int FILENAMELINKWORD = ResultsWord.HTML_FILENAME_LINK;
static final private int URLWORD = ResultsWord.HTML_URL;
static final private int URLLINKWORD = ResultsWord.HTML_URL_LINK;
static final private int ABSTRACTWORD = ResultsWord.HTML_ABSTRACT;

/**
 * Default template for each result: a bold linked title, the file name, then the abstract
 * indented. The constructor replaces it only when given a non-null layout.
 */
private String ResultsLayout = "<B><TITLE_LINK></B><FILENAME><BLOCKQUOTE><ABSTRACT>";
private SpyCD spycd;

private Font  baseFont;
private Font  boldFont;
private Font italicFont;
private Color linkColour = Color.blue;

private Scrollbar vbar;
private boolean vbarVisible;
private int vbarWidth;

private int lines;
/**
 * Stays -1 until SetScrollbars has run with a measured line height; paint calls SetScrollbars
 * while it is still -1.
 */
private int linesOnPanel = -1;
private int firstLine;
/**
 * Raised to the measured font height in the first paint and never lowered; every line number is
 * converted to pixels with it.
 */
private int lineHeight = LEADING;
private boolean lineHeightSet;
private int lineDescent = 3;
private int underlineDrop = LEADING;

private int UsableWidth; // width of panel less room taken up by scrollbar

private String TooEarlyRemakePageHTML;

private Vector HTMLwords;
/**
 * Number of entries in HTMLwords that layout, hit-testing and painting read; zero when the top
 * HTML could not be parsed yet.
 */
private int HTMLwordsCount;
private int HTMLspaceWidth;
private Vector HTMLlineStarts; // index of first word which appears on each line
private int HTMLlines;
/**
 * Link targets of the top HTML, indexed by a word's non-negative linkno; rebuilt only when
 * splitHTMLintoWords is called with wantLinks true.
 */
private Vector HTMLlinks;

/**
 * Lines a result may occupy before its words are flagged and not drawn. Together with
 * lineSpacingPerResult it forms the fixed stride between results, e.g. 3 + 1 = 4 lines per
 * section.
 */
private int linesPerResult = 3;
private int lineSpacingPerResult;
private int numResults;

/**
 * Template tokens, parsed once in the first paint from ResultsLayout and then copied for each
 * result by MergePpl.
 */
private Vector ResultsLayoutWords;

/**
 * Set only if the SpyCursor class can be loaded; null turns every cursor change into a no-op.
 */
private Container cursorHandler;
private final static int CURSOR_PTR  = 0;
private final static int CURSOR_HAND = 1;
private final static int CURSOR_WAIT = 2;
/**
 * Last cursor code sent, so mouseMove calls setCursor only when the pointer moves onto or off a
 * link.
 */
private int currentCursor;

// called from handleEvent() for MOUSE_MOVE
public boolean mouseMove(Event evt, int x, int y) {
  if (cursorHandler != null) {
    // don't change cursor to the hand if it's in the scrollbar
    if (x < UsableWidth)
      {
	// hitWord returns only linked words, so any non-null word means the pointer is over a link.
	ResultsWord word = hitWord(x, y);
	int newCursor = (word == null) ? CURSOR_PTR : CURSOR_HAND;
	String s = "";
	if (word != null)
	{
		// A linkno below -1 encodes a result section: -2 is entry 0 of PplPagesFound, -3 is entry
		// 1, and so on. Any other linkno indexes HTMLlinks.
		if (word.linkno < -1)
		{
	    		int pplIndex = -2 - word.linkno;
		PrioritisedPageList ppl = (PrioritisedPageList) spycd.PplPagesFound.elementAt(pplIndex);
			s = spycd.pages[ppl.pageno].Name;
		}
		else
	    		s = (String) HTMLlinks.elementAt(word.linkno);
	}
	// The status line is cleared only on the move off a link, but it is set again on every move
	// over one.
	if (newCursor != currentCursor)
	  {
	    currentCursor = newCursor;
	    setCursor(currentCursor);
	    if (word == null)
		    spycd.showStatus("");
	  }
	if (word != null)
		spycd.showStatus(s);
      }
  }
  return super.mouseMove(evt, x, y);
}

public
boolean keyDown(Event evt, int key) {
// Called from handleEvent() when the user presses a key.

    int npages = linesOnPanel - 1;
    // A page moves one line less than the visible count, so one line stays in view. The floor of 1
    // covers a panel shorter than two lines.
    if (npages < 1) npages = 1;
    switch (key) {
    // HOME and END both pass 0, so moveSelection reads the flag as a target: false goes to the top
    // and true goes to the end.
    case Event.HOME:
	moveSelection(0, false);
	break;
    case Event.END:
	moveSelection(0, true);
	break;
    case Event.PGUP:
	moveSelection(-npages, false);
	break;
    case Event.PGDN:
	moveSelection(npages, false);
	break;
    case Event.UP:
	moveSelection(-1, false);
	break;
    case Event.DOWN:
	moveSelection(1, false);
	break;
    }

    return super.keyDown(evt, key);
}

private
void moveSelection(int howfar, boolean howfar_is_a_target) {
// Scroll the top displayed line by a given distance, or (when howfar is 0)
// to the start or the end.

    int oldFirstLine = firstLine;

    // set the top line to be displayed
    if (howfar == 0)
        firstLine = (howfar_is_a_target) ? lines : 0;
    else
        firstLine += howfar;
    
    // sanity-check
    if (firstLine + linesOnPanel > lines)
	firstLine = lines - linesOnPanel;
    if (firstLine < 0)
	firstLine = 0;

    ScrollAndRepaint(firstLine, oldFirstLine);
}

/**
 * Builds one result's word list by walking the template tokens. Each placeholder becomes the
 * parsed text of a page field, appended to the same Vector in the placeholder's font style, and
 * every other token is copied. Linked fields get linkno -2-pplno, so entry 3 yields -5, which
 * mouseMove and mouseUp turn back into index 3.
 */
private
Vector MergePpl(PrioritisedPageList ppl, int pplno)
{
   Page page = spycd.pages[ppl.pageno];
   // The URL is built once, from the page and the entry's anchor number, and serves both URL
   // placeholders.
   String url = spycd.FullUrl(page, ppl.anchorno);
   Vector HTMLwords = new Vector();
   int wordscount = ResultsLayoutWords.size();
   for ( int i = 0 ; i < wordscount ; i++ )
   {
      ResultsWord word = (ResultsWord) ResultsLayoutWords.elementAt(i);
      int fontstyle = word.fontstyle;
      switch (word.special)
      {
      case TITLEWORD:
         HTMLwords = splitHTMLintoWords(page.Title,false,HTMLwords,fontstyle,-1);
	 break;
      case TITLE_LINKWORD:
         HTMLwords = splitHTMLintoWords(page.Title,false,HTMLwords,fontstyle,-2-pplno);
	 break;
      case FILENAMEWORD:
         HTMLwords = splitHTMLintoWords(page.Name,false,HTMLwords,fontstyle,-1);
	 break;
      case FILENAMELINKWORD:
         HTMLwords = splitHTMLintoWords(page.Name,false,HTMLwords,fontstyle,-2-pplno);
	 break;
      case URLWORD:
         HTMLwords = splitHTMLintoWords(url,false,HTMLwords,fontstyle,-1);
	 break;
      case URLLINKWORD:
         HTMLwords = splitHTMLintoWords(url,false,HTMLwords,fontstyle,-2-pplno);
	 break;
      case ABSTRACTWORD:
         HTMLwords = splitHTMLintoWords(page.Abstract,false,HTMLwords,fontstyle,-1);
	 break;
      default:
         // Copied so that layoutPplWords can set x, y and the overflow bit without altering the
         // shared template token.
         ResultsWord newword = new ResultsWord(word);
	 HTMLwords.addElement(newword);
      }
   }
   return HTMLwords;
}

/**
 * Positions a result's words from (x, y), wrapping at UsableWidth, using the same token rules as
 * layoutHTML but counting lines in linei instead of recording line starts. Once linei reaches
 * linesPerResult the word gets bit 4 of fontstyle, and paintLines stops at the first such word, so
 * the rest of the result is not drawn.
 */
private
void layoutPplWords(Vector HTMLwords, int x, int y, int UsableWidth)
{
    int oX = x;
    int linei = 0;
    // Blockquotes indent by two line heights. A tab token with width n moves x to n times this, so
    // lineHeight 15 and width 3 put the text at x 90.
    int tabIndent = lineHeight * 2;
    int wordscount = HTMLwords.size();
    for ( int i = 0 ; i < wordscount ; i++ )
    {
	ResultsWord word = (ResultsWord) HTMLwords.elementAt(i);
	switch (word.special)
	{
	case ResultsWord.WORD: // normal word
	    if (x + word.width > UsableWidth)
	    {
		x = oX; y += lineHeight; linei++;
		if ( linei >= linesPerResult )
		{
		    // beyond the lines shown for a result: mark it and leave it unplaced
		    word.fontstyle |= ResultsWord.STOPPED;
		    // This break leaves only the switch, so the flagged word keeps no position and the
		    // loop goes on with later words.
		    break;
		}
	    }
	    word.x = x;
	    word.y = y;
	    x += word.width + HTMLspaceWidth;
	    break;
        case ResultsWord.HTML_P: // line break
	    x = oX; y += lineHeight; linei++;
	    if ( linei >= linesPerResult )
		word.fontstyle |= ResultsWord.STOPPED;
            break;
	case ResultsWord.HTML_BLOCKQUOTEIN: // blockquote
	    oX += tabIndent;
	    x   = oX;
	    y  += lineHeight; linei++;
	    if ( linei >= linesPerResult )
		word.fontstyle |= ResultsWord.STOPPED;
	    break;
	case ResultsWord.HTML_BLOCKQUOTEOUT: // end of blockquote
	    oX -= tabIndent;
	    x = oX;
	    y += lineHeight; linei++;
	    if ( linei >= linesPerResult )
		word.fontstyle |= ResultsWord.STOPPED;
	    break;
	case ResultsWord.HTML_TABIN: // tab
	    int tabPos = word.width * tabIndent;
	    if ( x < tabPos ) x = tabPos;
	    break;
	default: break;
	}
    }
}

private
void ScrollAndRepaint(int newFirstLine, int oldFirstLine) {
// Scroll the image to display the section starting from newFirstLine
// rather than from oldFirstLine.

    if (newFirstLine != oldFirstLine)
      {
        if(vbarVisible) vbar.setValue(newFirstLine);

        // Try to use copyArea -- see if there's a Graphics available
        Graphics g = getGraphics();
        // getGraphics is null before the panel has a peer, so a full repaint is requested instead.
        if (g == null) {
            // Didn't work, just repaint the whole thing
            repaint();
            return;
        }

        int offset  = newFirstLine - oldFirstLine;
        int voffset = offset * lineHeight;
        if (offset < 0) offset = -offset;
        // Only a move shorter than the visible line count leaves pixels on screen worth copying.
        if (offset < linesOnPanel) {
            // Looks like the scroll is less than a screenful; use copyArea
            int height = this.size().height;
            // For a positive voffset, the rows from voffset+lineDescent downward are copied up by
            // voffset pixels, and only the bottom voffset rows left uncovered are queued for
            // repaint. The else branch mirrors this for a negative voffset, repainting the strip
            // just below lineDescent.
            if (voffset > 0) {
                // Copy n pixels starting from n pixels down to 0
                // This will scroll up by n pixels
        
                g.copyArea(0, voffset+lineDescent, UsableWidth, height-voffset-lineDescent, 0, -voffset);
                // Repaint just the bottom lines weren't filled by copyArea
                repaint(0, height-voffset, UsableWidth, voffset);
            } else {
                // Copy -n pixels from 0 to -n pixels; this will scroll down
                //                        x  y             dx  dy
                g.copyArea(0, lineDescent, UsableWidth, height-lineDescent+voffset, 0, -voffset);
                // Repaint just the top lines which weren't filled by copyArea
                //  x  y           dx          dy
                repaint(0, lineDescent, UsableWidth, -voffset);
            }
        } else {
            // Been PgUp/PgDn by more than a screen so have to repaint everything
            repaint();
        }
        g.dispose();
      }
}

/**
 * Recomputes linesOnPanel and UsableWidth from the current size and shows or hides the scrollbar
 * depending on whether lines exceeds what fits. It then clamps firstLine and syncs the scrollbar.
 * It returns at once until the first paint has measured lineHeight, because it divides by it.
 */
private
void SetScrollbars()
{
  if(!lineHeightSet) return;

  // The scrollbar width is measured once, by adding the scrollbar and laying out; zero means it
  // has not been measured yet.
  if(vbarWidth == 0)
    {
      add("East",vbar);
      layout();
      Dimension vbardim = vbar.size();
      vbarWidth = vbardim.width;
      if(!vbarVisible) remove(vbar);
    }

  Dimension d = size();
  UsableWidth = d.width;
  // Example: a 300-pixel panel with lineHeight 15 holds 20 lines; a partly visible last line is
  // not counted.
  linesOnPanel = d.height / lineHeight;

  if(lines <= linesOnPanel)
    {
      boolean repaintNeeded = false;
      if(vbarVisible)
        {
            remove(vbar);
            vbarVisible = false;
            repaintNeeded = true;
        }
      if(repaintNeeded)
        {
            firstLine = 0;
            layout();
            repaint();
        }
    }
  else
    UsableWidth -= vbarWidth;

  boolean layoutNeeded = false;

  boolean vbarDesired = lines > linesOnPanel;

  if(vbarDesired)
    {
      if(!vbarVisible)
	{
	  add("East",vbar);
	  vbarVisible = true;
	  layoutNeeded = true;
	}
    }
  else if(vbarVisible)
    {
      remove(vbar);
      vbarVisible = false;
      layoutNeeded = true;
    }

  if(layoutNeeded) { layout(); repaint(); }

  // Keep firstLine in a sensible range
  int oldFirstLine = firstLine;

  if(firstLine + linesOnPanel > lines)
    firstLine = lines - linesOnPanel;
  if(firstLine < 0)
    firstLine = 0;

  if(vbarVisible)
    {
      int max = lines - linesOnPanel;
      vbar.setValues(max,linesOnPanel-1,0,max); 
      // If the scrollbar didn't keep the largest value, set the real
      // values; otherwise just move the thumb.
      if(vbar.getValue() != max)
	vbar.setValues(firstLine, linesOnPanel, 0, lines);
      else
	vbar.setValue(firstLine);
    }

  // The repaint for a clamped firstLine is skipped when a layout change has already requested one.
  if(layoutNeeded == false && firstLine != oldFirstLine)
    repaint();
}

public
ResultsPanel(SpyCD setSpyCD, Font setFont, Color link,
	String pResultsLayout, int setLinesPerResult, int setLineSpacingPerResult) {
// Construct a panel for displaying an HTML file

    spycd = setSpyCD;

    baseFont  = setFont;

    linkColour = link;

    if ( pResultsLayout != null ) ResultsLayout = pResultsLayout;

    // Results are clamped to 1..10 lines and 0..5 spacing lines, so the section stride is between
    // 1 and 15 lines.
    linesPerResult = setLinesPerResult;
    if ( linesPerResult < 1 ) linesPerResult = 1;
    if ( linesPerResult > 10 ) linesPerResult = 10;

    lineSpacingPerResult = setLineSpacingPerResult;
    if ( lineSpacingPerResult < 0  ) lineSpacingPerResult = 0;
    if ( lineSpacingPerResult > 5  ) lineSpacingPerResult = 5;

    // Try to create new fonts for bold and italic, also
    // set sensible defaults if the current settings are already bold or italic
    if (!baseFont.isBold())
      {
	// A bold variant is made only when the base font is not already bold; otherwise boldFont stays
	// null and falls back to baseFont below. The italic font follows the same pattern.
	boldFont = new Font(baseFont.getName(),
			    baseFont.getStyle() | Font.BOLD,
			    baseFont.getSize());
      }
    if (boldFont == null)
      {
	boldFont = baseFont;
      }
 
    if(!baseFont.isItalic())
      {
	italicFont = new Font(baseFont.getName(),
			      baseFont.getStyle() | Font.ITALIC,
			      baseFont.getSize());
      }
    if(italicFont == null)
      {
	italicFont = baseFont;
      }
 
    setFont(baseFont);

    vbar = new Scrollbar(Scrollbar.VERTICAL); // don't insert it yet, it may not be needed
    vbarVisible = false;

    setLayout(new BorderLayout());

    try
     {
      // The cursor support is looked up by class name at run time and used as a Container. Any
      // failure, including a missing class or a failed cast, leaves cursorHandler null.
      cursorHandler = (Container) Class.forName("SpyCursor").newInstance();
      setCursor(CURSOR_PTR);
     }
    catch(Throwable e)
     {
      // Presumably an exception (ClassNotFound) was thrown, so
      // don't attempt to use the cursors
      cursorHandler = null;
     }
}

public
void paint(Graphics g)
{
    g.setFont(baseFont);

    // Font metrics need a Graphics, so line height, descent and underline offset are measured here
    // on the first paint. The template is then parsed, and any text RemakePage could not parse
    // earlier is laid out.
    if(!lineHeightSet)
      {
	FontMetrics fm = g.getFontMetrics();
	// Example: height 16, leading 1 and LEADING 2 give a line height of 17.
	int h = fm.getHeight() - fm.getLeading() + LEADING;
	if(h > lineHeight) 
	  lineHeight = h;
	lineHeightSet = true;
	lineDescent = fm.getDescent();
	underlineDrop = (lineDescent / 2);
	// Keeps underlines at least one pixel below the baseline for fonts whose descent is under 2.
	if(underlineDrop == 0)
	  underlineDrop = 1;

	ResultsLayoutWords = splitHTMLintoWords(ResultsLayout,false);

	RemakePage(TooEarlyRemakePageHTML);
	TooEarlyRemakePageHTML = null;
      }

   if ( linesOnPanel == -1 ) SetScrollbars();

    // Calculate the area to be painted
    Rectangle ClipRect = g.getClipRect();
    // Without a clipping rectangle there is nothing to paint
    if(ClipRect == null) return;
    // Narrows the clip so that nothing is painted in the scrollbar's column.
    if(ClipRect.x + ClipRect.width > UsableWidth)
      ClipRect.width = UsableWidth - ClipRect.x;
    g.clipRect(ClipRect.x, ClipRect.y, ClipRect.width, ClipRect.height);

    // Blank the background
    g.setColor(getBackground());

    g.fillRect(ClipRect.x, ClipRect.y, ClipRect.width, ClipRect.height);

    // After this translation, words are drawn at their absolute y, which counts from the top of
    // all content rather than from the visible top.
    g.translate(0, -firstLine*lineHeight);

    // Calculate how many lines to paint
    int npl = linesOnPanel + 1;
    int lineToPaint = firstLine;
    if (npl + lineToPaint > lines)
	npl = lines - lineToPaint;

    lineToPaint += ClipRect.y / lineHeight;
    int numToPaint = npl - ClipRect.y/lineHeight;
    int tmp = ClipRect.height / lineHeight + 2; // +1 to avoid rounding, another +1 for safety
    if(tmp < numToPaint) numToPaint = tmp;

    // Paint them!
    paintLines(g, lineToPaint, numToPaint);
}

/**
 * Shows the wait cursor while DisplayPage runs, then restores the hand because the pointer is
 * still over the link. A result link is passed as "ppl:" plus its index in PplPagesFound, so
 * linkno -4 becomes "ppl:2"; other links pass their stored target string. The event is always
 * reported as handled.
 */
public final boolean
mouseUp(Event evt, int x, int y) {

    if(x < UsableWidth)
    {
      ResultsWord word = hitWord(x, y);
      if (word != null)
	{
	  currentCursor = CURSOR_WAIT;
	  setCursor(currentCursor);
	  if ( word.linkno < -1 )
	  {
	    int pplIndex = -2 - word.linkno;
	    spycd.DisplayPage("ppl:" + pplIndex);
	  }
	  else
	  {
	    spycd.DisplayPage((String)HTMLlinks.elementAt(word.linkno));
	  }
	  currentCursor = CURSOR_HAND;
	  setCursor(currentCursor);
	}
    }

    return true;
}

/**
 * Stores each word's position on the ResultsWord itself, with y as the baseline, so the first line
 * sits at lineHeight. HTMLlineStarts gets one entry per line: a wrapped word's own index, or for a
 * break, blockquote or end-blockquote the index after the marker. The marker therefore does not
 * start the new line's scan.
 */
private
void layoutHTML(int UsableWidth) {
// Lay the HTML words out into lines no wider than UsableWidth, recording
// the first word of each line.

    HTMLlines = 1;

    HTMLlineStarts = new Vector();

    // Bare bones layout routine. Put the words out left-to-right until it's
    // time to go onto a new line.
    int oX = LEADING;
    int tabIndent = lineHeight * 2;
    int x  = oX;
    int y  = lineHeight;
    HTMLlineStarts.addElement(new Integer(0));
    for(int i=0; i<HTMLwordsCount; i++)
    {
	ResultsWord word = (ResultsWord) HTMLwords.elementAt(i);
	switch (word.special)
	{
	case ResultsWord.WORD: // normal word
	    if (x + word.width > UsableWidth)
	    {
		x = oX; y += lineHeight;
		HTMLlineStarts.addElement(new Integer(i)); HTMLlines++;
	    }
	    word.x = x;
	    word.y = y;
	    x += word.width + HTMLspaceWidth;
	    break;
        case ResultsWord.HTML_P: // line break
	    x = oX; y += lineHeight;
	    HTMLlineStarts.addElement(new Integer(i+1)); HTMLlines++;
            break;
	case ResultsWord.HTML_BLOCKQUOTEIN: // blockquote
	    oX += tabIndent; x = oX; y += lineHeight;
	    HTMLlineStarts.addElement(new Integer(i+1)); HTMLlines++;
	    break;
	case ResultsWord.HTML_BLOCKQUOTEOUT: // end of blockquote
	    oX -= tabIndent; x = oX; y += lineHeight;
	    HTMLlineStarts.addElement(new Integer(i+1)); HTMLlines++;
	    break;
	case ResultsWord.HTML_TABIN: // tab
	    int tabPos = word.width * tabIndent;
	    if ( x < tabPos ) x = tabPos;
	    break;
	default: break;
	}
    }
}

ResultsWord
hitWord(int x, int y) {
// Find the linked word, if any, under the given point.

    if (x >= UsableWidth) return null;

    int absY = y + (firstLine * lineHeight - underlineDrop * 2);
    int absLineNo = absY / lineHeight;

    if (absLineNo < HTMLlines)
    {
	// Looking in an HTML line
	int currentWord = ((Integer)HTMLlineStarts.elementAt(absLineNo)).intValue();
	int lineY = -1;
	int linkLastEnd = -1;
	int linkLastno = -1;
	for ( ; currentWord < HTMLwordsCount; currentWord++)
	{
	    ResultsWord word = (ResultsWord) HTMLwords.elementAt(currentWord);
	    if (word.special != ResultsWord.WORD) continue;
	    // All words of one line share one baseline, so the scan ends at the first word with a
	    // different y.
	    if (lineY == -1) lineY = word.y;
	    if (lineY != word.y) return null; // gone onto the next line
	    // a link continued from the previous word also covers the gap between them
	    int lx = word.x;
	    if (linkLastno == word.linkno && linkLastEnd != -1)
		lx = linkLastEnd;
	    if (word.linkno == -1)
		linkLastEnd = -1;
	    else
	    {
		linkLastEnd = word.x + word.width;
		linkLastno  = word.linkno;
		if (x >= lx && x <= word.x + word.width && absY >= word.y - lineHeight && absY <= word.y)
		    return word;
	    }
	}
	return null;
    }

    // Looking in the list of pages found
    int sectionno = (absLineNo - HTMLlines) / (linesPerResult + lineSpacingPerResult);
    if (spycd.PplPagesFound == null) return null;
    if (sectionno >= spycd.PplPagesFound.size()) return null;
    Vector ResultWords = ((PrioritisedPageList) spycd.PplPagesFound.elementAt(sectionno)).displayHTMLwords;
    // Word lists are built lazily in paintLines, so a section that has never been painted cannot
    // be hit.
    if (ResultWords == null) return null;
    int resultsWordCount = ResultWords.size();
    int linkLastEnd = -1;
    int linkLastno = -1;
    for (int k = 0; k < resultsWordCount; k++)
    {
	ResultsWord word = (ResultsWord) ResultWords.elementAt(k);
	if (word.special != ResultsWord.WORD) continue;
	int lx = word.x;
	if (linkLastno == word.linkno && linkLastEnd != -1 && linkLastEnd < lx)
	    lx = linkLastEnd;
	if (word.linkno == -1)
	    linkLastEnd = -1;
	else
	{
	    linkLastEnd = word.x + word.width;
	    linkLastno  = word.linkno;
	    if (x >= lx && x <= word.x + word.width && absY >= word.y - lineHeight && absY <= word.y)
		return word;
	}
    }
    return null;
}

private
void ProcessHTMLWord(Vector Words, FontMetrics fm, StringBuffer HTMLword, int fontstyle, int linkno) {
// Turn the gathered characters, if any, into a word and start a new one.

    if (HTMLword.length() > 0)
    {
	String s = HTMLword.toString();
	// Replace each &nbsp; with a space
	int index;
	// Only real spaces split words, so text joined with &nbsp; stays one word that is never
	// wrapped inside. Each entity is replaced by a single space.
	while ((index = s.indexOf("&nbsp;")) != -1)
	    s = s.substring(0, index) + " " + s.substring(index + 6);
	// The width is measured with the metrics of the current style, so the layout routines can wrap
	// by it.
	Words.addElement(new ResultsWord(fm, s, fontstyle, linkno));
	HTMLword.setLength(0);
    }
}

// Clear the HTML text and put in the HTML strings for a Prioritised Page List
void
RemakePage(String HTML) {
    // Rebuilds the whole display: parses the optional HTML, counts the results, lays everything
    // out and sets up scrolling. A null HTML keeps the previous top text. Before the first paint,
    // parsing can fail for lack of a Graphics, so the HTML is kept in TooEarlyRemakePageHTML and
    // paint calls this method again.
    lines = 0;

    // Display the HTML code for the page
    if(HTML != null)
    {
      HTMLwords = splitHTMLintoWords(HTML, true);
      if(HTMLwords == null)
      {
        TooEarlyRemakePageHTML = HTML;
        HTMLwordsCount = 0;
      }
      else
      {
        HTMLwordsCount = HTMLwords.size();
      }
    }
    if(spycd.PplPagesFound == null)
    {
	numResults = 0;
    }
    else
    {
	numResults = spycd.PplPagesFound.size();
    }

    firstLine =  0;

    if(!lineHeightSet) { repaint(); return; } // paint will do a sanity-check anyway

    // The scrollbar is removed first so the first layout uses the full width. If the content then
    // needs a scrollbar, the text is laid out again in the narrower width, which can change
    // HTMLlines.
    if(vbarVisible)
    {
        remove(vbar);
        vbarVisible = false;
    }

    layoutHTML(size().width);
    // Example: 3 HTML lines and 5 results at 3 + 1 lines each give 23 lines.
    lines = HTMLlines + (numResults * (linesPerResult + lineSpacingPerResult));
	
    SetScrollbars(); 

    if(vbarVisible)
    {
      layoutHTML(UsableWidth); // re-do, but with the now-visible scrollbar
      lines = HTMLlines + (numResults * (linesPerResult + lineSpacingPerResult));
      SetScrollbars(); 
    }

    repaint();

    currentCursor = CURSOR_PTR;
    setCursor(currentCursor);
    spycd.showStatus("");
}

private
Vector splitHTMLintoWords(String HTML, boolean wantLinks) {
    return splitHTMLintoWords(HTML, wantLinks, null, 0, -1);
}

/**
 * Tokenises a small HTML subset into ResultsWord objects one character at a time, tracking whether
 * it is inside a tag, its label, a parameter or quotes. Passing an existing Vector appends to it
 * with the given style and link number, as MergePpl does. A null Vector starts a new list with
 * plain style and no link. Returns null when no Graphics is available yet, which RemakePage relies
 * on.
 */
private
Vector splitHTMLintoWords(String HTML, boolean wantLinks, Vector Words, int startFontStyle, int StartLinkNo) {

    Graphics g = getGraphics();
    if (g == null) return null;
    FontMetrics basefm =  g.getFontMetrics(baseFont);
    FontMetrics boldfm =  g.getFontMetrics(boldFont);
    FontMetrics italicfm =  g.getFontMetrics(italicFont);
    g.dispose();
    // The gap between words is always the base font's space width, whatever style the words use.
    HTMLspaceWidth = basefm.stringWidth(" ");

    // Link numbers count from 0 within this call and index HTMLlinks, so only a call with
    // wantLinks true, as for the top HTML, resets and fills that list.
    if (wantLinks)
        HTMLlinks = new Vector();

    int fontstyle = startFontStyle;
    FontMetrics fm;
    int linkno = StartLinkNo;
    
    if ( Words == null )
    {
        fontstyle = ResultsWord.PLAIN;
        linkno = -1;
        Words = new Vector();
    }

    if (HTML == null)
    {
        // A quick hack so that "No HTML" will be displayed
        lines = 1;
        Words.addElement(new ResultsWord(boldfm,
                                          "No html", ResultsWord.PLAIN, -1));
        return Words;
    }
    
    // Style codes: 0 is base, 1 is bold, and any other value is italic.
    fm = (fontstyle == ResultsWord.PLAIN) ? basefm :
            (fontstyle == ResultsWord.BOLD) ? boldfm : italicfm;

    // HTML parser and word-breaker
    StringBuffer HTMLlabel   = new StringBuffer();
    StringBuffer HTMLtaginfo = new StringBuffer();
    StringBuffer HTMLword    = new StringBuffer();

    boolean readingHTMLTag = false;
    boolean readingHTMLTagLabel = false;
    boolean readingHTMLTagInfo = false;
    boolean inSQuotes = false;
    boolean inDQuotes = false;
    int linkIndex = 0;
    int blockquoterecursion = 0;

    int max = HTML.length();
    for(int i = 0; i < max; i++)
      {
	char c = CharSet.MapUnicodeChar(HTML.charAt(i)); // All tags and parameters are converted to ISO-8859-1 characters
        // This loop processes HTML, removing the tags and gathering individual
        // words, including the previous style as a font number and recording the
        // startings of lines and links


        if(readingHTMLTag)
        {
            // Reading an HTML tag
            if(c == '>' && !inSQuotes && !inDQuotes)
            {
                readingHTMLTag = false;

                // Text directly before a tag becomes a word with the style and link that were in
                // force before the tag changes them.
                ProcessHTMLWord(Words, fm, HTMLword, fontstyle, linkno);

                // Process the HTML tag
                String HTMLTag = HTMLlabel.toString(); // the label was lowercased while reading it
                if      (HTMLTag.equals("b"))
                {
                    fontstyle = ResultsWord.BOLD;
                    fm = boldfm;
                }
                else if (HTMLTag.equals("/b"))
                {
                    fontstyle = ResultsWord.PLAIN;
                    fm = basefm;
                }
                else if (HTMLTag.equals("i"))
                {
                    fontstyle = ResultsWord.ITALIC;
                    fm = italicfm;
                }
                else if (HTMLTag.equals("/i"))
                {
                    fontstyle = ResultsWord.PLAIN;
                    fm = basefm;
                }
                else if (HTMLTag.equals("p"))
                {
                    ResultsWord newWord = new ResultsWord(ResultsWord.HTML_P, fontstyle); // line break
                    Words.addElement(newWord);
                }
                else if (HTMLTag.equals("a"))
                {
                    String hrefinfo = HTMLtaginfo.toString();
                    // Parameters are read one at a time and each new one clears HTMLtaginfo, so
                    // this sees only the tag's last parameter. For example, href="a.htm" yields
                    // a.htm once the matching quotes are stripped.
                    if (hrefinfo.length() > 5 && hrefinfo.substring(0,5).equalsIgnoreCase("href="))
                    {
                        String url = hrefinfo.substring(5);
                        int len = url.length();
                        char c0 = url.charAt(0);
                        char c1 = url.charAt(len-1);
                        if ( (c0 == '\'' && c1 == '\'') || (c0 == '"' && c1 == '"') )
                            url = url.substring(1,len-1);
                        // Without wantLinks an anchor leaves linkno unchanged, so a MergePpl field
                        // keeps its -2-pplno link.
                        if (wantLinks)
                        {
                            HTMLlinks.addElement(url);
                            linkno = linkIndex++;
                        }
                    }
                }
                else if (HTMLTag.equals("/a"))
                    linkno = -1;
                else if (HTMLTag.equals("blockquote"))
		{
		    blockquoterecursion++;
                    ResultsWord newWord = new ResultsWord(ResultsWord.HTML_BLOCKQUOTEIN, fontstyle);
                    Words.addElement(newWord);
		}
		else if (HTMLTag.equals("/blockquote"))
		{
		    blockquoterecursion--;
                    ResultsWord newWord = new ResultsWord(ResultsWord.HTML_BLOCKQUOTEOUT, fontstyle);
                    Words.addElement(newWord);
		}
		else if (HTMLTag.startsWith("tabin"))
		{
		    // The tag's last parameter must be a plain integer, or parseInt throws
		    // NumberFormatException.
		    int tabs = Integer.parseInt(HTMLtaginfo.toString());
		    ResultsWord newWord = new ResultsWord(ResultsWord.HTML_TABIN, fontstyle, tabs);
                    Words.addElement(newWord);
		}
		else if ( HTMLTag.equals("title") )
		{
		    blockquoterecursion++;
		    ResultsWord newWord = new ResultsWord(TITLEWORD, fontstyle);
		    Words.addElement(newWord);
		}
		else if ( HTMLTag.equals("title_link") )
		{
		    blockquoterecursion++;
		    ResultsWord newWord = new ResultsWord(TITLE_LINKWORD, fontstyle);
		    Words.addElement(newWord);
		}
		else if ( HTMLTag.equals("filename") )
		{
		    blockquoterecursion++;
		    ResultsWord newWord = new ResultsWord(FILENAMEWORD, fontstyle);
		    Words.addElement(newWord);
		}
		else if ( HTMLTag.equals("filename_link") )
		{
		    blockquoterecursion++;
		    ResultsWord newWord = new ResultsWord(FILENAMELINKWORD, fontstyle);
		    Words.addElement(newWord);
		}
		else if ( HTMLTag.equals("url") )
		{
		    blockquoterecursion++;
		    ResultsWord newWord = new ResultsWord(URLWORD, fontstyle);
		    Words.addElement(newWord);
		}
		else if ( HTMLTag.equals("url_link") )
		{
		    blockquoterecursion++;
		    ResultsWord newWord = new ResultsWord(URLLINKWORD, fontstyle);
		    Words.addElement(newWord);
		}
		else if ( HTMLTag.equals("abstract") )
		{
		    blockquoterecursion++;
		    ResultsWord newWord = new ResultsWord(ABSTRACTWORD, fontstyle);
		    Words.addElement(newWord);
		}
                else 
                {
                    System.err.println("splitHTMLintoWords: Unrecognised tag: "+HTMLTag);
                }
            }
            else if(readingHTMLTagLabel)
            {
                if(c == ' ') // (NB ISO 8859-1 space character only!)
                {
                // Finished reading label for HTML tag, now reading parameters
                    readingHTMLTagLabel = false;
                }
                else
                {
                    HTMLlabel.append(CharSet.ToUnicodeLowerCaseCh(c));
                }
            }
            else if(readingHTMLTagInfo)
            {
                // It's the parameters to the HTML tag
                HTMLtaginfo.append(c);
                if(inSQuotes)
                {
                    if(c == '\'') inSQuotes = false;
                }
                else if(inDQuotes)
                {
                    if(c == '"') inDQuotes = false;
                }
                else if(c == '\'') inSQuotes = true;
                else if(c == '"') inDQuotes = true;

                // The closing space has already been appended, so a parameter ended by a space
                // keeps it in HTMLtaginfo.
                if ( !inSQuotes && !inDQuotes && c == ' ' )
                // (not inside quotes or subquotes) and reached end of this parameter
                  readingHTMLTagInfo = false;
            }
            else
            {
                // Spaces between parameters are skipped.
                if(c == ' ') // (NB ISO 8859-1 space character only!)
                {
                }
                else
                {
                    // Start of the next parameter
                    readingHTMLTagInfo = true;
                    inSQuotes = false;
                    inDQuotes = false;
                    HTMLtaginfo.setLength(0);
                    HTMLtaginfo.append(c);
                }
            }
        }
        else if(c == '<')
        {
            // Start of an HTML tag
            readingHTMLTag = true;
            readingHTMLTagLabel = true;
            HTMLlabel.setLength(0);
            readingHTMLTagInfo = false;
            inSQuotes = false;
            inDQuotes = false;
            HTMLtaginfo.setLength(0);
        }
        else if(c == ' ') // (NB ISO 8859-1 space character only!)
        {
            ProcessHTMLWord(Words, fm, HTMLword, fontstyle, linkno);
        }
        else
        {
            HTMLword.append(c);
        }
      } // for(int i = 0; i < max; i++)


     // Flushes a final word that is not followed by a space or a tag.
     ProcessHTMLWord(Words, fm, HTMLword, fontstyle, linkno);

     return Words;
}

/**
 * Skips the default background clear, because paint blanks its own clip area.
 */
public void
update(Graphics g) 
  {
    paint(g);
  }

/**
 * Draws absolute lines from fromLine onward. HTML lines come from HTMLwords via HTMLlineStarts,
 * and result sections come from each entry's cached word list, which is built and laid out on
 * first use. Font and colour are changed only when a word's style or link differs from the
 * previous word's.
 */
private void
paintLines(Graphics g, int fromLine, int howMany) {

    Color foregroundColour = getForeground();
    g.setColor(foregroundColour);

    // output the HTML
    g.setFont(baseFont);
    int currentStyle = ResultsWord.PLAIN;
    int currentLink  = -1;
    int voffset = firstLine * lineHeight;
    for ( int lineno = 0; lineno < howMany; lineno++ )
    {
      int absLineNo = fromLine + lineno;
      
      if ( absLineNo < HTMLlines )
      {
        // Drawing an HTML line

        int thisLine = ((Integer)HTMLlineStarts.elementAt(absLineNo)).intValue();
	int y = -1;
	int linkLastEnd = -1;
        int linkLastno = -1;
        // put out the coloured underlines
        // Move through HTML words, starting
        // with the specified word, and columns, starting with the
        // specified column.
        for(int currentWord=thisLine;currentWord<HTMLwordsCount;currentWord++)
	{
	    ResultsWord word = (ResultsWord) HTMLwords.elementAt(currentWord);
            if(word.special != ResultsWord.WORD) continue;
	    if(y == -1) y = (word.y);
	    else
	    {
	      if(y != word.y) break; // has already found a word on another line
	    }
            if (currentStyle != word.fontstyle)
            {
                currentStyle = word.fontstyle;
                g.setFont((currentStyle == ResultsWord.PLAIN) ? baseFont :
                    (currentStyle == ResultsWord.BOLD) ? boldFont : italicFont);
            }
	    if (currentLink != word.linkno)
	    {
		currentLink = word.linkno;
		g.setColor((currentLink == -1) ? foregroundColour : linkColour);
	    }
	    if (currentLink != -1)
	    {
		// When consecutive words share a link, the underline starts at the previous word's end, so
		// the gap between them is underlined too.
		int lx = (linkLastno == word.linkno && linkLastEnd != -1 && linkLastEnd <= word.x) ? linkLastEnd : word.x;
		// draw an underline (fm.getDescent()/2) pixels below the baseline
		// from the start of this HTML word to the end of this HTML word
		g.drawLine(lx, word.y + underlineDrop, word.x + word.width, word.y + underlineDrop);
		linkLastEnd = word.x + word.width;
		linkLastno  = word.linkno;
	    }
	    else
	    {
		linkLastEnd = -1;
	    }
          g.drawString(word.word, word.x, y);
	}
      }
      else
      {
        // Drawing a page from the list of pages found
	int sectionno = (absLineNo - HTMLlines) / (linesPerResult + lineSpacingPerResult);
        // After the section is drawn, lineno jumps to the section's last line so the loop's
        // increment lands on the next section. Example: HTMLlines 2, stride 4 and fromLine 7 give
        // section 1, whose first line is 6; lineno becomes 9 - 7 = 2, and the next absolute line
        // is 10.
        int sectionFirstLine = sectionno * (linesPerResult + lineSpacingPerResult) + HTMLlines;
	PrioritisedPageList ppl = (PrioritisedPageList) spycd.PplPagesFound.elementAt(sectionno);
        Vector ResultWords = ppl.displayHTMLwords;
	if ( ResultWords == null )
	{
		ResultWords = MergePpl(ppl,sectionno);
		// Result words are laid out one line below the section's first line, in absolute
		// coordinates, and cached on the entry.
		layoutPplWords(ResultWords, LEADING, (sectionFirstLine+1)*lineHeight, UsableWidth);
		ppl.displayHTMLwords = ResultWords;
	}
	int linkLastEnd = -1;
        int linkLastno = -1;
        // put out the coloured underlines
        // Move through HTML words, starting
        // with the specified word, and columns, starting with the
        // specified column.
	int resultsWordCount = ResultWords.size();
        for(int k=0;k<resultsWordCount;k++)
	{
	    ResultsWord word = (ResultsWord) ResultWords.elementAt(k);
	    // Bit 4 marks the first word beyond linesPerResult, so drawing of the section stops there.
	    if ( ( word.fontstyle & ResultsWord.STOPPED ) != 0 ) break;
	    // Skips words whose baseline is at or above the visible top.
	    if ( word.y - voffset <= 0 ) continue;
            if(word.special != ResultsWord.WORD) continue;
            if (currentStyle != word.fontstyle)
            {
                currentStyle = word.fontstyle;
                g.setFont((currentStyle == ResultsWord.PLAIN) ? baseFont :
                    (currentStyle == ResultsWord.BOLD) ? boldFont : italicFont);
            }
	    if (currentLink != word.linkno)
	    {
		currentLink = word.linkno;
		g.setColor((currentLink == -1) ? foregroundColour : linkColour);
	    }
	    if (currentLink != -1)
	    {
		int lx = (linkLastno == word.linkno && linkLastEnd != -1 && linkLastEnd <= word.x) ? linkLastEnd : word.x;
		// draw an underline (fm.getDescent()/2) pixels below the baseline
		// from the start of this HTML word to the end of this HTML word
		g.drawLine(lx, word.y + underlineDrop, word.x + word.width, word.y + underlineDrop);
		linkLastEnd = word.x + word.width;
		linkLastno  = word.linkno;
	    }
	    else
	    {
		linkLastEnd = -1;
	    }
            g.drawString(word.word, word.x, word.y);
	}
        // Ends list of results at start of next list
        lineno = (sectionno+1) * (linesPerResult + lineSpacingPerResult) + HTMLlines - 1 - fromLine;
      }
    }
}

/**
 * All scrollbar events take the new value from vbar, so firstLine follows wherever the scrollbar
 * settled; WINDOW_MOVED recomputes the scrollbar.
 */
public boolean
handleEvent(Event event) {

    switch(event.id)
      {
      case Event.WINDOW_MOVED:
	SetScrollbars();
	break;
      case Event.SCROLL_LINE_UP:
      case Event.SCROLL_LINE_DOWN:
      case Event.SCROLL_PAGE_UP:
      case Event.SCROLL_PAGE_DOWN:
      case Event.SCROLL_ABSOLUTE:
	{
	    int oldFirstLine = firstLine;
	    if(vbarVisible) firstLine = vbar.getValue();
	    if(firstLine != oldFirstLine) ScrollAndRepaint(firstLine,oldFirstLine);
	}
	break;
      default:
	break;
      }
    return super.handleEvent(event);
  }

private void setCursor(int which) {
// Ask the cursor handler to set the cursor if there is one, otherwise
// do nothing.
    if(cursorHandler != null)
      cursorHandler.add(this, which);
}

/**
 * After resizing, SetScrollbars recomputes the visible lines and usable width. Existing word
 * positions stay as they are until RemakePage lays them out again.
 */
synchronized
public void reshape(int x, int y, int width, int height) {
    super.reshape(x, y, width, height);
    SetScrollbars();
}

} // class ResultsPanel
