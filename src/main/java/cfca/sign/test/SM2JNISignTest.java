/*
 * Runs the same sign/verify cross-check for SM3withSM2, using a certificate and private key read
 * from an SM2 file. Attached signatures over "hello" are made and checked in the software and JNI
 * sessions. The soft--soft run and two jni--jni runs are timed, covering signing plus verifying in
 * milliseconds. After them, jni--soft and soft--jni print only the verify result.
 */
package cfca.sign.test;

import cfca.util.CertUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;

public class SM2JNISignTest {

	public static void main(String[] args) throws Exception {

		JCrypto.getInstance().initialize("JNISOFT_LIB", null);

		Session jni_session = JCrypto.getInstance().openSession("JNISOFT_LIB");

		JCrypto.getInstance().initialize("JSOFT_LIB", null);

		Session soft_session = JCrypto.getInstance().openSession("JSOFT_LIB");

		String pfxPath = "./TestData/sm2pfx.SM2";
		String pfxPWD = "1";

		// The certificate is read without the password; only the private key needs pfxPWD.
		X509Cert cert = CertUtil.getCertFromSM2(pfxPath);
		PrivateKey key = KeyUtil.getPrivateKeyFromSM2(pfxPath, pfxPWD);

		X509Cert[] receiverCerts = new X509Cert[1];
		receiverCerts[0] = cert;

		SignatureUtil2 util = new SignatureUtil2();

		byte[] sourceData = "hello".getBytes();
		String signAlg = "SM3withSM2";

		long start = System.currentTimeMillis();

		byte[] signData = util.p7SignMessageAttach(signAlg, sourceData, key, cert, soft_session);

		boolean ret = util.p7VerifyMessageAttach(signData, soft_session);

		long end = System.currentTimeMillis();

		System.out.println("soft--soft:" + (end - start) + "  " + ret);

		// jni--jni

		start = System.currentTimeMillis();

		signData = util.p7SignMessageAttach(signAlg, sourceData, key, cert, jni_session);

		ret = util.p7VerifyMessageAttach(signData, jni_session);

		end = System.currentTimeMillis();

		System.out.println("jni--jni:" + (end - start) + "  " + ret);

		// jni--jni

		start = System.currentTimeMillis();

		signData = util.p7SignMessageAttach(signAlg, sourceData, key, cert, jni_session);

		ret = util.p7VerifyMessageAttach(signData, jni_session);

		end = System.currentTimeMillis();

		System.out.println("jni--jni:" + (end - start) + "  " + ret);

		// jni--soft
		signData = util.p7SignMessageAttach(signAlg, sourceData, key, cert, jni_session);

		ret = util.p7VerifyMessageAttach(signData, soft_session);

		System.out.println("jni--soft:" + ret);

		// soft--jni
		signData = util.p7SignMessageAttach(signAlg, sourceData, key, cert, soft_session);

		ret = util.p7VerifyMessageAttach(signData, jni_session);

		System.out.println("soft--jni:" + ret);

	}
}
