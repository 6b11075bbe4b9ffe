/*
 * Loads a certificate and a private key (password "1") from one .SM2 file, then envelopes a source
 * file to that certificate with SM4/CBC/PKCS7Padding and opens it into a plaintext file through
 * the JNISOFT_LIB session. One untimed round trip runs first, then a timed loop repeats it and
 * prints the elapsed milliseconds.
 */
package cfca.envelope.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;

public class SM2JNIEnvelopeFileTest {

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize("JNISOFT_LIB", null);
        Session jni_session = JCrypto.getInstance().openSession("JNISOFT_LIB");
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        JCrypto.getInstance().openSession("JSOFT_LIB");
        // Only the key read below takes the password; the certificate is read from the path alone.
        X509Cert cert = CertUtil.getCertFromSM2("./TestData/sm2pfx.SM2");
        PrivateKey key = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1");


        X509Cert[] receiverCerts = new X509Cert[1];
        receiverCerts[0] = cert;

        // Cipher, mode and padding are named in one string, unlike the bare "RC4" the RSA envelope
        // tests pass.
        String mechanism = "SM4/CBC/PKCS7Padding";
        String sourceFilePath = "C:/Users/tester/Desktop/JNI_Symm/hello.txt";
        String encryptFilePath = "C:/Users/tester/Desktop/JNI_Symm/hello.txt_sm2_encrypt";
        String plainTextFilePath = "C:/Users/tester/Desktop/JNI_Symm/hello_sm2_plaintext.txt";
        // Writes the same encrypted and plaintext paths that the timed loop writes again, so these
        // files are replaced and this pass's time is not counted.
        EnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, mechanism, receiverCerts, jni_session);
        EnvelopeUtil.openEnvelopedFile(encryptFilePath, plainTextFilePath, key, cert, jni_session);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 1; i++) {
            EnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, mechanism, receiverCerts, jni_session);
            EnvelopeUtil.openEnvelopedFile(encryptFilePath, plainTextFilePath, key, cert, jni_session);
        }
        long end = System.currentTimeMillis();
        System.out.println("jni--jni:" + (end - start));
    }

}
