/*
 * JUnit 4 tests of SeldaZaUtil against a SecServer that is started once on a local port before any
 * test runs. The certificate and private key come from PEM files under src/test/resources with
 * their armour removed. Signatures are made locally with SHA256withRSA over GBK bytes, so login
 * and verify pass only when the server checks with the same algorithm and encoding. The tests also
 * check that bad input or no server gives "" or -1, and that an unreachable server is skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldaza.sec.SeldaZaUtil;

public class SeldaZaUtilTest {
	/**
	 * This runs in the static initializer, so a missing cert.pem fails loading of the whole class,
	 * not one test.
	 */
	private static final String CERT = pem("cert.pem");
	private static String servers;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and start returns the bound one, so servers
		// holds a single host:port entry.
		servers = "127.0.0.1:" + SecServer.start(0);
	}

	private static String pem(String name) {
		try {
			// The lines are joined before the -----...----- markers are removed, leaving only the
			// Base64 body.
			return String.join("", Files.readAllLines(Paths.get("src/test/resources", name)))
					.replaceAll("-----[A-Z ]+-----", "");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String sign(String text) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem("key.pem")))));
		// GBK must match the server's decoding of the signed text, or the non-ASCII text in verify
		// would hash differently.
		signature.update(text.getBytes("GBK"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	@Test
	public void serial() {
		assertEquals("0123ABCD", SeldaZaUtil.getCertSerial(CERT));
	}

	@Test
	public void subject() {
		assertEquals("CN=SeldaZa Test,O=SeldaZa", SeldaZaUtil.getCertSubject(CERT));
	}

	@Test
	public void extension() {
		assertEquals("seldaza-test", SeldaZaUtil.getCertExtensionInfoById(CERT, "1.2.3.4.5"));
		assertEquals("seldaza-test, a value of more than 32 bytes", SeldaZaUtil.getCertExtensionInfoById(CERT, "1.2.3.4.7"));
	}

	@Test
	public void notACertificateGivesEmpty() {
		assertEquals("", SeldaZaUtil.getCertSerial("bm90IGEgY2VydA=="));
		assertEquals("", SeldaZaUtil.getCertSubject("bm90IGEgY2VydA=="));
		assertEquals("", SeldaZaUtil.getCertExtensionInfoById("bm90IGEgY2VydA==", "1.2.3.4.5"));
	}

	@Test
	public void missingExtensionGivesEmpty() {
		assertEquals("", SeldaZaUtil.getCertExtensionInfoById(CERT, "1.2.3.4.6"));
	}

	@Test
	public void random() {
		// The length is checked after Base64 decoding, because 24 bytes encode as 32 characters.
		assertEquals(24, Base64.getDecoder().decode(SeldaZaUtil.getRandomByLen(servers, 24)).length);
	}

	@Test
	public void login() throws Exception {
		// The random must come from this server: command 3 accepts only a random it issued and
		// removes it, so each one works once.
		String random = SeldaZaUtil.getRandomByLen(servers, 16);
		assertEquals(0, SeldaZaUtil.loginAuthentication(servers, sign(random), CERT, random));
	}

	@Test
	public void verify() throws Exception {
		String original = "pay 10,00 to 商户";
		assertEquals(0, SeldaZaUtil.verifySign(servers, sign(original), CERT, original));
	}

	@Test
	public void signatureOverOtherDataIsRefused() throws Exception {
		int code = SeldaZaUtil.verifySign(servers, sign("other"), CERT, "original");
		// A refusal has to be a server code, not the -1 that noServerGivesEmpty gets when no
		// server answers.
		assertTrue(code != 0 && code != -1);
	}

	@Test
	public void noServerGivesEmpty() {
		assertEquals("", SeldaZaUtil.getRandomByLen("", 16));
		assertEquals(-1, SeldaZaUtil.verifySign("", "c2lnbg==", CERT, "original"));
	}

	@Test
	public void serverDownFallsBackToNext() {
		// Nothing is expected to listen on local port 1, so a result here shows that the next
		// ;-separated entry is tried.
		assertEquals(24, Base64.getDecoder().decode(
				SeldaZaUtil.getRandomByLen("127.0.0.1:1;" + servers, 24)).length);
	}
}
