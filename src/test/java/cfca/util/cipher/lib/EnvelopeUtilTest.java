/*
 * Round-trips data through EnvelopeUtil, sealing it in one software session and opening it in the
 * other. This covers RSA and SM2 receivers, byte arrays and files. RSASymmetricCryptoUtil and
 * SM2SymmetricCryptoUtil are run with sessions placed into JCrypto's private htable by reflection
 * and removed in finally. A further test expects 850002 when that table holds none. A wrong
 * receiver and an unsupported algorithm must each throw PKIException.
 */
package cfca.util.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cfca.internal.tool.Mechanism_Inside;
import cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKIException;
import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.KeyUtil;
import cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvelopeUtilTest {
    private static final String SM2_FILE = "TestData/sm2pfx.SM2";
    private static final String PFX = "TestData/test.pfx";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets fresh sessions and
     * its own 1000 random bytes.
     */
    private final Session soft = new BCSoftLib();
    private final Session jni = new JNISoftLib();
    private final byte[] data = new byte[1000];

    public EnvelopeUtilTest() {
        new Random().nextBytes(data);
    }

    /**
     * 在一个会话中制作、在另一个会话中打开
     */
    private void assertOpens(String alg, X509Cert cert, PrivateKey key) throws Exception {
        // The data is sealed by the BC session and opened by the JNI session; the second assertion
        // reverses this, so each session must read what the other writes.
        assertArrayEquals(data, EnvelopeUtil.openEvelopedMessage(
                EnvelopeUtil.envelopeMessage(data, alg, new X509Cert[] {cert}, soft), key, cert, jni));
        assertArrayEquals(data, EnvelopeUtil.openEvelopedMessage(
                EnvelopeUtil.envelopeMessage(data, alg, new X509Cert[] {cert}, jni), key, cert, soft));
    }

    @Test
    public void rsaEnvelopeOpensAcrossSessions() throws Exception {
        // config/tps.properties must exist under the working directory, otherwise the test stops
        // with FileNotFoundException before any envelope is made.
        Properties tps = new Properties();
        FileInputStream in = new FileInputStream("config/tps.properties");
        tps.load(in);
        in.close();
        X509Cert cert = CertUtil.getCertFromPfx(PFX, "1");
        PrivateKey key = KeyUtil.getPrivateKeyFromPFX(PFX, "1");
        assertOpens("RC4", cert, key);
        assertOpens("DESede/CBC/PKCS7Padding", cert, key);
        // The third algorithm is whatever SymmetricAlg the config names, so this test also checks
        // that configured value.
        assertOpens(tps.getProperty("SymmetricAlg"), cert, key);
    }

    @Test
    public void sm2EnvelopeOpensAcrossSessions() throws Exception {
        assertOpens("SM4/CBC/PKCS7Padding", CertUtil.getCertFromSM2(SM2_FILE),
                KeyUtil.getPrivateKeyFromSM2(SM2_FILE, "1"));
    }

    @Test
    public void envelopedFileOpensToSource() throws Exception {
        // The source file holds the same random bytes as the message tests.
        File src = folder.newFile("hello.txt");
        Files.write(src.toPath(), data);
        X509Cert[] certs = {CertUtil.getCertFromPfx(PFX, "1"), CertUtil.getCertFromSM2(SM2_FILE)};
        PrivateKey[] keys = {KeyUtil.getPrivateKeyFromPFX(PFX, "1"), KeyUtil.getPrivateKeyFromSM2(SM2_FILE, "1")};
        for (int i = 0; i < certs.length; i++) {
            // The output files are not created beforehand; envelopeFile and openEnvelopedFile must
            // create them.
            File enc = new File(folder.getRoot(), "enc" + i);
            File plain = new File(folder.getRoot(), "plain" + i);
            // Both receivers, RSA and SM2, use SM4 through the JNI session, so file envelopes are
            // tested for both key types with one symmetric cipher.
            EnvelopeUtil.envelopeFile(src.getPath(), enc.getPath(), "SM4/CBC/PKCS7Padding",
                    new X509Cert[] {certs[i]}, jni);
            EnvelopeUtil.openEnvelopedFile(enc.getPath(), plain.getPath(), keys[i], certs[i], jni);
            assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<Object, Object> sessions() throws Exception {
        // 测试中绕过JCrypto.initialize（需license），直接放入会话
        Field field = JCrypto.class.getDeclaredField("htable");
        field.setAccessible(true);
        // JCrypto is a singleton shared by every test in the JVM, so whatever is put into this
        // table stays there until it is removed.
        return (Hashtable<Object, Object>) field.get(JCrypto.getInstance());
    }

    @Test
    public void symmetricUtilsRoundTripAndAgree() throws Exception {
        Hashtable<Object, Object> sessions = sessions();
        // Both sessions are registered under the names the utilities look up. The finally block
        // removes them so that jniPathWithoutInitFails still sees an empty table, whatever order
        // the tests run in.
        sessions.put(JCrypto.JSOFT_LIB, soft);
        sessions.put(JCrypto.JNI_LIB, jni);
        try {
            Mechanism_Inside rc4 = new Mechanism_Inside("RC4");
            byte[] rc4Key = RSASymmetricCryptoUtil.generateSecretKey("RC4");
            // The second flag selects the direction: true encrypts and false decrypts. The first
            // flag selects between two paths that must give identical RC4 ciphertext.
            // cryptoUtil(true, ...) is the form that fails with 850002 below when no session is
            // registered.
            byte[] rc4Cipher = RSASymmetricCryptoUtil.cryptoUtil(false, true, rc4Key, data, rc4);
            assertArrayEquals(rc4Cipher, RSASymmetricCryptoUtil.cryptoUtil(true, true, rc4Key, data, rc4));
            assertArrayEquals(data, RSASymmetricCryptoUtil.cryptoUtil(true, false, rc4Key, rc4Cipher, rc4));

            // A random IV goes into a CBCParam carried by one Mechanism_Inside. All three SM4
            // calls share it, so their ciphertexts can be compared and decryption uses the same
            // IV.
            CBCParam param = new CBCParam();
            param.setIv(SM2SymmetricCryptoUtil.generateIV());
            Mechanism_Inside sm4 = new Mechanism_Inside("SM4/CBC/PKCS7Padding", param);
            byte[] sm4Key = SM2SymmetricCryptoUtil.generateSecretKey();
            byte[] sm4Cipher = SM2SymmetricCryptoUtil.cryptoUtil(false, true, sm4Key, data, sm4);
            assertArrayEquals(sm4Cipher, SM2SymmetricCryptoUtil.cryptoUtil(true, true, sm4Key, data, sm4));
            assertArrayEquals(data, SM2SymmetricCryptoUtil.cryptoUtil(false, false, sm4Key, sm4Cipher, sm4));
        } finally {
            sessions.remove(JCrypto.JSOFT_LIB);
            sessions.remove(JCrypto.JNI_LIB);
        }
    }

    /**
     * No sessions are registered here, and no CBCParam is supplied; the call must fail with
     * 850002.
     */
    @Test
    public void jniPathWithoutInitFails() throws Exception {
        try {
            SM2SymmetricCryptoUtil.cryptoUtil(true, true, SM2SymmetricCryptoUtil.generateSecretKey(), data,
                    new Mechanism_Inside("SM4/CBC/PKCS7Padding"));
            fail();
        } catch (PKIException ex) {
            assertEquals("850002", ex.getErrCode());
        }
    }

    /**
     * The data is sealed to the RSA certificate and opened with the SM2 key and certificate, which
     * must end in PKIException.
     */
    @Test(expected = PKIException.class)
    public void openWithOtherReceiverFails() throws Exception {
        byte[] env = EnvelopeUtil.envelopeMessage(data, "RC4",
                new X509Cert[] {CertUtil.getCertFromPfx(PFX, "1")}, soft);
        EnvelopeUtil.openEvelopedMessage(env, KeyUtil.getPrivateKeyFromSM2(SM2_FILE, "1"),
                CertUtil.getCertFromSM2(SM2_FILE), soft);
    }

    /**
     * AES is not among the accepted names; envelopeMessage must throw rather than fall back to
     * another cipher.
     */
    @Test(expected = PKIException.class)
    public void unknownAlgorithmFails() throws Exception {
        EnvelopeUtil.envelopeMessage(data, "AES/CBC/PKCS7Padding",
                new X509Cert[] {CertUtil.getCertFromPfx(PFX, "1")}, soft);
    }
}
