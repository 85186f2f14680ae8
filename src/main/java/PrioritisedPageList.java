/*
 * Plain record of a page number, priority, positions and a Vector of display words.
 */
import java.util.Vector;

final class PrioritisedPageList {
	int priority;
	int pageno;
	byte pos;
	byte anchorno;
	int position;
	boolean ListMatchCaseFirst;
	Vector displayHTMLwords;
}
