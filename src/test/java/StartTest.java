/*
 * Tests the applet at start: the welcome help naming the database and its counts, the error for a
 * missing index1, an unreadable database that disables searching, and the text of getAppletInfo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends HostedTest
	{
	static File site;

	@BeforeClass
	public static void build() throws Exception
		{
		site = TestHost.site();
		}

	@Test
	public void startShowsWelcomeHelpWithTheDatabase() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample");
		host.start();
		String text = host.text();
		assertTrue(text, text.contains("Enter your search text"));
		assertTrue(text, text.contains("sample pages"));
		// The five sample pages in TestHost.PAGES hold 41 distinct words once indexed.
		assertTrue(text, text.contains("5 pages and 41 words."));
		assertTrue(text, text.contains("File: db/sample"));
		assertTrue(text, text.contains("Site: db/"));
		assertTrue(text, text.contains("Language: English, en"));
		assertTrue(text, text.contains("User locale:"));
		assertTrue(text, text.contains("Evaluation licence"));
		assertTrue(host.button("SearchStop").isEnabled());
		}

	@Test
	public void noIndexParameterIsReported() throws Exception
		{
		host = new TestHost(site);
		host.start();
		assertEquals("No 'index1' parameter", host.get("ErrorMsg"));
		// painted in the applet's own coordinates, wherever it sits in its window
		host.applet.setBounds(40, 30, 300, 200);
		BufferedImage shot = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		host.applet.paint(shot.getGraphics());
		// The top-left pixel must be background even though the applet sits at 40,30.
		assertEquals(host.applet.getBackground().getRGB(), shot.getRGB(0, 0));
		}

	@Test
	public void unreadableDatabaseDisablesTheButtons() throws Exception
		{
		host = new TestHost(site, "index1", "db/missing");
		host.start();
		// db/missing has no files, so the message names the database and both the button and the
		// box are disabled.
		assertTrue(host.text(), host.text().contains("db/missing: could not read System file."));
		assertFalse(host.button("SearchStop").isEnabled());
		assertFalse(host.box().isEnabled());
		}

	@Test
	public void appletInfoNamesTheVersion() throws Exception
		{
		host = new TestHost(site, "index1", "db/sample");
		// start returns the started applet, so its info can be read at once.
		String info = host.start().getAppletInfo();
		assertTrue(info, info.startsWith("Spy-CD\nCopyright"));
		assertTrue(info, info.contains("Version 3.07"));
		}
	}
