// Plain stand-in for ksoap2's SoapObject: named properties in insertion order. Its string form is
// its XML element (dotNet form: the namespace as default namespace, typed unprefixed children),
// which the HttpTransportSE stand-in sends and WebServiceTask logs.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace, name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}

	/**
	 * ksoap2 itself gives name{prop=value; } here, not XML.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		if (namespace != null)
			sb.append(" xmlns=\"").append(escape(namespace)).append('"');
		sb.append('>');
		for (int i = 0; i < names.size(); i++) {
			Object v = values.get(i);
			String n = names.get(i);
			if (v == null)
				sb.append('<').append(n).append(" i:nil=\"true\" />");
			else if (v instanceof SoapObject)
				sb.append(v);
			else
				sb.append('<').append(n).append(" i:type=\"d:")
						.append(v instanceof Integer ? "int" : v instanceof Boolean ? "boolean" : "string")
						.append("\">").append(escape(v.toString())).append("</").append(n).append('>');
		}
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
