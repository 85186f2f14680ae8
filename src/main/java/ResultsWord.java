/*
 * Holds one item of a laid-out results display: either a word whose pixel width is measured from
 * the given FontMetrics, or a special marker from the HTML_ constants, together with its x and y
 * position, style bits and link number.
 */
import java.awt.FontMetrics;

public class ResultsWord {
	/**
	 * Style values are bit flags, so BOLD|ITALIC gives 3.
	 */
	static final int PLAIN     =0;
	static final int BOLD      =1;
	static final int ITALIC    =2;
	static final int STOPPED   =4;
	
	static final int WORD              = 0;
	static final int HTML_P            = 1;
	static final int HTML_BLOCKQUOTEIN = 2;
	static final int HTML_BLOCKQUOTEOUT= 3;
	static final int HTML_TABIN        = 4;
	static final int HTML_TITLE        = 5;
	static final int HTML_TITLE_LINK   = 6;
	static final int HTML_FILENAME     = 7;
	static final int HTML_FILENAME_LINK= 8;
	static final int HTML_URL          = 9;
	static final int HTML_URL_LINK     = 10;
	static final int HTML_ABSTRACT     = 11;
	
	int     special=WORD;
	String  word;
	int x;
	int y;
	int width;
	int fontstyle;
	int linkno;
	
	public ResultsWord(FontMetrics fm, String Word, int FontStyle, int LinkNo) {
		word=Word;
		fontstyle=FontStyle;
		linkno=LinkNo;
		x=y=0;
		width=fm.stringWidth(word);
	}
	
	public ResultsWord(int Special, int FontStyle) {
		special=Special;
		fontstyle=FontStyle;
	}

	public ResultsWord(int Special, int FontStyle, int width) {
		special=Special;
		fontstyle=FontStyle;
		this.width=width;
	}
	
	/**
	 * Copies content, width, style and link, but leaves x and y at 0.
	 */
	public ResultsWord(ResultsWord source) {
		special=source.special;
		word=source.word;
		width=source.width;
		fontstyle=source.fontstyle;
		linkno=source.linkno;
	}
		
}
