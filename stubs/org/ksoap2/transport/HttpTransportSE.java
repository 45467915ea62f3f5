// Plain stand-in for ksoap2's HttpTransportSE: a blocking SOAP 1.1 call over HttpURLConnection.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private final String url;
	/**
	 * Ignored here; in ksoap2 it keeps the request and response dumps.
	 */
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] body = ("<v:Envelope xmlns:i=\"" + XSI + "\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>"
				+ envelope.bodyOut + "</v:Body></v:Envelope>").getBytes("UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			con.setRequestProperty("SOAPAction", soapAction);
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setFixedLengthStreamingMode(body.length);
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();
			int code = con.getResponseCode();
			if (code != 200 && code != 202)
				throw new IOException("HTTP " + code);
			InputStream is = con.getInputStream();
			if ("gzip".equalsIgnoreCase(con.getContentEncoding()))
				is = new GZIPInputStream(is);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;)
				bos.write(buf, 0, n);
			is.close();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser p = factory.newPullParser();
			p.setInput(new java.io.ByteArrayInputStream(bos.toByteArray()), null);
			seek(p, "Envelope");
			seek(p, "Body");
			if (p.nextTag() != XmlPullParser.START_TAG)
				throw new IOException("empty SOAP body");
			Object in = read(p);
			if ("Fault".equals(p.getName())) {
				String fault = "SOAP Fault";
				try {
					fault = String.valueOf(((SoapObject) in).getProperty("faultstring"));
				} catch (RuntimeException e) {
				}
				// A plain IOException carrying the fault string, where ksoap2 throws its
				// SoapFault, a subclass of IOException.
				throw new IOException(fault);
			}
			envelope.bodyIn = in instanceof SoapObject ? in : new SoapObject(p.getNamespace(), p.getName());
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		} finally {
			con.disconnect();
		}
	}

	private static void seek(XmlPullParser p, String name) throws IOException, XmlPullParserException {
		while (p.next() != XmlPullParser.START_TAG || !name.equals(p.getName()))
			if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new IOException("no " + name);
	}

	// Reads the element at the current START_TAG up to its END_TAG: a SoapObject when it has child
	// elements, null when xsi:nil, else its text ("" when empty).
	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		String ns = p.getNamespace(), name = p.getName();
		for (int e; (e = p.next()) != XmlPullParser.END_TAG;) {
			if (e == XmlPullParser.START_TAG) {
				if (obj == null)
					obj = new SoapObject(ns, name);
				String child = p.getName();
				obj.addProperty(child, read(p));
			} else if (e == XmlPullParser.TEXT)
				text.append(p.getText());
			else if (e == XmlPullParser.END_DOCUMENT)
				throw new IOException("unexpected end of document");
		}
		return nil ? null : obj != null ? obj : text.toString();
	}
}
