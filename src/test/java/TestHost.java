/*
 * Hosts the applet for the tests as its AppletStub and AppletContext, and builds the temporary
 * sites it searches. site writes pages as HTML under db/<base>-pages and runs the Indexer on them,
 * and numbered makes many near-identical pages for limit and scroll tests. A test constructs a
 * host with parameters, calls start, which resets static applet state and waits for any first
 * search, then drives it through search, click and key and reads back text, found, shown and
 * status. Private applet and panel fields are read by reflection through get, and waitFor polls
 * for conditions set by the applet's own threads.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.TextField;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The tests' host for the applet, as a browser's plug-in would be: it gives the applet its
 * parameters and a file: document base, shows it in a Frame, and records showDocument and
 * showStatus. Reads of .hiq files wait while gate is set, as on a slow network.
 */
class TestHost implements AppletStub, AppletContext
	{
	/**
	 * Pairs of file name and content; each title is split off into the head when written.
	 */
	static final String PAGES[] = {
		"index.html", "<title>Garden Club</title>We meet in the green house on Oak Lane, near roses and tools.",
		"roses.html", "<title>Growing Roses</title><a name=\"planting\"></a>Plant a rose in autumn. "
			+ "<a name=\"pruning\"></a>Prune in spring. The colour is red.",
		"veg.html", "<title>Vegetables</title>Beans grow by the house. Green beans are best. The old oak tree.",
		"tools.html", "<title>Tools</title>A lawnmower and a spade. The handle color is green.",
		"lawn.html", "<title>Lawn</title>Use the mower weekly.",
	};
	/**
	 * Rule lines after the three header lines: plural stems both ways, color to colour, and mower
	 * with lawnmower.
	 */
	static final String RULES = "1\nenGB\nTest rules\n*,*s\n*s,*\ncolor>colour\nmower,lawnmower\n";

	/**
	 * Set by the test thread and read on the applet's search thread, so it is volatile.
	 */
	static volatile CountDownLatch gate;
	private static final URLStreamHandler FILES = new URLStreamHandler()
		{
		protected URLConnection openConnection(URL u) throws IOException
			{
			// Read once into a local so a gate cleared meanwhile is not awaited after the null
			// check.
			CountDownLatch g = gate;
			if (g != null && u.getPath().endsWith(".hiq"))
				try { g.await(); } catch (InterruptedException e) { }
			// A URL built from the string alone gets the default file handler, so the connection
			// does not come back here.
			return new URL(u.toExternalForm()).openConnection();
			}
		};

	/**
	 * Keys are lower-cased both here and in getParameter, so parameter names match in any case.
	 */
	final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Both lists are filled from applet threads while tests read them, hence the synchronized
	 * wrappers.
	 */
	final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
	final List<String> status = Collections.synchronizedList(new ArrayList<String>());
	final File dir;
	URL docBase;
	SpyCD applet;
	Frame frame;

	/** Writes the pages (name, html, ...) into dir/db/pages and indexes them as dir/db/BASE. */
	static File site(File dir, String base, String... pages) throws IOException
		{
		File pagesDir = new File(dir, "db/" + base + "-pages");
		pagesDir.mkdirs();
		for (int i = 0; i < pages.length; i += 2)
			write(new File(pagesDir, pages[i]), "<html><head>" + pages[i + 1].replace("</title>", "</title></head>\n<body>\n")
				+ "\n</body></html>");
		// The database is named base and described as "<base> pages", which the start and options
		// screens show.
		Indexer.main(new String[] { pagesDir.getPath(), new File(dir, "db/" + base).getPath(), base + " pages" });
		return dir;
		}

	/** count pages p00.html, ... titled "Page N", each with the words "common text". */
	static File numbered(File dir, String base, int count) throws IOException
		{
		String pages[] = new String[2 * count];
		for (int i = 0; i < count; i++)
			{
			// Two-digit names, so page 30 is p30.html.
			pages[2 * i] = String.format("p%02d.html", i);
			pages[2 * i + 1] = "<title>Page " + i + "</title>common text";
			}
		return site(dir, base, pages);
		}

	static File site() throws IOException
		{
		File dir = site(Files.createTempDirectory("spycd").toFile(), "sample", PAGES);
		write(new File(dir, "rules.txt"), RULES);
		return dir;
		}

	static void write(File f, String text) throws IOException
		{
		f.getParentFile().mkdirs();
		// ISO-8859-1 keeps one byte per character for the Latin-1 text the tests write.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		}

	/** keyValues: parameter name, value, ... */
	TestHost(File dir, String... keyValues) throws IOException
		{
		this.dir = dir;
		// URLs resolved against this base keep the FILES handler, so the applet's database reads
		// pass through the gate.
		docBase = new URL("file", "", -1, new File(dir, "index.html").getAbsolutePath(), FILES);
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i].toLowerCase(), keyValues[i + 1]);
		}

	SpyCD start() throws Exception
		{
		Field last = SpyCD.class.getDeclaredField("LastSearch");
		last.setAccessible(true);
		// LastSearch is static, so it is cleared to keep one test's query history out of the next.
		last.set(null, null);
		netscape.javascript.JSObject.scripts.removeAllElements();
		applet = new SpyCD();
		frame = new Frame("SpyCD test");
		frame.setSize(600, 400);
		frame.add(applet);
		frame.setVisible(true);
		// The stub is set before init, which reads parameters and the document base through it.
		applet.setStub(this);
		applet.init();
		applet.start();
		frame.validate();
		// Start may launch a search, for example from a q in the document base, so this waits for
		// it to end.
		waitSearch();
		return applet;
		}

	void stop()
		{
		if (frame != null)
			frame.dispose();
		}

	static Object get(Object o, String name) throws Exception
		{
		// A Class argument reads a static field; any other object reads the instance field.
		Class c = o instanceof Class ? (Class)o : o.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
		}

	Object get(String name) throws Exception
		{
		return get(applet, name);
		}

	TextField box() throws Exception
		{
		return (TextField)get("Lookfor");
		}

	Button button(String name) throws Exception
		{
		return (Button)get(name);
		}

	ResultsPanel panel() throws Exception
		{
		return (ResultsPanel)get("mainPanel");
		}

	/** Types text into the box and clicks Search, then waits for the search to end. */
	void search(String text) throws Exception
		{
		box().setText(text);
		click("SearchStop");
		waitSearch();
		}

	void click(String button) throws Exception
		{
		// Clicking is an ACTION_EVENT whose target is the named button field.
		applet.action(new Event(button(button), Event.ACTION_EVENT, null), null);
		}

	void key(int id, int key) throws Exception
		{
		// Keys are sent as if typed in the search box.
		applet.keyDown(new Event(box(), 0L, id, 0, 0, key, 0), key);
		}

	// the search thread clears its field before it shows the count and relabels the button
	void waitSearch() throws Exception
		{
		// SearchThread may already be null when the search has finished; otherwise the join waits
		// up to 20 seconds.
		Thread t = (Thread)get("SearchThread");
		if (t != null)
			t.join(20000);
		// The label going back to the language's search text marks the end; a null button is
		// accepted.
		waitFor(() -> button("SearchStop") == null || button("SearchStop").getLabel().equals(applet.Lang(SpyCD.L_SEARCH)));
		}

	/** The words the results panel was last given, joined by spaces. */
	String text() throws Exception
		{
		StringBuilder sb = new StringBuilder();
		Vector words = (Vector)get(panel(), "HTMLwords");
		for (int i = 0; words != null && i < words.size(); i++)
			{
			ResultsWord w = (ResultsWord)words.elementAt(i);
			if (w.special == ResultsWord.WORD)
				sb.append(sb.length() == 0 ? "" : " ").append(w.word);
			}
		return sb.toString();
		}

	/** Names of the pages found, in the order listed. */
	List<String> found()
		{
		List<String> names = new ArrayList<String>();
		for (int i = 0; applet.PplPagesFound != null && i < applet.PplPagesFound.size(); i++)
			names.add(applet.pages[((PrioritisedPageList)applet.PplPagesFound.elementAt(i)).pageno].Name
				.replaceFirst(".*/", ""));
		return names;
		}

	int indexOfPage(int pageno)
		{
		for (int i = 0; i < applet.PplPagesFound.size(); i++)
			if (((PrioritisedPageList)applet.PplPagesFound.elementAt(i)).pageno == pageno)
				return i;
		// -1 when the page is not in the list.
		return -1;
		}

	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
		{
		// Polls up to 200 times at 50 ms, about 10 seconds, then returns without failing, so the
		// caller's assertions report a timeout.
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return docBase; }
	/**
	 * The code base is the directory of the document base.
	 */
	public URL getCodeBase() { try { return new URL(docBase, "."); } catch (IOException e) { return null; } }
	public String getParameter(String name) { return params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return applet; }
	public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
	/**
	 * A target-less call is recorded with _self.
	 */
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { shown.add(url + " " + target); }
	public void showStatus(String s) { status.add(s); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
	}
