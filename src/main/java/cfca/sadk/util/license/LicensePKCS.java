/*
 * Reads a license text made of three parts separated by "**": property text, a Base64
 * DES-encrypted X.509 certificate, and a Base64 signature. It decrypts the certificate with a key
 * from getKey and checks the signature over the property text with that certificate. Only if the
 * check passes does it load the property text into the caller's Properties.
 */
package cfca.sadk.util.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class LicensePKCS {
	private static String strDefaultKey = "license";
	private static final String SPLITSTRING = "**";

	/**
	 * Parse License
	 * 
	 * @param prop
	 * @param in
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws CertificateException
	 * @throws SignatureException
	 */
	public static void loadLicenseFromInputStream(Properties prop, InputStream in) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, CertificateException, SignatureException {
		// 从InputStream中获取License
		byte[] fileData = new byte[in.available()];
		// The buffer is sized by available() and filled by a single read call, so bytes beyond
		// what these calls report are not read.
		in.read(fileData);

		String license = new String(fileData);

		// Parts are found from the end: last2 is the final "**" and last1 the one before it, so
		// the property text may itself contain "**". For "info**X**Y" this gives licenseInfo
		// "info", cert part "X" and signature "Y". With fewer than two separators an index is -1
		// and substring throws.
		int len = SPLITSTRING.length(), last2 = license.lastIndexOf(SPLITSTRING);
		int last1 = license.substring(0, last2).lastIndexOf(SPLITSTRING);

		String licenseInfo = license.substring(0, last1);
		String encodedEncryptedCertData = license.substring(last1 + len, last2);
		String encodedSignedData = license.substring(last2 + len);

		// The MIME decoder skips line breaks and other non-alphabet characters, so wrapped Base64
		// is accepted.
		byte[] signedData = java.util.Base64.getMimeDecoder().decode(encodedSignedData);
		byte[] decodedEncryptedCertData = java.util.Base64.getMimeDecoder().decode(encodedEncryptedCertData);

		// Decrypt encoded cert
		// 生成解密Key
		Key seKey = getKey(strDefaultKey.getBytes());

		// 生成Cipher
		Cipher cipher = Cipher.getInstance("DES");

		// 初始化Cipher
		cipher.init(Cipher.DECRYPT_MODE, seKey);

		// 解密证书
		byte[] decodedDecryptedData = cipher.doFinal(decodedEncryptedCertData);

		// Generate X509Certificate
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodedDecryptedData));

		// 用证书验证License签名
		Signature signature = Signature.getInstance(cert.getSigAlgName());

		// 初始化校验签名
		signature.initVerify(cert);

		// The signed bytes are the property text in the platform default charset, the same
		// conversion used to build the string.
		signature.update(licenseInfo.getBytes());

		// 验证签名
		if (signature.verify(signedData)) {
			// License Verified
			prop.load(new ByteArrayInputStream(licenseInfo.getBytes()));
		}

	}

	/**
	 * Copies at most 8 input bytes into a zero-filled 8-byte DES key; longer input is cut.
	 * "license" is 7 bytes, so the last key byte stays 0.
	 */
	private static Key getKey(byte[] arrBTmp) {
		byte[] arrB = new byte[8];
		for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
			arrB[i] = arrBTmp[i];
		}
		Key key = new SecretKeySpec(arrB, "DES");
		return key;
	}
}
