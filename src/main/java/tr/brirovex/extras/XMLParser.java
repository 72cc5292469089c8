package tr.brirovex.extras;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import cy.brirovex.gloriajeanscoffeesnc.APP;

/** Reads the backend's XML replies: a document of row elements with part fields. */
public class XMLParser {

	/** The parsed document, or null when xml is not well-formed. */
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The text of the first child element named str inside item, "" when there is none. */
	public String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent();
	}

	/** True when the backend answers "ONLINE" at APP.online (call it off the main thread). */
	public static boolean isOnline() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(APP.online).openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8").trim().contentEquals("ONLINE");
			}
		} catch (Exception e) {
			return false;
		}
	}
}
