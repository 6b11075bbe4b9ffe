/*
 * Times one envelope-and-open round trip of 6 random bytes with SM4/CBC/PKCS7Padding to a
 * certificate from an .SM2 file, opened with the matching key. An untimed JNISOFT_LIB round trip
 * comes first. Then both steps run on JSOFT_LIB ("soft--soft") and both on JNISOFT_LIB
 * ("jni--jni"). Last come the two cross-session pairings, which print only labels. Unlike the RSA
 * test, no loops are used.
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

public class SM2JNIEnvelopeTest {

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize("JNISOFT_LIB", null);
        Session jni_session = JCrypto.getInstance().openSession("JNISOFT_LIB");
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session soft_session = JCrypto.getInstance().openSession("JSOFT_LIB");
        X509Cert cert = CertUtil.getCertFromSM2("./TestData/sm2pfx.SM2");
        PrivateKey key = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1");


        X509Cert[] receiverCerts = new X509Cert[1];
        receiverCerts[0] = cert;

        // 6 bytes fit in one 16-byte SM4 block: PKCS7 padding adds ten bytes, each of value 10, so
        // the content encrypts to a single block.
        byte[] testData = new byte[6];
        new Random().nextBytes(testData);
        String mechanism = "SM4/CBC/PKCS7Padding";
        // Not reported: start and end are reassigned before the first print, so this JNISOFT_LIB
        // pass runs ahead of the timed ones.
        long start = System.currentTimeMillis();
        byte[] encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, jni_session);
        byte[] plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, jni_session);
        long end = System.currentTimeMillis();
        start = System.currentTimeMillis();
        encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, soft_session);
        plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, soft_session);
        end = System.currentTimeMillis();
        System.out.println("soft--soft:" + (end - start));
        start = System.currentTimeMillis();
        encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, jni_session);
        plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, jni_session);
        end = System.currentTimeMillis();
        System.out.println("jni--jni:" + (end - start));

        // Envelopes on one session and opens on the other; reaching each label means that
        // pairing's open returned without an exception.
        encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, jni_session);
        plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, soft_session);
        System.out.println("jni--soft:");
        encryptData = EnvelopeUtil.envelopeMessage(testData, mechanism, receiverCerts, soft_session);
        plaintext = EnvelopeUtil.openEvelopedMessage(encryptData, key, cert, jni_session);
        System.out.println("soft--jni:");
    }

}
