/*
 * Tests the results panel: scrolling keys, the page shown when the mouse is over a title link and
 * opened on click, and the ResultsLayout and ResultsLines options. Private counters of the panel
 * are read by reflection, and each check first waits until the first result has been painted, when
 * its words have positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultsPanelTest extends HostedTest
	{
	static File site;

	@BeforeClass
	public static void build() throws Exception
		{
		// Adds 20 numbered pages under db/big to the sample site, enough for results longer than
		// the panel.
		site = TestHost.numbered(TestHost.site(), "big", 20);
		}

	private int field(String name) throws Exception
		{
		return (Integer)TestHost.get(host.panel(), name);
		}

	// waits until the panel has painted the first result
	private Vector painted() throws Exception
		{
		host.panel().repaint();
		PrioritisedPageList first = (PrioritisedPageList)host.applet.PplPagesFound.elementAt(0);
		// displayHTMLwords is set only when the first result is painted, after which its words
		// carry x and y.
		TestHost.waitFor(() -> first.displayHTMLwords != null);
		return first.displayHTMLwords;
		}

	private void press(int key) throws Exception
		{
		// Keys go to the panel's keyDown directly, as KEY_ACTION events.
		host.panel().keyDown(new Event(host.panel(), 0L, Event.KEY_ACTION, 0, 0, key, 0), key);
		}

	@Test
	public void keysScrollLongResults() throws Exception
		{
		host = new TestHost(site, "index1", "db/big");
		host.start();
		host.search("common");
		painted();
		int lines = field("lines");
		int onPanel = field("linesOnPanel");
		assertTrue(lines > onPanel);
		press(Event.DOWN);
		assertEquals(1, field("firstLine"));
		press(Event.PGDN);
		assertEquals(onPanel, field("firstLine"));
		press(Event.UP);
		assertEquals(onPanel - 1, field("firstLine"));
		press(Event.END);
		assertEquals(lines - onPanel, field("firstLine"));
		press(Event.PGUP);
		// From the end, lines - onPanel, PGUP goes back onPanel - 1 more, giving lines - 2 *
		// onPanel + 1.
		assertEquals(lines - 2 * onPanel + 1, field("firstLine"));
		press(Event.HOME);
		assertEquals(0, field("firstLine"));
		}

	@Test
	public void movingOverALinkShowsItsPageAndClickingOpensIt() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample", "Highlight", "off");
		host.start();
		host.search("prune");
		ResultsWord link = null;
		// The first word whose linkno is -2 is used as the title link of the roses.html result.
		for (Object o : painted())
			if (link == null && ((ResultsWord)o).linkno == -2)
				link = (ResultsWord)o;
		// One pixel right of the word's x and above its y lands inside the word.
		host.panel().mouseMove(null, link.x + 1, link.y - 1);
		assertEquals("sample-pages/roses.html", host.status.get(host.status.size() - 1));
		host.panel().mouseUp(null, link.x + 1, link.y - 1);
		// The recorded URL carries the anchor nearest the match and the default target.
		assertEquals(Arrays.asList(new File(site, "db/sample-pages/roses.html").toURI() + "#pruning _blank"), host.shown);
		}

	@Test
	public void resultsLayoutAndLinesShapeEachResult() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample", "ResultsLayout", "<URL> <I><TITLE_LINK></I>", "ResultsLines", "2,1");
		host.start();
		host.search("prune");
		StringBuilder sb = new StringBuilder();
		for (Object o : painted())
			if (((ResultsWord)o).special == ResultsWord.WORD)
				sb.append(((ResultsWord)o).word).append(' ');
		// The layout's URL comes first with its anchor, then the title, with the tags themselves
		// not shown.
		assertEquals("db/sample-pages/roses.html#pruning Growing Roses ", sb.toString());
		// The single result adds three lines after the header's HTMLlines.
		assertEquals(field("HTMLlines") + 3, field("lines"));
		}
	}
