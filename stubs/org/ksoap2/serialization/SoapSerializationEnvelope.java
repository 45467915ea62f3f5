// Plain stand-in for ksoap2's SoapSerializationEnvelope: only the members WebServiceTask uses.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	/**
	 * The version is ignored and SOAP 1.1 is always sent, unlike ksoap2.
	 */
	public SoapSerializationEnvelope(int version) {
	}
}
