/*
 * Tests the query language and the search controls on the five sample pages, with rules.txt loaded
 * for every test by open(). assertFound compares page names with both lists sorted, so only
 * membership counts; assertMessage expects no result list and a message in the panel. Later tests
 * cover long pages, localised operator names, a query taken from the document base, and Escape
 * both aborting a search and recalling earlier ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest extends HostedTest
	{
	static File site;

	@BeforeClass
	public static void build() throws Exception
		{
		site = TestHost.site();
		}

	@Before
	public void open() throws Exception
		{
		// rules.txt comes from TestHost.RULES: plural stems, color to colour, and mower with
		// lawnmower.
		host = new TestHost(site, "index1", "db/sample", "rules", "rules.txt");
		host.start();
		}

	// the pages found, in any order
	private void assertFound(String query, String... pages) throws Exception
		{
		host.search(query);
		java.util.List<String> found = host.found();
		// Ranking decides the listed order, so both sides are sorted before comparing.
		java.util.Collections.sort(found);
		Arrays.sort(pages);
		assertEquals(query, Arrays.asList(pages), found);
		}

	private void assertMessage(String query, String message) throws Exception
		{
		host.search(query);
		assertNull(query, host.applet.PplPagesFound);
		assertTrue(query + ": " + host.text(), host.text().contains(message));
		}

	@Test
	public void enterSearchesAndListsTitleMatchesFirst() throws Exception
		{
		host.box().setText("roses");
		// Enter in the box starts the search on its own thread, so waitSearch is needed before
		// reading the results.
		host.key(Event.KEY_PRESS, '\n');
		host.waitSearch();
		// roses.html has roses in its title, so it comes before index.html, where the word is only
		// in the text.
		assertEquals(Arrays.asList("roses.html", "index.html"), host.found());
		assertTrue(host.text(), host.text().startsWith("2 pages found"));
		}

	@Test
	public void logicalOperators() throws Exception
		{
		assertFound("green house", "index.html", "veg.html");
		assertFound("green AND house", "index.html", "veg.html");
		assertFound("beans OR spade", "veg.html", "tools.html");
		// NOT excludes veg.html, the only green page with beans.
		assertFound("green NOT beans", "index.html", "tools.html");
		// A leading NOT takes all five pages minus the three with green, leaving roses.html and
		// lawn.html.
		assertFound("NOT green", "roses.html", "lawn.html");
		assertFound("(beans OR spade) NOT handle", "veg.html");
		// roses.html has "is" but neither handle nor spade, so OR binds before the implied AND: is
		// AND (handle OR spade).
		assertFound("is handle OR spade", "tools.html");
		}

	@Test
	public void phrasesNeedAdjacentWordsInOrder() throws Exception
		{
		assertFound("\"green house\"", "index.html");
		// veg.html has "house. Green", so punctuation between the words does not break the phrase.
		assertFound("\"house green\"", "veg.html");
		assertFound("\u201cgreen house\u201d", "index.html");
		// index.html has both house and we, but not in this order, so a message is shown instead
		// of results.
		assertMessage("\"house we\"", "not in this order");
		assertTrue(host.text(), host.text().contains("house we"));
		}

	@Test
	public void phrasesFarIntoLongPagesUseTheWiderPositionFiles() throws Exception
		{
		// In c.html the phrase sits after 40000 words, far past the positions of a and b.
		File dir = TestHost.site(java.nio.file.Files.createTempDirectory("spycd").toFile(), "long",
			"a.html", "<title>A</title>blue moon",
			"b.html", "<title>B</title>" + String.join(" ", java.util.Collections.nCopies(200, "x")) + " blue moon",
			"c.html", "<title>C</title>" + String.join(" ", java.util.Collections.nCopies(40000, "x")) + " blue moon moon blue");
		host.stop();
		host = new TestHost(dir, "index1", "db/long");
		host.start();
		assertFound("\"blue moon\"", "a.html", "b.html", "c.html");
		// "moon blue" occurs only at the end of c.html, so positions there must be exact.
		assertFound("\"moon blue\"", "c.html");
		}

	@Test
	public void singleQuotesMatchCase() throws Exception
		{
		assertFound("oak", "index.html", "veg.html");
		// index.html has Oak Lane, while veg.html has only the lower-case oak.
		assertFound("'Oak'", "index.html");
		}

	@Test
	public void wildcards() throws Exception
		{
		assertFound("pr?ne", "roses.html");
		assertFound("gard*", "index.html");
		// A leading star matches lawnmower as well as mower itself.
		assertFound("*mower", "tools.html", "lawn.html");
		}

	@Test
	public void rulesJoinStemsSynonymsAndSpellings() throws Exception
		{
		// The plural rule joins tool with tools, which appears in index.html as well as the title
		// of tools.html.
		assertFound("tool", "tools.html", "index.html");
		assertFound("mower", "tools.html", "lawn.html");
		// The spelling rule finds colour in roses.html and color in tools.html.
		assertFound("color", "roses.html", "tools.html");
		}

	@Test
	public void queryErrorsAreReported() throws Exception
		{
		assertMessage("", "Nothing to search for");
		assertMessage("\"green house", "mismatched double-quotes");
		assertMessage("'Oak", "mismatched single-quotes");
		assertMessage("(green", "mismatched parentheses");
		assertMessage("green)", "mismatched parentheses");
		// A stray close followed by 100 opening parentheses is still reported as a mismatch.
		assertMessage("green)" + String.join("", java.util.Collections.nCopies(100, "(")), "mismatched parentheses");
		assertMessage("OR green", "OR in incorrect place");
		assertMessage("green NOT", "NOT in incorrect place");
		assertMessage("\"green (house)\"", "Parentheses not allowed within \"double quotes\"");
		assertMessage("green NEAR house", "NEAR not supported yet");
		assertMessage("'gr*'", "* and ? not allowed within 'single quotes'");
		assertMessage("green xyzzy", "These words were not found in any pages: xyzzy");
		}

	@Test
	public void operatorsGoByTheLanguagesNames() throws Exception
		{
		// Operator names are static, and the lower-case "oder" still works as OR.
		SearchWord.StoreOperatorNames("UND", "ODER", "NICHT", "NAHE");
		assertFound("beans oder spade", "veg.html", "tools.html");
		assertMessage("green NAHE house", "NEAR not supported yet");
		// near is no longer an operator, so it is an ordinary word found in index.html.
		assertFound("green near", "index.html");
		}

	@Test
	public void searchFromTheDocumentBaseQuery() throws Exception
		{
		host.stop();
		host = new TestHost(site, "index1", "db/sample");
		// The q parameter of the document base is decoded into the box, quotes included, and
		// searched at start.
		host.docBase = new java.net.URL(host.docBase, "index.html?q=green+%22house%22");
		host.start();
		assertEquals("green \"house\"", host.box().getText());
		assertEquals(2, host.found().size());
		}

	@Test
	public void escapeStopsASearch() throws Exception
		{
		// While the gate is set, reads of .hiq files block, so the search stays running.
		TestHost.gate = new CountDownLatch(1);
		host.box().setText("roses");
		host.click("SearchStop");
		TestHost.waitFor(() -> "Stop".equals(host.button("SearchStop").getLabel()));
		// Escape is sent from its own thread so this thread can go on to release the gate.
		Thread escape = new Thread(() -> { try { host.key(Event.KEY_PRESS, 27); } catch (Exception e) { } });
		escape.start();
		// The gate is opened only after the applet has flagged the abort, so the search ends as
		// aborted rather than finishing.
		TestHost.waitFor(() -> (Boolean)host.get("aborting"));
		TestHost.gate.countDown();
		escape.join(10000);
		assertTrue(host.text(), host.text().contains("Search aborted"));
		assertNull(host.applet.PplPagesFound);
		assertEquals("Search", host.button("SearchStop").getLabel());
		}

	@Test
	public void escapeBringsBackEarlierSearches() throws Exception
		{
		host.search("roses");
		host.search("tool");
		host.search("green");
		// With no search running, each Escape steps back one query, newest first.
		host.key(Event.KEY_PRESS, 27);
		assertEquals("tool", host.box().getText());
		host.key(Event.KEY_PRESS, 27);
		assertEquals("roses", host.box().getText());
		}
	}
