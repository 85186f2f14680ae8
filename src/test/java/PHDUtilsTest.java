import static org.junit.Assert.assertEquals;

import java.awt.Color;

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
		assertEquals("x\\q\\", PHDUtils.decodeCString("x\\q\\"));
		}
	}
