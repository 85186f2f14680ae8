/*
 * Tests the help and options screens against a temporary site holding the sample and other
 * databases plus two language files, de.txt with one entry per line and fr.txt with NUL-separated
 * fields in UTF-8. Each test builds a TestHost with index parameters, starts it, then drives it by
 * clicks, keys or DisplayPage codes. Results are read from the words shown in the results panel,
 * the labels of the buttons, or the URLs recorded in host.shown; HostedTest closes the window
 * after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpOptionsTest extends HostedTest
	{
	static File site;

	@BeforeClass
	public static void build() throws Exception
		{
		site = TestHost.site();
		TestHost.site(site, "other", "soup.html", "<title>Soup</title>Tomato soup.");
		// Written through TestHost.write, so the file is ISO-8859-1 and holds only ASCII here.
		TestHost.write(new File(site, "de.txt"), "1\nDeutsch\nGerman\n\nSuchen\nStopp\nHilfe\nOptionen\n");
		// Written as UTF-8 bytes so the c-cedilla and e-circumflex take two bytes each; the NUL
		// characters separate the fields of the file that languageFileOfFormatTwo loads.
		Files.write(new File(site, "fr.txt").toPath(),
			"2\nFran\u00e7ais\0French\0Chercher\0Arr\u00eater\nAide\0".getBytes("UTF-8"));
		}

	/**
	 * host.text() joins the panel's words with single spaces, so each expected fragment must match
	 * that spacing exactly, with no line breaks or markup.
	 */
	private void assertHelp() throws Exception
		{
		String text = host.text();
		assertTrue(text, text.contains("Use double quotes"));
		assertTrue(text, text.contains("Use AND, OR, NOT and parentheses"));
		assertTrue(text, text.contains("Spy-CD version 3.07, 13 July 2000"));
		assertTrue(text, text.contains("Evaluation licence"));
		assertTrue(text, text.contains("Search database: Description: sample pages"));
		assertTrue(text, text.contains("Language: Language: English"));
		}

	@Test
	public void helpButtonAndF1ShowTheBuiltInHelp() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample");
		host.start();
		host.search("roses");
		host.click("Help");
		assertHelp();
		// Searching again puts results back in the panel, so the F1 check shows that the key
		// brings up the help by itself, not just what the Help click left there.
		host.search("roses");
		host.key(Event.KEY_ACTION, Event.F1);
		assertHelp();
		}

	@Test
	public void helpUrlOpensInANewWindow() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample", "help", "help.html");
		host.start();
		host.click("Help");
		// showDocument(url, target) records the URL and the target joined by a space, so a single
		// "_blank" entry means the help page went to a new window.
		assertEquals(Arrays.asList(new File(site, "help.html").toURI() + " _blank"), host.shown);
		}

	@Test
	public void helpOffRemovesTheButtonAndExtraHelpAddsALink() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample", "help", "off", "extrahelp1", "more.html, More help");
		host.start();
		assertNull(host.get("Help"));
		assertTrue(host.text(), host.text().contains("More help"));
		assertTrue(TestHost.get(host.panel(), "HTMLlinks").toString().contains("more.html"));
		host.search("roses");
		// With help off, F1 leaves the results in place, so the text still begins with the count
		// from the search.
		host.key(Event.KEY_ACTION, Event.F1);
		assertTrue(host.text(), host.text().startsWith("2 pages found"));
		}

	@Test
	public void optionsSelectAnotherLanguageThenAnotherDatabase() throws Exception
		{
		// Each index parameter has comma-separated fields: the database, the language file, an
		// empty base URL and a locale, as deDE.
		host = new TestHost(site, "index1", "db/sample", "index2", "db/sample,de.txt,,deDE", "index3", "db/other");
		host.start();
		// The Options button is enabled only some time after start, so the click waits for it.
		TestHost.waitFor(() -> host.button("Options").isEnabled());
		host.click("Options");
		String text = host.text();
		assertTrue(text, text.contains("Select database sample pages other pages"));
		assertTrue(text, text.contains("Select language: English Deutsch (German)"));
		// "iplg:1" selects the second language in the list, Deutsch; the buttons relabel from
		// de.txt at once.
		host.applet.DisplayPage("iplg:1");
		assertEquals("Suchen", host.button("SearchStop").getLabel());
		assertEquals("Hilfe", host.button("Help").getLabel());
		assertEquals("Optionen", host.button("Options").getLabel());
		assertTrue(host.text(), host.text().contains("Language: Language: Deutsch, de DE (German)"));
		host.search("");
		// The empty-query message is still checked in English after the switch to German.
		assertTrue(host.text(), host.text().contains("Nothing to search for"));
		// "ipdb:2" picks the third database, db/other, so "tomato" then finds only soup.html.
		host.applet.DisplayPage("ipdb:2");
		assertTrue(host.text(), host.text().contains("Description: other pages"));
		host.search("tomato");
		assertEquals(Arrays.asList("soup.html"), host.found());
		}

	@Test
	public void languageFileOfFormatTwo() throws Exception
		{
		// The language file can come with the first database, so the French labels are in place
		// from start.
		host = new TestHost(site, "index1", "db/sample,fr.txt,,frFR");
		host.start();
		assertEquals("Chercher", host.button("SearchStop").getLabel());
		assertEquals("Aide", host.button("Help").getLabel());
		assertTrue(host.text(), host.text().contains("Fran\u00e7ais, fr FR (French)"));
		host.search("");
		assertTrue(host.text(), host.text().contains("Nothing to search for"));
		}
	}
