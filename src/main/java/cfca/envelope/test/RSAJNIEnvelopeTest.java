/*
 * Times enveloping of random data with RC4 to a certificate loaded from a PFX, and opening it with
 * the matching key, under the JNISOFT_LIB and JSOFT_LIB sessions. An untimed round trip on
 * JNISOFT_LIB runs first. Then one round trip with both steps on JSOFT_LIB is timed and printed as
 * "soft--soft", and one with both on JNISOFT_LIB as "jni--jni". Last, it envelopes with one
 * session and opens with the other in each direction, printing only labels.
 */
package cfca.envelope.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;
import java.util.Random;

public class RSAJNIEnvelopeTest {

	public static void main(String[] args) throws Exception {
		JCrypto.getInstance().initialize("JNISOFT_LIB", null);
		Session jni_session = JCrypto.getInstance().openSession("JNISOFT_LIB");
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session soft_session = JCrypto.getInstance().openSession("JSOFT_LIB");
		String pfxPath = "C:/Users/tester/Desktop/test2048_1.pfx";
		String pfxPWD = "1";
		X509Cert cert = CertUtil.getCertFromPfx(pfxPath, pfxPWD);
		PrivateKey key = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);

		X509Cert[] receiverCerts = new X509Cert[1];
		receiverCerts[0] = cert;

		// 2 * 1024 * 1024 = 2,097,152 bytes, filled with fresh random content on each run.
		byte[] testData = new byte[2 * 1024 * 1024];
		new Random().nextBytes(testData);
		String mechanism = "RC4";
		long start = System.currentTimeMillis();
		// Not reported: start and end are reset below before anything is printed, so this pass
		// only runs the JNISOFT_LIB path once ahead of the timed loops.
		byte[] encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, jni_session);
		byte[] plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, jni_session);
		long end = System.currentTimeMillis();
		start = System.currentTimeMillis();
		for (int i = 0; i < 1; i++) {
			encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, soft_session);
			plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, soft_session);
		}
		end = System.currentTimeMillis();
		System.out.println("soft--soft:" + (end - start));
		start = System.currentTimeMillis();
		for (int i = 0; i < 1; i++) {
			encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, jni_session);
			plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, jni_session);
		}
		end = System.currentTimeMillis();
		System.out.println("jni--jni:" + (end - start));

		// Envelopes with one session and opens with the other; each label prints only if the open
		// before it returned without an exception.
		encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, jni_session);
		plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, soft_session);
		System.out.println("jni--soft:");
		encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, soft_session);
		plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, jni_session);
		System.out.println("soft--jni:");

	}

}
