/*
 * Wraps X.509 certificate handling and a comma-separated text protocol spoken over TCP to a CA
 * server. Certificates arrive as Base64 text; their "-----...-----" marker lines are stripped and
 * they are parsed locally. Most operations then send a command of the form "<code>,<arg>,<arg>"
 * through CommunicateWithCAServer, which tries the primary and the optional backup address. A
 * reply starting with "0," is success and carries the payload after it; other prefixes are mapped
 * to ERR_* codes kept in nLastError, so callers read getLastError right after each call. Envelope
 * encryption pairs a local 16-byte Blowfish key and a "fjca" marker with server-side encryption of
 * that key.
 */
package fjca;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;


/**
 * Has a single instance field, nLastError, which most public operations overwrite on entry. The
 * server addresses, debug flag, SecureRandom and every ERR_* value are static, so a constructor
 * that sets them changes the behaviour of every existing instance as well.
 */
public class FJCAApps {

	// +++++++++++++++++++++++++++++++++++++++++++++++
	// Users' API
	// +++++++++++++++++++++++++++++++++++++++++++++++

	// Constructor
	public FJCAApps() {
	}

	/**
	 * Moves the static error base, so all ERR_* codes change for every instance, not only for this
	 * one.
	 */
	public FJCAApps(int nBase) {

		setErrorBase(nBase);

	}

	public FJCAApps(String strURL) {
		// The address is static, so creating a second instance with another address also redirects
		// the first one.
		setServerURL(strURL);
	}

	public FJCAApps(int nBase, String strURL) {

		setErrorBase(nBase);
		setServerURL(strURL);

	}

	// Set Error Base
	public static void setErrorBase(int errBase) {
		// Recomputes each derived code from the new base with fixed offsets. For example, base
		// 5000 makes ERR_CERT 5007 and ERR_VERIFYSIGN 5021. SUCCESS is a separate constant and
		// stays 0 whatever the base.
		ERR_BASE = errBase;
		ERR_MEMORY = ERR_BASE + 1;
		ERR_DATA = ERR_BASE + 2;
		ERR_SYSTEM = ERR_BASE + 3;
		ERR_COMMUNICATION = ERR_BASE + 4;
		ERR_PARAMETER = ERR_BASE + 5;
		ERR_USERFILE = ERR_BASE + 6;
		ERR_CERT = ERR_BASE + 7;
		ERR_CERTSIGN = ERR_BASE + 11;
		ERR_CERTEXPIRED = ERR_BASE + 12;
		ERR_CERTINCRL = ERR_BASE + 13;
		ERR_CERTNOTINRL = ERR_BASE + 14;
		ERR_CERTNOTINDZB = ERR_BASE + 15;
		ERR_SERVICEEXPIRED = ERR_BASE + 16;
		ERR_VERIFYSIGN = ERR_BASE + 21;
		ERR_CERTCHANGED = ERR_BASE + 22;
		ERR_ENCRYPT = ERR_BASE + 23;
		ERR_DECRYPT = ERR_BASE + 24;
		ERR_SIGN = ERR_BASE + 25;
		ERR_TSS = ERR_BASE + 31;
		ERR_SIGNTS = ERR_BASE + 32;
		ERR_VERIFYTS = ERR_BASE + 33;
	}

	// Set Server URL. "IP:PORT"
	public static void setServerURL(String strURL) {
		// Expected as "host:port". MyCommunicateWithCAServer splits it at the first colon on every
		// server call, so it must be set before any method that contacts the server.
		strServerURL = strURL;
	}

	// Set BackupServer URL. "IP:PORT"
	public static void setBackupServerURL(String strURL) {
		// While this stays empty no backup is tried, because CommunicateWithCAServer contacts the
		// backup only when this string is non-empty.
		strBackupServerURL = strURL;
	}

	// 00 3000: Special program
	// 01 3001: Memory Error.
	// 02 3002: Server Data Error
	// 03 3003: Server System Error
	// 04 3004: Communication Error
	// 05 3005: Function Parameter Error
	// 06 3006: User file Error
  // 07 3007: Invalid Certificate file / format Error
	// 11 3011: Certificate information signature Error
	// 12 3012: Certificate Validity expired.
  // 13 3013: Certificate In CRL List.
	// 14 3014: Certificate not in RL
  // 15 3015: Certificate not in DZB
  // 16 3016: Service expired.
	// 21 3021: Verify signature Error.
  // 22 3022: Certificate Information Error.
	// 23 3023: Encrypt data error.
  // 24 3024: Decrypt data error.
	// 25 3025: Sign data error.
	// 31 3031: Cannt connect with TSS
	// 32 3032: Sign data to TSTInfo error
	// 33 3033: Verify data timestamp error

	// 获取公钥证书的主题项
	// 注意，将证书内容前后的
	// -----BEGIN CERTIFICATE-----
	// 和
	// -----END CERTIFICATE-----
	// 去掉
	public String getSubject(String strCert) {
		// An empty item name makes getSubjectItemValue return the whole subject DN string instead
		// of one field. Parse failures come back as "" with nLastError already set by that helper.
		nLastError = SUCCESS;
		return getSubjectItemValue(strCert, "");
	}

	// 获取公钥证书的主题项 byte[]
	// 注意，将证书内容前后的
	// -----BEGIN CERTIFICATE-----
	// 和
	// -----END CERTIFICATE-----
	// 去掉
	public byte[] GetSubject(String strCert) {
		nLastError = SUCCESS;
		String strSubject = getSubjectItemValue(strCert, "");
		// An empty string means one of two things. Either the helper failed and already set
		// nLastError, or the subject itself was empty, in which case null is returned while
		// nLastError stays SUCCESS.
		if (strSubject.length() == 0)
			return null;
		byte bySubject[] = null;
		try {
			// The bytes are GBK encoded; if the runtime lacks that charset the exception is
			// reported as ERR_CERT.
			bySubject = strSubject.getBytes("gbk");
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return null;
		}
		return bySubject;
	}

  // 获取公钥证书的主题项 CN
  // 注意，将证书内容前后的
  // -----BEGIN CERTIFICATE-----
  // 和
  // -----END CERTIFICATE-----
  // 去掉
  public String getSubjectCN(String strCert) {
    nLastError = SUCCESS;
    // Returns the text between "CN=" and the next comma, or up to the end of the DN when CN is the
    // last field.
    return getSubjectItemValue(strCert, "CN");
  }
  
  // 获取公钥证书的主题项 CN byte[]
  // 注意，将证书内容前后的
  // -----BEGIN CERTIFICATE-----
  // 和
  // -----END CERTIFICATE-----
  // 去掉
  public byte[] GetSubjectCN(String strCert) {
    nLastError = SUCCESS;
    // Follows the null-on-empty rule of GetSubject. A certificate without "CN=" gives null, with
    // ERR_CERT already set by the helper.
    String strSubject = getSubjectItemValue(strCert, "CN");
    if (strSubject.length() == 0)
      return null;
    
    byte bySubject[] = null;
    try {
      bySubject = strSubject.getBytes("gbk");
    } catch (Exception ex) {
      nLastError = ERR_CERT;
      return null;
    }

    return bySubject;
  }

  // 获取公钥证书的主题项 O
  // 注意，将证书内容前后的
  // -----BEGIN CERTIFICATE-----
  // 和
  // -----END CERTIFICATE-----
  // 去掉
  public String getSubjectO(String strCert) {
    nLastError = SUCCESS;
    // Looks up the first "O=" in the DN string in the same way as the CN lookup.
    return getSubjectItemValue(strCert, "O");
  }
  
  // 获取公钥证书的主题项 O byte[]
  // 注意，将证书内容前后的
  // -----BEGIN CERTIFICATE-----
  // 和
  // -----END CERTIFICATE-----
  // 去掉
  public byte[] GetSubjectO(String strCert) {
    nLastError = SUCCESS;
    // Returns null with ERR_CERT when the DN has no "O=" item, because the helper returns "" in
    // that case.
    String strSubject = getSubjectItemValue(strCert, "O");
    if (strSubject.length() == 0)
      return null;
    
    byte bySubject[] = null;
    try {
      bySubject = strSubject.getBytes("gbk");
    } catch (Exception ex) {
      nLastError = ERR_CERT;
      return null;
    }

    return bySubject;
  }

	// 从证书中获取有效期
  // 参数: 
  // strCert, base64编码的证书
  // side: 
  // 1: NotBefore, 
  // 2: NotAfter, 
	public String getValidityFromCert(String strCert, int side) {

		// The input is checked before nLastError is reset, so an empty certificate reports
		// ERR_PARAMETER and returns "" without any parsing.
		if (strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			// The regex has no DOTALL flag, so "." stops at line ends and each BEGIN/END marker
			// line is removed on its own. The remaining Base64 body is decoded and passed to the
			// X.509 factory, and any exception along the way becomes ERR_CERT.
			citdata = decoder
					.decodeBuffer(strCert.replaceAll("-----.*-----", ""));
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return "";
		}

    Date d;
    
    // Only 1 selects NotBefore; 2 and every other value, such as 0 or 3, select NotAfter.
    if (side == 1)
      d = x509.getNotBefore();
    else 
      d = x509.getNotAfter();

		// Renders the date with slashes and a 24-hour clock in the JVM default time zone. This is
		// the same pattern FJCA_VerifyQY and getQYNsrsbh use for their expiry text.
		SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		return s.format(d);

	}

  // 调用getValidityFromCert从证书获取NotBefore
	public String getNotBeforeFromCert(String strCert) {
    // Delegates with side 1. On failure the result is "", with nLastError set to ERR_PARAMETER or
    // ERR_CERT by getValidityFromCert.
    nLastError = SUCCESS;
		return getValidityFromCert(strCert, 1);
	}

  // 调用getValidityFromCert从证书获取NotAfter
  public String getNotAfterFromCert(String strCert) {
    // Side 2 selects NotAfter; getQYNsrsbh reuses this for the validity half of its result.
    nLastError = SUCCESS;
    return getValidityFromCert(strCert, 2);
  }

	// 从证书获取证书序列号
  // size = 32, left padding with "0"
	public String getSerialFromCert(String strCert) {

		// Rejects null or empty input with ERR_PARAMETER before parsing, in the same way as
		// getValidityFromCert.
		if (strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}

    nLastError = SUCCESS;
    
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder
					.decodeBuffer(strCert.replaceAll("-----.*-----", ""));
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return "";
		}

    BigInteger bi = x509.getSerialNumber();
		
    // The serial becomes uppercase hexadecimal without leading zeros, so a small serial yields a
    // short string.
    String strSerial = bi.toString(16).toUpperCase();
    int len = strSerial.length();
    // A 32-digit result is returned unchanged. A longer one falls through, the padding loop runs
    // zero times because 32-len is negative, and it is returned without padding.
    if (len == 32)
      return strSerial;

    // Left-pads with zeros to 32 characters. For example, serial 0x1A2B gives "1A2B" with len 4,
    // so 28 zeros are prepended. main passes this padded form as the PID argument of the
    // four-argument verify methods.
    StringBuffer strb = new StringBuffer(33);
    for (int i = 0; i < 32-len; i++) {
      strb.append("0");
    }
    strb.append(strSerial);
    
    return strb.toString();

	}

	// 探测服务器是否联通
	public boolean isServerRunning() {
		// Probes the primary address once, without the fallback to the backup that
		// CommunicateWithCAServer performs.
		return isMyServerRunning(false);
	}

  // 探测备份服务器是否联通
  public boolean isBackupServerRunning() {
    // Probes only the backup. With no backup configured, the empty address fails the colon check
    // in MyCommunicateWithCAServer, so this returns false.
    return isMyServerRunning(true);
  }
  
	// 从服务器获取随机字符串
	public String FJCA_GenRandom() {

		// Command 4 takes no arguments. A "0," reply carries the random text; "1," and "2," are
		// server errors; anything else, including an empty reply after all retries, is
		// ERR_COMMUNICATION. isMyServerRunning sends the same command as a liveness probe.
		nLastError = SUCCESS;

		String strCmd = "4,";

		String strRet = CommunicateWithCAServer(strCmd);

		String strRandom = "";
		if (strRet.startsWith("0,")) {
			strRandom = strRet.substring(2);
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strRandom;
	}

	// 本地生成随机字符串
	public String FJCA_GenRandom2() {

    nLastError = SUCCESS;

		// Needs no server: 16 bytes from the shared SecureRandom are Base64 encoded, which for 16
		// input bytes gives 24 characters ending in "==".
		byte byRand[] = new byte[16];
		random.nextBytes(byRand);

		BASE64Encoder encoder = new BASE64Encoder();

		String strRandom = encoder.encodeBuffer(byRand);

		// Removes any CR and LF so the value is a single line of text.
		return strRandom.replaceAll("\r", "").replaceAll("\n", "");
	}

	// 从服务器获取时间
	public String FJCA_GetCAServerTime() {

		nLastError = SUCCESS;

		// Command 17 returns the server time. Its dashes are rewritten as slashes to match the
		// local date pattern, and every reply other than "0," is ERR_COMMUNICATION.
		String strCmd = "17,";

		String strRet = CommunicateWithCAServer(strCmd);

		String strCATime = "";
		if (strRet.startsWith("0,")) {
			strCATime = strRet.substring(2).replaceAll("-", "/");
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strCATime;
	}

	// 验证区域数字证书
	// 返回值为：证书有效期截止日期与服务器返回信息
	// 以逗号分隔
	public String FJCA_VerifyQY(String strPID, String strQYDM, String strCert) {

		// All three arguments are checked before nLastError is reset, so a failed check leaves
		// ERR_PARAMETER and sends no server traffic.
		if ((strPID == null) || (strPID.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		if ((strQYDM == null) || (strQYDM.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		// 证书有效期截止日期
		String strExpireDate = "";
		// 证书
		// 去掉头尾之后走本地Base64解码
		String strRet1 = strCert.replaceAll("-----.*-----", "");
		// base64解码
		byte[] citdata = null;
		// The certificate is parsed locally for its NotAfter date, which becomes the first half of
		// the result. A malformed certificate fails here with ERR_CERT before the server is
		// contacted.
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strRet1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate x509 = (X509Certificate) cf
					.generateCertificate(bis);
			bis.close();
			Date dateExpireDate = x509.getNotAfter();
			SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			strExpireDate = s.format(dateExpireDate);
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return "";
		}
		if (strExpireDate.length() == 0) {
			nLastError = ERR_CERT;
			return "";
		}
		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("3,");
		// Command 3 carries the region code, the stripped certificate and the PID in that order.
		// The two-argument overload's command 0 sends the PID first instead.
		strbCmd.append(strQYDM);
		strbCmd.append(",");
		strbCmd.append(strRet1);
		strbCmd.append(",");
		strbCmd.append(strPID);

		String strRet2 = CommunicateWithCAServer(strbCmd.toString());

		// 处理返回结果
		String strVerifyQY = "";
		// On success the local expiry date and the server payload are joined with a comma, as
		// "<notAfter>,<server text>", with dashes in the server text turned into slashes.
		if (strRet2.startsWith("0,")) {
			StringBuffer strb = new StringBuffer(strExpireDate);
			strb.append(",");
			strb.append(strRet2.substring(2).replaceAll("-", "/"));
			strVerifyQY = strb.toString();
		} else if (strRet2.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet2.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet2.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet2.startsWith("4,")) {
			nLastError = ERR_SYSTEM;
		} else if (strRet2.startsWith("5,")) {
			nLastError = ERR_CERTINCRL;
		} else if (strRet2.startsWith("6,")) {
			nLastError = ERR_CERTNOTINRL;
		} else if (strRet2.startsWith("7,")) {
			nLastError = ERR_CERTNOTINDZB;
		} else if (strRet2.startsWith("9,")) {
			nLastError = ERR_SERVICEEXPIRED;
		} else {
			// Prefix 8, any unlisted prefix and an empty reply all end here, and the return value
			// stays "".
			nLastError = ERR_COMMUNICATION;
		}

		return strVerifyQY;
	}

	// 验证区域数字证书
	public String FJCA_VerifyQY(String strPID, String strQYDM) {

		// This overload needs no certificate; the server looks up the PID and region code on its
		// own.
		if ((strPID == null) || (strPID.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		if ((strQYDM == null) || (strQYDM.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("0,");
		// Command 0 sends the PID, then the region code. The success payload is returned alone,
		// dashes turned into slashes, without any local date.
		strbCmd.append(strPID);
		strbCmd.append(",");
		strbCmd.append(strQYDM);
		String strRet2 = CommunicateWithCAServer(strbCmd.toString());

		// 处理返回结果
		String strVerifyQY = "";
		if (strRet2.startsWith("0,")) {
			strVerifyQY = strRet2.substring(2).replaceAll("-", "/");
		} else if (strRet2.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet2.startsWith("2,")) {
			// Here prefix 2 means ERR_DATA, whereas the three-argument overload reads 2 as
			// ERR_CERTEXPIRED. Prefix 3 has no branch and so becomes ERR_COMMUNICATION.
			nLastError = ERR_DATA;
		} else if (strRet2.startsWith("4,")) {
			nLastError = ERR_SYSTEM;
		} else if (strRet2.startsWith("5,")) {
			nLastError = ERR_CERTINCRL;
		} else if (strRet2.startsWith("6,")) {
			nLastError = ERR_CERTNOTINRL;
		} else if (strRet2.startsWith("7,")) {
			nLastError = ERR_CERTNOTINDZB;
		} else if (strRet2.startsWith("9,")) {
			nLastError = ERR_SERVICEEXPIRED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strVerifyQY;
	}

	// 对二进制数据进行签名（由服务器对数据摘要签名）
	public String FJCA_SignData_Bin(byte[] byData) {

		if ((byData == null) || byData.length == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		// WSSign computes a SHA-1 hash locally and sends only that hash to the server for signing.
		// The result is the server's signature text, or "" with nLastError set.
		String strRet = WSSign(byData);

		return strRet;
	}

	// 直接对明文字符串进行签名
	// 出错返回""
	public String FJCA_SignData(String strData) {

		if ((strData == null) || (strData.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		byte byData[] = null;
		try {
			// The GBK bytes are what gets signed, so a verifier must encode the same text as GBK
			// to get matching bytes; the String verify overloads in this class do so.
			byData = strData.getBytes("gbk");
		} catch (Exception ex) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		String strRet = FJCA_SignData_Bin(byData);

		return strRet;
	}

	// 对文件进行数字签名
	// 出错返回""
	public String FJCA_SignFile(String strFile) {

		if ((strFile == null) || (strFile.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		byte byDataB[] = null;
		try {
			// File.length returns 0 for a missing file, so a missing file and an empty file both
			// end as ERR_USERFILE before any read.
			long lFileLen = new File(strFile).length();
			if (lFileLen <= 0) {
				nLastError = ERR_USERFILE;
				return "";
			}
			// The array is sized from the file length and the bytes are read into it, then passed
			// to FJCA_SignData_Bin.
			byDataB = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(strFile);
			input.read(byDataB);
			input.close();
		} catch (Exception ex) {
			nLastError = ERR_USERFILE;
			return "";
		}

		String strRet = FJCA_SignData_Bin(byDataB);

		return strRet;
	}

	// 利用公钥证书直接验证数据签名 Binary Data
	public int FJCA_VerifyDataWithCert_Bin(byte[] byData, String strSign,
			String strCert) {

		// Verifies locally with the certificate's public key using SHA1withRSA; no server call is
		// made.
		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strSign == null) || (strSign.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		nLastError = SUCCESS;

		// 证书
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder
					.decodeBuffer(strCert.replaceAll("-----.*-----", ""));
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return nLastError;
		}

		try {
			// The signature is expected as Base64 and is decoded with the same decoder instance
			// used for the certificate.
			byte[] bySign = decoder.decodeBuffer(strSign);

			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(x509);
			sig.update(byData);
			// A false result and any exception both set ERR_VERIFYSIGN. A valid signature returns
			// nLastError still at SUCCESS, which is 0.
			boolean bVerify = sig.verify(bySign);
			if (!bVerify) { // verify fail
				nLastError = ERR_VERIFYSIGN;
				return nLastError;
			}
		} catch (Exception ex) {
			nLastError = ERR_VERIFYSIGN;
			return nLastError;
		}

		return nLastError;
	}

	// 利用公钥证书直接验证数据签名 String
	// 失败返回FJCA错误代码
	public int FJCA_VerifyDataWithCert(String strData, String strSign,
			String strCert) {

    if ((strData == null) || (strData.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strSign == null) || (strSign.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strCert == null) || (strCert.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

		nLastError = SUCCESS;

		// 原始数据
		byte byData[] = null;
		try {
			// Encodes as GBK to match the bytes FJCA_SignData signs.
			byData = strData.getBytes("gbk");
		} catch (Exception ex) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		// This three-argument form takes (data, signature, certificate). The four-argument
		// overloads take (data, PID, certificate, signature), so the signature sits in a different
		// position.
		nLastError = FJCA_VerifyDataWithCert_Bin(byData, strSign, strCert);

		return nLastError;
	}

	// 利用公钥证书直接验证文件签名
	// 失败返回FJCA错误代码
	public int FJCA_VerifyFileSign(String strFile, String strSign, String strCert) {

    if ((strFile == null) || (strFile.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strSign == null) || (strSign.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strCert == null) || (strCert.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

		nLastError = SUCCESS;

		// 原始数据
		byte byDataB[] = null;
		try {
			// A missing file has length 0 and is rejected here as ERR_USERFILE.
			long lFileLen = new File(strFile).length();
			if (lFileLen <= 0) {
				nLastError = ERR_USERFILE;
				return nLastError;
			}
			byDataB = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(strFile);
			input.read(byDataB);
			input.close();
		} catch (Exception ex) {
			nLastError = ERR_USERFILE;
			return nLastError;
		}

		// The file bytes go through the local SHA1withRSA check, with no server involved.
		nLastError = FJCA_VerifyDataWithCert_Bin(byDataB, strSign, strCert);

		return nLastError;
	}

	// 利用公钥证书与区域代码验证数据签名 Binary Data
	// 失败返回FJCA错误代码
	public int FJCA_VerifyDataWithCert_Bin(byte[] byData, String strPID,
			String strCert, String strSign) {

		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strPID == null) || (strPID.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strSign == null) || (strSign.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		nLastError = SUCCESS;

		// Hash
		String strHash = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			// A SHA-1 digest is 20 bytes, which Base64 encodes into 28 characters.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(byData);
			byte[] byHash = md.digest();
			strHash = encoder.encodeBuffer(byHash);
		} catch (Exception ex) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		// Line breaks are stripped so the hash stays one unbroken token inside the command.
		strHash = strHash.replaceAll("\r", "").replaceAll("\n", "");

		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		// The certificate is parsed only to reject malformed input locally with ERR_CERT; it is
		// the stripped text that goes to the server.
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return nLastError;
		}

		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("7,");
		// Command 7 fields, in order: PID, certificate, signature, then the Base64 SHA-1 hash of
		// the data.
		strbCmd.append(strPID);
		strbCmd.append(",");
		strbCmd.append(strCert1);
		strbCmd.append(",");
		strbCmd.append(strSign);
		strbCmd.append(",");
		strbCmd.append(strHash);

		String strRet = CommunicateWithCAServer(strbCmd.toString());

		// 验签结果
		if (strRet.startsWith("0,")) {
		} else if (strRet.startsWith("1,")) {
			// A "0," reply leaves SUCCESS in place. Other replies map as follows: 1 memory, 2
			// expired, 3 certificate signature, 4 data signature, 5 ERR_CERTCHANGED; anything else
			// is ERR_COMMUNICATION.
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_VERIFYSIGN;
		} else if (strRet.startsWith("5,")) {
			nLastError = ERR_CERTCHANGED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return nLastError;
	}

	// 利用公钥证书与区域代码验证数据签名 String
	// 失败返会FJCA错误代码
	public int FJCA_VerifyDataWithCert(String strData, String strPID,
			String strCert, String strSign) {

    if ((strData == null) || (strData.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strPID == null) || (strPID.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strSign == null) || (strSign.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strCert == null) || (strCert.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

		nLastError = SUCCESS;

		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return nLastError;
		}

		// 与服务器交互

		StringBuffer strbCmd = new StringBuffer("5,");
		// Command 5 sends the text data itself in place of a hash, and it is GBK encoded only
		// during the socket write. The binary and file overloads use command 7 with a SHA-1 hash
		// instead.
		strbCmd.append(strPID);
		strbCmd.append(",");
		strbCmd.append(strCert1);
		strbCmd.append(",");
		strbCmd.append(strSign);
		strbCmd.append(",");
		strbCmd.append(strData);

		// Reply prefixes map exactly as for command 7 in the binary overload.
		String strRet = CommunicateWithCAServer(strbCmd.toString());

		// 验签结果
		if (strRet.startsWith("0,")) {
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_VERIFYSIGN;
		} else if (strRet.startsWith("5,")) {
			nLastError = ERR_CERTCHANGED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return nLastError;
	}

	// 利用公钥证书与区域代码验证文件签名
	// 失败返会FJCA错误代码
	public int FJCA_VerifyFileSign(String strFile, String strPID,
			String strCert, String strSign) {

		if ((strFile == null) || (strFile.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strPID == null) || (strPID.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strSign == null) || (strSign.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		nLastError = SUCCESS;

		// 原始数据
		byte byDataB[] = null;
		try {
			long lFileLen = new File(strFile).length();
			if (lFileLen <= 0) {
				nLastError = ERR_USERFILE;
				return nLastError;
			}
			byDataB = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(strFile);
			input.read(byDataB);
			input.close();
		} catch (Exception ex) {
			nLastError = ERR_USERFILE;
			return nLastError;
		}

		// Arguments are passed on in the (data, PID, certificate, signature) order, so the file is
		// checked through command 7.
		nLastError = FJCA_VerifyDataWithCert_Bin(byDataB, strPID, strCert,
				strSign);

		return nLastError;
	}

	// 与签名服务器交互验证数据签名 Binary Data
	// 失败返回FJCA错误代码
	public int FJCA_VerifyDataWithCert2_Bin(byte[] byData, String strSign,
			String strCert) {

		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strSign == null) || (strSign.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		nLastError = SUCCESS;

		// WSVerifySign hashes locally and asks the server through command 12, which carries no
		// PID.
		nLastError = WSVerifySign(byData, strSign, strCert);

		return nLastError;
	}

	// 与签名服务器交互验证数据签名 String
	// 失败返会FJCA错误代码
	public int FJCA_VerifyDataWithCert2(String strData, String strSign,
			String strCert) {

    if ((strData == null) || (strData.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strSign == null) || (strSign.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

    if ((strCert == null) || (strCert.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return nLastError;
		}

		nLastError = SUCCESS;

		// 原始数据
		byte byData[] = null;
		try {
			// Encodes as GBK, matching the bytes FJCA_SignData hashes.
			byData = strData.getBytes("gbk");
		} catch (Exception ex) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		nLastError = FJCA_VerifyDataWithCert2_Bin(byData, strSign, strCert);

		return nLastError;
	}

	// 与签名服务器交互验证文件签名
	// 失败返会FJCA错误代码
	public int FJCA_VerifyFileSign2(String strFile, String strSign,
			String strCert) {

		if ((strFile == null) || (strFile.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strSign == null) || (strSign.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		nLastError = SUCCESS;

		// 原始数据
		byte byDataB[] = null;
		try {
			// A missing or empty file yields ERR_USERFILE before any server call.
			long lFileLen = new File(strFile).length();
			if (lFileLen <= 0) {
				nLastError = ERR_USERFILE;
				return nLastError;
			}
			byDataB = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(strFile);
			input.read(byDataB);
			input.close();
		} catch (Exception ex) {
			nLastError = ERR_USERFILE;
			return nLastError;
		}

		nLastError = FJCA_VerifyDataWithCert2_Bin(byDataB, strSign, strCert);

		return nLastError;
	}

	// 使用公钥加密
	public String FJCA_RSAEncryptData_Bin(byte[] byData, String strCert) {

		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		// WSEncrypt Base64 encodes the bytes and sends them with command 15; the server's
		// encrypted text is returned unchanged.
		String strRet = WSEncrypt(byData, strCert);

		return strRet;
	}

	// 使用私钥解密
	public byte[] FJCA_RSADecryptData_Bin(String strEnvData) {

		if ((strEnvData == null) || (strEnvData.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return null;
		}

		nLastError = SUCCESS;

		// WSDecrypt sends command 6 and returns the Base64-decoded payload, or null with
		// nLastError set.
		byte[] byRet = WSDecrypt(strEnvData);

		return byRet;
	}

	// 使用公钥加密
	public String FJCA_EncryptData(String strData, String strCert) {

    if ((strData == null) || (strData.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return "";
		}

    if ((strCert == null) || (strCert.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return "";
		}

		nLastError = SUCCESS;

		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return "";
		}

		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("2,");
		// Command 2 carries the stripped certificate, then the raw text data; the success payload
		// is returned unchanged.
		strbCmd.append(strCert1);
		strbCmd.append(",");
		strbCmd.append(strData);
		String strRet = CommunicateWithCAServer(strbCmd.toString());

		// 加密数据
		String strEncData = "";
		// Prefix 3 maps to ERR_ENCRYPT; every prefix not handled, including an empty reply, maps
		// to ERR_COMMUNICATION.
		if (strRet.startsWith("0,")) {
			strEncData = strRet.substring(2);
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_ENCRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strEncData;
	}

  // 使用私钥解密
  public String FJCA_DecryptData(String strEnvData) {

    if ((strEnvData == null) || (strEnvData.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return "";
		}

    nLastError = SUCCESS;

    // 与服务器交互
    StringBuffer strbCmd = new StringBuffer("1,");
    // Command 1 passes the encrypted text through as-is. This differs from FJCA_DecryptData_Bin,
    // which expects the colon-separated envelope produced by FJCA_EncryptData_Bin.
    strbCmd.append(strEnvData);

    String strRet = CommunicateWithCAServer(strbCmd.toString());

    // 解密数据
    String strDecData = "";
    if (strRet.startsWith("0,")) {
      strDecData = strRet.substring(2);
    } else if (strRet.startsWith("1,")) {
      nLastError = ERR_MEMORY;
    } else if (strRet.startsWith("2,")) {
      nLastError = ERR_DATA;
    } else if (strRet.startsWith("3,")) {
      nLastError = ERR_DECRYPT;
    } else {
      nLastError = ERR_COMMUNICATION;
    }

    return strDecData;
  }

  // 数字信封方式加密数据：对称密钥经服务器加密，数据以Blowfish加密
  // 结果格式：密钥长度:密钥:密文
  public String FJCA_EncryptData_Bin(byte[] byData, String strCert) {

		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		// 本地解析证书
		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		// The certificate is parsed here only to fail early with ERR_CERT; WSEncrypt parses it
		// again before calling the server.
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return "";
		}

		// Builds "<key length>:<encrypted key>:<Base64 ciphertext>". For example, an encrypted key
		// string of 20 characters gives "20:", those 20 characters, a colon, then the ciphertext.
		StringBuffer strbuf = new StringBuffer("");

		// 生成随机数
		byte[] bySymmKey = GenRandom();
		// 生成随机数失败
		if ((bySymmKey == null) || (bySymmKey.length == 0)) {
			nLastError = ERR_ENCRYPT;
			return "";
		}

		// 向服务器请求加密SymmKey
		// 密钥加密
		String strSymmKey = WSEncrypt(bySymmKey, strCert);

		// WSEncrypt has already set nLastError on failure, so this returns "" without overwriting
		// it.
		if ((strSymmKey == null) || (strSymmKey.length() == 0)) {
			return "";
		}

		// The length prefix is the character count of the encrypted key string;
		// FJCA_DecryptData_Bin reads it back to find where the key ends.
		strbuf.append(strSymmKey.length());
		strbuf.append(":");
		strbuf.append(strSymmKey);

		// 数据加密
		// 添加4个字节fjca
		byte byData2[] = new byte[byData.length + 4];
		// The four marker bytes "fjca" are put in front of the plaintext. Decryption checks them
		// to tell a right key from a wrong one.
		byData2[0] = 'f';
		byData2[1] = 'j';
		byData2[2] = 'c';
		byData2[3] = 'a';
		try {
			System.arraycopy(byData, 0, byData2, 4, byData.length);
		} catch (Exception ex) {
			nLastError = ERR_ENCRYPT;
			return "";
		}

		String strEncryptData = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			// Initialize the blowfish key specification
			SecretKeySpec key_spec = new SecretKeySpec(bySymmKey, "Blowfish");

			// The IV is 64 bits long so it can contain 8 characters
			byte[] byBlowfishIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba,
					(byte) 0xe8, 'v', (byte) 0x94, '2', 0x14 };
			// Encryption and every decrypt path in this class build the same fixed 8-byte IV; a
			// ciphertext only decrypts when both sides use identical bytes.
			IvParameterSpec ivSpec = new IvParameterSpec(byBlowfishIV);

			// Create the blowfish cipher instance
			Cipher blowfish = Cipher.getInstance("Blowfish/CFB/NoPadding");
			// CFB with NoPadding produces ciphertext of the same length as its input, here
			// byData.length + 4.
			blowfish.init(Cipher.ENCRYPT_MODE, key_spec, ivSpec);
			byte[] byEncryptData = blowfish.doFinal(byData2);
			// This Base64 text is not stripped of CR or LF; FJCA_DecryptData_Bin decodes
			// everything after the key as one block.
			strEncryptData = encoder.encodeBuffer(byEncryptData);
		} catch (Exception ex) {
			nLastError = ERR_ENCRYPT;
			return "";
		}

		// The ciphertext has no length prefix and runs to the end of the string. In FJCAEncrypt
		// every part carries a prefix.
		strbuf.append(":");
		strbuf.append(strEncryptData);

		String strRet = new String(strbuf);

		return strRet;
	}

  // 解密数字信封格式的密文字符串（密钥长度:密钥:密文）
  public byte[] FJCA_DecryptData_Bin(String strEnvData) {

    if ((strEnvData == null) || (strEnvData.length() == 0)) {
        nLastError = ERR_PARAMETER;
        return null;
		}

    nLastError = SUCCESS;

    String strKeyLen, strKey, strCipherData;
    strKeyLen = strKey = strCipherData = "";

    int nEnvDataLen = strEnvData.length();

    BASE64Decoder decoder = new BASE64Decoder();
    byte[] byCipherData = null;

    try {
      int nKeyLen;

      // The first colon ends the key length field. A missing colon (-1) or a colon at index 0 (an
      // empty length) is ERR_USERFILE.
      int nColonPos = strEnvData.indexOf(":");
      if (nColonPos <= 0) {
        nLastError = ERR_USERFILE;
        return null;
      }
      strKeyLen = strEnvData.substring(0, nColonPos);
      // A non-numeric length throws NumberFormatException, which the catch below turns into
      // ERR_USERFILE.
      nKeyLen = Integer.parseInt(strKeyLen);
      // Requires a positive length and at least one character after the key and its separator.
      // Trace "3:abc:XYZ", length 9: nColonPos 1, nKeyLen 3, 1+1+3+1 = 6 < 9, so it passes.
      if ((nKeyLen <= 0) || ((nColonPos + 1 + nKeyLen + 1) >= nEnvDataLen)) {
        nLastError = ERR_USERFILE;
        return null;
      }
      // Continuing the trace, the key is substring(2, 5) = "abc".
      strKey = strEnvData.substring(nColonPos + 1, nColonPos + 1 + nKeyLen);

      // The one character between key and ciphertext is skipped by position only; in the trace the
      // ciphertext is substring(6) = "XYZ".
      strCipherData = strEnvData.substring(nColonPos + 1 + nKeyLen + 1);
      byCipherData = decoder.decodeBuffer(strCipherData);
    } catch (Exception ex) {
      nLastError = ERR_USERFILE;
      return null;
    }

    // 利用私钥解密加密密钥
    byte[] bySymmKey = null;
    // Command 6, the same command WSDecrypt uses, recovers the symmetric key on the server. Its
    // reply is handled inline so each failure returns null at once.
    StringBuffer strbCmd = new StringBuffer("6,");
    strbCmd.append(strKey);
    String strRet1 = CommunicateWithCAServer(strbCmd.toString());

    if (strRet1.startsWith("0,")) {
      strKey = strRet1.substring(2);
    } else if (strRet1.startsWith("1,")) {
      nLastError = ERR_MEMORY;
      return null;
    } else if (strRet1.startsWith("2,")) {
      nLastError = ERR_DATA;
      return null;
    } else if (strRet1.startsWith("3,")) {
      nLastError = ERR_DECRYPT;
      return null;
    } else {
      nLastError = ERR_COMMUNICATION;
      return null;
    }
    try {
      // The server returns the key as Base64; a decoding failure is ERR_DECRYPT.
      bySymmKey = decoder.decodeBuffer(strKey);
    } catch (Exception ex) {
      nLastError = ERR_DECRYPT;
      return null;
    }

    byte[] byDecData = null;
    try {
      // 利用bySymmKey解密strCipherData
      // Initialize the blowfish key specification
      SecretKeySpec key_spec = new SecretKeySpec(bySymmKey, "Blowfish");

      // The IV is 64 bits long so it can contain 8 characters
      byte[] byBlowfishIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba,
          (byte) 0xe8, 'v', (byte) 0x94, '2', 0x14 };
      IvParameterSpec ivSpec = new IvParameterSpec(byBlowfishIV);

      // Create the blowfish cipher instance
      Cipher blowfish = Cipher.getInstance("Blowfish/CFB/NoPadding");
      // Mode, padding and IV must equal those used by FJCA_EncryptData_Bin, or the marker check
      // below fails.
      blowfish.init(Cipher.DECRYPT_MODE, key_spec, ivSpec);
      byDecData = blowfish.doFinal(byCipherData);
    } catch (Exception ex) {
      nLastError = ERR_DECRYPT;
      return null;
    }

    byte[] byRetData = null;
    boolean bFindFjca = false;
    // The output must be longer than the 4-byte marker. An envelope holding empty plaintext, or
    // one decrypted with a key whose output does not begin with "fjca", gives ERR_DECRYPT.
    if (byDecData.length > "fjca".length()) {
      if (((byDecData[0]) == 'f') && ((byDecData[1]) == 'j')
          && ((byDecData[2]) == 'c') && ((byDecData[3]) == 'a')) {
        bFindFjca = true;
      }
    }
    if (!bFindFjca) {
      nLastError = ERR_DECRYPT;
      return null;
    }
    // Copies everything after the marker, which gives back the original plaintext bytes.
    byRetData = new byte[byDecData.length - "fjca".length()];
    try {
      System.arraycopy(byDecData, "fjca".length(), byRetData, 0,
          byDecData.length - "fjca".length());
    } catch (Exception ex) {
      nLastError = ERR_DECRYPT;
      return null;
    }
    byDecData = null;

    return byRetData;
  }

  // 解密数字信封格式的加密文件
  public byte[] FJCA_DecryptFile_Bin(String strFile) {

    if ((strFile == null) || (strFile.length() == 0)) {
          nLastError = ERR_PARAMETER;
          return null;
		}

    nLastError = SUCCESS;

    byte byDataB[] = null;
    try {
      // File.length returns 0 for a missing file, so missing and empty files both end as
      // ERR_USERFILE.
      long lFileLen = new File(strFile).length();
      if (lFileLen <= 0) {
        nLastError = ERR_USERFILE;
        return null;
      }

      byDataB = new byte[(int) lFileLen];
      FileInputStream input = new FileInputStream(strFile);
      input.read(byDataB);
      input.close();
    } catch (Exception ex) {
      nLastError = ERR_USERFILE;
      return null;
    }

    // The bytes become text with the platform default charset; the envelope string is then parsed
    // by FJCA_DecryptData_Bin.
    String strEnvData = new String(byDataB);
    byDataB = null;

    byte[] byRet = FJCA_DecryptData_Bin(strEnvData);

    return byRet;
  }

  // 解密数字信封格式的加密文件，返回字符串
  public String FJCA_DecryptFile(String strFile) {

    if ((strFile == null) || (strFile.length() == 0)) {
      nLastError = ERR_PARAMETER;
      return "";
    }

    nLastError = SUCCESS;

    byte byRetData[] = FJCA_DecryptFile_Bin(strFile);
    // A null result means the file read or a decryption step already set nLastError.
    if (byRetData == null)
      return "";

    // Decodes with the platform default charset, not GBK.
    String strRetData = new String(byRetData);

    return strRetData;
  }

	// 获取时间。从时间戳服务器获取的时间。
	public String FJCA_GetCurrentTime() {

		nLastError = SUCCESS;

		// Command 8 asks the server for time-stamp server time; dashes in the payload become
		// slashes.
		String strCmd = "8,";

		String strRet = CommunicateWithCAServer(strCmd);

		String strCurTime = "";
		// Any reply beginning with "50", such as "500," or "501,", is ERR_DATA. "520,", "530," and
		// "531," begin with "52" or "53", so they reach their own branches.
		if (strRet.startsWith("0,")) {
			strCurTime = strRet.substring(2).replaceAll("-", "/");
		} else if (strRet.startsWith("50")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("520,")) {
			nLastError = ERR_TSS;
		} else if (strRet.startsWith("530,")) {
			nLastError = ERR_SIGNTS;
		} else if (strRet.startsWith("531,")) {
			nLastError = ERR_VERIFYTS;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strCurTime;
	}

  // 时间戳数据
  public String FJCA_TimeStamp(String strData) {
    if ((strData == null) || (strData.length() == 0)) {
      nLastError = ERR_PARAMETER;
      return "";
    }

    nLastError = SUCCESS;

    String strSrcData = "";
    BASE64Encoder encoder = new BASE64Encoder();
    try {
      // The text is GBK encoded and then Base64 encoded; the Base64 alphabet has no comma, so the
      // data cannot split the command fields.
      strSrcData = encoder.encodeBuffer(strData.getBytes("gbk"));
    } catch (Exception ex) {
      nLastError = ERR_DATA;
      return "";
    }
    strSrcData = strSrcData.replaceAll("\r", "").replaceAll("\n", "");

    StringBuffer strbCmd = new StringBuffer("9,");
    strbCmd.append(strSrcData);

    String strRet = CommunicateWithCAServer(strbCmd.toString());

    // 生成时间戳
    String strTimeStamp = "";
    // Prefixes map as in FJCA_GetCurrentTime; the time-stamp payload is returned unchanged.
    if (strRet.startsWith("0,")) {
      strTimeStamp = strRet.substring(2);
    } else if (strRet.startsWith("50")) {
      nLastError = ERR_DATA;
    } else if (strRet.startsWith("520,")) {
      nLastError = ERR_TSS;
    } else if (strRet.startsWith("530,")) {
      nLastError = ERR_SIGNTS;
    } else if (strRet.startsWith("531,")) {
      nLastError = ERR_VERIFYTS;
    } else {
      nLastError = ERR_COMMUNICATION;
    }

    return strTimeStamp;
  }

	// 获取数字证书总数
	public int FJCA_GetQYCount() {
		int nCount = 0;

		nLastError = SUCCESS;

		// Command 10 asks for the certificate count.
		String strCmd = "10,";
		String strRet = CommunicateWithCAServer(strCmd);

		// A count of 0 is returned both for a real zero and for every failure, so callers tell
		// them apart through getLastError.
		if (strRet.startsWith("0,")) {
			try {
				// A non-numeric payload yields 0 with ERR_COMMUNICATION.
				nCount = Integer.parseInt(strRet.substring(2));
			} catch (Exception ex) {
				nCount = 0;
				nLastError = ERR_COMMUNICATION;
			}
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_SYSTEM;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return nCount;
	}

	// 获取有效期
	public String FJCA_GetHMDValidity(String strPID) {

		if ((strPID == null) || (strPID.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		StringBuffer strbCmd = new StringBuffer("16,");

		// Command 16 sends the PID alone. Reply 4 is ERR_SYSTEM, reply 6 is ERR_CERTNOTINRL, and a
		// success payload has dashes turned into slashes.
		strbCmd.append(strPID);

		String strRet = CommunicateWithCAServer(strbCmd.toString());

		// 处理返回结果
		String strValidity = "";
		if (strRet.startsWith("0,")) {
			strValidity = strRet.substring(2).replaceAll("-", "/");
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_SYSTEM;
		} else if (strRet.startsWith("6,")) {
			nLastError = ERR_CERTNOTINRL;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strValidity;
	}

	// ////////////////////////////////////////////////
	// 返回 byte[] 的API
	// ////////////////////////////////////////////////
	// FJCAEncrypt = WSSign + GenRandom + WSEncrypt + Blowfish,CFB,NoPadding
	public byte[] FJCAEncrypt(byte[] byPlainText, String strCert) {

		if ((byPlainText == null) || (byPlainText.length == 0)) {
			nLastError = ERR_PARAMETER;
			return null;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return null;
		}

		nLastError = SUCCESS;

		// 本地解析证书
		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		// The certificate is parsed only to fail early with ERR_CERT; WSEncrypt later parses it
		// again.
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return null;
		}

		// Builds three length-prefixed parts with no separator between them: "<len>:<encrypted
		// key><len>:<Base64 ciphertext><len>:<signature>". With key "AB", ciphertext "CDE" and
		// signature "FG" this reads "2:AB3:CDE2:FG".
		StringBuffer strbuf = new StringBuffer("");

		// 生成随机数
		byte[] bySymmKey = GenRandom();
		// 生成随机数失败
		if ((bySymmKey == null) || (bySymmKey.length == 0)) {
			nLastError = ERR_ENCRYPT;
			return null;
		}

		// Diagnostic length output goes to standard out only while bDebug is true.
		if (bDebug)
			System.out.println("(FJCAEncrypt)length of bySymmKey = "
					+ bySymmKey.length);

		// 向服务器请求加密SymmKey
		// 密钥加密
		String strSymmKey = WSEncrypt(bySymmKey, strCert);

		if ((strSymmKey == null) || (strSymmKey.length() == 0)) {
			return null;
		}

		if (bDebug)
			System.out.println("(FJCAEncrypt)length of strSymmKey = "
					+ strSymmKey.length());

		// Each length is a character count, while FJCADecrypt reads it as a byte count of the
		// encoded result. The two agree as long as every part is single-byte text.
		strbuf.append(strSymmKey.length());
		strbuf.append(":");
		strbuf.append(strSymmKey);

		// 数据加密
		// 添加4个字节fjca
		byte byPlainData[] = new byte[byPlainText.length + 4];
		// Adds the same four-byte marker as FJCA_EncryptData_Bin, checked again in FJCADecrypt.
		byPlainData[0] = 'f';
		byPlainData[1] = 'j';
		byPlainData[2] = 'c';
		byPlainData[3] = 'a';
		try {
			System.arraycopy(byPlainText, 0, byPlainData, 4,
					byPlainText.length);
		} catch (Exception ex) {
			nLastError = ERR_ENCRYPT;
			return null;
		}

		String strEncryptData = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			// Initialize the blowfish key specification
			SecretKeySpec key_spec = new SecretKeySpec(bySymmKey, "Blowfish");

			// The IV is 64 bits long so it can contain 8 characters
			byte[] byBlowfishIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba,
					(byte) 0xe8, 'v', (byte) 0x94, '2', 0x14 };
			IvParameterSpec ivSpec = new IvParameterSpec(byBlowfishIV);

			// Create the blowfish cipher instance
			Cipher blowfish = Cipher.getInstance("Blowfish/CFB/NoPadding");
			// Same fixed IV and CFB/NoPadding as the other envelope methods, so FJCADecrypt can
			// reverse it.
			blowfish.init(Cipher.ENCRYPT_MODE, key_spec, ivSpec);
			byte[] byEncryptData = blowfish.doFinal(byPlainData);
			strEncryptData = encoder.encodeBuffer(byEncryptData);
		} catch (Exception ex) {
			nLastError = ERR_ENCRYPT;
			return null;
		}

		if (bDebug)
			System.out.println("(FJCAEncrypt)length of strEncryptData = "
					+ strEncryptData.length());

		// The ciphertext gets its own length prefix so the signature can follow it in the same
		// string.
		strbuf.append(strEncryptData.length());
		strbuf.append(":");
		strbuf.append(strEncryptData);

		// 签名
		String strSign = "";
		// Signs the original plaintext, not the marked buffer, through the server. FJCADecrypt
		// later verifies the plaintext it recovers, so both sides hash the same bytes.
		strSign = WSSign(byPlainText);

		if ((strSign == null) || (strSign.length() == 0)) {
			return null;
		}

		if (bDebug)
			System.out.println("(FJCAEncrypt)length of strSign = "
					+ strSign.length());

		strbuf.append(strSign.length());
		strbuf.append(":");
		strbuf.append(strSign);

		String strRet = new String(strbuf);

		// Converts to bytes with the platform default charset; FJCADecrypt expects exactly these
		// bytes.
		return strRet.getBytes();
	}

	// FJCADecrypt = BlowfishCFBNoPadding decrypt + WSDecrypt + WSVerify
	public byte[] FJCADecrypt(byte[] byEnvData, String strCert) {

		if ((byEnvData == null) || (byEnvData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return null;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return null;
		}

		nLastError = SUCCESS;

		// 本地解析证书
		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		// A malformed certificate fails here with ERR_CERT; the certificate is used again only for
		// the final signature check.
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return null;
		}

		// nPos always points at the start of the next length field; each part's start position and
		// length are recorded as it is parsed.
		int nLen = byEnvData.length;
		int k, nPos;
		nPos = 0;

		int nKeyPos = nPos;
		int nKeyLen = 0;
		int nDataPos = nPos;
		int nDataLen = 0;
		int nSignPos = nPos;
		int nSignLen = 0;
		// Reads exactly three parts: key, ciphertext, signature. Tracing "2:AB3:CDE2:FG" gives the
		// key at 2 with length 2, the data at 6 with length 3, the signature at 11 with length 2,
		// and nPos ends at 13, the end.
		for (k = 0; k < 3; k++) {
			// 依次取出 长度:内容 的各部分（密钥、密文、签名）
			int i;
			for (i = nPos; i < nLen; i++) {
				if (byEnvData[i] == ':') {
					break;
				}
			}
			// i == nPos means the length field is empty. i + 1 >= nLen covers a missing colon (i
			// == nLen) or a colon as the last byte. Both are ERR_PARAMETER.
			if ((i == nPos) || (i + 1 >= nLen)) {
				nLastError = ERR_PARAMETER;
				return null;
			}
			int nTemp;
			try {
				String strTemp = new String(byEnvData, nPos, i - nPos);
				// The length digits are decoded with the default charset and parsed; non-numeric
				// text throws and becomes ERR_PARAMETER.
				nTemp = Integer.parseInt(strTemp);
				// Each part must be non-empty and end within the buffer; in the trace the
				// signature ends at 11 + 2 = 13, which is not past 13.
				if (nTemp <= 0 || (i + 1 + nTemp) > nLen) {
					nLastError = ERR_PARAMETER;
					return null;
				}
				nPos = i + 1 + nTemp;

				if (k == 0) {
					nKeyPos = i + 1;
					nKeyLen = nTemp;
				} else if (k == 1) {
					nDataPos = i + 1;
					nDataLen = nTemp;
				} else {
					nSignPos = i + 1;
					nSignLen = nTemp;
				}
			} catch (Exception ex) {
				nLastError = ERR_PARAMETER;
				return null;
			}

			if (bDebug) {
				System.out.println("(FJCADecrypt)k = " + k);
				System.out.println("(FJCADecrypt)nPos = " + (i + 1));
				System.out.println("(FJCADecrypt)nLen = " + nTemp);
			}

		}
		// 利用服务器解密加密密钥
		String strKey;
		byte[] byKey = null;
		strKey = new String(byEnvData, nKeyPos, nKeyLen);
		// The encrypted key goes to the server through WSDecrypt. A null or empty result returns
		// null with nLastError already set there.
		byKey = WSDecrypt(strKey);
		strKey = null;

		if ((byKey == null) || (byKey.length == 0)) {
			return null;
		}

		if (bDebug)
			System.out.println("(FJCADecrypt)length of bySymmKey = "
					+ byKey.length);

		byte[] byDecData = null;
		try {
			// 利用bySymmKey解密strCipherData
			// Initialize the blowfish key specification
			SecretKeySpec key_spec = new SecretKeySpec(byKey, "Blowfish");

			// The IV is 64 bits long so it can contain 8 characters
			byte[] byBlowfishIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba,
					(byte) 0xe8, 'v', (byte) 0x94, '2', 0x14 };
			IvParameterSpec ivSpec = new IvParameterSpec(byBlowfishIV);

			// Create the blowfish cipher instance
			Cipher blowfish = Cipher.getInstance("Blowfish/CFB/NoPadding");
			blowfish.init(Cipher.DECRYPT_MODE, key_spec, ivSpec);
			// 解析 nDataPos, nDataLen
			String strDataTemp = new String(byEnvData, nDataPos, nDataLen);
			// The ciphertext part is Base64 and is decoded before Blowfish; any decoding or
			// decryption failure is ERR_DECRYPT.
			byte[] byDataTemp = decoder.decodeBuffer(strDataTemp);
			byDecData = blowfish.doFinal(byDataTemp);

		} catch (Exception ex) {
			nLastError = ERR_DECRYPT;
			return null;
		}

		if (bDebug)
			System.out.println("(FJCADecrypt)length of byDecryptData = "
					+ byDecData.length);

		byte[] byRetData = null;
		boolean bFindFjca = false;
		// Performs the same marker check as FJCA_DecryptData_Bin: more than four bytes, beginning
		// with "fjca".
		if (byDecData.length > "fjca".length()) {
			if (((byDecData[0]) == 'f') && ((byDecData[1]) == 'j')
					&& ((byDecData[2]) == 'c') && ((byDecData[3]) == 'a')) {
				if (bDebug)
					System.out.println("data contain fjca");

				bFindFjca = true;
			}
		}
		if (!bFindFjca) {
			nLastError = ERR_DECRYPT;
			return null;
		}
		byRetData = new byte[byDecData.length - "fjca".length()];
		try {
			System.arraycopy(byDecData, "fjca".length(), byRetData, 0,
					byDecData.length - "fjca".length());
		} catch (Exception ex) {
			nLastError = ERR_DECRYPT;
			return null;
		}
		byDecData = null;

		// 签名
		if (nSignLen > 0) {
			String strSign = new String(byEnvData, nSignPos, nSignLen);
			// The server checks the signature against the recovered plaintext and the caller's
			// certificate. Any non-SUCCESS result returns null, leaving WSVerifySign's code in
			// nLastError.
			if (WSVerifySign(byRetData, strSign, strCert) != SUCCESS) {
				return null;
			} else {
				if (bDebug)
					System.out.println("verifysign ok");
			}
		}

		return byRetData;
	}

	// ++++++++++++++++++++++++++++++++++++++++++++
	// 扩展，测试用
	// ++++++++++++++++++++++++++++++++++++++++++++
	// Get last error
	public int getLastError() {
		// Reflects only the most recent call on this instance, since most public methods reset it
		// to SUCCESS on entry.
		return nLastError;
	}

	/**
	 * Test driver. It reads five input files from the directory named by the fjca.testfiles
	 * property, then repeats subject, serial, verification, encryption and decryption calls. It
	 * prints the failing call and exits at the first error.
	 */
	public static void main(String[] args) {

		int nCount = 1;
		int nGen = 1;
		int nEncrypt = 1;

		// Arguments are read only when exactly three are given. Each positive value replaces its
		// default of 1, and non-numeric text throws NumberFormatException.
		if (args.length == 3) {
			if (Integer.parseInt(args[0]) > 0)
				nCount = Integer.parseInt(args[0]);
			if (Integer.parseInt(args[1]) > 0)
				nGen = Integer.parseInt(args[1]);
			if (Integer.parseInt(args[2]) > 0)
				nEncrypt = Integer.parseInt(args[2]);
		}

		int nRet;

		byte byCert[] = null;
		byte byData[] = null;
		byte bySign[] = null;
		byte byFile[] = null;
		byte byFileS[] = null;
		byte byEnvFile[] = null;
		String strTestFiles = System.getProperty("fjca.testfiles", "d:\\testfiles\\guoshui\\");

		// ///////////////////////////////////////////////////////////////
		// READ CERT AND FILE
		// ///////////////////////////////////////////////////////////////
		try {
			long lFileLen = new File(strTestFiles + "base.cer")
					.length();
			// A missing file has length 0, so each read block prints the same message and exits
			// with status 0.
			if (lFileLen <= 0) {
				System.out.println("用户证书文件或数据文件错误");
				System.exit(0);
			}
			byCert = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(
					strTestFiles + "base.cer");
			input.read(byCert);
			input.close();
		} catch (Exception ex) {
			System.out.println("用户证书文件或数据文件错误");
			System.exit(0);
		}

		try {
			long lFileLen = new File(strTestFiles + "data.txt")
					.length();
			if (lFileLen <= 0) {
				System.out.println("用户证书文件或数据文件错误");
				System.exit(0);
			}
			byData = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(
					strTestFiles + "data.txt");
			input.read(byData);
			input.close();
		} catch (Exception ex) {
			System.out.println("用户证书文件或数据文件错误");
			System.exit(0);
		}

		try {
			long lFileLen = new File(strTestFiles + "data_sign.txt")
					.length();
			if (lFileLen <= 0) {
				System.out.println("用户证书文件或数据文件错误");
				System.exit(0);
			}
			bySign = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(
					strTestFiles + "data_sign.txt");
			input.read(bySign);
			input.close();
		} catch (Exception ex) {
			System.out.println("用户证书文件或数据文件错误");
			System.exit(0);
		}

		try {
			long lFileLen = new File(strTestFiles + "file_sign.txt")
					.length();
			if (lFileLen <= 0) {
				System.out.println("用户证书文件或数据文件错误");
				System.exit(0);
			}
			byFileS = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(
					strTestFiles + "file_sign.txt");
			input.read(byFileS);
			input.close();
		} catch (Exception ex) {
			System.out.println("用户证书文件或数据文件错误");
			System.exit(0);
		}

		try {
			long lFileLen = new File(strTestFiles + "data_enc.txt")
					.length();
			if (lFileLen <= 0) {
				System.out.println("用户证书文件或数据文件错误");
				System.exit(0);
			}
			byEnvFile = new byte[(int) lFileLen];
			FileInputStream input = new FileInputStream(
					strTestFiles + "data_enc.txt");
			input.read(byEnvFile);
			input.close();
		} catch (Exception ex) {
			System.out.println("用户证书文件或数据文件错误");
			System.exit(0);
		}
		// ///////////////////////////////////////////////////////////////
		// READ CERT AND FILE - END
		// ///////////////////////////////////////////////////////////////

		// TESTING
		nRet = 0;

		// The server address comes from the fjca.server property; error base 3000 keeps the
		// default code table.
		FJCAApps myFJCA = new FJCAApps(3000, System.getProperty("fjca.server", "192.168.1.32:7000"));

		nRet = 0;

		String strCert = new String(byCert);
		String strSubject = "";
		String strSubjectCN = "";
		String strSubjectO = "";
		String strSerial = "";

		String strData = new String(byData);
		String strSign = new String(bySign);
		String strFileS = new String(byFileS);
		String strQYCount = "";

		String strEnvData = "";
		String strDecData = "";
    String strEnvFile = new String(byEnvFile);
		String strDecFile = "";

		String strIssueDate = "";
		String strServerTime = "";
		String strHMDValidity = "";
		String strDecIssueDate = "";
		String strDecExpireDate = "";
		String strRandom = "";
		String strTime = "";
    String strStamp = "";
		java.util.Date dt = new java.util.Date();

		System.out.println(nCount + " times began at " + dt.toString());

		int i;
		for (i = 0; i < nCount; i++) {

			System.out.print("\r");
			System.out.print(i);

			byte[] byTestSubject = null;

			byTestSubject = myFJCA.GetSubject(strCert);
			if (byTestSubject == null) {
				System.out.println("ERROR: GetSubject " + i);
				System.out.println("getLastError = " + myFJCA.getLastError());
				System.exit(0);
			}
			strSubject = new String(byTestSubject);
			if (strSubject.length() == 0) {
				System.out.println("ERROR: GetSubject " + i);
				System.out.println("getLastError = " + myFJCA.getLastError());
				System.exit(0);
			}

      byTestSubject = myFJCA.GetSubjectCN(strCert);
      if (byTestSubject == null) {
        System.out.println("ERROR: GetSubjectCN " + i);
        System.out.println("getLastError = " + myFJCA.getLastError());
        System.exit(0);
      }
      strSubjectCN = new String(byTestSubject);
      if (strSubjectCN.length() == 0) {
        System.out.println("ERROR: GetSubjectCN " + i);
        System.out.println("getLastError = " + myFJCA.getLastError());
        System.exit(0);
      }
      
      byTestSubject = myFJCA.GetSubjectO(strCert);
      if (byTestSubject == null) {
        System.out.println("ERROR: GetSubjectO " + i);
        System.out.println("getLastError = " + myFJCA.getLastError());
        System.exit(0);
      }
      strSubjectO = new String(byTestSubject);
      if (strSubjectO.length() == 0) {
        System.out.println("ERROR: GetSubjectO " + i);
        System.out.println("getLastError = " + myFJCA.getLastError());
        System.exit(0);
      }

      strSerial = myFJCA.getSerialFromCert(strCert);
      if (strSerial.length() == 0) {
        System.out.println("ERROR: getSerialFromCert " + i);
        System.out.println("getLastError = " + myFJCA.getLastError());
        System.exit(0);
      }

      // The padded serial from getSerialFromCert is passed as the PID argument, with the signature
      // last.
      nRet = myFJCA.FJCA_VerifyDataWithCert(strData, strSerial, strCert, strSign);
			if (nRet != SUCCESS) {
				System.out.println("ERROR: FJCA_VerifyDataWithCert " + i);
				System.out.println("FJCA_VerifyDataWithCert return: " + nRet);
				System.exit(0);
			}

      nRet = myFJCA.FJCA_VerifyFileSign(strTestFiles + "file.txt", strSerial, strCert, strFileS);
      if (nRet != SUCCESS) {
        System.out.println("ERROR: FJCA_VerifyFileSign " + i);
        System.out.println("FJCA_VerifyFileSign return: " + nRet);
        System.exit(0);
      }

			// Encrypt
			strEnvData = myFJCA.FJCA_EncryptData(strData, strCert);
			// The envelope produced by FJCA_EncryptData is only checked for being non-empty.
			if (strEnvData.length() == 0) {
				System.out.println("ERROR: FJCA_EncryptData " + i);
				System.out.println("getLastError = " + myFJCA.getLastError());
				System.exit(0);
			}
			// Decrypt
			strDecData = myFJCA.FJCA_DecryptData(strEnvFile);
			// Decrypts the content of data_enc.txt rather than the envelope just produced, so
			// encryption and decryption are tested independently.
			if (strDecData.length() == 0) {
				System.out.println("ERROR: FJCA_DecryptData " + i);
				System.out.println("getLastError = " + myFJCA.getLastError());
				System.exit(0);
			}

			// file_enc.txt must use the colon envelope format parsed by FJCA_DecryptData_Bin.
			strDecFile = myFJCA.FJCA_DecryptFile(strTestFiles + "file_enc.txt");
			if (strDecFile.length() == 0) {
				System.out.println("ERROR: FJCA_DecryptFile " + i);
				System.out.println("getLastError = " + myFJCA.getLastError());
				System.exit(0);
			}

		}
		System.out.print("\r");

		java.util.Date dt2 = new java.util.Date();
		System.out.println(nCount + " times ended at " + dt2.toString());
		System.out.println("************************* results *************************");
		System.out.println("证书主题：" + strSubject);
		System.out.println("证书主题CN：" + strSubjectCN);
		System.out.println("证书主题O：" + strSubjectO);
		System.out.println("证书序列号：" + strSerial);

		System.out.println("FJCA_EncryptData return: " + strEnvData);
		System.out.println("length = " + strEnvData.length());
		System.out.println("FJCA_DecryptData return: " + strDecData);
		System.out.println("length = " + strDecData.length());
		try {
			// Prints the GBK byte length of the decrypted file text.
			System.out.println("FJCA_DecryptFile: length = " + strDecFile.getBytes("gbk").length);
		} catch (Exception ex) {
			System.out.println("文件解密结果错误");
			System.exit(0);
		}

		System.out.println("***********************************************************");
		System.out.println();

	}

	// +++++++++++++++++++++++++++++++++++++++++
	// 私有变量、函数等
	// +++++++++++++++++++++++++++++++++++++++++
	// Error
	private int nLastError = SUCCESS;

	// Debug
	private static boolean bDebug = false;

	// random
	private static Random random = new SecureRandom();

	/**
	 * Null until setServerURL or a constructor sets it; every server call reads it.
	 */
	private static String strServerURL;
	/**
	 * The empty default means CommunicateWithCAServer never tries a backup.
	 */
	private static String strBackupServerURL = "";

	// milliseconds
	final static int CONNECTTIMEOUT = 5000;
	/**
	 * CONNECTTIMEOUT bounds the connect and TIMEOUT bounds each blocking read, both in
	 * milliseconds. A gap longer than 30 seconds between reads aborts the exchange, and the
	 * partial reply is discarded.
	 */
	final static int TIMEOUT = 30000;
	/**
	 * Appended to every command, so "4," goes out as "4,,/,/".
	 */
	final static String WSTAIL = ",/,/";
	final static String WSHEADER = "fjca";

	// 00 3000: Special program
	// 01 3001: Memory Error.
	// 02 3002: Server Data Error
	// 03 3003: Server System Error
	// 04 3004: Communication Error
	// 05 3005: Function Parameter Error
	// 06 3006: User file Error
  // 07 3007: Invalid Certificate file / format Error
	// 11 3011: Certificate information signature Error
	// 12 3012: Certificate Validity expired.
  // 13 3013: Certificate In CRL List.
	// 14 3014: Certificate not in RL
  // 15 3015: Certificate not in DZB
  // 16 3016: Service expired.
	// 21 3021: Verify signature Error.
  // 22 3022: Certificate Information Error.
	// 23 3023: Encrypt data error.
  // 24 3024: Decrypt data error.
	// 25 3025: Sign data error.
	// 31 3031: Cannt connect with TSS
	// 32 3032: Sign data to TSTInfo error
	// 33 3033: Verify data timestamp error
	final static int SUCCESS = 0;

	/**
	 * Static fields initialise in textual order, so each ERR_* reads a base that is already 3000,
	 * giving the values in the table above until setErrorBase changes them.
	 */
	static int ERR_BASE = 3000;
	static int ERR_MEMORY = ERR_BASE + 1;
	static int ERR_DATA = ERR_BASE + 2;
	static int ERR_SYSTEM = ERR_BASE + 3;
	static int ERR_COMMUNICATION = ERR_BASE + 4;
	static int ERR_PARAMETER = ERR_BASE + 5;
	static int ERR_USERFILE = ERR_BASE + 6;
	static int ERR_CERT = ERR_BASE + 7;
	static int ERR_CERTSIGN = ERR_BASE + 11;
	static int ERR_CERTEXPIRED = ERR_BASE + 12;
	static int ERR_CERTINCRL = ERR_BASE + 13;
	static int ERR_CERTNOTINRL = ERR_BASE + 14;
	static int ERR_CERTNOTINDZB = ERR_BASE + 15;
  static int ERR_SERVICEEXPIRED = ERR_BASE + 16;
	static int ERR_VERIFYSIGN = ERR_BASE + 21;
  static int ERR_CERTCHANGED = ERR_BASE + 22;
	static int ERR_ENCRYPT = ERR_BASE + 23;
  static int ERR_DECRYPT = ERR_BASE + 24;
	static int ERR_SIGN = ERR_BASE + 25;
	static int ERR_TSS = ERR_BASE + 31;
	static int ERR_SIGNTS = ERR_BASE + 32;
	static int ERR_VERIFYTS = ERR_BASE + 33;

	// Functions
	private String getSubjectItemValue(String strCert, String strItem) {

		// A null item is rejected like an empty certificate; an empty item is allowed and selects
		// the whole DN.
		if ((strCert == null) || (strCert.length() == 0)
				|| (strItem == null)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder
					.decodeBuffer(strCert.replaceAll("-----.*-----", ""));
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return "";
		}

		// For a DN string such as "CN=abc, O=xyz, C=CN", item "O" finds "O=" and reads up to the
		// next comma, giving "xyz". Item "CN" matches at the start, giving "abc". A last field
		// with no comma after it runs to the end.
		String strSubject = x509.getSubjectDN().toString();

		if (strItem.length() == 0)
			return strSubject;

		String strTemp = new String();
		int nIndex1 = strSubject.indexOf(strItem + "=");
		if (nIndex1 >= 0) {
			int nIndex2 = strSubject.indexOf(",", nIndex1);
			if (nIndex2 >= 0) {
				strTemp = strSubject.substring(nIndex1 + strItem.length() + 1,
						nIndex2);
			} else {
				strTemp = strSubject.substring(nIndex1 + strItem.length() + 1);
			}
		} else {
			// An item missing from the DN is reported as ERR_CERT with "".
			nLastError = ERR_CERT;
			return "";
		}

		return strTemp;
	}

	// Communicate with servers
	private String MyCommunicateWithCAServer(String strCmd, boolean bBackup) {
		String strRet = "";

		// The backup address is used only when bBackup is true; both addresses use the "host:port"
		// form.
		String strMyServerURL = strServerURL;
		if (bBackup) {
			strMyServerURL = strBackupServerURL;
		}
		int nIndex = strMyServerURL.indexOf(":");
		// A colon at index 0 (no host), a missing colon, or a colon as the last character (no
		// port) returns "" without opening a socket.
		if (nIndex <= 0 || nIndex == strMyServerURL.length() - 1) {
			return "";
		}
		String strTempAddr = strMyServerURL.substring(0, nIndex);
		String strTempPort = strMyServerURL.substring(nIndex + 1);
		String strTailCmd = strCmd + WSTAIL;

		// Makes one attempt per call; repeated attempts are made by CommunicateWithCAServer.
		for (int tryCnt = 0; tryCnt < 1; tryCnt++) {
			Socket socket = null;

			DataInputStream dis;
			DataOutputStream dos;
			dis = null;
			dos = null;

			StringBuffer strbRet = new StringBuffer("");

			try {
				socket = new Socket();
				// The port is parsed here inside the try, so a non-numeric port throws and ends as
				// an empty reply.
				socket.connect(new InetSocketAddress(strTempAddr,
						Integer.parseInt(strTempPort)), CONNECTTIMEOUT);
				socket.setSoTimeout(TIMEOUT);
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());
				// writing
				byte bySend[] = strTailCmd.getBytes("gbk");
				dos.write(bySend, 0, bySend.length);
				// reading
				int nBufSize = bySend.length + 2 * 1024;
				byte byReceive[] = new byte[nBufSize];
				int nLen;
				while ((nLen = dis.read(byReceive, 0, nBufSize)) != -1) {
					strbRet.append(new String(byReceive, 0, nLen, "gbk"));
				}

			} catch (Exception e) {
				// Any exception, including a read timeout, clears what was read, so callers see ""
				// and report ERR_COMMUNICATION.
				strbRet.setLength(0);
			} finally {
				try {
					if (dis != null)
						dis.close();
					if (dos != null)
						dos.close();
					if (socket != null)
						socket.close();
				} catch (Exception e) {
					// A failure while closing the streams also discards the reply.
					strbRet.setLength(0);
				}
			}

			strRet = strbRet.toString();
			strbRet = null;

			// getting strRet. done.
			if (strRet.length() > 0) {
				break;
			}
		}

		return strRet;
	}

	/**
	 * Makes up to two rounds, each trying the primary and then the backup if one is configured, so
	 * at most four connections. It stops at the first non-empty reply, even one that reports an
	 * error.
	 */
	private String CommunicateWithCAServer(String strCmd) {
		String strRet = "";
		int i;
		for (i = 0; i < 2; i++) {
			strRet = MyCommunicateWithCAServer(strCmd, false);
			if (strRet.length() > 0) {
				break;
			}

			if (strBackupServerURL.length() > 0) {
				strRet = MyCommunicateWithCAServer(strCmd, true);
				if (strRet.length() > 0) {
					break;
				}
			}
		}

		return strRet;
	}

	private boolean isMyServerRunning(boolean bBackup) {

		// The probe leaves nLastError at SUCCESS whatever the outcome.
		nLastError = SUCCESS;

		boolean bLive = false;

		String strCmd = "4,";

		String strRet = MyCommunicateWithCAServer(strCmd, bBackup);

		// Prefixes 0, 1 and 2 show the server answered command 4; any other reply, including an
		// empty one, counts as not running.
		if (strRet.startsWith("0,") || strRet.startsWith("1,")
				|| strRet.startsWith("2,")) {
			bLive = true;
		}

		return bLive;
	}

	// 生成16字节随机数
	private byte[] GenRandom() {

		// Returns 16 fresh bytes from the shared SecureRandom, used as a 128-bit Blowfish key by
		// the envelope methods.
		nLastError = SUCCESS;

		byte byRand[] = new byte[16];
		random.nextBytes(byRand);

		return byRand;
	}

	private String WSSign(byte[] byData) {
		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		// SHA-1
		String strHash = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			// A 20-byte SHA-1 digest is Base64 encoded into 28 characters; line breaks are then
			// removed.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(byData);
			byte[] byHash = md.digest();
			strHash = encoder.encodeBuffer(byHash);
			strHash = strHash.replaceAll("\r", "").replaceAll("\n", "");
		} catch (Exception ex) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("11,");
		// Command 11 carries only the hash. The success payload is the signature text returned
		// unchanged, and prefix 3 maps to ERR_SIGN.
		strbCmd.append(strHash);

		String strRet = CommunicateWithCAServer(strbCmd.toString());

		String strEncData = "";
		if (strRet.startsWith("0,")) {
			strEncData = strRet.substring(2);
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_SIGN;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strEncData;
	}

	private int WSVerifySign(byte[] byData, String strSign, String strCert) {

		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strSign == null) || (strSign.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		nLastError = SUCCESS;

		// Hash
		String strHash = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(byData);
			byte[] byHash = md.digest();
			strHash = encoder.encodeBuffer(byHash);
			strHash = strHash.replaceAll("\r", "").replaceAll("\n", "");
		} catch (Exception ex) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return nLastError;
		}

		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("12,");
		// Command 12 fields, in order: signature, certificate, hash. Command 7 instead begins with
		// a PID.
		strbCmd.append(strSign);
		strbCmd.append(",");
		strbCmd.append(strCert1);
		strbCmd.append(",");
		strbCmd.append(strHash);

		String strRet = CommunicateWithCAServer(strbCmd.toString());

		// 验签结果
		if (strRet.startsWith("0,")) {
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_VERIFYSIGN;
		} else {
			// Prefix 5 has no branch here and ends as ERR_COMMUNICATION, whereas the callers of
			// commands 5 and 7 read it as ERR_CERTCHANGED.
			nLastError = ERR_COMMUNICATION;
		}

		return nLastError;
	}

	private String WSEncrypt(byte[] byData, String strCert) {

		if ((byData == null) || (byData.length == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		if ((strCert == null) || (strCert.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		// Data base64 encode
		String strData = "";
		BASE64Encoder encoder = new BASE64Encoder();
		// The data travels as single-line Base64; a 16-byte key becomes 24 characters.
		strData = encoder.encodeBuffer(byData);
		strData = strData.replaceAll("\r", "").replaceAll("\n", "");

		// 证书
		// 去掉头尾之后走本地Base64解码
		String strCert1 = strCert.replaceAll("-----.*-----", "");
		X509Certificate x509 = null;
		byte[] citdata = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			// A malformed certificate fails here with ERR_CERT before any server traffic.
			citdata = decoder.decodeBuffer(strCert1);
			ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			x509 = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
		} catch (Exception ex) {
			nLastError = ERR_CERT;
			return "";
		}

		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("15,");
		// Command 15 sends the Base64 data, then the stripped certificate; the encrypted result is
		// returned as server text.
		strbCmd.append(strData);
		strbCmd.append(",");
		strbCmd.append(strCert1);
		String strRet = CommunicateWithCAServer(strbCmd.toString());

		// 加密结果
		String strEncData = "";
		if (strRet.startsWith("0,")) {
			strEncData = strRet.substring(2);
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_ENCRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return strEncData;
	}

	private byte[] WSDecrypt(String strEnvData) {

		if ((strEnvData == null) || (strEnvData.length() == 0)) {
			nLastError = ERR_PARAMETER;
			return null;
		}

		nLastError = SUCCESS;

		// 与服务器交互
		StringBuffer strbCmd = new StringBuffer("6,");
		// Command 6 sends the encrypted text as given.
		strbCmd.append(strEnvData);

		String strRet = CommunicateWithCAServer(strbCmd.toString());

		// 解密数据
		byte byData[] = null;
		BASE64Decoder decoder = new BASE64Decoder();
		if (strRet.startsWith("0,")) {
			try {
				// The success payload is Base64 and is decoded to bytes. Every failure returns
				// null, which callers test together with an empty array.
				byData = decoder.decodeBuffer(strRet.substring(2));
			} catch (Exception ex) {
				nLastError = ERR_DECRYPT;
				return null;
			}
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_DECRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}

		return byData;
	}
	
  public String getPublicKey() {
    nLastError = SUCCESS;

    // Command 14 takes no arguments; only a "0," reply counts, and its payload is returned
    // unchanged.
    String strCmd = "14,";

    String strRet = CommunicateWithCAServer(strCmd);

    String strPublicKey = "";
    if (strRet.startsWith("0,")) {
      strPublicKey = strRet.substring(2);
    } else {
      nLastError = ERR_COMMUNICATION;
    }

    return strPublicKey;
  }
  
  public String getQYNsrsbh(String strCert) {

    if ((strCert == null) || (strCert.length() == 0)) {
      nLastError = ERR_PARAMETER;
      return "";
    }

    nLastError = SUCCESS;

    // 证书
    // 去掉头尾之后走本地Base64解码
    String strCert1 = strCert.replaceAll("-----.*-----", "");
    // A malformed certificate fails here with ERR_CERT before any other work.
    X509Certificate x509 = null;
    byte[] citdata = null;
    BASE64Decoder decoder = new BASE64Decoder();
    try {
      citdata = decoder.decodeBuffer(strCert1);
      ByteArrayInputStream bis = new ByteArrayInputStream(citdata);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      x509 = (X509Certificate) cf.generateCertificate(bis);
      bis.close();
    } catch (Exception ex) {
      nLastError = ERR_CERT;
      return "";
    }

    // 证书有效期截止日期
    String strValidity = getNotAfterFromCert(strCert);

    // getNotAfterFromCert parses the certificate again and resets nLastError, so an empty result
    // here means that second parse failed.
    if (strValidity == null || strValidity.length() == 0) {
      nLastError = ERR_CERT;
      return "";
    }
    
    // 与服务器交互
    StringBuffer strbCmd = new StringBuffer("13,");
    // Command 13 sends only the stripped certificate. Replies map as in three-argument
    // FJCA_VerifyQY, and success returns "<notAfter>,<server text>" with dashes turned into
    // slashes.
    strbCmd.append(strCert1);

    String strRet = CommunicateWithCAServer(strbCmd.toString());

    String strVerifyQY = "";
    if (strRet.startsWith("0,")) {
      StringBuffer strb = new StringBuffer(strValidity);
      strb.append(",");
      strb.append(strRet.substring(2).replaceAll("-", "/"));
      strVerifyQY = strb.toString();
    } else if (strRet.startsWith("1,")) {
      nLastError = ERR_MEMORY;
    } else if (strRet.startsWith("2,")) {
      nLastError = ERR_CERTEXPIRED;
    } else if (strRet.startsWith("3,")) {
      nLastError = ERR_CERTSIGN;
    } else if (strRet.startsWith("4,")) {
      nLastError = ERR_SYSTEM;
    } else if (strRet.startsWith("5,")) {
      nLastError = ERR_CERTINCRL;
    } else if (strRet.startsWith("6,")) {
      nLastError = ERR_CERTNOTINRL;
    } else if (strRet.startsWith("7,")) {
      nLastError = ERR_CERTNOTINDZB;
    } else if (strRet.startsWith("9,")) {
      nLastError = ERR_SERVICEEXPIRED;
    } else {
      nLastError = ERR_COMMUNICATION;
    }

    return strVerifyQY;
    
  }
  
}
