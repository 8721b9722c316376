/*
 * Runs FJCAApps against a CAServer started in this JVM on a loopback port and checks each job that
 * needs the server: fail-over to the backup address, random numbers and times, time stamps, the
 * register lookups, signing and verifying locally and through the server, RSA and envelope
 * encryption, the self-test program run as a child process, and the signed envelope. The server
 * starts once for the whole class, and its address becomes FJCAApps's static server URL, so a test
 * that changes that URL must put it back. Failures show either as an empty or null result followed
 * by getLastError, or as the code a verify method returns.
 */
package fjca;

import static fjca.FJCAAppsTest.read;
import static fjca.FJCAAppsTest.strCert;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs FJCAApps does through the server, against the stand-in stubs/fjca/CAServer.java
public class FJCAAppsServerTest {

	static ServerSocket server;
	/**
	 * Used as the PID that goes with strCert; the server's verify commands compare the PID they
	 * are sent with the certificate's serial in this 32-digit %032X form.
	 */
	static final String strPID = "00000000000000004A0D6E28D4B5E610";
	/**
	 * These fields are read when the class loads, so a missing file makes read throw and none of
	 * the class's tests can run; strExpired gives the 3012 cases and strOther gives the 3011
	 * cases.
	 */
	static final String strExpired = read("src/test/resources/expired.cer");
	static final String strOther = read("src/test/resources/other.cer");

	/**
	 * JUnit makes a new test instance for each test method, so every test starts with its own
	 * FJCAApps.
	 */
	FJCAApps fjca = new FJCAApps();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, so the URL is built from the port that was
		// actually bound.
		server = CAServer.start(0);
		FJCAApps.setServerURL("127.0.0.1:" + server.getLocalPort());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Closing the socket makes the accept loop's isClosed check fail, and the daemon thread
		// stops with it.
		server.close();
	}

	/**
	 * Signing, verifying and decrypting by file need a real path, and deleteOnExit removes the
	 * file when the JVM ends.
	 */
	static File write(byte[] byData) throws Exception {
		File file = File.createTempFile("fjca", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), byData);
		return file;
	}

	/**
	 * The 1000 bytes are more than a single RSA block can hold for keys of 4096 bits or fewer (at
	 * most 501 bytes), and index 999 is the last byte that the signing tests change.
	 */
	static byte[] bigData() {
		byte byData[] = new byte[1000];
		Arrays.fill(byData, (byte) 'x');
		return byData;
	}

	@Test
	public void serverRunningAndFailOver() throws Exception {
		assertTrue(fjca.isServerRunning());
		// Binding a socket and closing it again gives a port on which nobody is listening, so
		// connecting to the main URL is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			FJCAApps.setServerURL("127.0.0.1:" + closed.getLocalPort());
			FJCAApps.setBackupServerURL("127.0.0.1:" + server.getLocalPort());
			assertFalse(fjca.isServerRunning());
			assertTrue(fjca.isBackupServerRunning());
			// 24 characters is the Base64 of 16 bytes: five full groups of 3 bytes plus one
			// leftover byte make 6 groups of 4 characters, the last one padded with two '='.
			assertEquals(24, fjca.FJCA_GenRandom().length());
			assertEquals(0, fjca.getLastError());
			// With the main URL refused and no backup left, the call has nowhere to go; the
			// finally block restores only the main URL, and the backup stays empty.
			FJCAApps.setBackupServerURL("");
			assertEquals("", fjca.FJCA_GenRandom());
			assertEquals(3004, fjca.getLastError());
		} finally {
			FJCAApps.setServerURL("127.0.0.1:" + server.getLocalPort());
		}
	}

	@Test
	public void randomAndTime() throws Exception {
		// The plain decoder rejects line breaks, so this also checks that the result is a single
		// line.
		assertEquals(16, Base64.getDecoder().decode(fjca.FJCA_GenRandom()).length);
		assertNotEquals(fjca.FJCA_GenRandom(), fjca.FJCA_GenRandom());
		SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The dates are parsed with slashes even though CAServer.now answers with dashes, so this
		// also checks the format FJCAApps returns; a difference of up to one minute is allowed.
		for (String strTime : new String[] { fjca.FJCA_GetCAServerTime(), fjca.FJCA_GetCurrentTime() })
			assertTrue(strTime, Math.abs(s.parse(strTime).getTime() - new Date().getTime()) < 60000);
	}

	@Test
	public void timeStamp() throws Exception {
		// The token is parsed as "time,signature", the form the server builds for command 9.
		String strToken = new String(Base64.getDecoder().decode(fjca.FJCA_TimeStamp("data to stamp")), "gbk");
		assertTrue(strToken, strToken.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,.+"));
		assertEquals("", fjca.FJCA_TimeStamp(""));
		assertEquals(3005, fjca.getLastError());
	}

	@Test
	public void register() {
		String strNotAfter = fjca.getNotAfterFromCert(strCert);
		// The two-argument form returns only the service end date, while the three-argument form
		// puts the certificate's notAfter in front of it, separated by a comma.
		assertEquals("2099/12/31", fjca.FJCA_VerifyQY(strPID, "350100"));
		assertEquals(strNotAfter + ",2099/12/31", fjca.FJCA_VerifyQY(strPID, "350100", strCert));
		assertEquals(strNotAfter + ",913501000000000001", fjca.getQYNsrsbh(strCert));
		assertEquals("2020/12/31", fjca.FJCA_GetHMDValidity("00000000000000000000000000000002"));
		// Command 10 answers with the size of the server's register.
		assertEquals(3, fjca.FJCA_GetQYCount());
		assertEquals(0, fjca.getLastError());
	}

	@Test
	public void registerErrors() {
		// Each row gives a PID, a QYDM and the error code expected for them; c[0] is used as the
		// assertion message so that a failure names the PID.
		String[][] cases = { { "1", "350100", "3014" }, { strPID, "350200", "3015" },
				{ "00000000000000000000000000000003", "350300", "3013" },
				{ "00000000000000000000000000000002", "350200", "3016" } };
		for (String[] c : cases) {
			assertEquals("", fjca.FJCA_VerifyQY(c[0], c[1]));
			assertEquals(c[0], Integer.parseInt(c[2]), fjca.getLastError());
		}
		assertEquals("", fjca.FJCA_GetHMDValidity("1"));
		assertEquals(3014, fjca.getLastError());
		assertEquals("", fjca.FJCA_VerifyQY(strPID, "350100", strExpired));
		assertEquals(3012, fjca.getLastError());
		assertEquals("", fjca.getQYNsrsbh(strOther));
		assertEquals(3011, fjca.getLastError());
	}

	@Test
	public void signAndVerifyLocally() throws Exception {
		String strSign = fjca.FJCA_SignData("data to sign");
		assertEquals(0, fjca.FJCA_VerifyDataWithCert("data to sign", strSign, strCert));
		// Changing a single character of the data is enough to make the signature fail.
		assertEquals(3021, fjca.FJCA_VerifyDataWithCert("data to sigm", strSign, strCert));
		byte byData[] = bigData();
		strSign = fjca.FJCA_SignData_Bin(byData);
		assertEquals(0, fjca.FJCA_VerifyDataWithCert_Bin(byData, strSign, strCert));
		File file = write(byData);
		strSign = fjca.FJCA_SignFile(file.getPath());
		assertEquals(0, fjca.FJCA_VerifyFileSign(file.getPath(), strSign, strCert));
		// From here on, strSign holds the file signature, and changing the last byte must make it
		// fail both on the bytes and on the file.
		byData[999] = 'y';
		assertEquals(3021, fjca.FJCA_VerifyDataWithCert_Bin(byData, strSign, strCert));
		assertEquals(3021, fjca.FJCA_VerifyFileSign(write(byData).getPath(), strSign, strCert));
		assertEquals("", fjca.FJCA_SignFile("no such file"));
		assertEquals(3006, fjca.getLastError());
	}

	@Test
	public void verifyThroughServer() throws Exception {
		String strTextSign = fjca.FJCA_SignData("data to sign");
		String strSign = strTextSign;
		// The four-argument form takes the PID second and the signature last, unlike the local
		// form, which takes the signature second.
		assertEquals(0, fjca.FJCA_VerifyDataWithCert("data to sign", strPID, strCert, strSign));
		assertEquals(3021, fjca.FJCA_VerifyDataWithCert("data to sigm", strPID, strCert, strSign));
		assertEquals(3022, fjca.FJCA_VerifyDataWithCert("data to sign", "1", strCert, strSign));
		assertEquals(3011, fjca.FJCA_VerifyDataWithCert("data to sign", strPID, strOther, strSign));
		byte byData[] = bigData();
		strSign = fjca.FJCA_SignData_Bin(byData);
		File file = write(byData);
		assertEquals(0, fjca.FJCA_VerifyDataWithCert_Bin(byData, strPID, strCert, strSign));
		assertEquals(0, fjca.FJCA_VerifyFileSign(file.getPath(), strPID, strCert, strSign));
		assertEquals(3012, fjca.FJCA_VerifyFileSign(file.getPath(), strPID, strExpired, strSign));
		// The forms ending in 2 take no PID.
		assertEquals(0, fjca.FJCA_VerifyDataWithCert2_Bin(byData, strSign, strCert));
		assertEquals(0, fjca.FJCA_VerifyFileSign2(file.getPath(), strSign, strCert));
		assertEquals(0, fjca.FJCA_VerifyDataWithCert2("data to sign", strTextSign, strCert));
		assertEquals(3021, fjca.FJCA_VerifyDataWithCert2("data to sigm", strTextSign, strCert));
	}

	@Test
	public void rsaThroughServer() throws Exception {
		String strEnc = fjca.FJCA_RSAEncryptData_Bin("secret".getBytes(), strCert);
		assertEquals("secret", new String(fjca.FJCA_RSADecryptData_Bin(strEnc)));
		// the server answers in GBK, as requests go out
		assertEquals("福建CA", fjca.FJCA_DecryptData(fjca.FJCA_EncryptData("福建CA", strCert)));
		assertEquals("", fjca.FJCA_RSAEncryptData_Bin(bigData(), strCert));
		assertEquals(3023, fjca.getLastError());
		// Cutting off the first four characters breaks the ciphertext, which must give 3024.
		assertEquals("", fjca.FJCA_DecryptData(strEnc.substring(4)));
		assertEquals(3024, fjca.getLastError());
		// The key is expected to equal strCert's public key, so strCert has to carry the server's
		// own key pair, which is also what lets the server decrypt data encrypted to it.
		String strKey = Base64.getEncoder().encodeToString(FJCAAppsTest.x509(strCert).getPublicKey().getEncoded());
		assertEquals(strKey, fjca.getPublicKey());
	}

	@Test
	public void digitalEnvelope() throws Exception {
		byte byData[] = bigData();
		String strEnv = fjca.FJCA_EncryptData_Bin(byData, strCert);
		assertArrayEquals(byData, fjca.FJCA_DecryptData_Bin(strEnv));
		File file = write(strEnv.getBytes());
		assertArrayEquals(byData, fjca.FJCA_DecryptFile_Bin(file.getPath()));
		assertEquals(new String(byData), fjca.FJCA_DecryptFile(file.getPath()));
		// Dropping everything up to and including the first ':' leaves text that cannot be
		// decrypted; the result is null and the error is 3006.
		assertNull(fjca.FJCA_DecryptData_Bin(strEnv.substring(strEnv.indexOf(":") + 1)));
		assertEquals(3006, fjca.getLastError());
	}

	@Test
	public void selfTestProgramPrintsResults() throws Exception {
		// The child JVM gets the same classpath and the server port as a system property; with
		// redirectErrorStream, stderr is merged into strOut, and readAllBytes returns only once
		// the child closes its output.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dfjca.server=127.0.0.1:" + server.getLocalPort(),
				"-Dfjca.testfiles=stubs/testfiles/", "fjca.FJCAApps", "2", "1", "1").redirectErrorStream(true).start();
		String strOut = new String(process.getInputStream().readAllBytes(), "utf-8");
		assertTrue(strOut, strOut.contains("*** results ***"));
		assertTrue(strOut, strOut.contains("FJCA_DecryptData return: FJCA encrypted text"));
		assertTrue(strOut, strOut.contains("FJCA_DecryptFile: length = 63"));
	}

	@Test
	public void signedEnvelope() throws Exception {
		byte byEnv[] = fjca.FJCAEncrypt("signed secret".getBytes(), strCert);
		assertEquals("signed secret", new String(fjca.FJCADecrypt(byEnv, strCert)));
		// the second part, the Blowfish ciphertext, starts after its length
		String strEnv = new String(byEnv);
		// For example, if the envelope starts with "172:", the key runs from index 4, nKeyEnd is
		// 176 and nData is the index just after the next ':'.
		int nKeyEnd = strEnv.indexOf(":") + 1 + Integer.parseInt(strEnv.substring(0, strEnv.indexOf(":")));
		int nData = strEnv.indexOf(":", nKeyEnd) + 1;
		// the third part, the signature, is verified by the server
		int nSign = strEnv.lastIndexOf(":") + 5;
		// Setting an 'A' to 'B' and any other character to 'A' is certain to change the byte.
		byEnv[nSign] = (byte) (byEnv[nSign] == 'A' ? 'B' : 'A');
		assertNull(fjca.FJCADecrypt(byEnv, strCert));
		assertEquals(3021, fjca.getLastError());
		// The signature byte changed above stays changed, yet 3024 is expected, so FJCADecrypt
		// must report the broken ciphertext ahead of the signature.
		byEnv[nData + 2] = (byte) (byEnv[nData + 2] == 'A' ? 'B' : 'A');
		assertNull(fjca.FJCADecrypt(byEnv, strCert));
		assertEquals(3024, fjca.getLastError());
	}
}
