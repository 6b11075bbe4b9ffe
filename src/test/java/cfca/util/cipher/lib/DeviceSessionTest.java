/*
 * Tests the library's device layer against fixed files under TestData. JCrypto must refuse
 * initialize with code 850007 for each device name, and then refuse openSession with 850002.
 * Sessions built directly from BCSoftLib, JNISoftLib and HardLib must generate RSA and SM2 pairs
 * that sign and verify. Keys and certificates read from the PFX and SM2 files must match each
 * other and the separate .cer files. The SM3 and Z-value hashes must agree between the Bouncy
 * Castle and JNI paths. A HardLib is placed into JCrypto's private htable by reflection so that
 * finalize can be seen removing its security provider.
 */
package cfca.util.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.cert.test.Base64CertSignDERCertSign;
import cfca.cert.test.NoAiasJKS;
import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.GenKeyAttribute;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.CertUtil;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.x509.certificate.X509Cert;

import cryptokit.jni.JNIHash;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

/**
 * The licence check, the three devices, keys and certificates from files, SM3.
 * Sessions are created here directly, behind the licence check, as only JCrypto does in the program.
 */
public class DeviceSessionTest {
    /**
     * Paths are relative to the JVM working directory, so the tests only find their data when run
     * from the project root; every PFX read here uses password "1".
     */
    static final String PFX = "./TestData/test.pfx";
    static final String SM2_FILE = "./TestData/sm2pfx.SM2";
    /**
     * Provider class name handed to HardLib and to initialize; package-visible because
     * TPSThreadLoopTest reuses it.
     */
    static final String SWXA = "com.sansec.jce.provider.SwxaProvider";

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards; only the JKS
     * test writes into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both checks run for each device name, and the second relies on the first: because initialize
     * threw, the device was never registered, so openSession must fail with its own code rather
     * than return a session.
     */
    @Test
    public void licenceCheckStopsEveryDeviceAndOpenSessionNeedsInitialize() throws Exception {
        String[] devices = {JCrypto.JSOFT_LIB, JCrypto.JNI_LIB, JCrypto.JHARD_LIB};
        for (int i = 0; i < devices.length; i++) {
            try {
                JCrypto.getInstance().initialize(devices[i], SWXA);
                fail("no licence file ships");
            } catch (PKIException ex) {
                assertEquals("850007", ex.getErrCode());
            }
            try {
                JCrypto.getInstance().openSession(devices[i]);
                fail("not initialised");
            } catch (PKIException ex) {
                assertEquals("850002", ex.getErrCode());
            }
        }
    }

    @Test
    public void keyPairsFromEveryDeviceSignAndVerify() throws Exception {
        // One session of each kind is built without JCrypto, so neither check in the test above
        // applies to them.
        Session[] sessions = {new BCSoftLib(), new JNISoftLib(), new HardLib(SWXA)};
        // SM2 generation takes its options from a GenKeyAttribute attached to the mechanism, here
        // non-exportable with keyNum 1; the same mechanism object is reused for all three
        // sessions.
        Mechanism_Inside sm2 = new Mechanism_Inside("SM2");
        GenKeyAttribute attr = new GenKeyAttribute();
        attr.isExport = false;
        attr.keyNum = 1;
        sm2.setParam(attr);
        for (int i = 0; i < sessions.length; i++) {
            // Each session generates a 1024-bit RSA pair and signs with the session that made it.
            KeyPair rsa = KeyUtil.generateRSAKeyPair(new Mechanism("RSA"), 1024, sessions[i]);
            assertSigns(sessions[i], new Mechanism("SHA256withRSAEncryption"), rsa);
            KeyPair pair = KeyUtil.generateSM2KeyPair(sm2, sessions[i]);
            assertTrue(pair.getPublic() instanceof SM2PublicKey);
            assertSigns(sessions[i], new Mechanism("SM3withSM2"), pair);
        }
    }

    /**
     * Signs "hello" and expects the signature to verify. It also expects verification of "hellp",
     * which differs only in the last byte, to fail, so a verify that returned true unconditionally
     * would not pass.
     */
    private static void assertSigns(Session session, Mechanism mechanism, KeyPair pair) throws Exception {
        byte[] signature = session.sign(mechanism, pair.getPrivate(), "hello".getBytes());
        assertTrue(session.verify(mechanism, pair.getPublic(), "hello".getBytes(), signature));
        assertFalse(session.verify(mechanism, pair.getPublic(), "hellp".getBytes(), signature));
    }

    /**
     * The subject string is compared literally, so it pins the exact format X509Cert.getSubject
     * produces. The issuer must equal test.cer's subject, which makes test.cer the issuing
     * certificate.
     */
    @Test
    public void keysAndCertificatesFromPfxAndSM2Files() throws Exception {
        Session session = new BCSoftLib();
        Mechanism rsa = new Mechanism("SHA1withRSAEncryption");
        PrivateKey rsaKey = KeyUtil.getPrivateKeyFromPFX(PFX, "1");
        X509Cert rsaCert = CertUtil.getCertFromPfx(PFX, "1");
        assertEquals("C=CN,O=Security Test,CN=test user", rsaCert.getSubject());
        assertEquals(new X509Cert("./TestData/test.cer").getSubject(), rsaCert.getIssuer());
        // Signing with the PFX private key and verifying with the PFX certificate's public key
        // shows that the two entries belong together.
        assertTrue(session.verify(rsa, rsaCert.getPublicKey(), "x".getBytes(), session.sign(rsa, rsaKey, "x".getBytes())));

        SM2PrivateKey sm2Key = KeyUtil.getPrivateKeyFromSM2(SM2_FILE, "1");
        X509Cert hwl = new X509Cert("./TestData/hwl.cer");
        // The certificate embedded in the SM2 file must equal hwl.cer byte for byte.
        assertArrayEquals(hwl.getEncoded(), CertUtil.getCertFromSM2(SM2_FILE).getEncoded());
        // The point Q of the file's private key must equal the certificate's point, and D is
        // pinned to a fixed value, so any change to sm2pfx.SM2 breaks this test.
        assertEquals(((SM2PublicKey) hwl.getPublicKey()).getQ(), sm2Key.getPublicKey().getQ());
        assertEquals(new BigInteger("78111787753482910643678910266086698593021281353923793535601459850662808719996"),
                sm2Key.getD());
    }

    /**
     * Wrong password "2" for each file and two missing files must each end in PKIException. The
     * extension chooses the reader, and any RuntimeException escapes the empty catch and fails the
     * test.
     */
    @Test
    public void wrongPasswordOrMissingFileIsRefused() {
        String[][] cases = {{PFX, "2"}, {SM2_FILE, "2"}, {"./TestData/none.pfx", "1"}, {"./TestData/none.SM2", "1"}};
        for (int i = 0; i < cases.length; i++) {
            try {
                if (cases[i][0].endsWith(".pfx")) {
                    KeyUtil.getPrivateKeyFromPFX(cases[i][0], cases[i][1]);
                } else {
                    KeyUtil.getPrivateKeyFromSM2(cases[i][0], cases[i][1]);
                }
                fail(cases[i][0] + " with " + cases[i][1]);
            } catch (PKIException expected) {
            }
        }
    }

    @Test
    public void sm2PrivateKeyRoundTripKeepsD() throws Exception {
        SM2PrivateKey key = KeyUtil.getPrivateKeyFromSM2(SM2_FILE, "1");
        // The encoded D and public key must read back as an SM2 key with the same D.
        SM2PrivateKey again = SM2PrivateKey.getInstance(key.getD_pubKey_Bytes());
        assertEquals("SM2", again.getAlgorithm());
        assertEquals(key.getD(), again.getD());
        byte[] d = cfca.internal.tool.BigIntegerUtil.asUnsigned32ByteArray(key.getD());
        // A key built from the 32-byte unsigned form of d alone, with both other arguments null,
        // must carry the same public point as the key from the file.
        assertEquals(key.getPublicKey().getQ(), KeyUtil.getSM2PrivateKey(d, null, null).getPublicKey().getQ());
    }

    /**
     * Both SM3 implementations must hash "abc" to the same fixed 32-byte digest.
     */
    @Test
    public void sm3ThroughHashUtilAndJNIHash() {
        byte[] expected = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        assertArrayEquals(expected, HashUtil.sm2HashMessageWithoutZValue_BC("abc".getBytes()));
        // JNIHash is driven as init, update, then doFinal, which writes into a caller-supplied
        // 32-byte buffer rather than returning a new array.
        JNIHash hash = new JNIHash();
        hash.init(922);
        hash.update("abc".getBytes());
        byte[] out = new byte[32];
        hash.doFinal(out);
        assertArrayEquals(expected, out);
    }

    /**
     * The JNI variant takes the coordinates as 32-byte unsigned arrays and the BC variant takes
     * BigIntegers; both must give the same Z-value hash.
     */
    @Test
    public void zValueHashIsTheSameInJavaAndJNIAndForTheDefaultId() throws Exception {
        SM2PublicKey key = (SM2PublicKey) new X509Cert("./TestData/hwl.cer").getPublicKey();
        BigInteger x = key.getQ().getAffineXCoord().toBigInteger();
        BigInteger y = key.getQ().getAffineYCoord().toBigInteger();
        byte[] bc = HashUtil.sm2HashMessageWithZValue_BC("".getBytes(), "hello".getBytes(), x, y);
        assertArrayEquals(bc, HashUtil.sm2HashMessageWithZValue_JNI("".getBytes(), "hello".getBytes(),
                cfca.internal.tool.BigIntegerUtil.asUnsigned32ByteArray(x),
                cfca.internal.tool.BigIntegerUtil.asUnsigned32ByteArray(y)));
        // An empty user ID must hash like "1234567812345678", so the empty ID falls back to that
        // default. ID "1" must give a different hash, which shows that the ID takes part in the
        // hash.
        assertArrayEquals(bc, HashUtil.sm2HashMessageWithZValue_BC("1234567812345678".getBytes(), "hello".getBytes(), x, y));
        assertFalse(java.util.Arrays.equals(bc, HashUtil.sm2HashMessageWithZValue_BC("1".getBytes(), "hello".getBytes(), x, y)));
    }

    @Test
    public void certificateFromDerAndBase64Text() throws Exception {
        X509Cert der = new X509Cert("./TestData/test.cer");
        // The second constructor is given Base64 text of the DER encoding and must yield the same
        // TBS bytes and signature as the file form.
        X509Cert text = new X509Cert(Base64.encode(der.getEncoded()));
        assertArrayEquals(der.getTBSCertificate(), text.getTBSCertificate());
        assertArrayEquals(der.getSignature(), text.getSignature());

        // System.out is redirected to capture what main prints. The finally block restores it even
        // if main throws; without it, later tests would print into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Base64CertSignDERCertSign.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("tbs is equal"));
        assertTrue(printed.toString().contains("sign is equal"));
    }

    @Test
    public void jksStoreGivesItsFirstKey() throws Exception {
        // The RSA key and certificate from the PFX are converted to a JDK Certificate so that the
        // standard JKS keystore accepts the entry.
        PrivateKey key = KeyUtil.getPrivateKeyFromPFX(PFX, "1");
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(CertUtil.getCertFromPfx(PFX, "1").getEncoded()));
        KeyStore jks = KeyStore.getInstance("JKS");
        // Loading with null stream and password gives an empty keystore ready for entries.
        jks.load(null, null);
        // The store password and the key password are both "pwd", and the alias is "key".
        // NoAiasJKS is given no alias, so it must locate the single entry itself.
        jks.setKeyEntry("key", key, "pwd".toCharArray(), new Certificate[] {cert});
        File file = tmp.newFile("store.jks");
        FileOutputStream fos = new FileOutputStream(file);
        jks.store(fos, "pwd".toCharArray());
        fos.close();
        // The key is compared by its encoded bytes, because the two objects are different
        // PrivateKey instances.
        assertArrayEquals(key.getEncoded(), NoAiasJKS.getPrivateKeyFromJKS(file.getPath(), "pwd").getEncoded());
    }

    /**
     * Constructing HardLib must register a provider under providerName. Since initialize is
     * refused, the instance is put into htable by reflection under JHARD_LIB, and finalize must
     * return true and remove that provider from Security.
     */
    @Test
    public void finalizeOfHardLibRemovesItsProvider() throws Exception {
        HardLib hard = new HardLib(SWXA);
        assertNotNull(Security.getProvider(hard.providerName));
        // test setup behind the licence check: the device is put where initialize would put it
        Field field = JCrypto.class.getDeclaredField("htable");
        field.setAccessible(true);
        ((Hashtable) field.get(JCrypto.getInstance())).put(JCrypto.JHARD_LIB, hard);
        assertTrue(JCrypto.getInstance().finalize(JCrypto.JHARD_LIB, null));
        assertNull(Security.getProvider(hard.providerName));
    }
}
