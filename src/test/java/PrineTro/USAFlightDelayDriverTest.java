/*
 * Exercises USAFlightDelayDriver end to end against a local HTTP server from FlyFaaSite, which is
 * started once per class; the JVM's standard http.proxyHost and http.proxyPort properties point
 * HTTP traffic at it. Each request goes through ask, which retries until the driver accepts it and
 * then takes the owner's callback from a blocking queue. Every Answer records the thread that
 * delivered it. The tests treat the test's own thread as a cached answer and any other thread as a
 * fetch. The proxy port is shared static state, and assertNullOnceWithTheSiteDown points it
 * briefly at a port with no listener.
 */
package PrineTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import faa.FlyFaaSite;

/**
 * The jobs of the driver, with its pages served by the stand-in FAA site through the proxy settings.
 */
public class USAFlightDelayDriverTest {
	private static final String NW="/airportlist/region/nw";
	private static final String SFO="/airportdelayinfo/SFO";
	private static HttpServer site;

	/**
	 * One owner callback. Comparing thread with Thread.currentThread() tells whether the driver
	 * answered inside request itself or later from another thread.
	 */
	private static class Answer {
		final String uri;
		final Document document;
		final Thread thread;
		Answer(String uri, Document document) {
			this.uri=uri;
			this.document=document;
			thread=Thread.currentThread();
		}
	}

	/**
	 * JUnit builds a new test instance for each test method, so each test gets a fresh driver and
	 * cache, and an empty queue.
	 */
	private final USAFlightDelayDriver driver=new USAFlightDelayDriver();
	/**
	 * The owner may be called from the driver's own threads, so answers crosses threads through a
	 * blocking, thread-safe queue.
	 */
	private final LinkedBlockingQueue<Answer> answers=new LinkedBlockingQueue<Answer>();

	@BeforeClass
	public static void startSite() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the proxy property.
		site=FlyFaaSite.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Before
	public void setUp() {
		// This owner is installed again before every test, because
		// answersEachRequestOnceAndOnlyWithAnOwnerAndWhenIdle replaces it with a blocking one.
		driver.setOwner((uri, document) -> answers.add(new Answer(uri, document)));
		driver.setCaching(true);
	}

	private Answer ask(String uri) throws InterruptedException {
		while (!driver.request(uri)) Thread.sleep(10);
		// The 10-second bound turns a lost answer into a failed assertion instead of a hang.
		Answer answer=answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer to " + uri, answer);
		assertEquals(uri, answer.uri);
		return answer;
	}

	/**
	 * Checks that uri is answered null exactly once, and again, not from the cache, when asked again.
	 */
	private void assertNullOnce(String uri) throws InterruptedException {
		// The second round proves the null was not cached, since a cached answer would arrive on
		// the current thread.
		for (int i=0;i<2;i++) {
			Answer answer=ask(uri);
			assertNull(uri, answer.document);
			assertNotSame(uri + " answered from the cache", Thread.currentThread(), answer.thread);
			// The pause gives a duplicate callback time to arrive before the queue is checked for
			// being empty.
			Thread.sleep(300);
			assertEquals(uri + " answered more than once", 0, answers.size());
		}
	}

	/**
	 * Checks that uri is answered null once, and is not cached, when the site can't be reached.
	 */
	private void assertNullOnceWithTheSiteDown(String uri) throws Exception {
		// The saved port is restored in finally, so later requests reach the site again even when
		// an assertion fails.
		String port=System.getProperty("http.proxyPort");
		// Binding port 0 and closing the socket leaves a port with nothing listening, so
		// connections to it are refused.
		ServerSocket closed=new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			assertNullOnce(uri);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * item returns null past the end of the list, so a missing tag ends in a NullPointerException
	 * rather than a message.
	 */
	private static String text(Document document, String tag, int index) {
		return document.getElementsByTagName(tag).item(index).getTextContent();
	}

	@Test
	public void listsTheAirportsOfARegion() throws Exception {
		// This runs first, so the successful fetch that follows also shows that the failure was
		// not cached.
		assertNullOnceWithTheSiteDown(NW);
		Document document=ask(NW).document;
		assertEquals("www.fly.faa.gov", ((Element) document.getElementsByTagName("AirTrafficControlSystemCommandCenter").item(0)).getAttribute("url"));
		assertEquals("North Western", text(document, "Region", 0));
		assertEquals(2, document.getElementsByTagName("Airport").getLength());
		assertEquals("Portland| OR|Portland International |PDX", text(document, "City", 1) + "|" + text(document, "State", 1)
				+ "|" + text(document, "Name", 1) + "|" + text(document, "Keyword", 1));
		// These are malformed URIs, wrong kinds of list, and unknown codes or regions. Each must
		// give null and must not be cached.
		for (String uri : new String[] {"/airportlist/region/xx", "/airportlist", "/airportlist/country/nw", "/airports/SFO", "/airportlist/region/se"}) {
			assertNullOnce(uri);
		}
	}

	/**
	 * Status, delays by destination, departure and arrival delays of an airport, trimmed.
	 */
	private String delays(String code) throws InterruptedException {
		Document document=ask("/airportdelayinfo/" + code).document;
		assertEquals(code.toUpperCase(), text(document, "Keyword", 0));
		assertFalse(text(document, "LastUpdatedTime", 0).isEmpty());
		// Status is optional. Without it the result starts with "|", as with JFK: "|Chicago 20
		// minutes;Boston 10 minutes|None|10 minutes".
		String delays=document.getElementsByTagName("Status").getLength() == 0 ? "" : text(document, "Status", 0);
		NodeList destinations=document.getElementsByTagName("DelaysByDestination");
		// The first destination is joined with "|" and the rest with ";". For SFO this gives "|Los
		// Angeles 45 minutes;Seattle 30 minutes".
		for (int i=0;i<destinations.getLength();i++) {
			delays+=(i == 0 ? "|" : ";") + destinations.item(i).getTextContent().trim();
		}
		return delays + "|" + text(document, "GeneralDepartureDelays", 0).trim() + "|" + text(document, "GeneralArrivalDelays", 0).trim();
	}

	@Test
	public void givesTheDelaysAtAnAirport() throws Exception {
		assertNullOnceWithTheSiteDown(SFO);
		assertEquals("Ground delay program|Los Angeles 45 minutes;Seattle 30 minutes|15 minutes|1 hour 30 minutes", delays("SFO"));
		assertEquals("Ground stop until 1800|Seattle 20 minutes|45 minutes|30 minutes", delays("PDX"));
		assertEquals("|Chicago 20 minutes;Boston 10 minutes|None|10 minutes", delays("JFK"));
		// The code is lowercase here, so the Keyword check in delays expects the driver to
		// upper-case it to SEA.
		assertEquals("|No delays|None|None", delays("sea"));
		assertNullOnce("/airportdelayinfo/XXX");
	}

	@Test
	public void answersEachRequestOnceAndOnlyWithAnOwnerAndWhenIdle() throws Exception {
		// A driver with no owner refuses every request.
		assertFalse(new USAFlightDelayDriver().request(NW));
		CountDownLatch release=new CountDownLatch(1);
		// The owner blocks until release, which holds the driver busy so that the NW request is
		// refused.
		driver.setOwner((uri, document) -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				// On interrupt no Answer is queued.
				return;
			}
			answers.add(new Answer(uri, document));
		});
		assertTrue(driver.request(SFO));
		assertFalse(driver.request(NW));
		release.countDown();
		// Only the SFO answer may arrive. The empty queue after the pause shows that the refused
		// NW request was never answered.
		assertNotNull(answers.poll(10, TimeUnit.SECONDS).document);
		Thread.sleep(300);
		assertEquals(0, answers.size());
	}

	@Test
	public void answersFromTheCacheWithinItsLifetime() throws Exception {
		Answer fetched=ask(NW);
		Answer cached=ask(NW);
		assertSame(Thread.currentThread(), cached.thread);
		assertSame(fetched.document, cached.document);
		// A negative lifetime makes the cached entry stale at once, so the next NW request must be
		// fetched.
		driver.setCacheValidTime(-1);
		assertNotSame(Thread.currentThread(), ask(NW).thread);
	}

	@Test
	public void fetchesAgainWhatTheFullCacheDropped() throws Exception {
		// With room for one entry, caching SFO drops NW. NW is then fetched again and cached in
		// its place.
		driver.setCacheSize(1);
		ask(NW);
		ask(SFO);
		assertNotSame(Thread.currentThread(), ask(NW).thread);
		assertSame(Thread.currentThread(), ask(NW).thread);
	}

	@Test
	public void namesTheSiteItReads() {
		assertEquals("www.fly.faa.gov", new USAFlightDelayDriverInfo().toString());
	}

	@Test
	public void documentsValidateAgainstTheSchemaTheyName() throws Exception {
		for (String uri : new String[] {NW, SFO, "/airportdelayinfo/PDX", "/airportdelayinfo/JFK", "/airportdelayinfo/SEA"}) {
			Document document=ask(uri).document;
			// getAttribute matches the qualified name, so this finds the schema only if the
			// document uses the prefix xsi.
			String schemaName=document.getDocumentElement().getAttribute("xsi:noNamespaceSchemaLocation");
			URL schema=getClass().getResource("/" + schemaName);
			assertNotNull(schemaName + " is not shipped", schema);
			StringWriter xml=new StringWriter();
			// The identity transform writes the DOM out as XML text, and the validator reads that
			// text back as a stream.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
					.validate(new StreamSource(new StringReader(xml.toString())));
		}
	}
}
