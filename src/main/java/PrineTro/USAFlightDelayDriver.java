/*
 * Answers path requests such as /airportlist/region/nw or /airportdelayinfo/sfo with XML DOM
 * documents built from airport pages fetched from the web. request either answers at once from the
 * cache or starts a worker thread whose run turns the path into a page address, fetches that page,
 * cleans it into a DOM with Tidy and copies selected text into a new document. Results and
 * failures reach the owner through onResponse, so an owner must be set before request. Only one
 * fetch runs at a time. Finished documents can be kept in a size-bounded first-in-first-out cache
 * whose entries expire after a number of minutes.
 */
package PrineTro;

import JPICSDK.JpicDocument;
import JPICSDK.PrineTroInterface;
import JPICSDK.PrineTroOwnerInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.tidy.Tidy;

/**
 * Runnable so the same instance is the worker thread's task; the fields below are therefore shared
 * between the calling thread and the worker.
 */
public class USAFlightDelayDriver implements PrineTroInterface, Runnable {
	
	/**
	 * A default constructor to initialize timeout and the queue.
	 */
    public USAFlightDelayDriver() {
    	// Minutes, because cacheMapChecking compares it with elapsed whole minutes; entries last
    	// one hour unless setCacheValidTime changes it.
    	timeout_ = 60;
    	cacheQueue_ = new LinkedList<String>();
    }
	
	/**
	 * Returns true only when it has already answered the owner from the cache; false means the
	 * caller must fetch. An expired entry is dropped from both the map and the queue so the two
	 * stay in step. The lookup ignores isCachingOn_, so entries stored before caching was turned
	 * off still answer until they expire.
	 */
	private boolean cacheMapChecking(String uri) {
    	JpicDocument jDoc=cachedUriAndDocMap_.get(uri);	    	
    	if (jDoc != null){
    		//a document with given uri is found
			Calendar timeCal=jDoc.timeGet();
			Calendar timeNow=Calendar.getInstance();
			//check whether the document is still valid
			long elapsedMinutes=(timeNow.getTime().getTime()-timeCal.getTime().getTime())/(1000*60);
			if (elapsedMinutes > timeout_) {
				//the cache has expired. remove it
				cachedUriAndDocMap_.remove(uri);
				cacheQueue_.remove(uri);
				return false;
			}
			else {
				//the cache has not expired, return the document
				owner_.onResponse(uri_, jDoc.DocumentGet());
    			return true;
    		}
    	}
    	else {
    		//no document with given uri is found
    		return false;
    	}

	}
	
	/**
	 * The single worker; request starts a new one only when this is null or finished, which keeps
	 * fetches one at a time.
	 */
	private Thread thread_;
	/**
	 * Receives every answer from cache hits, run and both page readers.
	 */
	private PrineTroOwnerInterface owner_;
    /**
     * The path being served. request writes it only while no worker is alive, so run and both page
     * readers see one stable value for the whole fetch.
     */
    private String uri_;
    /**
     * Cached documents keyed by request path; each key is also in cacheQueue_, and both are
     * updated together on expiry, eviction and insertion.
     */
    private Map<String,JpicDocument> cachedUriAndDocMap_ = new HashMap<String,JpicDocument>();
    private long timeout_;
    private boolean isCachingOn_;
    /**
     * Checked at each insertion in run, not when the size is changed.
     */
    private int cacheSize_ = 10;
    /**
     * Insertion order of cached paths; the head is the oldest and is the one evicted when the
     * cache is full.
     */
    private Queue<String> cacheQueue_;
    
    /**
     * Only decides whether run stores new results; lookups in request happen either way.
     */
    public void setCaching(boolean isCachingOn) {
    	isCachingOn_=isCachingOn; 
    	return;
    }
    /**
     * Read at each lookup, so a new value also applies to documents already cached.
     */
    public void setCacheValidTime(long timeout) {
    	timeout_=timeout;
    	return;
    }
    public long getCacheValidTime() {
    	return timeout_;
	}
    public boolean isCachingOn() {
    	return isCachingOn_;
	}
    public int getCacheSize() {
    	return cacheSize_;
	}
    /**
     * Nothing is evicted here; at most one entry is removed per later insertion, so shrinking from
     * ten full entries to 5 still leaves ten after the next store.
     */
    public void setCacheSize(int size) {
    	cacheSize_=size;
    	return;
	}
    
    //Owner mutators and accessors
    public void setOwner(PrineTroOwnerInterface owner) {
    	// Must be set before request; without an owner request refuses and returns false.
    	owner_=owner; 
    	return;
    }
    public PrineTroOwnerInterface getOwner() {
    	return owner_;
    }
    
    /**
     * Returns true when the request was accepted, either answered from the cache before returning
     * or handed to a new worker thread; false means no owner or a fetch still running, and the
     * owner gets no callback for it.
     */
    public boolean request(String uri) {
    	if (owner_ == null) {
    		//no owner is associated with uri request. return false.
    		return false;
    	}
    	// Checking isAlive keeps a second fetch from starting while the first still uses uri_ and
    	// the cache.
    	if ((thread_ == null)||!thread_.isAlive()) {
	    	uri_=uri;
	    	// A cache hit answers synchronously and no thread is started.
	    	if (cacheMapChecking(uri)) return true;
	    	// start a worker thread to fetch the document
	    thread_= new Thread(this);
	    thread_.start(); 
	    return true;
    	}
    	else {
    		//the driver is busy. return false
    		return false;
    	}
 
    }
    
    /**
     * Splits the path on '/': a leading slash gives an empty first piece that is ignored, so
     * /airportlist/region/nw yields four pieces and /airportdelayinfo/sfo yields three. Any other
     * shape gets null from the owner. A valid path extends one of the two page addresses, which is
     * then fetched and turned into the result.
     */
    public void run() {
    	//variables that hold all the url information
    	String[] arguments=uri_.split("/");
    	String mapInfoUrl="www.fly.faa.gov/flyfaa/";
    	String mapAreaWord=null;
    	String airportRegion=null;
    	
    	String airportInfoUrl="www.fly.faa.gov/flyfaa";
    	String airportInfoIndexUrl="/flyfaaindex.jsp?ARPT=";
    	String airportWord=null;
    	String airportInfoDefaultUrl="&p=0";
    	
    	// An empty path, or one with no '/', splits into at most one piece.
    	if (arguments.length <= 1){
    		owner_.onResponse(uri_, null); 
    		return;
    	}
    	if (arguments.length == 4) {
	    	// check if the uri is valid
	    	if (arguments[1].compareTo("airportlist") != 0 ) {
	    		owner_.onResponse(uri_, null); 
	    		return;
	    	}
	    	// The two-letter code picks both the map page and the Region text put in the result;
	    	// an unknown code gets null.
	    	if (arguments[2].compareTo("region") == 0) {
	    		if (arguments[3].compareTo("nw") == 0) {
	    			mapAreaWord="nwmap.jsp";
	    			airportRegion="North Western";
	    		}
	    		else if (arguments[3].compareTo("nc") == 0) {
	    			mapAreaWord="ncmap.jsp";
	    			airportRegion="North Central";
	    		}
		    	else if (arguments[3].compareTo("ne") == 0) {
		    		mapAreaWord="nemap.jsp";
		    		airportRegion="North Eastern";
	    		}
		    	else if (arguments[3].compareTo("sw") == 0) {
		    		mapAreaWord="swmap.jsp";
		    		airportRegion="South Western";
		    	}
		    	else if (arguments[3].compareTo("sc") == 0) {
		    		mapAreaWord="scmap.jsp";
		    		airportRegion="South Central";
		    	}
		    	else if (arguments[3].compareTo("se") == 0) {
		    		mapAreaWord="semap.jsp";
		    		airportRegion="South Eastern";
		    	}
		    	else if (arguments[3].compareTo("fw") == 0) {
		    		mapAreaWord="fwmap.jsp";
		    		airportRegion="Alaska & Hawaii";
		    	}
		    	else {
		    		owner_.onResponse(uri_, null); 
		    		return;
		    	}
	    	}
	    	else {
	    		owner_.onResponse(uri_, null); 
	    		return;
	    	}
	    	mapInfoUrl+=mapAreaWord;
    	}
    	else if (arguments.length == 3) {
	    	// check if the uri is valid
 	    	if (arguments[1].compareTo("airportdelayinfo") == 0 ) {
	    		// Upper-cased so sfo and SFO build the same page address and the same query.
	    		airportWord=arguments[2].toUpperCase();
	    		airportInfoUrl+=airportInfoIndexUrl + airportWord + airportInfoDefaultUrl;
	    	}
	    	else {
	    		owner_.onResponse(uri_, null); 
	    		return;
	    	}
    	}
    	else {
    		owner_.onResponse(uri_, null); 
    		return;
    	}
    	
    	//create the DOM Document
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder=null;
		try{
			documentBuilder=dbf.newDocumentBuilder();
		}catch(ParserConfigurationException e){
			e.printStackTrace();
		}
    	// An empty document; exactly one of the two branches below fills it for a valid path.
    	Document resultDocument=documentBuilder.newDocument();
        
     	//parse the URL to separate out the parameters.
     	String[] mapArguments=mapInfoUrl.split("/");
     	String[] delayArguments=airportInfoUrl.split("/");
     	// The skeleton is attached before fetching, so getAirportNameInfo only appends under List;
     	// its null return replaces resultDocument and so skips caching below.
     	if (mapArguments.length==3) {
     		//create new element as the root element
     		Element airportNameRootElement=resultDocument.createElement("AirportInformation");
     		resultDocument.appendChild(airportNameRootElement);   		
     		airportNameRootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
     		airportNameRootElement.setAttribute("xsi:noNamespaceSchemaLocation","USAFlightDelayDriverDocument.xsd");
     		
     		//create the driver info
     		Element driverInfoElement=resultDocument.createElement("AirTrafficControlSystemCommandCenter");
     		driverInfoElement.setAttribute("url", "www.fly.faa.gov");
     		airportNameRootElement.appendChild(driverInfoElement);

     		//create the name information
     		Element airportNameInfoElement=resultDocument.createElement("NameInformation");
     		airportNameRootElement.appendChild(airportNameInfoElement);
     		airportNameInfoElement.appendChild(createTextElement(resultDocument,"Region", airportRegion));
     		Element dataElement=resultDocument.createElement("List");
     		airportNameInfoElement.appendChild(dataElement);  
     		resultDocument=getAirportNameInfo(resultDocument,dataElement,mapInfoUrl);
     	}
     	// Same skeleton as the region branch, with DelayInformation filled directly by
     	// getAirportDelayInfo.
     	if (delayArguments.length==3) {
     		//create new element as the root element
     		Element airportNameRootElement=resultDocument.createElement("AirportInformation");
     		resultDocument.appendChild(airportNameRootElement);
     		airportNameRootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
     		airportNameRootElement.setAttribute("xsi:noNamespaceSchemaLocation","USAFlightDelayDriverDocument.xsd");
     		
     		//create the driver info
     		Element driverInfoElement=resultDocument.createElement("AirTrafficControlSystemCommandCenter");
     		driverInfoElement.setAttribute("url", "www.fly.faa.gov");
     		airportNameRootElement.appendChild(driverInfoElement);
     		
     		//create the delay information 
     		Element airportNameInfoElement=resultDocument.createElement("DelayInformation");
     		airportNameRootElement.appendChild(airportNameInfoElement);
     		resultDocument=getAirportDelayInfo(resultDocument, airportNameInfoElement, airportInfoUrl);
     	}
     	// No airport data: the owner has had its null answer already, and nothing is cached.
     	if (resultDocument == null) return;
     	// Stores only successful documents. With cacheSize_ 10 and ten entries, the oldest path
     	// leaves the queue and the map before the new one is added.
     	if (isCachingOn_) {
    		if (cacheQueue_.size() >= cacheSize_) {
    			//cache is full, need to remove the oldest element
    			cachedUriAndDocMap_.remove(cacheQueue_.remove());
    		}
    		//add the element to the tail of cache queue
    		cacheQueue_.add(uri_);
    		// setup the new entry in the cache
	    	JpicDocument jDoc=new JpicDocument();
	    	// Called at store time; cacheMapChecking later measures the entry's age from timeGet.
	    	jDoc.timeSet();
	    	//set document
	    	jDoc.DocumentSet(resultDocument);
	    	//save the accessible document in the hashmap
	    	cachedUriAndDocMap_.put(uri_, jDoc);
    	}
    	// Runs on the worker thread; the owner gets the same document object that may also sit in
    	// the cache.
    	owner_.onResponse(uri_, resultDocument);
    }

    /**
     * Adds one Airport element under dataElement for each <b> on the region map page. If the page
     * has no <b>, or it can't be fetched or read, it reports null to the owner itself and returns
     * null.
     */
    private Document getAirportNameInfo(Document resultDocument,Element dataElement,String mapInfoUrl) {
		try{
			// Stored addresses have no scheme, so one is added before building the URL.
			mapInfoUrl="http://"+mapInfoUrl;
			URL url=new URL(mapInfoUrl);
			URLConnection connection=url.openConnection();
			
			connection.connect();
			
			// Tidy turns possibly malformed HTML into a DOM so elements can be found by tag name;
			// the stream is read as UTF-8 and closed by the try block.
			Tidy tidy=new Tidy();
			tidy.setInputEncoding("UTF-8");
			Document doc;
			try (InputStream input=connection.getInputStream()) {
				doc=tidy.parseDOM(input, null);
			}
			NodeList bTagList=doc.getElementsByTagName("b");
			
			if (bTagList.getLength() == 0) {
				owner_.onResponse(uri_, null);
	    		return null;
			}
    		String bTagAirportNameText=null;
    		String bTagAirportFullNameText=null;
    		String bTagAirportKeyText=null;
    		String bTagAirportRegionText=null;
    		String bTagAirportCityText=null;
    		String bTagAirportStateText=null;
    		// Each <b> is expected to have first child text "Name (KEY)" and third child text
    		// "City, ST". A <b> without that shape, such as one with fewer than three children or
    		// no comma, throws, and the catch below turns the whole list into null.
    		for(int i=0;i<bTagList.getLength();i++) {
    			//add airport element to the document    
        		Element airportDataElement=resultDocument.createElement("Airport");
        		dataElement.appendChild(airportDataElement);
        		
    			bTagAirportRegionText=bTagList.item(i).getChildNodes().item(2).getNodeValue();
     			// Example: "City, ST" gives City "City" and State " ST"; the space after the comma
     			// is kept.
     			StringTokenizer airportRegionToken=new StringTokenizer(bTagAirportRegionText,",");
    			bTagAirportCityText=airportRegionToken.nextToken();
    			//add City data
    			airportDataElement.appendChild(createTextElement(resultDocument,"City", bTagAirportCityText));
    			bTagAirportStateText=airportRegionToken.nextToken();
    			//add State data
    			airportDataElement.appendChild(createTextElement(resultDocument,"State", bTagAirportStateText));
    			bTagAirportNameText=bTagList.item(i).getChildNodes().item(0).getNodeValue();
    			// Both parentheses are delimiters: "Some Intl (ABC)" gives Name "Some Intl " with
    			// its trailing space and Keyword "ABC".
    			StringTokenizer airportNameToken=new StringTokenizer(bTagAirportNameText,"()");
    			bTagAirportFullNameText=airportNameToken.nextToken();
    			//add Name data
    			airportDataElement.appendChild(createTextElement(resultDocument,"Name", bTagAirportFullNameText));
    			bTagAirportKeyText=airportNameToken.nextToken();
    			//add Keyword data
    			airportDataElement.appendChild(createTextElement(resultDocument,"Keyword", bTagAirportKeyText));
    		}	
			
		}catch (MalformedURLException e){
			// Every failure reports null to the owner, so no partial list is answered or cached.
			e.printStackTrace();
			owner_.onResponse(uri_, null);
			return null;
		}catch (IOException e){
			e.printStackTrace();
			owner_.onResponse(uri_, null);
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			owner_.onResponse(uri_, null);
			return null;
		}
		return resultDocument;
    	
    }

    /**
     * Fills dataElement with name, keyword, delay texts and update time from an airport page. When
     * the header, the bordered table or any cell is missing, or the page can't be fetched or read,
     * it reports null to the owner itself and returns null.
     */
    private Document getAirportDelayInfo(Document resultDocument, Element dataElement, String airportInfoUrl) {
		try{
			// Adds the scheme as in getAirportNameInfo.
			airportInfoUrl="http://"+airportInfoUrl;
			URL url=new URL(airportInfoUrl);
			URLConnection connection=url.openConnection();
			
			connection.connect();
			
			Tidy tidy=new Tidy();
			tidy.setInputEncoding("UTF-8");
			Document doc;
			try (InputStream input=connection.getInputStream()) {
				doc=tidy.parseDOM(input, null);
			}
			NodeList thTagList=doc.getElementsByTagName("th");
			
			if (thTagList.getLength() == 0) {
				owner_.onResponse(uri_, null);
	    		return null;
			}
    		String thTagAirportInfo=null;
    		String thTagAirportFullName=null;
    		String thTagAirportKey=null;
    		//get airport name information from the table header
			thTagAirportInfo=thTagList.item(0).getChildNodes().item(0).getNodeValue();
   			StringTokenizer airportNameToken=new StringTokenizer(thTagAirportInfo,"()");
   			//add name data of the airport
   			thTagAirportFullName=airportNameToken.nextToken();        		
   			dataElement.appendChild(createTextElement(resultDocument,"Name", thTagAirportFullName));
   			thTagAirportKey=airportNameToken.nextToken();
  			//add keyword data of the airport
   			dataElement.appendChild(createTextElement(resultDocument,"Keyword", thTagAirportKey));
			
			// get the needed element
			NodeList tableList=doc.getElementsByTagName("table");
			Element tableTagElement=null;
			boolean isFound=false;
            for (int i=0;i<tableList.getLength();i++) {
            	if (((Element) tableList.item(i)).getAttribute("border").compareTo("1") == 0) {
            		tableTagElement=(Element) tableList.item(i);
            		isFound=true;
            		break;
            	}
            }
            if (!isFound) {
				owner_.onResponse(uri_, null);
	    		return null;
			}
            // Cells, fonts and list items are taken only inside that table, but <b> comes from the
            // whole page, whose last <b> supplies the update time.
            NodeList tdTagList=tableTagElement.getElementsByTagName("td");
            NodeList fontTagList=tableTagElement.getElementsByTagName("font");
            NodeList liTagList=tableTagElement.getElementsByTagName("li");
            NodeList bTagList=doc.getElementsByTagName("b");
            
    		// The cell count picks the layout: 3 cells hold destination, departure and arrival
    		// delays; 4 cells add a leading status cell that shifts those to cells 1 to 3. Any
    		// other count gives null.
    		if (tdTagList.getLength() == 3) {
    			String tdTagDelaysByDestination="";
    			String tdTagGeneralDepartureDelays="";
    			String tdTagGeneralArrivalDelays="";
    			String bTagLastUpdatedTime="";
    			// With list items, each <li> becomes its own DelaysByDestination; its text
    			// children are joined with the first child of each element child, so text "To "
    			// plus <b>ABC</b> gives "To ABC".
    			if (liTagList.getLength()!= 0) {
                   	for(int j=0;j<liTagList.getLength();j++) {
                		NodeList liTagNode=liTagList.item(j).getChildNodes(); 
                		if (liTagNode.getLength()!= 0) {
                			for (int k=0;k<liTagNode.getLength();k++) {
                				if (liTagNode.item(k).getNodeType() == Node.TEXT_NODE) {
                					tdTagDelaysByDestination+=liTagNode.item(k).getNodeValue(); 
                				}
                				else {
	                				if (liTagNode.item(k).hasChildNodes()) {
	                					tdTagDelaysByDestination+=liTagNode.item(k).getChildNodes().item(0).getNodeValue();
	                				}                					
                				}
                			}
                		}
                		dataElement.appendChild(createTextElement(resultDocument,"DelaysByDestination", tdTagDelaysByDestination));
                		// Reset so the next <li> starts empty.
                		tdTagDelaysByDestination="";
                	}
   				   // The value is the cell's second child, reached as the first child's next
   				   // sibling; cell 0 is left unread since the list items supplied the destination
   				   // delays.
   				   tdTagGeneralDepartureDelays=tdTagList.item(1).getChildNodes().item(0).getNextSibling().getNodeValue();
       			   dataElement.appendChild(createTextElement(resultDocument,"GeneralDepartureDelays", tdTagGeneralDepartureDelays));
       			   tdTagGeneralArrivalDelays=tdTagList.item(2).getChildNodes().item(0).getNextSibling().getNodeValue();
       			   dataElement.appendChild(createTextElement(resultDocument,"GeneralArrivalDelays", tdTagGeneralArrivalDelays));
       			   // Taken from the last <b> on the whole page, not only the table.
       			   bTagLastUpdatedTime=bTagList.item(bTagList.getLength()-1).getChildNodes().item(0).getNodeValue();
       			   dataElement.appendChild(createTextElement(resultDocument,"LastUpdatedTime", bTagLastUpdatedTime));
       			   return resultDocument;
                }
    			else {
     			   if (tdTagList.getLength() == 0) {
 				 	  owner_.onResponse(uri_, null);
 				 	  return null;
                   }
       		       // Without list items, cell 0's second child is the single DelaysByDestination
       		       // text.
       		       tdTagDelaysByDestination=tdTagList.item(0).getChildNodes().item(0).getNextSibling().getNodeValue();
     			   dataElement.appendChild(createTextElement(resultDocument,"DelaysByDestination", tdTagDelaysByDestination));
     			   tdTagGeneralDepartureDelays=tdTagList.item(1).getChildNodes().item(0).getNextSibling().getNodeValue();
     			   dataElement.appendChild(createTextElement(resultDocument,"GeneralDepartureDelays", tdTagGeneralDepartureDelays));
     			   tdTagGeneralArrivalDelays=tdTagList.item(2).getChildNodes().item(0).getNextSibling().getNodeValue();
      			   dataElement.appendChild(createTextElement(resultDocument,"GeneralArrivalDelays", tdTagGeneralArrivalDelays));
     			   bTagLastUpdatedTime=bTagList.item(bTagList.getLength()-1).getChildNodes().item(0).getNodeValue();
     			   dataElement.appendChild(createTextElement(resultDocument,"LastUpdatedTime", bTagLastUpdatedTime));
     			   return resultDocument;
                }
    		}
    		else if (tdTagList.getLength() == 4) {
    			//get airport status
    			String airportStatus="";
                // The first <font> in the table holds the status. Its text nodes are joined with
                // the first child of each element child that has one.
                NodeList airportStatusNode =fontTagList.item(0).getChildNodes();
               	// Status is added only when that font has children; when the table has no <font>,
               	// item(0) is null and the catch answers null.
               	if (airportStatusNode.getLength() != 0) {
               		for (int i=0;i<airportStatusNode.getLength();i++) {
        				if (airportStatusNode.item(i).getNodeType() == Node.TEXT_NODE) {
        					airportStatus+=airportStatusNode.item(i).getNodeValue(); 
        				}
        				else if (airportStatusNode.item(i).hasChildNodes()) {
        					airportStatus+=airportStatusNode.item(i).getChildNodes().item(0).getNodeValue(); 
        				}
               		}
               		dataElement.appendChild(createTextElement(resultDocument,"Status", airportStatus));
               	}
    			String tdTagDelaysByDestination="";
    			String tdTagGeneralDepartureDelays="";
    			String tdTagGeneralArrivalDelays="";
    			String bTagLastUpdatedTime="";
    			// Same list handling as the three-cell layout.
    			if (liTagList.getLength()!= 0) {
                   	for(int j=0;j<liTagList.getLength();j++) {
                		NodeList liTagNode=liTagList.item(j).getChildNodes(); 
                		if (liTagNode.getLength()!= 0) {
                			for (int k=0;k<liTagNode.getLength();k++) {
                				if (liTagNode.item(k).getNodeType() == Node.TEXT_NODE) {
                					tdTagDelaysByDestination+=liTagNode.item(k).getNodeValue(); 
                				}
                				else {
	                				if (liTagNode.item(k).hasChildNodes()) {
		                				tdTagDelaysByDestination+=liTagNode.item(k).getChildNodes().item(0).getNodeValue();
	                				}                					
                				}
                			}
                		}
                		dataElement.appendChild(createTextElement(resultDocument,"DelaysByDestination", tdTagDelaysByDestination));
                		tdTagDelaysByDestination="";
                	}
   				   // Indices shifted by one: cells 2 and 3 hold departure and arrival delays.
   				   tdTagGeneralDepartureDelays=tdTagList.item(2).getChildNodes().item(0).getNextSibling().getNodeValue();
       			   dataElement.appendChild(createTextElement(resultDocument,"GeneralDepartureDelays", tdTagGeneralDepartureDelays));
       			   tdTagGeneralArrivalDelays=tdTagList.item(3).getChildNodes().item(0).getNextSibling().getNodeValue();
       			   dataElement.appendChild(createTextElement(resultDocument,"GeneralArrivalDelays", tdTagGeneralArrivalDelays));
       			   bTagLastUpdatedTime=bTagList.item(bTagList.getLength()-1).getChildNodes().item(0).getNodeValue();
       			   dataElement.appendChild(createTextElement(resultDocument,"LastUpdatedTime", bTagLastUpdatedTime));
       			   return resultDocument;
                }
    			else {
     			   if (tdTagList.getLength() == 0) {
					  owner_.onResponse(uri_, null);
					  return null;
                   }
      		       // Cell 1 holds the destination text in this layout.
      		       tdTagDelaysByDestination=tdTagList.item(1).getChildNodes().item(0).getNextSibling().getNodeValue();
    			   dataElement.appendChild(createTextElement(resultDocument,"DelaysByDestination", tdTagDelaysByDestination));
    			   tdTagGeneralDepartureDelays=tdTagList.item(2).getChildNodes().item(0).getNextSibling().getNodeValue();
    			   dataElement.appendChild(createTextElement(resultDocument,"GeneralDepartureDelays", tdTagGeneralDepartureDelays));
    			   tdTagGeneralArrivalDelays=tdTagList.item(3).getChildNodes().item(0).getNextSibling().getNodeValue();
     			   dataElement.appendChild(createTextElement(resultDocument,"GeneralArrivalDelays", tdTagGeneralArrivalDelays));
    			   bTagLastUpdatedTime=bTagList.item(bTagList.getLength()-1).getChildNodes().item(0).getNodeValue();
    			   dataElement.appendChild(createTextElement(resultDocument,"LastUpdatedTime", bTagLastUpdatedTime));
    			   return resultDocument;
               }
       		}
      		else {
				// Any other cell count is not a known layout.
				owner_.onResponse(uri_, null); 
				return null;
      		}

		}catch (MalformedURLException e){
			e.printStackTrace();
			owner_.onResponse(uri_, null);
			return null;
		}catch (IOException e){
			e.printStackTrace();
			owner_.onResponse(uri_, null);
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			owner_.onResponse(uri_, null);
			return null;
		}
    	
    }
	/**
	 * Builds an element holding one text node, both created by the given document so they can join
	 * its tree; the caller attaches the result.
	 */
	private Element createTextElement(Document creator ,String elementName,String text) {
		Element elementNode=creator.createElement(elementName);
		Text textNode=creator.createTextNode(text);
		elementNode.appendChild(textNode);
		return elementNode;
	}

}
