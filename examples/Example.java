/*
 * Command-line driver that calls one SeldaZaUtil method and prints its result: the first argument
 * picks the call, later arguments pass through in order, and every CERT argument is a file path
 * read by cert into a Base64 string; a missing or unknown command prints usage to standard error.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import com.seldaza.sec.SeldaZaUtil;

public class Example {
	public static void main(String[] args) throws Exception {
		// No arguments map to "" and reach the usage message, but too few arguments after a known
		// command throw ArrayIndexOutOfBoundsException.
		switch (args.length > 0 ? args[0] : "") {
		case "serial":
			System.out.println(SeldaZaUtil.getCertSerial(cert(args[1])));
			break;
		case "subject":
			System.out.println(SeldaZaUtil.getCertSubject(cert(args[1])));
			break;
		case "extension":
			System.out.println(SeldaZaUtil.getCertExtensionInfoById(cert(args[1]), args[2]));
			break;
		case "random":
			// A non-numeric COUNT makes Integer.parseInt throw NumberFormatException.
			System.out.println(SeldaZaUtil.getRandomByLen(args[1], Integer.parseInt(args[2])));
			break;
		case "login":
			System.out.println(SeldaZaUtil.loginAuthentication(args[1], args[2], cert(args[3]), args[4]));
			break;
		case "verify":
			System.out.println(SeldaZaUtil.verifySign(args[1], args[2], cert(args[3]), args[4]));
			break;
		default:
			System.err.println("usage: serial CERT | subject CERT | extension CERT OID | random SERVERS COUNT"
					+ " | login SERVERS SIGNED CERT RANDOM | verify SERVERS SIGNED CERT ORIGINAL");
		}
	}

	// a PEM file less its -----BEGIN/END ...----- lines, or bare Base64 DER
	private static String cert(String path) throws Exception {
		StringBuilder base64 = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(path))) {
			if (!line.startsWith("-----")) {
				// Trimming and joining with no separator leaves one unbroken Base64 string.
				base64.append(line.trim());
			}
		}
		return base64.toString();
	}
}
