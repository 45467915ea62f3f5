// Plain stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by any registry): only the members WebServiceTask uses.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public Object bodyOut;
	public Object bodyIn;

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
