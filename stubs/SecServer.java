// Stand-in for the security server that SeldaZaLibrary talks to over TCP (jobs 4 to 6).
// Start it with: java stubs/SecServer.java PORT
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for TCP on a background thread and answers each connection on a thread of its own,
 * reading GBK text up to a trailing ",/,/" and splitting it on commas. Command 4 returns "0," and
 * that many random bytes in Base64 and remembers them. Commands 3 and 23 check an SHA256withRSA
 * signature, with 3 also consuming a remembered random. Errors reply "2".
 */
public class SecServer {
	private static final Set<String> randoms = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	static int start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port);
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return server.getLocalPort();
	}

	private static void answer(Socket socket) {
		try (Socket s = socket) {
			// the client keeps its side open: read up to the ending ",/,/",
			// whose bytes are never part of a GBK double-byte character
			InputStream in = new BufferedInputStream(s.getInputStream());
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			int tail = 0;
			int b;
			while (tail != 0x2C2F2C2F && (b = in.read()) >= 0) {
				request.write(b);
				tail = tail << 8 | b;
			}
			String text = request.toString("GBK");
			String reply;
			try {
				reply = reply(text.substring(0, text.length() - 4).split(",", 4));
			} catch (Exception e) {
				reply = "2";
			}
			s.getOutputStream().write((reply + "\n").getBytes("GBK"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String reply(String[] fields) throws Exception {
		switch (fields[0]) {
		case "4":
			byte[] random = new byte[Integer.parseInt(fields[1])];
			new SecureRandom().nextBytes(random);
			String text = Base64.getEncoder().encodeToString(random);
			randoms.add(text);
			return "0," + text;
		case "3":
			return verify(fields, randoms.remove(fields[3]));
		case "23":
			return verify(fields, true);
		default:
			throw new IllegalArgumentException("unknown command " + fields[0]);
		}
	}

	// fields: command, Base64 signature, Base64 DER certificate, signed text
	private static String verify(String[] fields, boolean fresh) throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(fields[2])));
		cert.checkValidity();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(cert);
		signature.update(fields[3].getBytes("GBK"));
		return fresh && signature.verify(Base64.getDecoder().decode(fields[1])) ? "0" : "1";
	}
}
