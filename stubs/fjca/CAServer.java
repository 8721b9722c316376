// Stand-in for the FJCA CA server, which can't be had here. It answers the
// comma-separated TCP commands that FJCAApps sends, doing the real work with the
// test CA and server key of stubs/ca/fjca.p12 and the register stubs/ca/roster.txt.
// Start it from the repository root: java stubs/fjca/CAServer.java PORT
package fjca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class CAServer {

	final static String STOREPASS = "fjcatest";
	final static String WSTAIL = ",/,/";
	// fields each command takes, by command number
	final static int[] FIELDS = { 2, 1, 2, 3, 0, 4, 1, 4, 0, 1, 0, 1, 3, 1, 0, 2, 1, 0 };
	// DER head of a SHA-1 DigestInfo, before the 20 bytes of the hash
	final static byte[] SHA1INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b,
			0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	private X509Certificate caCert;
	private X509Certificate serverCert;
	private PrivateKey serverKey;
	// PID -> PID, QYDM, NSRSBH, service end date, status
	private Map<String, String[]> roster = new HashMap<String, String[]>();

	public CAServer() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream("stubs/ca/fjca.p12")) {
			ks.load(input, STOREPASS.toCharArray());
		}
		caCert = (X509Certificate) ks.getCertificate("ca");
		serverCert = (X509Certificate) ks.getCertificate("server");
		serverKey = (PrivateKey) ks.getKey("server", STOREPASS.toCharArray());
		for (String strLine : Files.readAllLines(Paths.get("stubs/ca/roster.txt"))) {
			String r[] = strLine.trim().split(",");
			if (r.length == 5)
				roster.put(r[0], r);
		}
	}

	// Listens on 127.0.0.1:nPort (0: a free port) and answers one connection after another
	public static ServerSocket start(int nPort) throws Exception {
		CAServer server = new CAServer();
		ServerSocket serverSocket = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try (Socket socket = serverSocket.accept()) {
					server.serve(socket);
				} catch (Exception ex) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return serverSocket;
	}

	public static void main(String[] args) throws Exception {
		ServerSocket serverSocket = start(Integer.parseInt(args[0]));
		System.out.println("FJCA CA stand-in on 127.0.0.1:" + serverSocket.getLocalPort());
		Thread.currentThread().join();
	}

	// Reads a request up to its tail, answers it, and the caller closes the connection
	void serve(Socket socket) throws Exception {
		socket.setSoTimeout(30000);
		InputStream input = socket.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte byBuf[] = new byte[4096];
		int nLen;
		while (!bos.toString("gbk").endsWith(WSTAIL) && (nLen = input.read(byBuf)) != -1)
			bos.write(byBuf, 0, nLen);
		String strReq = bos.toString("gbk");
		String strRet = handle(strReq.substring(0, Math.max(0, strReq.length() - WSTAIL.length())));
		socket.getOutputStream().write(strRet.getBytes("gbk"));
	}

	// "CMD,field,..." -> "CODE,payload"
	String handle(String strReq) {
		try {
			int nComma = strReq.indexOf(",");
			int nCmd = Integer.parseInt(strReq.substring(0, nComma));
			String f[] = FIELDS[nCmd] == 0 ? new String[0]
					: strReq.substring(nComma + 1).split(",", FIELDS[nCmd]);
			if (f.length < FIELDS[nCmd])
				return "2,";
			X509Certificate x509;
			String strCheck;
			byte byData[];
			switch (nCmd) {
			case 0:
				return register(f[0], f[1]);
			case 1:
				byData = decrypt(decode(f[0]));
				return byData == null ? "3," : "0," + new String(byData, "gbk");
			case 2:
				return encrypt(f[0], f[1].getBytes("gbk"));
			case 3:
				strCheck = checkCert(cert(f[1]));
				return strCheck != null ? strCheck : register(f[2], f[0]);
			case 4:
				byData = new byte[16];
				new SecureRandom().nextBytes(byData);
				return "0," + encode(byData);
			case 5:
			case 7:
				x509 = cert(f[1]);
				strCheck = checkCert(x509);
				if (strCheck != null)
					return strCheck;
				byData = nCmd == 5 ? sha1(f[3].getBytes("gbk")) : decode(f[3]);
				if (!verifies(x509.getPublicKey(), f[2], byData))
					return "4,";
				return serial(x509).equals(f[0]) ? "0," : "5,";
			case 6:
				byData = decrypt(decode(f[0]));
				return byData == null ? "3," : "0," + encode(byData);
			case 8:
			case 17:
				return "0," + now();
			case 9:
				try {
					byData = decode(f[0]);
				} catch (IllegalArgumentException ex) {
					return "501,";
				}
				String strTime = now();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(byData);
				bos.write(strTime.getBytes("gbk"));
				String strToken = strTime + "," + sign(sha1(bos.toByteArray()));
				return "0," + encode(strToken.getBytes("gbk"));
			case 10:
				return "0," + roster.size();
			case 11:
				byData = decode(f[0]);
				return byData.length != 20 ? "2," : "0," + sign(byData);
			case 12:
				x509 = cert(f[1]);
				strCheck = checkCert(x509);
				if (strCheck != null)
					return strCheck;
				return verifies(x509.getPublicKey(), f[0], decode(f[2])) ? "0," : "4,";
			case 13:
				x509 = cert(f[0]);
				strCheck = checkCert(x509);
				if (strCheck != null)
					return strCheck;
				String strPID = serial(x509);
				strCheck = register(strPID, null);
				return strCheck.startsWith("0,") ? "0," + roster.get(strPID)[2] : strCheck;
			case 14:
				return "0," + encode(serverCert.getPublicKey().getEncoded());
			case 15:
				return encrypt(f[1], decode(f[0]));
			case 16:
				return roster.containsKey(f[0]) ? "0," + roster.get(f[0])[3] : "6,";
			}
		} catch (Exception ex) {
		}
		return "2,";
	}

	// The register's answer for a PID, and for its QYDM when one is given
	String register(String strPID, String strQYDM) {
		String r[] = roster.get(strPID);
		if (r == null)
			return "6,";
		if (strQYDM != null && !strQYDM.equals(r[1]))
			return "7,";
		if (r[4].equals("revoked"))
			return "5,";
		if (LocalDate.parse(r[3]).isBefore(LocalDate.now()))
			return "9,";
		return "0," + r[3];
	}

	// Not issued by the CA "3,", outside its validity "2,", else null
	String checkCert(X509Certificate x509) {
		try {
			x509.verify(caCert.getPublicKey());
		} catch (Exception ex) {
			return "3,";
		}
		try {
			x509.checkValidity();
		} catch (Exception ex) {
			return "2,";
		}
		return null;
	}

	static X509Certificate cert(String strCert) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(decode(strCert)));
	}

	// as FJCAApps.getSerialFromCert gives it
	static String serial(X509Certificate x509) {
		return String.format("%032X", x509.getSerialNumber());
	}

	static byte[] sha1(byte[] byData) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(byData);
	}

	static byte[] digestInfo(byte[] byHash) {
		byte byInfo[] = new byte[SHA1INFO.length + byHash.length];
		System.arraycopy(SHA1INFO, 0, byInfo, 0, SHA1INFO.length);
		System.arraycopy(byHash, 0, byInfo, SHA1INFO.length, byHash.length);
		return byInfo;
	}

	// PKCS#1 v1.5 signature with SHA-1 over the hash, Base64
	String sign(byte[] byHash) throws Exception {
		Signature sig = Signature.getInstance("NONEwithRSA");
		sig.initSign(serverKey);
		sig.update(digestInfo(byHash));
		return encode(sig.sign());
	}

	static boolean verifies(PublicKey key, String strSign, byte[] byHash) {
		try {
			Signature sig = Signature.getInstance("NONEwithRSA");
			sig.initVerify(key);
			sig.update(digestInfo(byHash));
			return sig.verify(decode(strSign));
		} catch (Exception ex) {
			return false;
		}
	}

	// to the public key of the certificate: "0,<Base64>", too long for the key "3,"
	static String encrypt(String strCert, byte[] byData) throws Exception {
		PublicKey key = cert(strCert).getPublicKey();
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, key);
			return "0," + encode(rsa.doFinal(byData));
		} catch (Exception ex) {
			return "3,";
		}
	}

	// with the server's private key; null when it fails
	byte[] decrypt(byte[] byData) {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, serverKey);
			return rsa.doFinal(byData);
		} catch (Exception ex) {
			return null;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String encode(byte[] byData) {
		return Base64.getEncoder().encodeToString(byData);
	}

	// Base64 that may hold line breaks
	static byte[] decode(String strData) {
		return Base64.getDecoder().decode(strData.replaceAll("[\r\n]", ""));
	}
}
