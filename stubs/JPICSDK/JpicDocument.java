// Stand-in for the host SDK's JpicDocument, which no registry serves: a document with the time it
// was stored.
package JPICSDK;

import java.util.Calendar;

import org.w3c.dom.Document;

public class JpicDocument {
	private Calendar time_;
	private Document document_;

	/**
	 * Stores the current time.
	 */
	public void timeSet() {
		time_=Calendar.getInstance();
	}
	public Calendar timeGet() {
		return time_;
	}
	public void DocumentSet(Document document) {
		document_=document;
	}
	public Document DocumentGet() {
		return document_;
	}
}
