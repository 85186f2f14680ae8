/*
 * Stand-in for the indexing program that builds the applet's search database; the maker's own
 * program cannot be had. It reads every .htm/.html file under a folder, in sorted order, and writes
 * BASE.his .hih .hiw .hiq .him .hi1 .hi2 .hi4 .hib .hip .hin .hic .hia .hiz as SpyCD's readers
 * expect them. Words are split with CharSet as SearchWord splits a query; title words get
 * priority 0 and the other text priority 3, with one running word number per page, title first.
 *
 * Usage: java -cp spycd.jar Indexer PAGES-FOLDER BASE-PATH DESCRIPTION
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Indexer
	{
	private static final int MAX_ANCHORS = 31;
	private static final char ANCHOR_MARK = 0;
	private static final Pattern ATTRIBUTE =
		Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	// the record of one word variant on one page at one priority
	private static final class Occurrence
		{
		int anchor;
		List<Integer> positions = new ArrayList<Integer>();
		int file;
		int index;
		}

	// the page lists of one word variant: priority -> page -> occurrence
	private static final class Variant extends TreeMap<Integer, TreeMap<Integer, Occurrence>>
		{
		}

	// lower-case form -> variant
	private final TreeMap<String, TreeMap<String, Variant>> words = new TreeMap<String, TreeMap<String, Variant>>();
	private final List<String> names = new ArrayList<String>();
	private final List<String> titles = new ArrayList<String>();
	private final List<String> abstracts = new ArrayList<String>();
	private final List<Integer> anchorBases = new ArrayList<Integer>();
	private final List<String> anchorNames = new ArrayList<String>();

	// state of the page being indexed
	private int pageNo;
	private int position;
	private int anchorInForce;
	private int pageAnchors;

	public static void main(String args[]) throws IOException
		{
		if (args.length != 3)
			{
			System.err.println("Usage: Indexer PAGES-FOLDER BASE-PATH DESCRIPTION");
			System.exit(2);
			}
		File base = new File(args[1]).getAbsoluteFile();
		List<File> files = new ArrayList<File>();
		FindPages(new File(args[0]), files);
		Indexer indexer = new Indexer();
		for (File f : files)
			indexer.IndexPage(base.getParentFile().toURI().relativize(f.getAbsoluteFile().toURI()).getPath(),
				new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		indexer.Write(base.getPath(), args[2]);
		System.out.println(args[1] + ": " + files.size() + " pages, " + indexer.words.size() + " words");
		}

	private static void FindPages(File dir, List<File> files)
		{
		File list[] = dir.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File f : list)
			{
			String lc = f.getName().toLowerCase();
			if (f.isDirectory())
				FindPages(f, files);
			else if (lc.endsWith(".htm") || lc.endsWith(".html"))
				files.add(f);
			}
		}

	private static String Attribute(String tag, String name)
		{
		Matcher m = ATTRIBUTE.matcher(tag);
		while (m.find())
			if (m.group(1).equalsIgnoreCase(name))
				return m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
		return null;
		}

	private static String DecodeEntities(String s)
		{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			{
			char c = s.charAt(i);
			int semi = s.indexOf(';', i);
			if (c == '&' && semi != -1 && semi - i <= 8)
				{
				String ent = s.substring(i + 1, semi);
				int code = -1;
				if (ent.equals("amp")) code = '&';
				else if (ent.equals("lt")) code = '<';
				else if (ent.equals("gt")) code = '>';
				else if (ent.equals("quot")) code = '"';
				else if (ent.equals("nbsp")) code = 0xa0;
				else if (ent.matches("#[0-9]+")) code = Integer.parseInt(ent.substring(1));
				if (code > 0 && code <= 0xffff)
					{
					sb.append((char)code);
					i = semi;
					continue;
					}
				}
			sb.append(c);
			}
		return sb.toString();
		}

	private static String Collapse(String s)
		{
		return s.replace(ANCHOR_MARK, ' ').replace('\u00a0', ' ').trim().replaceAll("\\s+", " ");
		}

	void IndexPage(String name, String html)
		{
		pageNo = names.size();
		position = 0;
		anchorInForce = 0;
		pageAnchors = 0;
		anchorBases.add(anchorNames.size());
		String lower = html.toLowerCase();
		String title = "";
		String description = null;
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < html.length())
			{
			char c = html.charAt(i);
			if (c != '<')
				{
				text.append(c);
				i++;
				continue;
				}
			int end = html.indexOf('>', i);
			if (end == -1)
				end = html.length() - 1;
			String tag = html.substring(i + 1, end);
			String tagName = tag.trim().split("[\\s/]", 2)[0].toLowerCase();
			i = end + 1;
			text.append(' ');
			if (tagName.equals("script") || tagName.equals("style") || tagName.equals("title"))
				{
				int close = lower.indexOf("</" + tagName, i);
				if (close == -1)
					close = html.length();
				if (tagName.equals("title"))
					title = Collapse(DecodeEntities(html.substring(i, close)));
				i = close;
				}
			else if (tagName.equals("a") && Attribute(tag, "name") != null)
				{
				if (++pageAnchors <= MAX_ANCHORS)
					anchorNames.add(Attribute(tag, "name"));
				text.append(ANCHOR_MARK);
				}
			else if (tagName.equals("meta") && "description".equalsIgnoreCase(Attribute(tag, "name")))
				description = Attribute(tag, "content");
			}
		String body = DecodeEntities(text.toString());
		Words(title, 0);
		Words(body, 3);
		if (description == null)
			{
			String all[] = Collapse(body).split(" ");
			StringBuilder sb = new StringBuilder();
			for (int w = 0; w < all.length && w < 30; w++)
				sb.append(w == 0 ? "" : " ").append(all[w]);
			description = sb.toString() + (all.length > 30 ? " ..." : "");
			}
		names.add(name);
		titles.add(title);
		abstracts.add(Collapse(DecodeEntities(description)));
		}

	// splits text into words exactly as SearchWord.buildSearchWords splits a query
	private void Words(String text, int priority)
		{
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			{
			char c = CharSet.MapUnicodeChar(text.charAt(i));
			if (c == ANCHOR_MARK)
				{
				AddWord(word, priority);
				if (anchorInForce < MAX_ANCHORS)
					anchorInForce++;
				}
			else if (CharSet.IsUnicodeSeparator(c))
				AddWord(word, priority);
			else if (!CharSet.IsUnicodeCharLatin(c))
				{
				AddWord(word, priority);
				word.append(c);
				AddWord(word, priority);
				}
			else
				word.append(c);
			}
		AddWord(word, priority);
		}

	private void AddWord(StringBuilder word, int priority)
		{
		if (word.length() == 0)
			return;
		String variant = word.toString();
		word.setLength(0);
		String lc = CharSet.ToUnicodeLowerCase(variant);
		if (!words.containsKey(lc))
			words.put(lc, new TreeMap<String, Variant>());
		if (!words.get(lc).containsKey(variant))
			words.get(lc).put(variant, new Variant());
		Variant byPriority = words.get(lc).get(variant);
		if (!byPriority.containsKey(priority))
			byPriority.put(priority, new TreeMap<Integer, Occurrence>());
		Occurrence occ = byPriority.get(priority).get(pageNo);
		if (occ == null)
			{
			occ = new Occurrence();
			occ.anchor = anchorInForce;
			byPriority.get(priority).put(pageNo, occ);
			}
		occ.positions.add(position++);
		}

	// width of a field: flagged fields keep the top bit for the flag; 4-byte fields stay positive
	private static int Width(long max, boolean flagged)
		{
		if (max < (flagged ? 0x80 : 0x100))
			return 1;
		if (max < (flagged ? 0x8000 : 0x10000))
			return 2;
		return 4;
		}

	private static void Number(ByteArrayOutputStream out, long value, int size, boolean flag)
		{
		if (flag)
			value |= 1L << (8 * size - 1);
		for (int i = 0; i < size; i++)
			out.write((int)(value >> (8 * i)));
		}

	private static void Text(ByteArrayOutputStream out, String s)
		{
		byte b[] = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
		out.write(0);
		}

	private static void Save(String base, String ext, ByteArrayOutputStream out) throws IOException
		{
		FileOutputStream f = new FileOutputStream(base + ext);
		out.writeTo(f);
		f.close();
		}

	private static int Max(List<Integer> values)
		{
		int max = 0;
		for (int v : values)
			max = Math.max(max, v);
		return max;
		}

	void Write(String base, String description) throws IOException
		{
		int pageCount = names.size();
		// word positions, each list in the narrowest file that holds its values
		ByteArrayOutputStream posn[] = new ByteArrayOutputStream[5];
		int posnCount[] = new int[5];
		int posnMax[] = new int[5];
		for (int f : new int[] { 1, 2, 4 })
			posn[f] = new ByteArrayOutputStream();
		List<Variant> variants = new ArrayList<Variant>();
		for (TreeMap<String, Variant> group : words.values())
			variants.addAll(group.values());
		for (Variant v : variants)
			for (TreeMap<Integer, Occurrence> pagesOf : v.values())
				for (Occurrence occ : pagesOf.values())
					{
					occ.file = Width(Max(occ.positions), true);
					occ.index = posnCount[occ.file];
					posnMax[occ.file] = occ.index;
					for (int p = 0; p < occ.positions.size(); p++)
						Number(posn[occ.file], occ.positions.get(p), occ.file, p == occ.positions.size() - 1);
					posnCount[occ.file] += occ.positions.size();
					}
		int pageNoBytes = Width(pageCount, false);
		int posnSize[] = new int[5];
		for (int f : new int[] { 1, 2, 4 })
			posnSize[f] = Width(posnMax[f], false);

		// page lists, then the priority table entries that point at them
		ByteArrayOutputStream him = new ByteArrayOutputStream();
		List<Long> priorityEntries = new ArrayList<Long>();
		List<Boolean> priorityLast = new ArrayList<Boolean>();
		List<Integer> priorityNos = new ArrayList<Integer>();
		for (Variant v : variants)
			{
			priorityNos.add(priorityEntries.size());
			for (Map.Entry<Integer, TreeMap<Integer, Occurrence>> e : v.entrySet())
				{
				priorityEntries.add(((long)him.size() << 2) | e.getKey());
				priorityLast.add(e.getKey().equals(v.lastKey()));
				for (Map.Entry<Integer, Occurrence> pe : e.getValue().entrySet())
					{
					Occurrence occ = pe.getValue();
					Number(him, pe.getKey(), pageNoBytes, false);
					int p1 = occ.file == 1 ? 0 : occ.file == 2 ? 1 : 3;
					boolean last = pe.getKey().equals(e.getValue().lastKey());
					him.write((last ? 0x80 : 0) | (p1 << 5) | occ.anchor);
					Number(him, occ.index, posnSize[occ.file], false);
					}
				}
			}
		ByteArrayOutputStream hiq = new ByteArrayOutputStream();
		int plpsize = Width(priorityEntries.isEmpty() ? 0 : Collections.max(priorityEntries), true);
		for (int i = 0; i < priorityEntries.size(); i++)
			Number(hiq, priorityEntries.get(i), plpsize, priorityLast.get(i));

		// word list in groups of case variants, and the hash table of the groups
		int prionosize = Width(Max(priorityNos), true);
		ByteArrayOutputStream hiw = new ByteArrayOutputStream();
		hiw.write(0);
		int hashtableentries = 2 * words.size() + 1;
		long table[] = new long[hashtableentries];
		int v = 0;
		for (Map.Entry<String, TreeMap<String, Variant>> g : words.entrySet())
			{
			int slot = SpyCD.stringHashCode(g.getKey()) % hashtableentries;
			while (table[slot] != 0)
				slot = (slot + 1) % hashtableentries;
			table[slot] = hiw.size();
			for (String variant : g.getValue().keySet())
				{
				Number(hiw, priorityNos.get(v++), prionosize, variant.equals(g.getValue().lastKey()));
				Text(hiw, variant);
				}
			}
		ByteArrayOutputStream hih = new ByteArrayOutputStream();
		for (long offset : table)
			Number(hih, offset, 4, false);

		// anchors, pages, names and abstracts
		ByteArrayOutputStream hiz = new ByteArrayOutputStream();
		List<Integer> anchorOffsets = new ArrayList<Integer>();
		for (String a : anchorNames)
			{
			anchorOffsets.add(hiz.size());
			Text(hiz, a);
			}
		int anchorsize = Math.max(hiz.size(), anchorNames.size()) < 0x10000 ? 2 : 4;
		ByteArrayOutputStream hia = new ByteArrayOutputStream();
		for (int offset : anchorOffsets)
			Number(hia, offset, anchorsize, false);
		ByteArrayOutputStream hip = new ByteArrayOutputStream();
		ByteArrayOutputStream hin = new ByteArrayOutputStream();
		ByteArrayOutputStream hic = new ByteArrayOutputStream();
		for (int p = 0; p < pageCount; p++)
			{
			Number(hip, anchorBases.get(p), anchorsize, false);
			hip.write(0);	// BaseUrlNo: none
			hip.write(0);	// RevisionNo
			Text(hin, names.get(p));
			Text(hin, titles.get(p));
			Text(hin, "");
			Text(hic, abstracts.get(p));
			}
		ByteArrayOutputStream hib = new ByteArrayOutputStream();
		hib.write(0);

		ByteArrayOutputStream his = new ByteArrayOutputStream();
		his.write(1);		// version
		his.write(0x03);	// different cases kept, word positions stored
		Number(his, pageCount, 4, false);
		his.write(0);		// BaseUrlCount
		Number(his, anchorNames.size(), 4, false);
		his.write(4);		// 4-byte hash entries
		Number(his, words.size(), 4, false);
		Number(his, hashtableentries, 4, false);
		his.write(prionosize);
		his.write(plpsize);
		his.write(pageNoBytes);
		his.write(posnSize[1]);
		his.write(posnSize[2]);
		his.write(posnSize[4]);
		his.write(anchorsize);
		Number(his, 0, 8, false);
		Text(his, description);
		Text(his, new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date()));

		Save(base, ".his", his);
		Save(base, ".hih", hih);
		Save(base, ".hiw", hiw);
		Save(base, ".hiq", hiq);
		Save(base, ".him", him);
		Save(base, ".hi1", posn[1]);
		Save(base, ".hi2", posn[2]);
		Save(base, ".hi4", posn[4]);
		Save(base, ".hib", hib);
		Save(base, ".hip", hip);
		Save(base, ".hin", hin);
		Save(base, ".hic", hic);
		Save(base, ".hia", hia);
		Save(base, ".hiz", hiz);
		}
	}
