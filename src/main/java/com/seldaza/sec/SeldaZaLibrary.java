/*
 * Sends comma-separated requests over plain TCP to one server picked from a semicolon-separated
 * list, parses the comma-separated replies, and separately reads the serial, subject and extension
 * text of Base64-encoded X.509 certificates with Bouncy Castle. Each public request method builds
 * a parameter string that starts with a numeric code and ends with ",/,/" and hands it to
 * requestOnMultiServer. That method shuffles the list and calls requestOnServer on one server
 * after another until one gives a non-empty reply. Failures are returned as "", -1 or null rather
 * than thrown, and no state is kept between calls.
 */
package com.seldaza.sec;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

class SeldaZaLibrary {
	/**
	 * The first reply field must be "0" for the second field to be returned. For example, the
	 * reply "0,ABC" yields "ABC", while "1,ABC" or no reply yields "".
	 */
	public String getRandomByLengthOnMultiServer(String serverList,
			int iRandomCount){
		StringBuffer params = new StringBuffer("4,");
		params.append(iRandomCount);
		params.append(",/,/");
		
		String data = this.requestOnMultiServer(serverList, params.toString());
		if(data == null || "".equals(data)){
			return "";
		}
		
		String[] fields = data.split(",");
		if (!"0".equals(fields[0])) {
			return "";
		}
		
		return fields[1];
		
	}
	

	/**
	 * Values are joined with commas and not escaped, so none of them may contain a comma if the
	 * fields are to line up. The result is the first reply field as an int, or -1 when no server
	 * answers or that field is not numeric.
	 */
	public int loginAuthenticationOnMultiServer(String serverList,
		String strAuthSignedData, String strAuthCert,
		String strAuthRandom) {
		StringBuffer params = new StringBuffer("3,");
		
		params.append(strAuthSignedData);
		params.append(",");
		params.append(strAuthCert);
		params.append(",");
		params.append(strAuthRandom);
		params.append(",/,/");
		
		String data = this.requestOnMultiServer(serverList, params.toString());
		if(data == null || "".equals(data)){
			return -1;
		}
		
		String[] fields = data.split(",");
		return this.parseInt(fields[0], -1);
	}
	
	/**
	 * The serial is a BigInteger, and its two's-complement bytes are turned into upper-case hex.
	 * For example, serial 255 gives bytes 00 FF and so "00FF". Any decode or parse failure returns
	 * "".
	 */
	public String getCertSerial(String strCert) {
		try {
			byte[] bytesCert = Base64.decode(strCert);
			Certificate x509Certificate = Certificate
					.getInstance(ASN1Primitive.fromByteArray(bytesCert));
			return Hex.toHexString(
					x509Certificate.getSerialNumber().getValue().toByteArray())
					.toUpperCase();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * The subject is returned in Bouncy Castle's X500Name string form, and any failure gives "".
	 */
	public String getCertSubject(String strCert) {
		try {
			byte[] bytesCert = Base64.decode(strCert);
			Certificate x509Certificate = Certificate
					.getInstance(ASN1Primitive.fromByteArray(bytesCert));
			return x509Certificate.getSubject().toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	

	
	/**
	 * A certificate without the extension gives "". A certificate with no extensions at all fails
	 * on the lookup and is caught, so it also gives "".
	 */
	public String getCertExtensionInfoById(String strCert, String oid) {

		try {
			byte[] bytesCert = Base64.decode(strCert);
			Certificate x509Certificate = Certificate
					.getInstance(ASN1Primitive.fromByteArray(bytesCert));
			ASN1ObjectIdentifier extensionOid = new ASN1ObjectIdentifier(oid);
			Extension extension = x509Certificate.getTBSCertificate().getExtensions()
					.getExtension(extensionOid);
			
			if(extension == null){
				return "";
			}
			
			ASN1OctetString derOctString = extension.getExtnValue();
			byte[] data = derOctString.getOctets();
			// a DER string's tag and length (under 128) come before its text
			if (data.length > 1 && data[0] < 0x21 && (data[1] & 0xFF) == data.length - 2) {
				data = Arrays.copyOfRange(data, 2, data.length);
			}
			// The scan stops at the first byte from 0x21 to 0x7E and drops the bytes before it,
			// including any with the high bit set. If no byte is in that range, data stays whole.
			for (int i = 0; i < data.length; i++) {
				// 跳过非字符
				if (data[i] >= 0x21 && data[i] <= 0x7E && i < data.length) {
					data = Arrays.copyOfRange(data, i, data.length);
					break;
				}
			}

			return new String(data, "gbk");
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * The status is parsed the same way as in loginAuthenticationOnMultiServer: -1 means no reply
	 * or a non-numeric first field.
	 */
	public int verifySignOnMultiServer(String serverList,
			String strSignedData, String strSignCert, String strOriginalData) {
			StringBuffer params = new StringBuffer("23,");
			params.append(strSignedData);
			params.append(",");
			params.append(strSignCert);
			params.append(",");
			params.append(strOriginalData);
			params.append(",/,/");
			
			String data = this.requestOnMultiServer(serverList, params.toString());
			if(data == null || "".equals(data)){
				return -1;
			}

			String[] fields = data.split(",");
			return this.parseInt(fields[0], -1);
	}
	
	/**
	 * An empty list returns "" without touching the network. If every server fails, the result is
	 * the last server's value, which may be null or "", and callers check for both.
	 */
	private String requestOnMultiServer(String serverList,String params){
		if(serverList == null || "".equals(serverList)){
			return "";
		}
		
		List<String> list = this.shuffleServerList(serverList);
		String result = "";
		for(int i = 0; i < list.size(); i ++){
			result = this.requestOnServer(this.getIpFromServerUrl(list.get(i)),
					this.getPortFromServerUrl(list.get(i)), params);
			if(result != null && !"".equals(result)){
				//request success
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The connect timeout is 5 s and each read times out after 30 s. Any exception, including
	 * those timeouts, returns null.
	 */
	private String requestOnServer(String ip, int port, String params){
		Socket socket = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		
		try {
			//control socket
			socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(ip, port);
			socket.connect(address, 5*1000);
			socket.setSoTimeout(30*1000);

			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
			 
			//send request	
			byte [] bySend = params.getBytes("gbk"); 
			output.write(bySend,0,bySend.length);
			
			//read response
	        StringBuffer strBuf = new StringBuffer(); 
	        BufferedReader reader = new BufferedReader( 
	                new InputStreamReader(input,"gbk") );
	          
	        String responseLine;
	        // Reading goes on until end of stream, so the server has to close the connection. Line
	        // breaks are dropped when the lines are joined.
	        while( (responseLine=reader.readLine()) != null){
	        	strBuf.append(responseLine); 
	        }
	        
	        return strBuf.toString();
	        
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally{
			// This runs on both the normal return and the exception path, so the socket is closed
			// either way.
			this.closeSocket(output, input, socket);
		}
	}
	
	/**
	 * Each close sits in its own try, so a failure while closing one stream does not stop the
	 * others from being closed.
	 */
	private void closeSocket(DataOutputStream output, DataInputStream input, Socket socket){
		try{
			if(output != null){
				output.close();
				output = null;
			}
		}catch(Exception e){
			output = null;
		}
		
		try{
			if(input != null){
				input.close();
				input = null;
			}
		}catch(Exception e){
			input = null;
		}
		
		try{
			if(socket != null){
				socket.close();
				socket = null;
			}
		}catch(Exception e){
			socket = null;
		}
	}
	
	private List<String> shuffleServerList(String serverList){
		String[] servers = serverList.split(";");
		List<String> list = new ArrayList<String>();
		for(String server: servers){
			list.add(server);
		}
		
		Collections.shuffle(list);
		
		return list;
	}
	
	/**
	 * The host is everything before the last colon, or the whole string if there is no colon.
	 */
	private String getIpFromServerUrl(String strServerUrl){
		if(!strServerUrl.contains(":")){
			return strServerUrl;
		}
		return strServerUrl.substring(0, strServerUrl.lastIndexOf(":"));
	}
	
	private int getPortFromServerUrl(String strServerUrl){
		String[] sPorts = strServerUrl.split(":");
		if(sPorts.length < 2){
			return 7000;
		}
		String sPort = sPorts[1];
		if(sPort.contains(";")){
			sPort = sPort.substring(0, sPort.length() -1);
		}
		
		return this.parseInt(sPort, 7000);
	}
	
	
	
	/**
	 * Null or non-numeric text prints a stack trace and returns defaultVal.
	 */
	private int parseInt( String text, int defaultVal) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultVal;
		}
	}
}
