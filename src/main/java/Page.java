/**
 * Plain record of one page's name, title, abstract and numeric references.
 */
final class Page {
	byte BaseUrlNo;
	int  AnchorBaseNo;
	byte RevisionNo;
	String Name;
	String Title;
	String Abstract;
	short TargetNo;
}
