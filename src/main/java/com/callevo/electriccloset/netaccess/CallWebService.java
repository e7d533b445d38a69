/*
 * Calls a SOAP 1.1 web service over HttpURLConnection without a ksoap transport. It writes the
 * envelope by hand from a name-to-value map, posts it, and parses the reply with a pull parser
 * into a SoapObject tree. The tree is built by recursive readElement calls. From it the first
 * child of Body is taken, a Fault is raised as an IOException, and the single result element is
 * returned.
 */
package com.callevo.electriccloset.netaccess;

import android.util.Xml;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

//调用WebService(SOAP 1.1)，参数按名字传递，返回<方法名Result>
public class CallWebService {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so a call can block for up to
	 * 20 s at each stage.
	 */
	private static final int TIMEOUT = 20000;

	//返回结果元素，列表时其子元素为各条记录
	public static SoapObject CallWebService(String url, String nameSpace, String methodName,
			HashMap<String, Object> params) throws Exception {
		// The cast throws ClassCastException when the result is plain text; a null result passes
		// through as null.
		return (SoapObject) CallWebServiceObject(url, nameSpace, methodName, params);
	}

	//返回结果的值，toString()为结果文本，空结果为"anyType{}"
	public static Object CallWebServiceObject(String url, String nameSpace, String methodName,
			HashMap<String, Object> params) throws Exception {
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
				.append('<').append(methodName).append(" xmlns=\"").append(nameSpace).append("\">");
		// Each parameter becomes a child element named by its key, in HashMap order, so the server
		// must match arguments by name, not by position.
		for (Map.Entry<String, Object> item : params.entrySet()) {
			Object value = item.getValue();
			// A null value gives an empty element. Only the value is escaped; keys are written as
			// they are.
			body.append('<').append(item.getKey()).append('>')
					.append(value == null ? "" : escape(value.toString()))
					.append("</").append(item.getKey()).append('>');
		}
		body.append("</").append(methodName).append("></soap:Body></soap:Envelope>");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The action is the namespace and method name joined with no separator and quoted, for
			// example "urn:x/" and "Login" give "\"urn:x/Login\"".
			conn.setRequestProperty("SOAPAction", "\"" + nameSpace + methodName + "\"");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			int code = conn.getResponseCode();
			// Status 400 and up reads the error stream, because SOAP faults come back with an
			// error status and their body holds the faultstring.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is == null)
				throw new IOException("HTTP " + code);
			SoapObject envelope;
			try {
				XmlPullParser parser = Xml.newPullParser();
				// With namespace processing on, getName returns local names, so "Envelope", "Body"
				// and "Fault" match whatever prefix the server uses.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(is, "UTF-8");
				// nextTag skips the XML declaration and whitespace so readElement starts on the
				// root's start tag.
				parser.nextTag();
				envelope = (SoapObject) readElement(parser);
			} finally {
				is.close();
			}
			PropertyInfo info = new PropertyInfo();
			((SoapObject) envelope.getProperty("Body")).getPropertyInfo(0, info);
			SoapObject response = (SoapObject) info.getValue();
			// A fault is checked before the HTTP code, so its faultstring is reported rather than
			// a bare status.
			if (info.getName().equals("Fault"))
				throw new IOException("SOAP Fault: " + response.getProperty("faultstring"));
			if (code >= 400)
				throw new IOException("HTTP " + code);
			// The first child of the response element is the <methodName>Result: a String when it
			// holds only text, a SoapObject when it has children or is empty. A response with no
			// children gives null.
			return response.getPropertyCount() == 0 ? null : response.getProperty(0);
		} finally {
			conn.disconnect();
		}
	}

	//读当前元素：有子元素或无内容时为SoapObject，否则为文本
	private static Object readElement(XmlPullParser parser) throws Exception {
		// Must be called with the parser on a start tag; nested children are read by recursion, so
		// the loop below sees the END_TAG of this element alone.
		SoapObject obj = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG)
				obj.addProperty(parser.getName(), readElement(parser));
			else if (event == XmlPullParser.TEXT)
				text.append(parser.getText());
		}
		// Text is returned only for an element with no children and non-blank text; a
		// whitespace-only element becomes an empty SoapObject.
		if (obj.getPropertyCount() == 0 && text.toString().trim().length() > 0)
			return text.toString();
		return obj;
	}

	private static String escape(String value) {
		// & is replaced first so the ampersands added for < and > are not escaped twice; quotes
		// are left as they are, which is enough for element text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
