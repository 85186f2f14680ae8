/*
 * Helpers for applets that read typed values from applet parameters, falling back to a
 * caller-supplied default when a parameter is missing or cannot be parsed, and that draw wrapped
 * text. Colour parameters pass through getNoSpacesParameter and then parseColour, which tries
 * dotted decimal, then six hex digits, then a name table. Font parameters are split by nextOption
 * and applied by ProcessOption. These two share static fields that getFontParameter resets on each
 * call, so font parsing keeps its state in the class itself. decodeCString expands backslash
 * escapes, and ShowInfo draws text word by word with wrapping.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

public class PHDUtils {
	private static String _Version = "1.2.6";

	/**
	 * Returns the trimmed parameter parsed as a decimal int. A missing parameter, or one such as
	 * "12px" that fails parsing, gives defaultVal.
	 */
	public static int getIntParameter(Applet applet, String Parameter, int defaultVal)
	{
		String s = applet.getParameter(Parameter);
		if (s != null)
		{
			try {
				return (Integer.parseInt(s.trim()));
			}
			catch(NumberFormatException nfe) {
				// no action required
			}
		}
		return (defaultVal);
	}

	/**
	 * A missing parameter returns defaultVal unchanged; a present one has its backslash escapes
	 * expanded, so a\tb becomes a, tab, b.
	 */
	public static String getCStringParameter(Applet applet, String Parameter, String defaultVal)
	{
		String s = applet.getParameter(Parameter);
		if (s == null)
			return(defaultVal);

		return(PHDUtils.decodeCString(s));
	}

	public static String Version()
	{
		return(_Version);
	}

//Colour stuff

	private static final Object[][] colours = {
		{"black", Color.black},
		{"blue", Color.blue},
		{"cyan", Color.cyan},
		{"darkgray", Color.darkGray},
		{"darkgrey", Color.darkGray},
		{"gray", Color.gray},
		{"grey", Color.gray},
		{"green", Color.green},
		{"lightgray", Color.lightGray},
		{"lightgrey", Color.lightGray},
		{"magenta", Color.magenta},
		{"orange", Color.orange},
		{"pink", Color.pink},
		{"red", Color.red},
		{"white", Color.white},
		{"yellow", Color.yellow},
		{"maroon", new Color(132, 0, 0)},
		{"olive", new Color(132, 132, 0)},
		{"navy", new Color(0, 0, 132)},
		{"purple", new Color(132, 0, 132)},
		{"teal", new Color(0, 132, 132)},
		{"lime", new Color(0, 255, 0)},
		{"aqua", new Color(0, 255, 255)},
		{"fuchsia", new Color(255, 0, 255)},
		{"silver", new Color(198, 198, 198)}
	};

	/**
	 * Looks up bgcolor first and tries bgcolour only if it is absent. Spaces are removed before
	 * parsing, so "# ff 00 00" reads as ff0000.
	 */
	public static Color getBgColour(Applet applet, Color colour)
	{
		String param = getNoSpacesParameter(applet, ("bgcolor"));
		if (param == null) {
			param = getNoSpacesParameter(applet, ("bgcolour"));
		}
		return(parseColour(param, colour));
	}

	public static Color getFgColour(Applet applet, Color colour)
	{
		String param = getNoSpacesParameter(applet, ("fgcolor"));
		if (param == null) {
			param = getNoSpacesParameter(applet, ("fgcolour"));
		}
		return(parseColour(param, colour));
	}

//Font stuff

	private static String fontlist[];
	private static int option_start_pos;
	/**
	 * Font being built by the current getFontParameter call; ProcessOption updates these fields as
	 * each option arrives.
	 */
	private static String font_name;
	private static int font_size=12;
	private static int font_style;
	/**
	 * Record whether a size or a name has already been taken, so only the first size option and
	 * the first recognised name option count.
	 */
	private static boolean font_name_set;
	private static boolean font_size_set;

	public static Font getFontParameter(Applet applet, String Parameter, Font defaultVal) {
		// Reset the shared state before any option is read, because these fields still hold the
		// previous call's results.
		font_name_set=false;
		font_size_set=false;
		// With no default Font the base is TimesRoman, 12 point, plain; otherwise options modify a
		// copy of the default's name, size and style.
		if (defaultVal == null) {
			font_name="TimesRoman";
			font_size=12;
			font_style=Font.PLAIN;
		}
		else {
			font_name=defaultVal.getName();
			font_size=defaultVal.getSize();
			font_style=defaultVal.getStyle();
		}

		String fontparam=applet.getParameter(Parameter);
		// With no parameter the default is returned as given, which may be null; otherwise a new
		// Font is always built.
		if (fontparam == null)
    			return defaultVal;
		// Lower-casing lets bold, italic and font names match regardless of case.
		fontparam=fontparam.toLowerCase();
		fontlist=applet.getToolkit().getFontList();

		if (fontparam.startsWith("font:"))
		    	fontparam=fontparam.substring(5);

		// first makes nextOption restart its scan at position 0. Example: "font:'times roman' bold
		// 14pt" yields the options times roman, bold and 14pt, giving a bold 14-point font whose
		// name comes from the toolkit list if it has a matching entry.
		boolean first=true;
		String option;
		while ((option=nextOption(fontparam, first)) != null) {
			first=false;
			ProcessOption(option);
		}
	    	return new Font(font_name, font_style, font_size);
	}

	/**
	 * Returns the next space-separated option from str, or null when none is left, resuming from
	 * the static chPos left by the previous call. An option that starts with a quote runs up to
	 * the closing quote and may contain spaces, while tabs, CR and LF count as spaces. An
	 * unterminated quote returns the rest of the string.
	 */
	private static String nextOption(String str, boolean first)
	{
		String option="";
		char ch;
		boolean in_option=false;
		boolean in_quote=false;

		if (first)
		{
			chPos=0;
		}

		while (chPos < str.length())
		{
			ch=str.charAt(chPos++);
			if (ch == '\t' || ch == '\r' || ch == '\n')
			{
				ch=' ';
			}

			if (in_option)
			{
				if (ch == ' ')
				{
					if (!in_quote)
					{
						return(option);
					}
					else
					{
						option+=ch;
						continue;
					}
				}
				if (!in_quote)
				{
				   	option+=ch;
					continue;
				}
				if (ch != '\'')
				{
				   	option+=ch;
					continue;
				}
				// A closing quote ends a quoted option, and the quote itself is not included.
				return(option);
			}
			// Spaces between options are skipped here until a non-space starts the next option.
			if (ch != ' ')
			{
				in_option=true;
				if (ch == '\'')
				{
					in_quote=true;
					option="";
					option_start_pos=chPos;
					continue;
				}
				in_quote=false;
				option=""+ch;
				option_start_pos=chPos-1;
			}
		}
		if (option.length() > 0)
			return(option);
		return(null);
	}

	/**
	 * Applies one option, testing in this order: a number (with an optional pt suffix) sets the
	 * size, bold or italic add style bits, and anything else is matched case-insensitively against
	 * the toolkit font list.
	 */
	private static void ProcessOption(String option)
	{
    		//this is wrong: 10.5pt is a valid size.
		if (option.length() > 0 && Character.isDigit(option.charAt(0)))
		{
		    	// "14pt" becomes 14. A number that fails to parse, or a second size once one is
		    	// set, falls through to the word tests below.
		    	if (option.endsWith("pt"))
				option=option.substring(0, option.length() - 2);
			if (!font_size_set)
			{
				try
				{
					font_size=Integer.parseInt(option);
					font_size_set=true;
					return;
				}
				catch (NumberFormatException e) {}
			}
		}
		if (option.equals("bold"))
		{
			// OR keeps earlier style bits, so bold followed by italic gives BOLD|ITALIC.
			font_style|=Font.BOLD;
			return;
		}
		if (option.equals("italic"))
		{
			font_style|=Font.ITALIC;
			return;
		}
	    	if (font_name_set)
			return;

		short i;
		// An option that matches no listed font name is ignored, and the name from the default
		// stays.
		for (i=0; i < fontlist.length; i++)
		{
			if (option.equals(fontlist[i].toLowerCase()))
			{
				font_name=fontlist[i];
				font_name_set=true;
			}
		}
	}

	/**
	 * hexValue adds 10 to a letter's position here, so a to f map to 10 to 15.
	 */
	private final static String hexLetters="abcdef";

//String processing

	public static String decodeCString(String line)
	{
		// Scans for each backslash in turn. After a replacement, startpos++ steps past the
		// inserted character, so an escaped backslash or a decoded character is never read again
		// as the start of an escape.
		for(int startpos=0; (startpos=line.indexOf('\\',startpos))!=-1; startpos++) {
			// A backslash that is the last character is left in place.
			if (line.length()-startpos-1 == 0)
				break;
			String part1=line.substring(0, startpos);
			char escape_c=line.charAt(startpos+1);
			switch(escape_c) {
				case 'n':
					line = part1 + '\n' + line.substring(startpos+2);
					break;

				case 'r':
					line = part1 + '\r' + line.substring(startpos+2);
					break;

				case 't':
					line = part1 + '\t' + line.substring(startpos+2);
					break;

				case 'u': {
					int v1=-1;
					int v2=-1;
					int v3=-1;
					int v4=-1;
					try {
						v1=hexValue(line.charAt(startpos+2));
						v2=hexValue(line.charAt(startpos+3));
						v3=hexValue(line.charAt(startpos+4));
						v4=hexValue(line.charAt(startpos+5));
					}
					catch(StringIndexOutOfBoundsException sioobe) {
						// no action required
					}
					if (v1==-1)
						startpos++;
					else if (v2==-1)
						line=part1+((char)v1)+line.substring(startpos+3);
					else if ((v3==-1)||(v4==-1))
						line=part1+((char)((v1<<4)+v2))+line.substring(startpos+4);
					else
						line=part1+((char)((v1<<12)+(v2<<8)+(v3<<4)+v4))+line.substring(startpos+6);
					break;
				}

				// For any other escape character, one to three decimal digits give that character
				// code: \65 and \065 both give 65, and \7x gives code 7 followed by x. A non-digit
				// escape such as \q is left unchanged.
				default:
					//handle decimal escapes
					if (Character.isDigit(escape_c)) {
						int decimal1=escape_c-'0';
						int decimal2=-1;
						int decimal3=-1;
						try {
							char ch2=line.charAt(startpos+2);
							if (Character.isDigit(ch2))
								decimal2=ch2-'0';
							char ch3=line.charAt(startpos+3);
							if (Character.isDigit(ch3))
								decimal3=ch3-'0';
						}
						catch(StringIndexOutOfBoundsException sioobe) {
							// no action required
						}
						if (decimal2==-1)
							line=part1+((char)decimal1)+line.substring(startpos+2);
						else if (decimal3==-1)
							line=part1+((char)(decimal1*10+decimal2))+line.substring(startpos+3);
						else
							line=part1+((char)(decimal1*100+decimal2*10+decimal3))+line.substring(startpos+4);
					}
					break;
				// A doubled backslash collapses to one.
				case '\\':
					line = part1 + line.substring(startpos+1);
					break;
			}
		}
	return(line);
	}

	/**
	 * Removes every occurrence of each character of chars, one character at a time, so
	 * StripString("a b c", " ") gives "abc". A null argument returns orig as it is.
	 */
	public static String StripString(String orig, String chars)
	{
		String ret=orig;
		if (orig == null || chars == null) return(ret);
		for(short i=0; i < chars.length(); i++)  {
			char ch=chars.charAt(i);
			int pos=0;
			int found;
			String newstring="";

			while ((found=ret.indexOf(ch, pos)) != -1) {
				newstring+=ret.substring(pos, found);
				pos=found+1;
			}
			ret=newstring+ret.substring(pos);
		}
		return(ret);
	}

	/**
	 * Returns null when the parameter is absent, so callers can try another name, as getBgColour
	 * does.
	 */
	public static String getNoSpacesParameter(Applet applet, String Parameter) {
		String s = applet.getParameter(Parameter);
		if (s == null)
			return(null);
		return(StripString(s," "));
	}

	private static int chPos;
	/**
	 * Maps 0-9 and a-f in either case to 0-15 and any other character to -1, which decodeCString
	 * uses to stop reading digits.
	 */
	private static int hexValue(char ch) {
	    	if (Character.isDigit(ch))
	    		return ch-'0';
	    	int posn=hexLetters.indexOf(Character.toLowerCase(ch));
	    	if (posn==-1)
	    		return -1;
	    	return posn+10;
	}

	/**
	 * After dropping one leading '#', tries three forms in turn: dotted decimal such as 255.128.0,
	 * exactly six hex digits such as ff8000 (255, 128, 0), then a case-insensitive name from the
	 * table. Anything else returns colour.
	 */
	public static Color parseColour(String param, Color colour) {
		if (param == null) {
			return(colour);
		}
		int len = param.length();
		if (len > 0 && param.charAt(0) == '#') {
			param = param.substring(1);
			len--;
		}

		//try imagemap style RGB
		try {
			// Missing tokens, non-numbers or components outside 0-255 all throw, and the catch
			// turns that into a fall-through to the next form.
			StringTokenizer stoken = new StringTokenizer(param, ".");
			int red = Integer.parseInt(stoken.nextToken());
			int green = Integer.parseInt(stoken.nextToken());
			int blue = Integer.parseInt(stoken.nextToken());
			return(new Color(red, green, blue));
		}
		catch(Exception e) {
			// no action required
		}
		//try #RRGGBB style RGB
		if (len == 6) {
			try {
				int red = Integer.parseInt(param.substring(0,2), 16);
				int green = Integer.parseInt(param.substring(2,4), 16);
				int blue = Integer.parseInt(param.substring(4,6), 16);
				return(new Color(red, green, blue));
			} catch(NumberFormatException nfe) {
				// no action required
			}
		}
		//try HTML colour name
		param = param.toLowerCase();
		for (int i = 0; i < colours.length; i++) {
			if (param.equals(colours[i][0])) {
				return((Color)colours[i][1]);
			}
		}
		return(colour);
	}

	static public void ShowInfo(Component ctrl, Graphics g, String s, Color bgcolour, Color fgcolour)
	{
		// Draws over the whole component, in its own coordinates, and discards the returned y.
		ShowInfo(new Rectangle(ctrl.size()),g,s,bgcolour,fgcolour);
	}

/**
 * Writes out text which may contain line breaks
 * @param r the bounds of the text
 * @param g the graphics context
 * @param s the string to display
 * @param bgcolour the colour to use to clear the background, or <B>null</B> to leave it
 * @param fgcolour the colour to use to write the info using
 * @return the last y position used
 */
	static public int ShowInfo(Rectangle r, Graphics g, String s, Color bgcolour, Color fgcolour)
	{
		// The font size serves as the line height, and the first baseline sits one line below r.y.
		int font_y_delta=g.getFont().getSize();
		int y=r.y;
		if (s == null) return(y);
		y+=font_y_delta;
		FontMetrics fm=g.getFontMetrics();
		int space=fm.stringWidth(" ");
		// Every line starts one space width in from r.x.
		int start_point=space;
		int x=start_point;
		if (bgcolour != null)
		{
			g.setColor(bgcolour);
			g.fillRect(r.x,r.y,r.width,r.height);
		}

		g.setColor(fgcolour);
		String delim=" \t\n\r";
		// Returning delimiters as tokens lets each CR or LF start a new line. Spaces and tabs are
		// dropped, because each word's width already includes one space.
		StringTokenizer st = new StringTokenizer(s, delim, true);
		while (st.hasMoreTokens())
		{
			String aw=st.nextToken();
			if (aw.length() == 1)
			{
				char ch=aw.charAt(0);
				if (delim.indexOf(ch) != -1)  //Is a delimiter?
				{
					// A CR LF pair advances two lines.
					if ((ch == '\r' || ch == '\n')) //Is a line break?
					{
						x=start_point;
						y+=font_y_delta;
					}
					continue;
				}
			}
			int w=space+fm.stringWidth(aw);
			// Wraps before a word that would pass the right edge. A word wider than a whole line
			// is still drawn at the line start, and nothing limits y to r.height.
			if ((x+w) > r.width)
			{
				x=start_point;
				y+=font_y_delta;
			}
			g.drawString(aw,r.x+x,y);
			x+=w;
		}
		return(y);
	}
}
