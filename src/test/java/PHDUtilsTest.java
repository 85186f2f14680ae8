/*
 * Unit tests for the parsing helpers in PHDUtils: colours given as dotted decimal, #hex or a name,
 * C-style escapes, and font parameters read from the applet.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

import org.junit.Test;

public class PHDUtilsTest
	{
	@Test
	public void coloursParseAsDottedHexOrName()
		{
		Color dflt = new Color(1, 2, 3);
		assertEquals(new Color(255, 128, 0), PHDUtils.parseColour("255.128.0", dflt));
		assertEquals(new Color(255, 128, 0), PHDUtils.parseColour("#ff8000", dflt));
		assertEquals(new Color(0, 0, 132), PHDUtils.parseColour("Navy", dflt));
		// A component above 255 is rejected and the default comes back, as it does for an unknown
		// name or null.
		assertEquals(dflt, PHDUtils.parseColour("300.1.1", dflt));
		assertEquals(dflt, PHDUtils.parseColour("nocolour", dflt));
		assertEquals(dflt, PHDUtils.parseColour(null, dflt));
		}

	@Test
	public void cStringsExpandEscapes()
		{
		assertEquals("a\tb\nc", PHDUtils.decodeCString("a\\tb\\nc"));
		assertEquals("AB", PHDUtils.decodeCString("\\u0041\\66"));
		assertEquals("\\n", PHDUtils.decodeCString("\\\\n"));
		// An unknown escape and a trailing lone backslash are both kept as written.
		assertEquals("x\\q\\", PHDUtils.decodeCString("x\\q\\"));
		}

	@Test
	public void fontsTakeNameStyleAndSizeOptions() throws Exception
		{
		SpyCD applet = new SpyCD();
		// The host only supplies parameters here; the applet is never started.
		TestHost host = new TestHost(new File("."), "font", "font:'serif' bold 14pt", "plain", "italic 10 bold 9");
		applet.setStub(host);
		Font dflt = new Font("Dialog", Font.PLAIN, 12);
		assertEquals(new Font("Serif", Font.BOLD, 14), PHDUtils.getFontParameter(applet, "font", dflt));
		// With no quoted name the default's Dialog is kept, both styles combine, and of the two
		// sizes only the first, 10, is used.
		assertEquals(new Font("Dialog", Font.BOLD | Font.ITALIC, 10), PHDUtils.getFontParameter(applet, "plain", dflt));
		assertEquals(dflt, PHDUtils.getFontParameter(applet, "missing", dflt));
		}
	}
