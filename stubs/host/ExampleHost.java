// Stand-in for the host program that loads the driver, which is not to be had: it does the host's
// part and no more. It prints each answer as XML, with caching on, requesting each URI of its
// command line in turn and waiting for each answer before the next request.
package host;

import java.io.StringWriter;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import JPICSDK.PrineTroInterface;
import PrineTro.USAFlightDelayDriver;
import PrineTro.USAFlightDelayDriverInfo;

public class ExampleHost {
	public static void main(String[] args) throws Exception {
		LinkedBlockingQueue<String> answered=new LinkedBlockingQueue<String>();
		Transformer transformer=TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		PrineTroInterface driver=new USAFlightDelayDriver();
		driver.setOwner((uri, document) -> {
			StringWriter xml=new StringWriter();
			try {
				if (document != null) transformer.transform(new DOMSource(document), new StreamResult(xml));
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println(uri + ":\n" + (document == null ? "null" : xml));
			answered.add(uri);
		});
		driver.setCaching(true);
		System.out.println("Driver info: " + new USAFlightDelayDriverInfo());
		for (String uri : args) {
			// A busy driver refuses the request, so it is asked again.
			while (!driver.request(uri)) Thread.sleep(20);
			answered.take();
		}
	}
}
