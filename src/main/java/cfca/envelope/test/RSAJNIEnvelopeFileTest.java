/*
 * Opens sessions for JNISOFT_LIB and JSOFT_LIB, loads a certificate and private key from one PFX
 * file, then envelopes a source file to that certificate with RC4 and opens the result into a
 * plaintext file, both steps on the JNISOFT_LIB session, printing the elapsed milliseconds.
 */
package cfca.envelope.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;

public class RSAJNIEnvelopeFileTest {

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize("JNISOFT_LIB", null);
        Session jni_session = JCrypto.getInstance().openSession("JNISOFT_LIB");
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        JCrypto.getInstance().openSession("JSOFT_LIB");
        String pfxPath = "C:/Users/tester/Desktop/test2048_1.pfx";
        String pfxPWD = "1";
        X509Cert cert = CertUtil.getCertFromPfx(pfxPath, pfxPWD);
        // Certificate and key come from the same PFX, so the key matches the envelope's only
        // receiver; the certificate is also passed when opening.
        PrivateKey key = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);

        // A one-element array, so the envelope is addressed to a single receiver.
        X509Cert[] receiverCerts = new X509Cert[1];
        receiverCerts[0] = cert;

        String mechanism = "RC4";
        String sourceFilePath = "C:/Users/tester/Desktop/JNI_Symm/hello.txt";
        String encryptFilePath = "C:/Users/tester/Desktop/JNI_Symm/hello.txt_encrypt";
        String plainTextFilePath = "C:/Users/tester/Desktop/JNI_Symm/hello_plaintext.txt";
        long start = System.currentTimeMillis();
        // The loop runs once, so the printed time covers one envelope-and-open round trip; raising
        // the bound repeats it and sums the time.
        for (int i = 0; i < 1; i++) {
            EnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, mechanism, receiverCerts, jni_session);
            EnvelopeUtil.openEnvelopedFile(encryptFilePath, plainTextFilePath, key, cert, jni_session);
        }
        long end = System.currentTimeMillis();
        System.out.println("jni--jni:" + (end - start));

    }

}
