/*
 * Provides static entry points, each of which creates a new SeldaZaLibrary and forwards to its
 * matching method. Callers need no instance, and nothing carries over between calls.
 */
package com.seldaza.sec;

public class SeldaZaUtil {
	
	public static String getCertSerial(String cert) {
		SeldaZaLibrary secLib = new SeldaZaLibrary();
		return secLib.getCertSerial(cert);
	}

	public static String getCertSubject(String cert) {
		SeldaZaLibrary secLib = new SeldaZaLibrary();
		return secLib.getCertSubject(cert);
	}
	
	public static String getCertExtensionInfoById(String cert, String oid) {
		SeldaZaLibrary secLib = new SeldaZaLibrary();
		return secLib.getCertExtensionInfoById(cert, oid);
	}
	
	/**
	 * strServerUrl is the semicolon-separated "host[:port]" list, with the port defaulting to
	 * 7000. An empty string means no request is sent.
	 */
	public static String getRandomByLen(String strServerUrl,int iRandomCount){
		SeldaZaLibrary secLib = new SeldaZaLibrary();
		return secLib.getRandomByLengthOnMultiServer(strServerUrl, iRandomCount);
	}
	
	/**
	 * Returns the server's numeric status, or -1 when no server replies.
	 */
	public static int loginAuthentication(String strServerUrl,
			String strAuthSignedData, String strAuthCert,
			String strAuthRandom) {
		SeldaZaLibrary secLib = new SeldaZaLibrary();
		return secLib.loginAuthenticationOnMultiServer(strServerUrl, strAuthSignedData, strAuthCert, strAuthRandom);
	}
	
	public static int verifySign(String strServerUrl,
			String strSignedData, String strSignCert, String strOriginalData) {
		SeldaZaLibrary secLib = new SeldaZaLibrary();
		return secLib.verifySignOnMultiServer(strServerUrl, strSignedData, strSignCert, strOriginalData);
	}
}
