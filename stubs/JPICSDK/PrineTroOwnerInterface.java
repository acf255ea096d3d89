// Stand-in for the host SDK's owner interface, which no registry serves: the member the driver calls.
package JPICSDK;

import org.w3c.dom.Document;

public interface PrineTroOwnerInterface {
	/**
	 * Receives the answer to a request: the document, or null when there is none.
	 */
	void onResponse(String uri, Document document);
}
