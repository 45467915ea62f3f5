// Plain stand-in for ksoap2's MarshalBase64: registering is a no-op, as no byte[] is ever sent.
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
	}
}
