/*
 * Tests the low-level readers the applet uses on its database files: NUL-terminated UTF-8 strings,
 * little-endian unsigned and signed integers, RandomFile seeking, the tokenizer, and the choice of
 * index parameter by locale. Inputs are built in memory with bytes(), except for one temporary
 * file for RandomFile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;

public class ReadersTest
	{
	/**
	 * Takes ints so bytes above 127 can be written without a cast at each call.
	 */
	private static ByteArrayInputStream bytes(int... b)
		{
		byte a[] = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			a[i] = (byte)b[i];
		return new ByteArrayInputStream(a);
		}

	@Test
	public void stringsAreUtf8UpToTheTerminator() throws Exception
		{
		ByteArrayInputStream in = bytes('a', 0xc3, 0xa9, 0xe2, 0x82, 0xac, 0, 'l', '\r', 'n', '\n', 'x');
		assertEquals("a\u00e9\u20ac", RandomFile.ReadString(in));
		// One byte for a, two for the e-acute, three for the euro sign and one for the NUL make 7.
		assertEquals(7, RandomFile.ReadStringByteCountIncNull);
		// With true, the carriage return is dropped and the newline ends the string, so "l\rn\n"
		// reads as "ln" and the x is left unread.
		assertEquals("ln", RandomFile.ReadString(in, true));
		try
			{
			// A lone continuation byte is not valid UTF-8 and raises IOException instead of a
			// replacement character.
			RandomFile.ReadString(bytes(0x80, 0));
			fail();
			}
		catch (IOException ex)
			{
			}
		}

	@Test
	public void unsignedSizes() throws Exception
		{
		ByteArrayInputStream in = bytes(0xff, 0xff, 0xff, 0x34, 0x12, 1, 0, 0, 0x80);
		assertEquals(255, RandomFile.ReadUnsignedInt(1, in));
		assertEquals(65535, RandomFile.ReadUnsignedInt(2, in));
		// Bytes are little-endian, low byte first.
		assertEquals(0x1234, RandomFile.ReadUnsignedInt(2, bytes(0x34, 0x12)));
		try
			{
			// The value 0x80000001 does not fit in a positive int, so the read fails instead of
			// turning negative.
			RandomFile.ReadUnsignedInt(4, bytes(1, 0, 0, 0x80));
			fail();
			}
		catch (IOException ex)
			{
			}
		// The top bit of the high byte sets atend and is not part of value, so 0x8005 gives 5.
		SignedInt si = new SignedInt((short)2, bytes(5, 0x80));
		assertTrue(si.atend);
		assertEquals(5, si.value);
		}

	@Test
	public void moveToGoesBackByReopening() throws Exception
		{
		File f = File.createTempFile("spycd", ".bin");
		Files.write(f.toPath(), new byte[] { 1, 0, 0, 0, 2, 0, 0, 0 });
		RandomFile rf = new RandomFile(f.toURI().toURL());
		rf.MoveTo(4);
		assertEquals(2, RandomFile.ReadDword(rf.is));
		// IncPtr accounts for the four bytes read straight from rf.is before seeking back to 0.
		rf.IncPtr(4);
		rf.MoveTo(0);
		assertEquals(1, RandomFile.ReadDword(rf.is));
		rf.close();
		f.delete();
		}

	@Test
	public void tokenizerKeepsEmptyTokens() throws Exception
		{
		// With true, empty tokens between delimiters are returned and spaces trimmed; the trailing
		// comma gives no fifth token.
		PHDStringTokenizer st = new PHDStringTokenizer(",a,, b ,", ",", true);
		String tokens[] = new String[4];
		for (int i = 0; i < 4; i++)
			tokens[i] = st.nextToken();
		assertEquals(Arrays.asList("", "a", "", "b"), Arrays.asList(tokens));
		assertFalse(st.hasMoreTokens());
		try
			{
			st.nextToken();
			fail();
			}
		catch (NoSuchElementException ex)
			{
			}
		}

	@Test
	public void indexParameterMatchingTheLocaleIsChosen() throws Exception
		{
		SpyCD applet = new SpyCD();
		applet.setStub(new TestHost(new File("."), "index1", "en/db.his", "index2", "de/db,de.txt,,deDE",
			"index3", "at/db,de.txt,docs/,deAT", "index5", "unreached"));
		IndexDbParam p = IndexDbParam.LoadIndexParameters(applet, "de", "AT");
		assertEquals(3, applet.IndexParams.size());
		assertEquals("at/db", p.URLNoExt);
		// The base field "docs/" is resolved against the database's directory "at/".
		assertEquals("at/docs/", p.BaseUrl0);
		// With no exact locale match the language alone picks index2.
		assertEquals("de/db", IndexDbParam.LoadIndexParameters(applet, "de", "CH").URLNoExt);
		p = IndexDbParam.LoadIndexParameters(applet, "fr", "");
		// No German match for fr, so index1 is used; its base defaults to the database directory
		// and the .his extension is dropped.
		assertEquals("en/db", p.URLNoExt);
		assertEquals("en/", p.BaseUrl0);
		assertNull(p.LanguageURL);
		}
	}
