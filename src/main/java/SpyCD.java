import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import netscape.javascript.JSObject;

final public class SpyCD extends Applet implements Runnable
	{
	static final char CR = '\n';

	static final String AppName = "Spy-CD";
	static final String Version = "3.07";
	static final String VersionDate = "13 July 2000";
	static final String DocURL = "http://www.searchtool.example/spy-cd/";
	static final String supportEmail = "support@searchtool.example";

// copyright sign (Latin-1 169)
	private static final char copyrightchar = (char)0xa9;
	static final String copyright = "Copyright " + 
		copyrightchar + " 1998-2000 Sample Software Ltd";
	private static final String AppletInfo = 
		AppName + CR + copyright + CR + 
		"Version " + Version + ", " + VersionDate + CR + 
		"Sam Sample, sam@searchtool.example\n";

	private static String Evaluation = "Evaluation licence";
	private static String Temp = "Temporary licence";
	private static String LookupError = "Lookup error";
	static String NO_MEMORY = "Sorry, not enough memory";
	private static String IEduffVMmsg = 
		"<P><BLOCKQUOTE>If you are running Internet Explorer, " +
		"then this problem may be caused by a bug in Microsoft's " +
		"Java Virtual Machine (JVM).&nbsp; Please try a more recent " +
		"version of the VM, available from <A HREF='" +
		"http://www.microsoft.com/java" +
		"'>www.microsoft.com/java</A><P><P>" + 
		"You can find out your current Microsoft VM version by " +
		"selecting menu <I>View+Java&nbsp;Console</I>.&nbsp; " +
		"You may need to enable the Java Console by selecting " +
		"menu <I>Tools+Internet&nbsp;Options...</I>.&nbsp; " +
		"In the Advanced tab, find Microsoft VM and check the box " +
		"'Java console enabled'.&nbsp; Finally restart your browser.";
		

	private static int NUM_PRIORITIES = 4;

	private static int DATABASE_DIFFERENT_CASES = 0x01;
	private static int DATABASE_POSITIONS = 0x02;
	private static int DATABASE_STOP_WORDS = 0x04;
	private static int DATABASE_STORE_LONE_WORDS = 0x08;

	private static String LastSearch = null;
// target is parameter 'target=...'
	private String target;
// BgColour is the background colour
	private Color BgColour = new Color(255, 255, 204);
	private Color FieldBgColour = Color.white;
// FgColour is the foreground colour
	private Color FgColour = Color.black;
// IndexParams is a Vector of IndexDbParam
	Vector IndexParams;
	private Thread ReadIndexParamsThread;
	private boolean IndexParamsRead;
	private Thread MacDelayThread;
	private boolean RunningInAppleMac;
// HelpUrl is parameter 'help=URL'
// if present, the Help button displays it in a new window
	private String HelpUrl;
// HelpPresent is false if HelpUrl is 'off'
// if !HelpPresent no Help button, and F1 has no effect
	private boolean HelpPresent = true;
// DontUseAnchors is parameter 'DontUseAnchors': no anchors in page URLs
	private boolean DontUseAnchors;
	private Color linkColour = Color.blue;

// ResultsLayout and LinesPerResult define how the results page appears
	private String resultsLayout;
	private int linesPerResult = 3;
	private int lineSpacingPerResult;

// SpyIcon* is the icon shown left of the search box
	private String SpyIconName = "spycd.gif";
	private int SpyIconWidth = 32;
	private int SpyIconHeight = 32;
// ExtraHelp* is additional text displayed at end of help screen
	private String ExtraHelpUrl;
	private String ExtraHelp1;
	private boolean NoInitialHelp;

// database file names
	String PriorityListTableName;
	String PageListTableName;
	private String AnchorNamesFileName;
	String Posn1NamesFileName;
	String Posn2NamesFileName;
	String Posn4NamesFileName;

	private boolean IsJDK10 = true;
	private boolean BrowserIsNavigator;

// areas for reporting error messages
	boolean ErrorReported;
	private String ErrorMsg;

// BaseErrorMsg is parameter 'msg', put before error reports
	private String BaseErrorMsg;
	
// UI items
	private TextField Lookfor;
	private Button SearchStop;
	private Button Help;
	private Button Options;
	private boolean OptionsPresent;

// client language from user preferences
	private String clientLanguage;
// client country from user preferences
	private String clientCountry;

// TooEarlyRemakePageHTML for relayout
	private String TooEarlyRemakePageHTML;

// mainPanel is where results appear
	private ResultsPanel mainPanel;
// mainfont is the font used for all UI items
	private Font mainFont = new Font("Dialog", Font.PLAIN, 12);

// PplPagesFound is a Vector of PrioritisedPageList
// presence implies success
	Vector PplPagesFound;

// true while the SearchThread is searching
	private boolean searching;
// if true, SearchThread must terminate as soon as possible
	boolean aborting;
// LookforString is filled in if searching
	private String LookforString;

// searchWords, which are parsed 
	Vector searchWords;
// pages is array of Page
	Page pages[];
// BaseUrls, allocated by BaseUrlCount
	private String BaseUrls[];
// Targets is a vector of String that are all the targets from Page records
	private Vector Targets = new Vector();

	private final int EVALUATION_LICENCE_PAGE_LIMIT = 30;
	private final int PERSONAL_LICENCE_PAGE_LIMIT = 100;

//
// evaluation & personal licence stuff
//

	private boolean temp;
	private String EvaluationTempNotice = Evaluation;

// pl = 0 means a proper licence - no page limit
// pl = PERSONAL_LICENCE_PAGE_LIMIT means a personal licence
// pl = EVALUATION_LICENCE_PAGE_LIMIT means an evaluation licence
	private int pl = EVALUATION_LICENCE_PAGE_LIMIT;

//
// multi-language database list
//

// DbAvailable: is there a valid database loaded?
	private boolean DbAvailable;
// currentIDbP: current info of index db selected by user
// it is an entry in IndexParams Vector, or null if none have been loaded
	private IndexDbParam currentIDbP;
	private String currentLanguageName;
	private String currentLanguageNameInEnglish;

// BaseUrl0 may be null
	private String BaseUrl0;

// database flags from the system file:
	private boolean databaseHasPositions;
	private boolean databaseHasDifferentCases;
	private boolean databaseHasStopWords;

// these currently have valid values till a new database is selected
	int PageCount;
	private byte BaseUrlCount;
	private int AnchorCount;
	private int lcWordCount;
	int hashtableentries;

// these are stored in the system file
	byte prionosize;
	byte plpsize;
	byte PageNoBytes;
	byte posn1size;
	byte posn2size;
	byte posn4size;

	SearchDb currentDb;

// one of these is non-null
// presence of Anchor... implies success
	private boolean AnchorPtrsAreUShort;
	private int IntAnchorPtrs[];
	private short ShortAnchorPtrs[];
    
//
// highlighting section stuff
//

// DoHighlight is configured using the applet parameter 'Highlight'
// Default is true.  A value 'off' turns highlighting off.
	private boolean DoHighlight = true;
// HighlightIENavigate is configured using the same parameter.
// A value 'nonav' prevents navigation to the first search word.
	private boolean HighlightIENavigate = true;
// HighlightIE4plusOnly is configured using the same parameter
// A value of 'ieonly' disables highlighting in browsers other than IE4+
	private boolean HighlightIE4plusOnly;
// HighlightMsg is the message to display in the browser while waiting
// for the page to load.  Can be overriden using the applet parameter 'HighlightMsg'
	private String HighlightMsg =
		"<H1>Please wait while the page is loading...</H1><H3>Search words will " +
		"be highlighted <SPAN STYLE=\"background: yellow;\"><FONT COLOR=red><B>like this" +
		"</B></FONT></SPAN></H3>";
	private boolean HighlightUsingIE4plus;
	private JSObject hiliteOurWindow;
	private String hiliteOurWindowFrameName;
	private Highlight hiliteTool;

	private String hiliteHtmlOut = "";
	private String hiliteHtmlOutURL = "";
// part one of IE highlight commands
	private String IEHiliteCmd1 =
		"function spycdieerr(m,u,l) { " +
		"\treturn true; " +
		"}; " +
		"function spycdiehi() { " +
		"\tif( w.document.readyState!='complete') " +
		"\t\treturn; " +
		"\tvar html = w.document.body.innerHTML; " +
		"\tif( html==null || html=='' || html=='\\r\\n<P>&nbsp;</P>' || html=='<P>&nbsp;</P>') " +
		"\t\treturn; " +
		"\tw.document.body.innerHTML = document.SpyCD.highlight(html,";
// part two of IE highlight commands
	private	String IEHiliteCmd2 =
		",false); " +
		"\tvar firstanchor = document.SpyCD.highlightFirstAnchor(); " +
		"\tif( firstanchor!='') " +
		"\t\tw.location.hash = firstanchor; " +
		"\tself.clearInterval(tid); " +
		"}; " +
		"window.onerror = spycdieerr; " +
		"var w = window.open('";
// part three of IE highlight commands
	private	String IEHiliteCmd3 =
		"','";
// part four of IE highlight commands
	private	String IEHiliteCmd4 =
		"'); var tid = self.setInterval('spycdiehi()',500); ";

// part one of other highlight commands
	private String OtherHiliteCmd1 = 
		"function spycdothererr(m,u,l) { " +
		"\treturn true; " +
		"}; " +
		"var w = window.open('','";
// part two of other highlight commands
	private	String OtherHiliteCmd2 =
		"'); w.document.write('";
// part three of other highlight commands
	private	String OtherHiliteCmd3 =
		"'); w.document.close(); ";
// part four of other highlight commands
	private	String OtherHiliteCmd4 =
		"w.document.write(document.SpyCD.highlightedHTML()); w.document.close(); ";
// part five of other highlight commands
	private	String OtherHiliteCmd5 =
		"w.close(); ";
// part six of other highlight commands
	private	String OtherHiliteCmd6 =
		"w.find('";
// part seven of other highlight commands
	private	String OtherHiliteCmd7 =
		"'); ";

//
// end of highlighting section stuff
//

	private static int DELAY_TIME = 250;
	private static int MAX_DELAY_TIME = 10000;
	/**
	 * 10000 / 250 = 40 waiting steps.
	 */
	private static int MaxDelayUnits = MAX_DELAY_TIME / DELAY_TIME;

	/**
	 * Sized L_MAX + 1 so that every index from 0 to L_MAX (60) is valid.
	 */
	private String LanguageStrings[] = new String[L_MAX + 1];

// indexes into LanguageStrings
	static final byte L_SEARCH = 0;
	static final byte L_STOP = 1;
	static final byte L_HELP = 2;
	static final byte L_OPTIONS = 3;
	static final byte L_SELECT_DATABASE = 5;
	static final byte L_READING = 6;
	static final byte L_DATABASE = 7;
	static final byte L_CONTAINS = 8;
	static final byte L_PAGES_AND = 9;
	static final byte L_WORDS = 10;
	static final byte L_CREATED = 11;
	static final byte L_FILE = 12;
	static final byte L_USER_LOCALE = 13;
	static final byte L_SITE = 14;
	static final byte L_ENTER_TEXT = 17;
	static final byte L_HELP_TOP = 18;
	static final byte L_HELP_ADJACENT = 20;
	static final byte L_HELP_MATCH = 21;
	static final byte L_HELP_UNREADABLE = 23;
	static final byte L_HELP_SEL_PAGE = 24;
	static final byte L_NO_SEARCH = 27;
	static final byte L_ABORTED = 28;
	static final byte L_PAGE = 29;
	static final byte L_FOUND = 30;
	static final byte L_NO_CONTIG = 31;
	static final byte L_2DQ_NEEDED = 32;
	static final byte L_2SQ_NEEDED = 33;
	static final byte L_NO_EXACT = 34;
	static final byte L_FOUND_UNORDERED = 37;
	static final byte L_PAGES = 38;
	static final byte L_HELP_WILD = 42;
	static final byte L_PRE_FOUND = 43;
	static final byte L_FOUND_DIFFPAGE = 45;
	static final byte L_SEARCH_DATABASE = 46;
	static final byte L_LANGUAGE = 47;
	static final byte L_MISMATCHED_PARENTHESES = 48;
	static final byte L_HELP_LOGICAL_OPERATORS1 = 49;
	static final byte L_HELP_LOGICAL_OPERATORS2 = 50;
	static final byte L_SELECT_LANG = 51;
	static final byte L_SHOWING = 52;
	static final byte L_WORDS_NOT_FOUND = 53;
	static final byte L_BAD_BRACKETS = 54;
	static final byte L_INCORRECT_PLACE = 55;
	static final byte L_BAD_WILD = 56;
	static final byte L_AND = 57;
	static final byte L_OR = 58;
	static final byte L_NOT = 59;
	static final byte L_NEAR = 60;
	/**
	 * L_MAX must equal the highest index in use (L_NEAR). Lang rejects anything above it, and the
	 * language loaders read exactly L_MAX + 1 strings.
	 */
	static final byte L_MAX = 60;

// last text shown in the status bar
	String currentStatus = "xxyyz";

	private void clearResults()
		{
		PplPagesFound = null;
		mainPanel.RemakePage("");
		Lookfor.requestFocus();
		ErrorReported = false;
		}

	private boolean ReadWordList(String urlNoExt)
		{
		try
			{
			URL url = new URL(getDocumentBase(), urlNoExt);
			InputStream in = url.openStream();
			int initsize = 10000;
			byte buf[] = new byte[initsize];
			if (buf == null)
				return false;
			int bufptr = 0;
			int bytesread = 0;
			int iseof = 0;
			while (true)
				{
				int buflen = buf.length - bufptr;
				while (buflen != 0)
					{
					int doneread = in.read(buf, bufptr, buflen);
					if (doneread == -1)
						{
						iseof = 1;
						break;
						}
					bytesread += doneread;
					buflen -= doneread;
					bufptr += doneread;
					}
// if it's not enough, repeat
				if (iseof != 0)
					break;
				// Without end-of-stream, the inner loop only exits when the buffer is exactly
				// full.
				if (bufptr != buf.length || bufptr != bytesread)
					return false; // should not happen
				// The buffer grows fourfold each time it fills: 10000, 40000, 160000 and so on. A
				// wrapped int product would come out smaller than the old size, which is treated
				// as failure.
				int newlen = 4 * buf.length;
				if (newlen < initsize)
					return false; // size overflow
				byte newbuf[] = new byte[newlen];
				if (newbuf == null)
					return false;
				// initsize equals buf.length at this point, so the whole old buffer is copied.
				System.arraycopy(buf, 0, newbuf, 0, initsize);
				buf = newbuf;
				initsize = newlen;
				}
			// The buffer may be longer than the data; wordlistsize, not wordList.length, holds the
			// valid byte count.
			currentDb.wordList = buf;
			currentDb.wordlistsize = bytesread;
			currentDb.wordlistptr = 0;
			in.close();
			return true;
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			return false;
			}
		}

// LoadLanguage sets the strings in LanguageStrings from InputStream
	final void LoadLanguage(InputStream in)
		{
		try
			{
			DataInputStream din = new DataInputStream(in);
			LoadLanguage2(in, din);
			din.close();
			}
		catch (IOException ex)
			{
			}
		SearchWord.StoreOperatorNames(Lang(L_AND), Lang(L_OR), Lang(L_NOT), Lang(L_NEAR));
		}

// read the Spy-CD licence
	private boolean parseLicence(DataInputStream in) throws IOException
		{
		String line = in.readLine();
		if (line == null)
			{
			// licence error: treat as Evaluation version
			return false;
			}
		int len = line.length();
		if (len == 0)
			return false;
		PHDStringTokenizer st = new PHDStringTokenizer(line, ",", true);
		String field1 = st.nextToken();
		// The first field is base 12.
		long licencenumber = Long.parseLong(field1, 12);
		field1 = st.nextToken();
		// An optional trailing 'c' is dropped before taking the last character as the check digit.
		int fieldlen = field1.length() - 1;
		if (field1.endsWith("c"))
			{
			field1 = field1.substring(0, fieldlen);
			fieldlen--;
			}
// the second field is base 12, followed by a check digit
		char checkDigit = field1.charAt(fieldlen);
		field1 = field1.substring(0, fieldlen);
		long serialnumber = Long.parseLong(field1, 12);
		if (Character.isDigit(checkDigit) == false)
			{
			// licence error: treat as Evaluation version
			return false;
			}
		// The sum starts at 2 and covers every decimal digit on the line, the check digit
		// included, so the check digit is subtracted back out. For example, if the other digits
		// sum to 13 and the check digit is 5, the checksum is 20, and (20 - 5) % 10 = 5 matches.
		int checksum = 2;
		for (int i = 0; i < len; i++)
			{
			char c = line.charAt(i);
			if (Character.isDigit(c) == false)
				continue;
			checksum += (int)(c - '0');
			}
// the check digit must match the sum of the other digits
		checkDigit -= '0';
		int validCheckDigit = (checksum - checkDigit) % 10;
		if (checkDigit != validCheckDigit)
			{
			// licence error: treat as Evaluation version
			return false;
			}
// field2 is the licence type:
//	13 temporary, expiring at the end of month MM of year YY
//	14 personal, up to PERSONAL_LICENCE_PAGE_LIMIT pages
//	10 to 12 unlimited
		int field2 = (int)(licencenumber % 1000000L / 1000L);
		int field3 = (int)(licencenumber % 1000L);
// field3 must be 100 to 999 inclusive
		int field4 = (int)(serialnumber % 10000L);
// field4 is MM followed by YY
		int monthExp = (field4 / 100) % 100;
		int yearExp = field4 % 100;
		// Years are compared with Date.getYear, which counts from 1900, so a YY below 90 gets 100
		// added: 03 becomes 103.
		if (yearExp < 90)
			yearExp += 100;
		if (field3 < 100 || field3 > 999)
			{
			// licence error: treat as Evaluation version
			return false;
			}
		if (field2 == 13)
			{
			Date d = new Date();
			int mo = d.getMonth() + 1;
			int yr = d.getYear();
			// The licence is valid through the last day of the expiry month.
			if (yr < yearExp || (yr == yearExp && mo <= monthExp))
				{
				// temporary licence at current date
				temp = true;
				EvaluationTempNotice = Temp;
				pl = 0;
				return true;
				}
			else
				{
				// temporary licence here has expired
				System.err.println("Spy-CD temporary licence expired");
				return false;
				}
			}
		else if (field2 < 10 || field2 > 14)
			{
			// invalid licence treated as evaluation
			return false;
			}
		EvaluationTempNotice = new String();
		// Types 10 to 12 have no page limit; type 14 allows 100 pages.
		pl = field2 == 14 ? PERSONAL_LICENCE_PAGE_LIMIT : 0;
		return true;
		}

// isAbsoluteURL(s) returns true if the url s is absolute
	static boolean isAbsoluteURL(String s)
		{
		int len = s.length();
		// Only letters may come before the ':'. "http:x" is absolute, while "a/b:c" and "1x:y" are
		// not, because the scan stops at the first other character. An empty string is not
		// absolute.
		for (short i = 0; i < len; i++)
			{
			char c = s.charAt(i);
			if (c == ':')
				return true;
			if (c >= 'a' && c <= 'z')
				continue;
			if (c >= 'A' && c <= 'Z')
				continue;
			break;
			}
		return false;
		}

// DisplayPage(url) takes string url and displays the corresponding page
// if it starts with "ppl:" it's a page that has been found
	void DisplayPage(String urlstr)
		{
		String target = "_blank";
		String lk = urlstr;
		// "ppl:n" indexes PplPagesFound. "ipdb:n" and "iplg:n" index IndexParams directly, as
		// built by ShowOptions.
		if (urlstr.startsWith("ppl:"))
			{
			if (PplPagesFound == null)
				{
				showStatus("URL error: " + urlstr);
				// error (ignore)
				}
			String val = urlstr.substring(4);
			int pos = Integer.parseInt(val);
			PrioritisedPageList ppl = (PrioritisedPageList)(PplPagesFound.elementAt(pos));
			Page pg = pages[ppl.pageno];
			lk = FullUrl(pg, ppl.anchorno);
			target = getTarget(pg.TargetNo);
			// Pages numbered at or above the licence limit are refused. With pl = 30, pages 0 to
			// 29 show and 30 onward do not; pl = 0 means no limit.
			if (pl > 0 && ppl.pageno >= pl)
				{
				String msg = "<P><B>Cannot show page<B> <I>" + lk +
					"</I>&nbsp; <B>in Evaluation/Personal version</B>" +
					"<P><P>";
				PplPagesFound = null;
				mainPanel.RemakePage(msg);
				return;
				}
			}
		else if (urlstr.startsWith("ipdb:"))
			{
			String val = urlstr.substring(5);
			int pos = Integer.parseInt(val);
			IndexDbParam idbp = (IndexDbParam)(IndexParams.elementAt(pos));
			if (idbp.Available && !currentIDbP.URLNoExt.equals(idbp.URLNoExt))
				{
				// need to reload system file
				int idbpcount = IndexParams.size();
				for (int i = 0; i < idbpcount; i++)
					{
					IndexDbParam idbpp = (IndexDbParam)(IndexParams.elementAt(i));
					if (idbpp.Available
						&& idbpp.URLNoExt.equals(idbp.URLNoExt)
						&& idbpp.LanguageName.equals(currentLanguageName))
						{
						idbp = idbpp;
						break;
						}
					}
				ReadIndexDb(idbp, true, true);
				return;
				}
			else
				{
				// just show the database information
				ShowHelp(true, false);
				return;
				}
			}
		else if (urlstr.startsWith("iplg:"))
			{
			String val = urlstr.substring(5);
			int pos = Integer.parseInt(val);
			IndexDbParam idbp = (IndexDbParam)(IndexParams.elementAt(pos));
			if (idbp.Available && !currentIDbP.LanguageName.equals(idbp.LanguageName))
				{
				ReadIndexDb(idbp, true, false);
				return;
				}
			else
				{
				ShowHelp(false, false);
				return;
				}
			}
		else
			searchWords = null;
		DisplayPageInBrowser(lk, target);
		System.gc();
		}

	/**
	 * Returns true when the caller should show the page normally, and false when script has
	 * already shown it.
	 */
	private boolean DisplayHighlightedPage(URL url, String fullUrl, String target)
		{
		if (hiliteOurWindow == null)
			return true;
		// Writing into the applet's own frame would replace the page that holds the applet, so
		// such targets are shown normally.
		if (target.equals("_self") ||
			target.equals(hiliteOurWindowFrameName))
			// if target is the self window, fall back to default browser display
			return true;

		if (searchWords == null)
			return true;

		String lcuf = url.getFile().toLowerCase();
		if (!(lcuf.endsWith(".htm") || lcuf.endsWith(".html")))
			return true;

		if (HighlightUsingIE4plus)
			{
// in IE4+ open the url in the target window.  When the ready state is "complete",
// load the innerHTML, process and reset it.  Then hash-load the
// first anchor
			String noHash = fullUrl;
			// The fragment is removed; the script sets the hash itself after highlighting.
			int hpos = fullUrl.lastIndexOf('#');
			if (hpos != -1)
				noHash = fullUrl.substring(0, hpos);
			// The script refers to document.SpyCD, so the applet must carry that name in the page.
			// HighlightIENavigate is spliced in as the literal text true or false for highlight's
			// second argument. The script polls every 500 ms until readyState is complete.
			String evalstr = 
				IEHiliteCmd1 + HighlightIENavigate + IEHiliteCmd2 +
				jsEscape(noHash) + IEHiliteCmd3 +
				jsEscape(target) + IEHiliteCmd4;
			hiliteOurWindow.eval(evalstr);
			return false;
			}
		else if (HighlightIE4plusOnly)
			return true;
		else
			{
			hiliteHtmlOutURL = fullUrl;
			hiliteHtmlOut = "";
			try
				{
				DataInputStream din = new DataInputStream(url.openStream());
				// open the target window showing HighlightMsg
				boolean openedWindow = false;
				try
					{
					// The target window is opened first and shows HighlightMsg while the page is
					// fetched and highlighted here.
					hiliteOurWindow.eval(OtherHiliteCmd1 + jsEscape(target) + OtherHiliteCmd2 + HighlightMsg + OtherHiliteCmd3);
					openedWindow = true;

					String inlinestr;
					while ((inlinestr = din.readLine()) != null)
						{
						// Lines are rejoined with CRLF because readLine strips the line endings.
						hiliteHtmlOut += inlinestr + "\r\n";
						}
					din.close();
					din = null;
					hiliteHtmlOut = highlight(hiliteHtmlOut, false, true);
					// An empty result counts as failure, so the page falls back to normal display.
					if (hiliteHtmlOut.length() == 0)
						throw new Exception();
					// now write the highlighted document to the window
					hiliteOurWindow.eval(OtherHiliteCmd4);
					String firstword = hiliteTool.highlightFirstWord();
					if (firstword != null && firstword.length() > 0)
						{
						String cmd = OtherHiliteCmd6 + jsEscape(firstword) + OtherHiliteCmd7;
						try
							{
							hiliteOurWindow.eval(cmd);
							}
						catch (Throwable ex)
							{
							}
						}
					}
				catch (Throwable ex2)
					{
					try
						{
						if (din != null)
							din.close();
						// The window is only closed if this call opened it; the caller then shows
						// the page normally.
						if (openedWindow)
							hiliteOurWindow.eval(OtherHiliteCmd5);
						}
					catch (Throwable ex3)
						{
						}
					hiliteHtmlOut = "";
					return true;
					}
				// hiliteHtmlOut only holds the page while this method runs; highlightedHTML
				// returns a fallback page at any other time.
				hiliteHtmlOut = "";
				return false;
				}
			catch (Throwable ex4)
				{
				return true;
				}
			}
		}

// escape a string for use inside a single-quoted JavaScript literal
	private static String jsEscape(String str)
		{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
			{
			char c = str.charAt(i);
			if (c == '\n')
				{
				sb.append("\\n");
				continue;
				}
			if (c == '\r')
				{
				sb.append("\\r");
				continue;
				}
			// Makes a string safe inside a single-quoted script literal. For example, it's becomes
			// it\'s, and a newline becomes the two characters \n.
			if (c == '\\' || c == '\'' || c == '"')
				sb.append('\\');
			sb.append(c);
			}
		return sb.toString();
		}

// read the database system file, and allocate arrays as needed
// return true if all is well
	private boolean DoReadIndexDb(IndexDbParam idbp)
		{
		currentDb = new SearchDb();
		if (currentDb == null)
			return false;
		String urlNoExt = idbp.URLNoExt;
		BaseUrl0 = idbp.BaseUrl0; // may be null
		String tempstatus = Lang(L_READING) + urlNoExt;
		showStatus(tempstatus);
		PriorityListTableName = urlNoExt + ".hiq";
		PageListTableName = urlNoExt + ".him";
		AnchorNamesFileName = urlNoExt + ".hiz";
		Posn1NamesFileName = urlNoExt + ".hi1";
		Posn2NamesFileName = urlNoExt + ".hi2";
		Posn4NamesFileName = urlNoExt + ".hi4";
		// Order matters: the system file sets the counts, sizes and array allocations that every
		// later read relies on.
		if (ReadSystemFile(urlNoExt + ".his") == false)
			{
			String msg = urlNoExt + ": could not read System file.";
			if( !BrowserIsNavigator)
				msg += IEduffVMmsg;
			ReportError(msg);
			return false;
			}
		showStatus(tempstatus + "..");
		if (ReadWordHashTable(urlNoExt + ".hih") == false)
			{
			ReportError(urlNoExt + ": could not read Word Hash Table");
			return false;
			}
		showStatus(tempstatus + "....");
		if (ReadWordList(urlNoExt + ".hiw") == false)
			{
			ReportError(urlNoExt + ": could not read Word List");
			return false;
			}
		showStatus(tempstatus + "......");
		if (ReadPages(urlNoExt) == false)
			{
			ReportError(urlNoExt + ": could not read Pages");
			return false;
			}
		showStatus(tempstatus + "......");
		if (ReadAnchors(urlNoExt + ".hia") == false)
			{
			ReportError(urlNoExt + ": could not read Anchors");
			return false;
			}
		showStatus(tempstatus + "........");
		return true;
		}

// returns the target index for target, looking in vector, creating
// a new one if not found
	private short TargetNo(String target)
		{
		short lim = (short)Targets.size();
		for (short i = 0; i < lim; i++)
			{
			String currenttarget = (String)Targets.elementAt(i);
			if (currenttarget.equals(target))
				return i;
			}
		Targets.addElement(target);
		return lim;
		}

//
// applet entry points
//

	public void start()
		{
		if (Lookfor != null)
			Lookfor.requestFocus();
		}

// getAppletInfo returns app name & copyright
	public final String getAppletInfo()
		{
		return AppletInfo;
		}

// read the base urls, pages, names and abstracts files
	private boolean ReadPages(String urlnoext)
		{
		try
			{
			URL url = new URL(getDocumentBase(), urlnoext + ".hib");
			InputStream in = url.openStream();
			// The first byte of the base URL file is read and discarded.
			RandomFile.ReadByteSafely(in);
			int resstrptr = 0;

			try
				{
				while (true)
					{
					// Base URL strings are read until the stream throws at its end; exactly
					// BaseUrlCount of them must be present.
					String FUrl = RandomFile.ReadString(in);
					if (resstrptr > BaseUrlCount)
						return false;
					BaseUrls[resstrptr++] = FUrl;
					}
				}
			catch (Exception ex)
				{
				}

			in.close();
			if (resstrptr != BaseUrlCount)
				return false;
			InputStream pglst = new URL(getDocumentBase(),
				urlnoext + ".hip").openStream();
			InputStream namesin = new URL(getDocumentBase(),
				urlnoext + ".hin").openStream();
			for (int i = 0; i < PageCount; i++)
				{
				Page pl = new Page();
				if (pl == null)
					return false;
				// The anchor base width follows the anchor pointer size from the system file, so
				// ReadSystemFile must run first.
				pl.AnchorBaseNo = RandomFile.ReadUnsignedInt
					(AnchorPtrsAreUShort ? 2 : 4, pglst);
				pl.BaseUrlNo = RandomFile.ReadByte(pglst);
				pl.RevisionNo = RandomFile.ReadByte(pglst);
				// The .hip, .hin and .hic files hold one record per page in page order. The names
				// file holds name, title and target, in that order.
				pl.Name = RandomFile.ReadString(namesin);
				pl.Title = RandomFile.ReadString(namesin);
				String target = RandomFile.ReadString(namesin);
				// An empty target is stored as -1, which getTarget maps to the applet's default
				// target.
				pl.TargetNo = (target.length() == 0) ? (short)-1 : TargetNo(target);

				pages[i] = pl;
				}

			pglst.close();
			namesin.close();
			InputStream abstractsin = new URL(getDocumentBase(),
				urlnoext + ".hic").openStream();
			for (int i = 0; i < PageCount; i++)
				{
// line feeds in the abstract become paragraph breaks
				Page pl = pages[i];
				String Abstract = RandomFile.ReadString(abstractsin);
				while (true)
					{
					int lfpos = Abstract.indexOf('\n');
					if (lfpos == -1)
						break;
					// Every line feed becomes a paragraph break; for example, "a\nb" becomes
					// "a<P>b".
					Abstract = Abstract.substring(0, lfpos)
						+ "<P>" + Abstract.substring(lfpos + 1);
					}
				pl.Abstract = Abstract;
				}

			abstractsin.close();
			return true;
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			return false;
			}
		}

	// AnchorName returns the name of anchor anchorno from the anchor names file
	private String AnchorName(int anchorno)
		{
		int ptr;
		if (AnchorPtrsAreUShort)
			{
			// Pointers are stored as signed shorts, so negative values are shifted back to the
			// unsigned range. For example, -2 becomes 65534.
			ptr = ShortAnchorPtrs[anchorno];
			if (ptr < 0)
				ptr += 0x8000 + 0x8000;
			}
		else
			ptr = IntAnchorPtrs[anchorno];
		try
			{
			InputStream in = new URL(getDocumentBase(),
				AnchorNamesFileName).openStream();
			// The anchor names file is reopened for every call and skipped forward ptr bytes to
			// the name.
			RandomFile.FullSkip(in, ptr);
			String name = RandomFile.ReadString(in);
			in.close();
			return name;
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			return null;
			}
		}

// showStatus(s) = superclass version, except it doesn't repeatedly display the same thing
	public void showStatus(String status)
		{
		try
			{
			// The same text is not sent to the status bar twice in a row, and any failure in the
			// superclass call is ignored.
			if (status.equals(currentStatus))
				return;
			currentStatus = status;
			super.showStatus(status);
			}
		catch (Throwable ex)
			{
			return;
			}
		}

	private void relayout()
		{
		removeAll();
		Container top = new Panel();
		top.setLayout(new BorderLayout());
		top.add("West", new SpyIcon(getImage(getCodeBase(), SpyIconName), SpyIconWidth, SpyIconHeight));
		Lookfor = new TextField(30);
		Lookfor.setBackground(FieldBgColour);
		Lookfor.setFont(mainFont);
		top.add("Center", Lookfor);
		Container buttons = new Panel();
		SearchStop = new Button(Lang(L_SEARCH));
		SearchStop.setFont(mainFont);
		buttons.add("West", SearchStop);
		if (HelpPresent == true)
			{
			Help = new Button(Lang(L_HELP));
			Help.setFont(mainFont);
			}
		if (OptionsPresent)
			{
			Options = new Button(Lang(L_OPTIONS));
			Options.setFont(mainFont);
			Options.enable(IndexParamsRead);
			if (HelpPresent)
				buttons.add("Center", Help);
			buttons.add("East", Options);
			}
		else
			{
			if (HelpPresent)
				buttons.add("East", Help);
			}
		top.add("East", buttons);
		add("North", top);
		mainPanel = new ResultsPanel(this,
			mainFont, linkColour, resultsLayout, 
			linesPerResult, lineSpacingPerResult);
		mainPanel.setForeground(FgColour);
		mainPanel.setBackground(BgColour);

		add("Center", mainPanel);
		layoutAllContainers(this);
		// Shows once any error that was reported before the panel existed.
		if (TooEarlyRemakePageHTML != null)
			{
			mainPanel.RemakePage(TooEarlyRemakePageHTML);
			TooEarlyRemakePageHTML = null;
			}
		}

// highlightedHTML is called by JS
	public String highlightedHTML()
		{
		// Called from the page script written by OtherHiliteCmd4.
		if (hiliteHtmlOut != null && hiliteHtmlOut.length() != 0)
			return hiliteHtmlOut;
		else
			return "<HTML><BODY>No page information." + 
				"<P>Please email <A HREF=" + "'mailto:" + supportEmail + "'>Sample Software support</A>." +
				"<BR>Requested page is " + hiliteHtmlOutURL + "</BODY></HTML>";
		}

	// Lang returns language string corresponding to d
	String Lang(byte d)
		{
		if (d >= 0 && d <= L_MAX)
			return LanguageStrings[d];
		else
			return "Bad language call";
		}

// read the system file for a given base name
// returns false if it couldn't be found
	private boolean ReadSystemFile(String SystemFileName)
		{
		try
			{
			InputStream in = new URL(getDocumentBase(), SystemFileName).openStream();
			// Field order is fixed by the file: version, flags, page count, base URL count, anchor
			// count, hash type, word count, hash entries, six size bytes, then (version 1 only)
			// anchor size and two dwords, then description and creation date. Any change here must
			// also be made in ReadIndexParamDescription.
			byte version = RandomFile.ReadByte(in);
// version 0 has 2-byte counts, version 1 has 4-byte counts
			boolean veryold = version == 0; 
			if (version > 1)
				return false;

// read common section
			byte dbFlags = RandomFile.ReadByte(in);
			databaseHasPositions = databaseHasDifferentCases = databaseHasStopWords = false;
			if ((dbFlags & DATABASE_POSITIONS) != 0)
				databaseHasPositions = true;
			if ((dbFlags & DATABASE_DIFFERENT_CASES) != 0)
				databaseHasDifferentCases = true;
			if ((dbFlags & DATABASE_STOP_WORDS) != 0)
				databaseHasStopWords = true;
			if (veryold)
				PageCount = RandomFile.ReadUnsignedInt(2, in);
			else
				PageCount = RandomFile.ReadUnsignedInt(4, in);
			BaseUrlCount = RandomFile.ReadByte(in);
			if (veryold)
				AnchorCount = RandomFile.ReadUnsignedInt(2, in);
			else
				AnchorCount = RandomFile.ReadUnsignedInt(4, in);
			byte whashtype = RandomFile.ReadByte(in);
			lcWordCount = RandomFile.ReadDword(in);
			hashtableentries = RandomFile.ReadDword(in);
			prionosize = RandomFile.ReadByte(in);
			plpsize = RandomFile.ReadByte(in);
			PageNoBytes = RandomFile.ReadByte(in);
			posn1size = RandomFile.ReadByte(in);
			posn2size = RandomFile.ReadByte(in);
			posn4size = RandomFile.ReadByte(in);

			byte anchorsize = 2;
// read version 1 section
			if (veryold == false)
				{
				anchorsize = RandomFile.ReadByte(in);
				RandomFile.ReadDword(in); // skipped
				RandomFile.ReadDword(in); // skipped
				}
			currentIDbP.Description = RandomFile.ReadString(in);
			currentIDbP.CreationDate = RandomFile.ReadString(in);

			in.close();

			// A hash type of 2 selects 2-byte hash entries; any other value selects 4-byte
			// entries.
			currentDb.WordHashTableIsShort = (whashtype == 2);
			pages = new Page[PageCount];
			if (pages == null)
				return false;
			if (BaseUrlCount > 0)
				{
				BaseUrls = new String[BaseUrlCount];
				if (BaseUrls == null)
					return false;
				}

// alloc other tables
			if (anchorsize == 2)
				AnchorPtrsAreUShort = true;
			else if (anchorsize == 4)
				AnchorPtrsAreUShort = false;
			else
				return false;



			if (AnchorPtrsAreUShort)
				ShortAnchorPtrs = new short[AnchorCount];
			else
				IntAnchorPtrs = new int[AnchorCount];
			if (ShortAnchorPtrs == null && IntAnchorPtrs == null)
				return false;
			return true;
			}
		catch (Exception ex)
			{
			return false;
			}
		}

	public boolean keyDown(Event evt, int key)
		{
		if ((evt.key == '\n') || (evt.key == '\r'))
			{
			if (searching == false)
				StartSearch();
			return true;
			}
// escape key
		else if (evt.key == Event.ESCAPE)
			{
			if (searching)
				AbortSearch();
			else 
				{
				// Escape walks backwards through the history. After the oldest entry it shows an
				// empty box and wraps round to the newest.
				String str = new String();
				if (LastHistoryItemNo >= 0)
					{
					str = (String)LookforHistory.elementAt(LastHistoryItemNo);
					LastHistoryItemNo--;
					}
				else LastHistoryItemNo = LookforHistory.size() - 1;
				Lookfor.setText(str);
				Lookfor.selectAll();
				clearResults();
				}
			return true;
			}
		else if (HelpPresent && evt.key == Event.F1)
			{
			ShowHelp(false, false);
			}
		return false;
		}

// getTarget returns the target, or the default target if t is out of range
	private String getTarget(short t)
		{
		// Negative or unknown indexes fall back to the 'target' parameter.
		if (t < 0 || t >= Targets.size())
			return target;
		return (String)Targets.elementAt(t);
		}

	private Vector LookforHistory = new Vector();
	private Thread SearchThread;
	private int LastHistoryItemNo = -1;

	private void SearchThread()
		{
		ErrorReported = false;
		int len = LookforHistory.size();
		boolean found = false;
		for (int i = 0; i < len; i++)
			{
			String str = (String)LookforHistory.elementAt(i);
			if (str.equals(LookforString))
				{
				found = true;
				break;
				}
			}
		// Repeated searches are not added again and leave the history position where it was.
		if (found == false)
			{
			LookforHistory.addElement(LookforString);
			LastHistoryItemNo = len - 1;
			}

		searching = true;
		SearchStop.setLabel(Lang(L_STOP));
		DoSearch();
		if (aborting)
			{
			clearResults();
			ReportError(Lang(L_ABORTED));
			}

// clean up - synchronize because AbortSearch() may be called
// in some other thread, and it needs to do a clean thread stop
		synchronized (this)
			{
			SearchThread = null;
			}
		searching = false;
		aborting = false;
		System.gc();
		if (ErrorReported == false)
			{
			int nm = 0;
			if (PplPagesFound != null)
				nm = PplPagesFound.size();

			// Uses the singular word only when exactly one page is found.
			String txt = Lang(L_PRE_FOUND)
				+ nm + (nm == 1 ? Lang(L_PAGE) : Lang(L_PAGES))
				+ Lang(L_FOUND);
			mainPanel.RemakePage(txt + "<P>");
			mainPanel.requestFocus();
			}
		SearchStop.setLabel(Lang(L_SEARCH));
		}

// sets up currentIDbP
	private void ReadIndexDb(IndexDbParam idbp, boolean help, boolean suppressSplash)
		{
		// Description, date and counts are cleared first so that a failed read does not show the
		// previous database's values.
		currentIDbP = idbp;
		currentIDbP.Description = null;
		currentIDbP.CreationDate = null;
		currentLanguageName = null;
		currentLanguageNameInEnglish = null;
		PageCount = 0;
		lcWordCount = 0;
		DbAvailable = DoReadIndexDb(idbp);
		// English is loaded first so that a short or unreadable language file leaves English text
		// in every entry it does not supply.
		LoadEnglish();
		if (currentIDbP.LanguageURL != null)
			{
			try
				{
				URL url = new URL(getDocumentBase(), currentIDbP.LanguageURL.trim());
				LoadLanguage(url.openStream());
				}
			catch (Exception ex)
				{
				}
			}
		// The layout is rebuilt after the language is loaded so that the buttons get the new
		// labels.
		relayout();
		SearchStop.enable(DbAvailable);
		Lookfor.enable(DbAvailable);
		SearchStop.setLabel(Lang(L_SEARCH));

		if (HelpPresent)
			Help.setLabel(Lang(L_HELP));
		if (OptionsPresent)
			Options.setLabel(Lang(L_OPTIONS));
		if (DbAvailable)
			{
			if (help)
				ShowHelp(suppressSplash, false);
			else if (LastSearch != null)
				{
				Lookfor.setText(LastSearch);
				StartSearch();
				}
			else
				{
				if (NoInitialHelp == false)
					ShowHelp(false, true);
				}
			}
		}

// load strings for language from stream
	final void LoadLanguage2(InputStream baseStream, DataInputStream din) throws IOException
		{
		String str = din.readLine();
		if (str == null)
			return;
		str = str.trim();
		if (str.equals("1"))
			{
			str = din.readLine();
			if (str == null)
				return;
			currentLanguageName = str;
			str = din.readLine();
			if (str == null)
				return;
			currentLanguageNameInEnglish = str;
			// Exactly L_MAX + 1 (61) non-empty lines are taken, in index order. Blank lines do not
			// use up an index, and a line holding only "." stores an empty string. If the stream
			// ends early, the remaining entries keep whatever they held before.
			for (short i = 0; i <= L_MAX; )
				{
				str = din.readLine();
				if (str == null)
					return;
				if (str.length() != 0)
					LanguageStrings[i++] = str.equals(".") ? "" : str;
				}
			}
		else if (str.equals("2"))
			{
			// Format "2" reads the names and strings with RandomFile.ReadString on the underlying
			// stream rather than through din.
			currentLanguageName = RandomFile.ReadString(baseStream, true);
			currentLanguageNameInEnglish = RandomFile.ReadString(baseStream, true);
			for (short i = 0; i <= L_MAX; )
				{
				str = RandomFile.ReadString(baseStream, true);
				if (str.length() != 0)
					LanguageStrings[i++] = str.equals(".") ? "" : str;
				}
			return;
			}
		}

// read the anchors
	private boolean ReadAnchors(String AnchorsFileName)
		{
		try
			{
			URL url = new URL(getDocumentBase(), AnchorsFileName);
			InputStream in = url.openStream();
			for (int i = 0; i < AnchorCount; i++)
				{
				if (AnchorPtrsAreUShort)
					ShortAnchorPtrs[i] = (short)RandomFile.ReadUnsignedInt(2, in);
				else
					IntAnchorPtrs[i] = RandomFile.ReadUnsignedInt(4, in);
				}

			in.close();
			return true;
			}
		catch (Exception ex)
			{
			return false;
			}
		}

// paint shows any error message
	public void paint(Graphics grf)
		{
		if (ErrorMsg == null || ErrorMsg.length() == 0)
			return;
		PHDUtils.ShowInfo(this, grf, ErrorMsg, 
			getBackground(), getForeground());
		}

	private void ShowHelp(boolean suppresssplash, boolean welcome)
		{
// if this is not the initial call to this routine (for startup)
// then HelpUrl should be loaded up
		if (suppresssplash == false)
			{
			// HelpUrl replaces the built-in help except for the welcome screen; suppresssplash
			// shows only the database section.
			if (HelpUrl != null && welcome == false)
				{
				DisplayPageInBrowser(HelpUrl, "_blank");
				return;
				}
			}

		PplPagesFound = null;
		String str = new String();
		if (suppresssplash == false)
			{
			if (DbAvailable)
				{
				str += "<B>" + Lang(L_ENTER_TEXT) + "<P>";
				str += Lang(L_HELP_SEL_PAGE) + "</B><P>";
				str += "<BLOCKQUOTE>";
				str += Lang(L_HELP_TOP) + "<P>";
				if (databaseHasDifferentCases)
					str += Lang(L_HELP_MATCH) + "<P>";
				if (databaseHasPositions)
					str += Lang(L_HELP_ADJACENT) + "<P>";
				str += Lang(L_HELP_WILD) + "<P>";
				str += Lang(L_HELP_LOGICAL_OPERATORS1) +
					Lang(L_AND) + ", " + Lang(L_OR) + ", " + Lang(L_NOT) +
					Lang(L_HELP_LOGICAL_OPERATORS2);
				str += "</BLOCKQUOTE>";
				}
			else str += Lang(L_HELP_UNREADABLE) + "<P>";
// ExtraHelp1 if any
			if (ExtraHelp1 != null)
				{
				str += "<P>";
				String anchor = ExtraHelp1;
				if (ExtraHelpUrl != null)
					anchor = "<A HREF='" + ExtraHelpUrl + "'>" + anchor + "</A>";
				str += anchor + "<P>";
				}
			str += "<P>";
			str += "<B>" + AppName + "</B> version " + Version + ", " + VersionDate + "<P>";
			str += copyright + "<P>";
			str += "<A HREF='" + DocURL + "'>" + DocURL + "</A>&nbsp; ";
			str += "Email: <A HREF='mailto:" + supportEmail + "'>" + supportEmail + "</A><P>";
			if (pl == 0 || pl == PERSONAL_LICENCE_PAGE_LIMIT)
				if (temp == false)
					str += "Licensed<P>";
			if (EvaluationTempNotice.length() != 0)
				str += EvaluationTempNotice + "<P>";
			if (pl != 0 && PageCount > pl)
				str += "TOO MANY PAGES FOR THIS LICENCE.  THE DISPLAY LIMIT IS " + pl + " PAGES.<P>";
			str += "<P>";
			}
		str += "<B>" + Lang(L_SEARCH_DATABASE) + "</B><BLOCKQUOTE>";
		str += "<I>" + Lang(L_DATABASE) + "</I><TABIN 4>" + currentIDbP.Description + "<P>";
		str += "<I>" + Lang(L_CONTAINS) + "</I><TABIN 4>" +
			PageCount + Lang(L_PAGES_AND) + lcWordCount + Lang(L_WORDS) + "<P>";
		str += "<I>" + Lang(L_CREATED) + "</I><TABIN 4>" + currentIDbP.CreationDate + "<P>";
		str += "<I>" + Lang(L_FILE) + "</I><TABIN 4>" + currentIDbP.URLNoExt + "<P>";
		if ((BaseUrl0 != null && BaseUrl0.length() != 0) || BaseUrlCount > 0)
			{
			str += "<I>" + Lang(L_SITE) + "</I><TABIN 4>";
			if (BaseUrl0 != null)
				str += BaseUrl0 + " ";
			for (int i = 0; i < BaseUrlCount; i++)
				str += BaseUrls[i] + " ";
			}
		str += "</BLOCKQUOTE>";
		str += "<B>" + Lang(L_LANGUAGE) + "</B><BLOCKQUOTE>";
		if (currentLanguageName != null)
			{
			str += "<I>" + Lang(L_LANGUAGE) + "</I>" +
				"<TABIN 4>" + currentLanguageName;

			str += ", " + currentIDbP.LocaleLanguage + " " + currentIDbP.LocaleCountry;
			if (currentLanguageNameInEnglish != null
				&& !currentLanguageName.equals(currentLanguageNameInEnglish))
				str += " (" + currentLanguageNameInEnglish + ")";
			str += "<P>";
			}
		str += "<I>" + Lang(L_USER_LOCALE) + "</I>" +
			"<TABIN 4>" + clientLanguage + " " + clientCountry;
		mainPanel.RemakePage(str);
		if (DbAvailable)
			Lookfor.requestFocus();
		}

// get full URL for page p and anchor ia
// ia is 1-relative.  0 means no anchor
	public String FullUrl(Page p, int ia)
		{
		String name = p.Name;
		boolean isAbs = isAbsoluteURL(name);
		if (isAbs == false)
			{
			// BaseUrlNo 0 means no base URL; n selects BaseUrls[n - 1]. BaseUrl0 is only prepended
			// if the name is still relative after that.
			if (p.BaseUrlNo != 0)
				name = BaseUrls[p.BaseUrlNo - 1] + name;
			isAbs = isAbsoluteURL(name);
			if (isAbs == false && BaseUrl0 != null)
				name = BaseUrl0 + name;
			}
// add the anchor unless DontUseAnchors
		if (DontUseAnchors == false && ia != 0)
			{
// ia has the anchor no., use it to get name
			int anchorno = ia + (p.AnchorBaseNo - 1);
			name = name + "#" + AnchorName(anchorno);
			}
		return name;
		}

	void ForceMacToDisplayComponents()
		{
// relabel the components so that they are shown on a Mac
		if (RunningInAppleMac == false)
			return;
		if (SearchStop != null)
			SearchStop.setLabel(Lang(L_SEARCH));
		if (Help != null)
			Help.setLabel(Lang(L_HELP));
		if (Options != null)
			Options.setLabel(Lang(L_OPTIONS));
		if (NoInitialHelp == false)
			mainPanel.RemakePage(Lang(L_ENTER_TEXT));
		}

	private void AbortSearch()
		{
		int ntimes = 0;
		// Sets aborting and waits in 250 ms steps. Only after MaxDelayUnits counted steps is the
		// thread stopped, inside the same lock that SearchThread uses to clear itself.
		while (searching && SearchThread != null && SearchThread.isAlive())
			{
			aborting = true;
			try
				{
				Thread.currentThread().sleep(DELAY_TIME);
				}
			catch (InterruptedException ex)
				{
				}
			ntimes++;
			if (ntimes >= MaxDelayUnits)
				{
// force the search thread to stop
				synchronized (this)
					{
					if (SearchThread != null)
						SearchThread.stop();
					}
				}
			}
		SearchThread = null;
		aborting = false;
		searching = false;
		}

	private void DoSearch()
		{
		int len = LookforString.length();
		if (len == 0)
			{
			// nothing to do
			return;
			}
		char buf[] = LookforString.toCharArray();
		if (buf == null)
			{
			// nothing to do
			return;
			}
		if (IsJDK10)
			JDK10ClearTopByte(buf, len);

// first check new for doublequotes and singlequote matches,
// and bracket matches ( and )
// and check that closer hasn't come before opener
		int ndoublequotes = 0;
		int nsinglequotes = 0;
// minBra is the bracket depth, or -100 once a closer comes before its opener
		int minBra = 0;
		for (int i = 0; i < len; i++)
			{
			char c = buf[i];
			if (c == '"')
				ndoublequotes++;
			if (c == '\'')
				nsinglequotes++;
			if (c == '(')
				minBra++;
			if (c == ')')
				{
				minBra--;
				if (minBra < 0)
					minBra = -100;
				}
			}
		if ((ndoublequotes % 2) == 1)
			{
			ReportError(Lang(L_2DQ_NEEDED));
			return;
			}
		if ((nsinglequotes % 2) == 1)
			{
			ReportError(Lang(L_2SQ_NEEDED));
			return;
			}
		if (minBra != 0)
			{
			ReportError(Lang(L_MISMATCHED_PARENTHESES));
			return;
			}
		
		// Quoted phrases need word positions and single quotes need case data, so each is refused
		// when the loaded database lacks that flag.
		if (ndoublequotes > 0 && databaseHasPositions == false)
			{
			ReportError(Lang(L_NO_CONTIG));
			return;
			}

		if (nsinglequotes > 0 && databaseHasDifferentCases == false)
			{
			ReportError(Lang(L_NO_EXACT));
			return;
			}

// next scan the array and fill in searchWords Vector
		SearchWord.buildSearchWords(this, buf, len);
		if (ErrorReported)
			return;
		if (searchWords.size() == 0)
			{
			ReportError(Lang(L_NO_SEARCH));
			return;
			}

// now decide whether it's possible to get a hit
		String NotFound = SearchItem.SearchResultsPossible(this);
		if (NotFound != null)
			{
			ReportError(Lang(L_PRE_FOUND) + "0" + Lang(L_PAGES) + Lang(L_FOUND)
				+ "<P>" + Lang(L_WORDS_NOT_FOUND) + " <B>"
				+ NotFound + "</B><P>");
			return;
			}
// now run the search

		PplPagesFound = SearchItem.DoSearch(this);
		if (PplPagesFound == null)
			{
			String msg = LookupError;
			if (BrowserIsNavigator == false)
				msg += IEduffVMmsg;
			ReportError(msg);
			return;
			}
		// An empty result is turned into null so that the page count reads 0 and no result links
		// stay live.
		if (PplPagesFound.size() == 0)
			{
			PplPagesFound = null;
			}
		}

// clear the top byte of a buffer of characters
// used where the platform is JDK 1.0
	private void JDK10ClearTopByte(char buf[], int len)
		{
		for (int i = 0; i < len; i++)
			{
			char c = buf[i];
			if ((c & 0xFF00) != 0)
				buf[i] = (char)(c & 0xFF);
			}
		}

// load strings for English
	final void LoadEnglish()
		{
		// One line per LanguageStrings index, from 0 to 60 in order. Every CR inside a literal
		// also ends a line, so "Contains: " + CR + " pages and " fills index 8 with "Contains: "
		// and index 9 with " pages and ". Adding or removing a line shifts every later L_ index.
		LoadLanguage(new StringBufferInputStream("1\n" +
			"English\n" +
			"English\n" +
			"Search\nStop\nHelp\nOptions\n" +
			".\n" +
			"Select database\n" +
			"Reading \n" +
			"Description: \n" +
			"Contains: " + CR + " pages and " + CR + " words.\n" +
			"Created: \n" +
			"File: \n" +
			"User locale: \n" +
			"Site: \n" +
			".\n" +
			".\n" +
			"Enter your search text in the box above and click on Search.\n" +
			"<B>Spy-CD</B> finds pages which contain all the words in your search text anywhere on the page.\n" +
			".\n" +
			"Use double quotes <B>\"\"</B> to find adjacent words.\n" +
			"Use single quotes <B>''</B> to find matching capital letters.\n" +
			".\n" +
			"The search database files could not be read.\n" +
			"To view a page in the results list, click on its title.\n" +
			".\n" +
			".\n" +
			"Nothing to search for\n" +
			"Search aborted" + CR + " page" + CR + " found" + CR +
			"Sorry, adjacent word searches are not supported by this search database\n" +
			"Sorry, your search text has mismatched double-quotes\n" +
			"Sorry, your search text has mismatched single-quotes\n" +
			"Sorry, this search database does not store different letter cases\n" +
			".\n" +
			".\n" +
			"These words were found, but not in this order:&nbsp;\n" +
			" pages" + CR + ".\n" +
			".\n" +
			".\n" +
			"Use <B>?</B> to match exactly one character and <B>*</B> to match any number of characters.\n" +
			".\n" +
			".\n" +
			"Words found, but not on the same page\n" +
			"Search database:\n" +
			"Language:\n" +
			"Sorry, your search text has mismatched parentheses ( and )\n" +
			"Use <B>" + CR + "</B> and parentheses <B>(</B> <B>)</B> to do logical searches.\n" +
			"Select language:\n" +
			"Showing\n" +
			"These words were not found in any pages:\n" +
			"Parentheses not allowed within \"double quotes\"" + CR + "" +
			" in incorrect place" + CR + "" +
			"* and ? not allowed within 'single quotes'" + CR + "" +
			"AND\nOR\nNOT\nNEAR\n"));
		SearchWord.StoreOperatorNames(Lang(L_AND), Lang(L_OR), Lang(L_NOT), Lang(L_NEAR));
		}

	public String highlightFirstAnchor()
		{
		return hiliteTool.highlightAnchor();
		}

	private void layoutAllContainers(Container con)
		{
		// Each container is laid out before its children, recursively.
		con.layout();
		Component subs[] = con.getComponents();
		for (int i = 0; i < subs.length; i++)
			if (subs[i] instanceof Container)
				layoutAllContainers((Container)subs[i]);
		}

// stringHashCode(s) produces a hashcode from the low bytes of the characters,
// sampling at most about 8 characters of long strings
	static int stringHashCode(String str)
		{
		int hc = 0;
		int pos = 0;
		int len = str.length();
		// Strings under 16 chars use every char with multiplier 37. Longer strings sample every
		// len/8-th char with multiplier 39. For len 16 that gives 8 samples, and for len 20
		// (increment 2) it gives 10 samples at positions 0, 2, ... 18. Only the low byte of each
		// char is used, and the sign bit is cleared at the end.
		if (len < 16)
			for (int j = 0; j < len; j++)
				hc = hc * 37 + (str.charAt(j) & 0xFF);
		else
			{
			int increment = len / 8;
			for (int k = len; k > 0; k -= increment, pos += increment)
				hc = hc * 39 + (str.charAt(pos) & 0xFF);
			}
		return hc & 0x7FFFFFFF;
		}

// Options button user interface.  If no options, it shows
// a message to that effect, else it shows the options
	private void ShowOptions()
		{
		PplPagesFound = null;
// HTML for select language or select database
		String str = "<B>" + Lang(L_OPTIONS) + "</B><BLOCKQUOTE>";
		int imax = IndexParams.size();
// search the index file info records for non-dupes
		int dbptr = 0;
		int[] dbnos = new int[imax];
		IndexDbParam dbarr[] = new IndexDbParam[imax];
		int langptr = 0;
		int[] langnos = new int[imax];
		IndexDbParam langarr[] = new IndexDbParam[imax];

		for (int i = 0; i < imax; i++)
			{
			IndexDbParam idbp = (IndexDbParam)IndexParams.elementAt(i);
			if (!idbp.Available)
				continue;
// for database list stuff
			if (dbptr != 0)
				{
				boolean found = false;
				for (int j = 0; j < dbptr; j++)
					if (idbp.URLNoExt.equals(dbarr[j].URLNoExt))
						{
						found = true;
						break;
						}
				if (found == false)
					{
					dbnos[dbptr] = i;
					dbarr[dbptr++] = idbp;
					}
				}
			else
				{
				dbnos[dbptr] = i;
				dbarr[dbptr++] = idbp;
				}
// for language list, which is more restricted:
// only include values if the database matches
			if (langptr == 0 && currentIDbP.URLNoExt.equals(idbp.URLNoExt))
				{
				langnos[langptr] = i;
				langarr[langptr++] = idbp;
				continue;
				}
			boolean found = false;
			if (currentIDbP.URLNoExt.equals(idbp.URLNoExt))
				{
				for (int j = 0; j < langptr; j++)
					if (idbp.LanguageName.equals(langarr[j].LanguageName))
						{
						found = true;
						break;
						}
				if (found == false)
					{
					langnos[langptr] = i;
					langarr[langptr++] = idbp;
					}
				}
			}
// using dbarr from 0 to dbptr-1, is the no. databases we can use
		if (dbptr > 1)
			{
			str += "<B>" + Lang(L_SELECT_DATABASE)
				+ "</B><BLOCKQUOTE>";
			for (int i = 0; i < dbptr; i++)
				{
				str += "<A HREF='ipdb:" + dbnos[i] + "'>" +
					dbarr[i].Description + "</A><P>";
				}
			str += "</BLOCKQUOTE>";
			}
// using langarr from 0 to langptr-1, is the no. languages we can use
		if (langptr > 1)
			{
			str += "<B>" + Lang(L_SELECT_LANG)
				+ "</B><BLOCKQUOTE>";
			for (int i = 0; i < langptr; i++)
				{
				IndexDbParam idbp = langarr[i];
// langlink has a link to the language info in the db params record
				String langlink = "<A HREF='iplg:" + langnos[i] + "'>"
					+ idbp.LanguageName + "</A>";
				if (idbp.LanguageNameInEnglish != null
					&& !idbp.LanguageNameInEnglish.equals(idbp.LanguageName))
					{
					langlink += "  (" + idbp.LanguageNameInEnglish + ")";
					}
				str += langlink + "<P>";
				}
			}
// no options: remake main panel as "No options available"
		if (dbptr <= 1 && langptr <= 1)
			str = "<B>No options available</B>";
		mainPanel.RemakePage(str);
		}

	public boolean action(Event evt, Object arg)
		{
		if (evt.target == SearchStop)
			{
			if (searching)
				AbortSearch();
			else
				StartSearch();
			}
		else if (HelpPresent && evt.target == Help)
			{
			ShowHelp(false, false);
			}
		else if (OptionsPresent && evt.target == Options)
			{
			ShowOptions();
			}
		return super.action(evt, arg);
		}

// highlight is called by JS to do highlights if necessary
	public String highlight(String html, boolean navigation, boolean findBody)
		{
		// With no parsed search words, the HTML comes back unchanged.
		if (searchWords == null)
			return html;
		return hiliteTool.DoHighlight(html, searchWords, navigation, findBody);
		}

// displays a page in a browser, highlighted if possible
	private void DisplayPageInBrowser(String urlstr, String target)
		{
		try
			{
			AppletContext ac = getAppletContext();
			URL url = new URL(getDocumentBase(), urlstr);
// map "file:/\" URLs to "file://"
			String fullUrl = url.toString();
			String luc = fullUrl.toLowerCase();
			if (luc.startsWith("file:/\\"))
				{
				fullUrl = "file://" + fullUrl.substring(8);
				url = new URL(fullUrl);
				}
			showStatus(Lang(L_SHOWING) + " " + urlstr);
			// The browser is only asked to show the page when highlighting is off or declined to
			// handle it.
			if (DoHighlight && DisplayHighlightedPage(url, fullUrl, target) == false)
				return;
			ac.showDocument(url, target);
			}
		catch (Exception ex)
			{
			showStatus("Could not display page " + urlstr + ": " + ex.getMessage());
			}
		}

	private void ReadIndexParamDescriptions()
		{
		int len = IndexParams.size();
		for (int i = 0; i < len; i++)
			ReadIndexParamDescription((IndexDbParam)(IndexParams.elementAt(i)));
		IndexParamsRead = true;
		if (OptionsPresent)
			Options.enable(true);
		}

	private void StartSearch()
		{
		clearResults();
		LookforString = null;
		if (Lookfor != null)
			LookforString = Lookfor.getText();
		if (LookforString == null)
			{
// no search to do
			return;
			}
		LookforString = LookforString.trim();
		if (LookforString.length() == 0)
			{
			ReportError(Lang(L_NO_SEARCH));
			return;
			}
		SearchThread = new Thread(this);
		SearchThread.start();
		LastSearch = LookforString;
		}

	private void ReadIndexParamDescription(IndexDbParam idbp)
		{
		try
			{
			URL url = new URL(getDocumentBase(),
				idbp.URLNoExt + ".his");
			InputStream in = url.openStream();
			int version = in.read();
			if (version < 0 || version > 1)
				throw(new Exception());
			// These byte counts must match the fields ReadSystemFile reads before the description.
			// Version 0 has flags 1 + pages 2 + base count 1 + anchors 2 + hash type 1 + two
			// dwords 8 + six sizes 6 = 21. Version 1 has 1 + 4 + 1 + 4 + 1 + 8 + 6 = 25, then
			// anchor size 1 and two skipped dwords 8, giving 34.
			in.read(new byte[34], 0, 
				version == 0 ? 21 : 34);
			idbp.Description = RandomFile.ReadString(in);
			idbp.CreationDate = RandomFile.ReadString(in);
			in.close();
			}
		catch (Exception ex)
			{
			idbp.Description = idbp.URLNoExt + " could not be read";
			idbp.CreationDate = new String();
			idbp.Available = false;
// if file did not exist, database is not available for use
			}
// now find the name of the language
		try
			{
			if(idbp.LanguageURL == null)
				{
				idbp.LanguageName = "English";
				return;
				}
			idbp.LanguageName = idbp.LocaleLanguage;
			URL url = new URL(getDocumentBase(), idbp.LanguageURL.trim());
			DataInputStream din = new DataInputStream(url.openStream());
			String str = din.readLine();
			if (str != null)
				{
				str = str.trim();
				if (str.equals("1"))
					{
					idbp.LanguageName = din.readLine();
					idbp.LanguageNameInEnglish = din.readLine();
					}
				else if (str.equals("2"))
					{
					idbp.LanguageName = RandomFile.ReadString(din, true);
					idbp.LanguageNameInEnglish = RandomFile.ReadString(din, true);
					}
				}
			din.close();
			return;
			}
		catch (Exception ex)
			{
			}
		}

	public void run()
		{
		// One run method serves three threads, told apart by identity; any other thread is the
		// search thread.
		if (Thread.currentThread() == ReadIndexParamsThread)
			{
			try
				{
				// The descriptions are read after a 1.5 s delay, and the Options button stays
				// disabled until they are read.
				Thread.currentThread().sleep(1500);
				ReadIndexParamDescriptions();
				}
			catch (InterruptedException ex)
				{
				}
			ReadIndexParamsThread = null;
			return;
			}
		else if (Thread.currentThread() == MacDelayThread)
			{
			try
				{
				Thread.currentThread().sleep(1500);
				ForceMacToDisplayComponents();
				}
			catch (InterruptedException ex)
				{
// seems ok not to report error
				}
			MacDelayThread = null;
			return;
			}
		SearchThread();
		}

// init method for applet configuration.
// Init method reads default index1 URL from parameter and
// opens it.  If index1 absent, gives a no database error
// and all buttons ineffective
	public void init()
		{
		System.err.println(AppName + " " + Version + " " + VersionDate);
		System.err.println(copyright);
		BaseErrorMsg = PHDUtils.getCStringParameter
			(this, "msg", new String());
		target = getParameter("target");
		if (target == null)
			target = "_blank";
		BgColour = PHDUtils.getBgColour(this, BgColour);
		FgColour = PHDUtils.getFgColour(this, FgColour);
		FieldBgColour = PHDUtils.parseColour(
		   PHDUtils.getNoSpacesParameter(this, "fieldbgcolor"),
		   FieldBgColour);
		linkColour = PHDUtils.parseColour(
		   PHDUtils.getNoSpacesParameter(this, "linkColor"),
		   linkColour);

// defaultlocale: language code followed by country code
		String defaultLocale = getParameter("defaultlocale");
// spyicon=file.gif,32,32
		String spyicon = getParameter("spyicon");
// SpyIconName is, e.g., spycd.gif
		String SpyIconNameTemp;
// SpyIconWidth is, e.g., 32
		int SpyIconWidthTemp = 32;
// SpyIconHeight is, e.g., 32
		int SpyIconHeightTemp = 32;
		if (spyicon != null)
			{
			try
				{
				PHDStringTokenizer stoz = new PHDStringTokenizer(spyicon, ",", true);
				SpyIconNameTemp = stoz.nextToken();
				if (stoz.hasMoreTokens())
					{
					SpyIconWidthTemp = Integer.parseInt(stoz.nextToken());
					if (stoz.hasMoreTokens())
						{
						SpyIconHeightTemp = Integer.parseInt(stoz.nextToken());
						}
					}
				if (SpyIconWidthTemp > 0 && SpyIconHeightTemp > 0)
					{
					SpyIconName = SpyIconNameTemp;
					SpyIconWidth = SpyIconWidthTemp;
					SpyIconHeight = SpyIconHeightTemp;
					}
				}
			catch (Exception ex)
				{
				}
			}
// extrahelp1=URL,text
		ExtraHelp1 = getParameter("extrahelp1");
		if (ExtraHelp1 != null)
			{
			int cpos = ExtraHelp1.indexOf(',');
			if (cpos != -1)
				{
				ExtraHelpUrl = ExtraHelp1.substring(0, cpos).trim();
				ExtraHelp1 = ExtraHelp1.substring(cpos + 1).trim();
				if (ExtraHelp1.length() == 0)
					ExtraHelp1 = null;
				}
			}
// noinitialhelp
		if (getParameter("noinitialhelp") != null)
			NoInitialHelp = true;

// help parameter: help=off turns HelpUrl off
		HelpUrl = getParameter("help");
		if (HelpUrl != null && HelpUrl.toLowerCase().equals("off"))
			HelpPresent = false;

// DontUseAnchors
		if (getParameter("DontUseAnchors") != null)
			DontUseAnchors = true;

		mainFont = PHDUtils.getFontParameter(this, "font", mainFont);
		if (mainFont == null)
			mainFont = getFont();

// ResultsLines=lines[,spacing]; bad numbers are ignored
		resultsLayout = getParameter("ResultsLayout");
		String rlines = getParameter("ResultsLines");
		try
			{
			if (rlines != null)
				{
				int pos = rlines.indexOf(',');
				String tempres = rlines;
				if (pos != -1)
					{
					tempres = tempres.substring(0, pos);
					rlines = rlines.substring(pos + 1);
					}
				// ResultsLines "5,2" gives 5 lines and spacing 2. A bad first number leaves both
				// at their defaults; a bad second number keeps the first.
				linesPerResult = Integer.parseInt(tempres);
				if (pos != -1)
					lineSpacingPerResult = Integer.parseInt(rlines);
				}
			}
		catch (NumberFormatException ex)
			{
			}

// Highlight parameter configures highlighting
// Highlight is one of the keywords 'off', 'nonav', 'ieonly'
		String param = getParameter("Highlight");
		DoHighlight = true;
		HighlightIENavigate = true;
		if (param != null)
			{
			String paramLC = param.toLowerCase();
			// Only one keyword takes effect, since the whole value is compared.
			if (paramLC.equals("off"))
				DoHighlight = false;
			if (paramLC.equals("nonav"))
				HighlightIENavigate = false;
			if (paramLC.equals("ieonly"))
				HighlightIE4plusOnly = true;
			}
		param = getParameter("HighlightMsg");
		if (param != null)
			HighlightMsg = param;

// use default implementation details if not overridden by parameter
		String HighlightStart = getParameter("HighlightStart");
		String HighlightStop = getParameter("HighlightStop");
		String HighlightNavBack = getParameter("HighlightNavBack");
		String HighlightNavNext = getParameter("HighlightNavNext");
		String HighlightAnchorName = getParameter("HighlightAnchorName");
		Rule.rules = null;
		Rule.numRules = 0;
		String rules = getParameter("rules");
		if (rules != null)
			Rule.ReadRules(this, rules);
		if (DoHighlight == true)
			{
			HighlightUsingIE4plus = false;
			try
				{
				hiliteOurWindow = JSObject.getWindow(this);
				JSObject navigator =
					(JSObject)hiliteOurWindow.getMember("navigator");
				String appname = (String)navigator.getMember("appName");
				String appver = (String)navigator.getMember("appVersion");
				String thisTitle = (String) ((JSObject)
					hiliteOurWindow.getMember("window")).getMember("name");
				hiliteOurWindowFrameName = thisTitle;
				try
					{
					String versattempt = appver;
					// For an appVersion of "4.0 (compatible ...)", the text before the first '.'
					// gives 4.
					int pos = appver.indexOf('.');
					if (pos != -1)
						versattempt = appver.substring(0, pos);
					int versionno = Integer.parseInt(versattempt);
					if (appname.equals("Microsoft Internet Explorer") && versionno >= 4)
						HighlightUsingIE4plus = true;
					else if (appname.equals("Netscape"))
						{
						BrowserIsNavigator = true;
						// Navigator 3 and earlier get no highlighting.
						if (versionno <= 3)
							{
							DoHighlight = false;
							hiliteOurWindow = null;
							}
						}
					}
				catch (Throwable ex)
					{
					}
				}
			catch (Throwable ex)
				{
// no JavaScript access: no highlighting
				DoHighlight = false;
				hiliteOurWindow = null;
				}
			}
		if (DoHighlight)
			hiliteTool = new Highlight(HighlightStart,
				HighlightStop, HighlightNavBack, HighlightNavNext, HighlightAnchorName);

// search text after the '?'
		try
			{
			URL url = new URL(getDocumentBase(), "");
			String urlstr = url.toString();
			// The search text is taken after the last '?' and the first '=', up to any '&', with
			// '+' as space and %XX decoded. For example, "?q=a%20b" gives "a b".
			int qpos = urlstr.lastIndexOf('?');
			if (qpos != -1)
				{
				LastSearch = urlstr.substring(qpos + 1);
				int epos = LastSearch.indexOf('=');
				if (epos != -1)
					{
					LastSearch = LastSearch.substring(epos + 1);
// cut off at ampersand
					int apos = LastSearch.indexOf('&');
					if (apos != -1)
						LastSearch = LastSearch.substring(0, apos);
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < LastSearch.length(); j++)
						{
						char ch = LastSearch.charAt(j);
						if (ch == '+')
							ch = ' ';
						if (ch == '%')
							{
							ch = (char)Integer.parseInt(
								LastSearch.substring(j + 1, j + 3), 16);
							j += 2;
							}
						sb.append(ch);
						}
					LastSearch = new String(sb);
					}
				}
			}
		catch (Exception ex)
			{
			}
			
		clientLanguage = "en";
		clientCountry = "";
		if (defaultLocale != null)
			{
			// "enGB" gives language "en" and country "GB".
			clientLanguage = defaultLocale.substring(0, 2).toLowerCase();
			clientCountry = defaultLocale.substring(2).toUpperCase();
			}
// on JDK 1.1 or later, get the user locale through spyjdk11
		try
			{
			String javversion = System.getProperty("java.version");
// if this fails keep the locale as is
			boolean jd10 = javversion.substring(0, 3).equals("1.0");
			if (!jd10)
				{
				spyjdk10 sj10 = (spyjdk10)(Class.forName("spyjdk11").newInstance());
				clientLanguage = sj10.getLanguage();
				clientCountry = sj10.getCountry();
				IsJDK10 = false;
				}
			}
		catch (Throwable ex)
			{
			}
		currentIDbP = IndexDbParam.LoadIndexParameters
			(this, clientLanguage, clientCountry);
		if (currentIDbP == null)
			{
			ReportError("No 'index1' parameter");
			return;
			}
		// IndexParams is read here, after LoadIndexParameters has returned.
		OptionsPresent = IndexParams.size() > 1;
		LoadEnglish();
		// The licence file is read relative to the code base. On any failure the evaluation limit
		// of 30 pages stays in force.
		readLicence();
		setLayout(new BorderLayout());
		setForeground(FgColour);
		setBackground(BgColour);
		ReadIndexDb(currentIDbP, false, false);
		if (OptionsPresent)
			{
			ReadIndexParamsThread = new Thread(this);
			ReadIndexParamsThread.start();
			}
// check if running on a Mac
		try
			{
			String MacOS = System.getProperty("os.name");
			if (MacOS == null)
				return;
			boolean RunningOnApple = MacOS.equals("Mac OS");
			if (RunningOnApple == false)
				return;
			RunningInAppleMac = true;
			MacDelayThread = new Thread(this);
			MacDelayThread.start();
			}
		catch (Throwable ex)
			{
			return;
			}
		}

	private boolean readLicence()
		{
		try
			{
			URL url = new URL(getCodeBase(), "hispy.hik");
			DataInputStream din = new DataInputStream(url.openStream());
			boolean licenceOK = parseLicence(din);
			din.close();
			return licenceOK;
			}
		catch (Exception ex)
			{
			return false;
			}
		}

	void ReportError(String msg)
		{
		if (mainPanel != null)
			{
			// Errors accumulate, separated by <P>, until ErrorReported is reset. Only the first
			// one gets the 'msg' parameter prefix.
			if (ErrorReported)
				ErrorMsg = ErrorMsg + "<P>" + msg;
			else
				ErrorMsg = BaseErrorMsg + "<P>" + msg;
			mainPanel.RemakePage(ErrorMsg);
			ErrorReported = true;
			}
		else
			{
			// Before the panel exists, the message is painted directly and kept so that relayout
			// can show it later.
			TooEarlyRemakePageHTML = msg;
			System.err.println(msg);
			ErrorMsg = msg;
			repaint();
			}
		}

// read the word hash table
	private boolean ReadWordHashTable(String WordHashTableName)
		{
		if (currentDb.WordHashTableIsShort)
			{
			currentDb.ShortWordHashTable = new short[hashtableentries];
			if (currentDb.ShortWordHashTable == null)
				return false;
			}
		else
			{
			currentDb.IntWordHashTable = new int[hashtableentries];
			if (currentDb.IntWordHashTable == null)
				return false;
			}
		try
			{
			URL url = new URL(getDocumentBase(), WordHashTableName);
			InputStream wht = url.openStream();
			// Each entry is 2 or 4 bytes, according to the hash type from the system file.
			for (int j = 0; j < hashtableentries; j++)
				{
				if (currentDb.WordHashTableIsShort)
					{
					currentDb.ShortWordHashTable[j] = RandomFile.ReadWord(wht);
					}
				else
					{
					currentDb.IntWordHashTable[j] = RandomFile.ReadDword(wht);
					}
				}
			wht.close();
			return true;
			}
		catch (Exception ex)
			{
			return false;
			}
		}
	}
