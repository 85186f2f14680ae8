/*
 * Tests what happens when a found page is opened with DisplayPage("ppl:N"), where N is a position
 * in PplPagesFound. Opened pages appear in host.shown; JavaScript the applet runs is collected in
 * JSObject.scripts, which TestHost.start empties. A second site of 31 numbered pages, in its own
 * directory, tests the evaluation limit on page numbers, and the last two tests call highlight
 * directly on a string after a search.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import netscape.javascript.JSObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class OpenResultTest extends HostedTest
	{
	static File site;
	static File big;

	@BeforeClass
	public static void build() throws Exception
		{
		site = TestHost.site();
		// 31 pages give page numbers 0 to 30, so one page lies on each side of the limit at 30.
		big = TestHost.numbered(java.nio.file.Files.createTempDirectory("spycd").toFile(), "big", 31);
		}

	private String url(String page) throws Exception
		{
		// TestHost.site writes the sample pages under db/sample-pages, so this is the file URL the
		// applet opens.
		return new File(site, "db/sample-pages/" + page).toURI().toString();
		}

	// searches the sample database for "prune" and opens the first page found
	private java.util.List<String> openPrune(String... params) throws Exception
		{
		host = new TestHost(site, params);
		// index1 is added after construction because the varargs carry only the options each test
		// varies; getParameter lower-cases the name, so the key matches.
		host.params.put("index1", "db/sample");
		host.start();
		host.search("prune");
		// roses.html is the only sample page with "prune", so position 0 is that page.
		host.applet.DisplayPage("ppl:0");
		return host.shown;
		}

	@Test
	public void clickingATitleShowsTheFullUrlWithAnchorInTheTarget() throws Exception
		{
		// The anchor comes from the named anchor "pruning" set before "Prune" in roses.html; with
		// Highlight off no script is run.
		assertEquals(Arrays.asList(url("roses.html") + "#pruning results"), openPrune("Highlight", "off", "target", "results"));
		assertTrue(JSObject.scripts.isEmpty());
		}

	@Test
	public void dontUseAnchorsLeavesTheAnchorOutAndTargetDefaultsToBlank() throws Exception
		{
		// DontUseAnchors takes effect with an empty value, and the target falls back to _blank.
		assertEquals(Arrays.asList(url("roses.html") + " _blank"), openPrune("Highlight", "off", "DontUseAnchors", ""));
		}

	@Test
	public void evaluationLicenceRefusesPagesFromThirty() throws Exception
		{
		host = new TestHost(big, "index1", "db/big", "Highlight", "off");
		host.start();
		host.search("common");
		assertEquals(31, host.applet.PplPagesFound.size());
		// indexOfPage maps a page number to its place in the list, since pages need not be listed
		// in page-number order.
		host.applet.DisplayPage("ppl:" + host.indexOfPage(29));
		assertEquals(1, host.shown.size());
		host.applet.DisplayPage("ppl:" + host.indexOfPage(30));
		// Page 30 adds nothing to shown, which stays at the single entry from page 29.
		assertEquals(1, host.shown.size());
		assertTrue(host.text(), host.text().contains("Cannot show page"));
		assertTrue(host.text(), host.text().contains("p30.html"));
		assertTrue(host.text(), host.text().contains("in Evaluation/Personal version"));
		// After the refusal the result list is dropped.
		assertNull(host.applet.PplPagesFound);
		}

	@Test
	public void malformedLicenceKeepsTheEvaluationLimit() throws Exception
		{
		// The licence file is written into the shared big site, and the finally block deletes it
		// so the other test on that site still starts with no licence.
		TestHost.write(new File(big, "hispy.hik"), "12AB,77x9c\n");
		try
			{
			host = new TestHost(big, "index1", "db/big", "Highlight", "off");
			host.start();
			assertTrue(host.text(), host.text().contains("Evaluation licence"));
			// The start screen already warns, as db/big has 31 pages.
			assertTrue(host.text(), host.text().contains("TOO MANY PAGES FOR THIS LICENCE"));
			host.search("common");
			host.applet.DisplayPage("ppl:" + host.indexOfPage(30));
			assertTrue(host.shown.isEmpty());
			}
		finally
			{
			new File(big, "hispy.hik").delete();
			}
		}

	@Test
	public void openingAnHtmlResultHighlightsItThroughJavaScript() throws Exception
		{
		// With highlighting on by default, no showDocument call is made; the page opens through
		// three scripts instead.
		assertTrue(openPrune().isEmpty());
		Vector scripts = JSObject.scripts;
		assertEquals(scripts.toString(), 3, scripts.size());
		assertTrue((String)scripts.elementAt(0), ((String)scripts.elementAt(0)).contains("window.open('','_blank')"));
		assertTrue(((String)scripts.elementAt(1)).contains("document.SpyCD.highlightedHTML()"));
		// The find call uses "Prune", the capitalised form in the page, though the query was lower
		// case.
		assertEquals("w.find('Prune'); ", scripts.elementAt(2));
		}

	@Test
	public void highlightMarksPhraseWordsOnlyWhereAdjacent() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample");
		host.start();
		host.search("\"green house\"");
		// Of three places where green and house occur, only the one with them adjacent and in
		// order is wrapped, and a named anchor spyanchor0 goes just before that mark.
		String html = host.applet.highlight("<body>a green house, a house and green</body>", false, false);
		assertEquals("<body>a <A NAME='spyanchor0'></A><SPAN STYLE='background: yellow;'><FONT COLOR=red><B>"
			+ "green house</B></FONT></SPAN>, a house and green</body>", html);
		assertEquals("spyanchor0", host.applet.highlightFirstAnchor());
		}

	@Test
	public void highlightMarksExactCaseWordsOnlyInTheirCase() throws Exception
		{
		// HighlightStart and HighlightStop replace the default markup, so the marks show as
		// brackets while the anchor is still inserted.
		host = new TestHost(site, "index1", "db/sample", "HighlightStart", "[", "HighlightStop", "]");
		host.start();
		host.search("'Oak' tree");
		// Single quotes make Oak exact-case, so the lower-case oak is left alone, and the adjacent
		// Oak and tree share one pair of brackets.
		assertEquals("oak <A NAME='spyanchor0'></A>[Oak tree]",
			host.applet.highlight("oak Oak tree", false, false));
		// with the whole page, only the body is marked
		assertEquals("<title>Oak</title>\n<body><A NAME='spyanchor0'></A>[Oak tree]</body>",
			host.applet.highlight("<title>Oak</title>\n<body>Oak tree</body>", false, true));
		}
	}
