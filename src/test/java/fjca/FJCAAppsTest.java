/*
 * Checks what FJCAApps reads from a certificate without a server: the subject with its CN and O,
 * as Strings and as GBK bytes, the validity dates, the 32-digit hex serial, the one-line local
 * random number, and the error base that shifts every error code. Expected values come from the
 * JDK's own X.509 parser reading the same PEM text, and errors show as an empty string or null
 * followed by getLastError.
 */
package fjca;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

import org.junit.Test;

// The jobs FJCAApps does on a certificate without the server
public class FJCAAppsTest {

	static final String strCert = read("stubs/testfiles/base.cer");

	/**
	 * Checked exceptions are wrapped so that read can set static fields, here and in the server
	 * test, which imports it.
	 */
	static String read(String strFile) {
		try {
			return new String(Files.readAllBytes(Paths.get(strFile)), "gbk");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static X509Certificate x509(String strPem) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(strPem.getBytes()));
	}

	FJCAApps fjca = new FJCAApps();

	@Test
	public void readsSubjectItems() throws Exception {
		assertEquals("CN=FJCA Test Server, O=FJCA Test, C=CN", fjca.getSubject(strCert));
		assertEquals("FJCA Test Server", fjca.getSubjectCN(strCert));
		assertEquals("FJCA Test", fjca.getSubjectO(strCert));
		// The capitalised Get variants return GBK bytes instead of a String.
		assertArrayEquals("CN=FJCA Test Server, O=FJCA Test, C=CN".getBytes("gbk"), fjca.GetSubject(strCert));
		assertArrayEquals("FJCA Test Server".getBytes("gbk"), fjca.GetSubjectCN(strCert));
		assertArrayEquals("FJCA Test".getBytes("gbk"), fjca.GetSubjectO(strCert));
		assertEquals(0, fjca.getLastError());
	}

	@Test
	public void subjectErrors() {
		assertEquals("", fjca.getSubject(""));
		assertEquals(3005, fjca.getLastError());
		// A null certificate gives the same 3005 as an empty one, while text that is not a
		// certificate gives 3007.
		assertNull(fjca.GetSubjectCN(null));
		assertEquals(3005, fjca.getLastError());
		assertNull(fjca.GetSubject("no certificate here"));
		assertEquals(3007, fjca.getLastError());
		// the other certificate's subject has no O
		String strOther = read("src/test/resources/other.cer");
		assertEquals("FJCA Other", fjca.getSubjectCN(strOther));
		assertNull(fjca.GetSubjectO(strOther));
		assertEquals(3007, fjca.getLastError());
	}

	@Test
	public void readsValidityAndSerial() throws Exception {
		X509Certificate x509 = x509(strCert);
		SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		assertEquals(s.format(x509.getNotBefore()), fjca.getNotBeforeFromCert(strCert));
		assertEquals(s.format(x509.getNotAfter()), fjca.getNotAfterFromCert(strCert));
		String strSerial = fjca.getSerialFromCert(strCert);
		assertEquals(32, strSerial.length());
		// %032X pads with zeros to 32 upper-case hex digits; for example, serial 255 gives 30
		// zeros followed by "FF".
		assertEquals(String.format("%032X", x509.getSerialNumber()), strSerial);
		// The PEM armour is present but its body is not a certificate, so the error is 3007 rather
		// than the 3005 that an empty string gives.
		assertEquals("", fjca.getNotAfterFromCert("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----"));
		assertEquals(3007, fjca.getLastError());
		assertEquals("", fjca.getSerialFromCert(""));
		assertEquals(3005, fjca.getLastError());
	}

	@Test
	public void localRandomIsOneLineOfSixteenBytes() {
		String strRandom = fjca.FJCA_GenRandom2();
		assertFalse(strRandom.contains("\n"));
		assertEquals(16, Base64.getDecoder().decode(strRandom).length);
		assertNotEquals(strRandom, fjca.FJCA_GenRandom2());
	}

	@Test
	public void errorBaseMovesEveryCode() {
		try {
			FJCAApps fjca5000 = new FJCAApps(5000, "127.0.0.1:1");
			fjca5000.getSubject("");
			// With base 5000, the code that is 3005 under base 3000 becomes 5005.
			assertEquals(5005, fjca5000.getLastError());
			fjca5000.getSubjectO("no certificate here");
			assertEquals(5007, fjca5000.getLastError());
		} finally {
			// The error base is static, so it is set back to 3000 to keep the other tests'
			// expected codes valid.
			FJCAApps.setErrorBase(3000);
		}
	}
}
