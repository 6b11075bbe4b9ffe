/*
 * Builds a map of static-field values for an RSA key and one for an SM2 key, using
 * config/tps.properties. Each file whose name contains Thread under src/main/java/cfca/tps/test
 * and cfca/xingneng/test is loaded as a class. Its static fields are filled by name from a copy of
 * the matching map, and one instance's run() is executed in the calling thread. The count read
 * afterwards must be positive, and at least 40 such classes must be found.
 */
package cfca.util.cipher.lib;

import static org.junit.Assert.assertTrue;

import cfca.internal.tool.BigIntegerUtil;
import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2.signature.SM2PublicKey;
import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.x509.certificate.X509Cert;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every thread class of both TPS packages runs its own loop for a short window, with its statics set
 * as its main sets them and a session made behind the licence check, and counts at least one
 * operation (a thread whose operation throws stays at 0).
 */
public class TPSThreadLoopTest {

    @Test
    public void everyThreadClassCountsOperations() throws Exception {
        Properties config = new Properties();
        // The config must define SymmetricAlg and BytesSize; Integer.parseInt throws
        // NumberFormatException if BytesSize is absent.
        FileInputStream in = new FileInputStream("./config/tps.properties");
        config.load(in);
        in.close();
        Map<String, Object> rsa = statics(KeyUtil.getPrivateKeyFromPFX("./TestData/test.pfx", "1"),
                CertUtil.getCertFromPfx("./TestData/test.pfx", "1"), config);
        Map<String, Object> sm2 = statics(KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1"),
                new X509Cert("./TestData/hwl.cer"), config);
        Session soft = (Session) rsa.get("session");
        SignatureUtil2 util = new SignatureUtil2();
        // The SHA-1 digest of "hello" and its by-hash signature are added only to the RSA map, for
        // RSA classes with fields of these names.
        rsa.put("digestData", HashUtil.rsaHashMessage_BC("hello".getBytes(), new Mechanism_Inside("SHA1")));
        rsa.put("signature", util.p1SignByHash("SHA1withRSAEncryption", (byte[]) rsa.get("digestData"),
                (PrivateKey) rsa.get("priKey"), soft));

        int classes = 0;
        String[] packages = {"tps", "xingneng"};
        for (int p = 0; p < packages.length; p++) {
            // The list is read from the source tree, so the test needs the project root as working
            // directory; if the directory is missing, list() returns null and files.length throws
            // NullPointerException.
            String[] files = new File("src/main/java/cfca/" + packages[p] + "/test").list();
            for (int i = 0; i < files.length; i++) {
                if (files[i].indexOf("Thread") < 0) {
                    continue;
                }
                // Drops the ".java" suffix, for example "RSASignThread.java" becomes
                // "RSASignThread", which is then used as the simple class name.
                String name = files[i].substring(0, files[i].length() - ".java".length());
                // A copy is taken so that replacing session or adding signData for one class never
                // reaches the shared maps. Names starting with RSA take the RSA values and all
                // others take the SM2 values.
                Map<String, Object> values = new HashMap<String, Object>(name.startsWith("RSA") ? rsa : sm2);
                if (name.indexOf("_Hard_") >= 0) {
                    // Classes with _Hard_ in their name get a HardLib session in place of the soft
                    // one.
                    values.put("session", new HardLib(DeviceSessionTest.SWXA));
                }
                // RSA PKCS#7 verify classes need a signature in signData, attached when the name
                // contains Attach and detached otherwise, always made by the soft session.
                if (name.startsWith("RSAP7Verify")) {
                    X509Cert cert = (X509Cert) values.get("cert");
                    PrivateKey key = (PrivateKey) values.get("priKey");
                    values.put("signData", name.indexOf("Attach") >= 0
                            ? util.p7SignMessageAttach("SHA1withRSAEncryption", "hello".getBytes(), key, cert, soft)
                            : util.p7SignMessageDetach("SHA1withRSAEncryption", "hello".getBytes(), key, cert, soft));
                }
                Class<?> type = Class.forName("cfca." + packages[p] + ".test." + name);
                assertTrue(name, countOperations(type, values) > 0);
                classes++;
            }
        }
        // A lower bound on classes makes the test fail if the filter or directories match far
        // fewer files than exist.
        assertTrue(classes >= 40);
    }

    /**
     * The map keys are the static field names the thread classes use, so countOperations can
     * assign by name.
     */
    private static Map<String, Object> statics(PrivateKey key, X509Cert cert, Properties config) throws Exception {
        Session session = new BCSoftLib();
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("session", session);
        values.put("util", new SignatureUtil2());
        values.put("priKey", key);
        values.put("cert", cert);
        values.put("certs", new X509Cert[] {cert});
        values.put("pubKey", cert.getPublicKey());
        values.put("symmetricAlg", config.getProperty("SymmetricAlg"));
        // The source data is BytesSize zero bytes, and cmsData is that array sealed to the given
        // certificate with the configured algorithm.
        byte[] src = new byte[Integer.parseInt(config.getProperty("BytesSize"))];
        values.put("srcData", src);
        values.put("cmsData", EnvelopeUtil.envelopeMessage(src, config.getProperty("SymmetricAlg"),
                new X509Cert[] {cert}, session));
        // Only SM2 certificates get pubX, pubY and hash, the last being the Z-value hash of
        // "hello" with an empty ID; RSA maps have none of these.
        if (cert.getPublicKey() instanceof SM2PublicKey) {
            SM2PublicKey pubKey = (SM2PublicKey) cert.getPublicKey();
            BigInteger x = pubKey.getQ().getAffineXCoord().toBigInteger();
            BigInteger y = pubKey.getQ().getAffineYCoord().toBigInteger();
            values.put("pubX", x);
            values.put("pubY", y);
            values.put("hash", HashUtil.sm2HashMessageWithZValue_BC("".getBytes(), "hello".getBytes(), x, y));
        }
        return values;
    }

    /**
     * Sets the class's statics, runs one thread's loop in this thread for a 50 ms window and returns
     * its count.
     */
    private static long countOperations(Class<?> type, Map<String, Object> values) throws Exception {
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            field.setAccessible(true);
            // Instance fields are skipped; setAccessible above runs for every field but matters
            // only for statics.
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value = values.get(field.getName());
            // These three names are matched before the map: the timing window starts now and lasts
            // 50, and the counter is reset to zero, so counts from earlier classes never carry
            // over.
            if (field.getName().equals("startTime")) {
                field.setLong(null, System.currentTimeMillis());
            } else if (field.getName().equals("timeDistance")) {
                field.setLong(null, 50);
            } else if (field.getName().equals("number")) {
                field.set(null, new AtomicLong(0));
            } else if (value instanceof BigInteger && field.getType() == byte[].class) {
                field.set(null, BigIntegerUtil.asUnsigned32ByteArray((BigInteger) value));
            } else if (value != null && field.getType().isInstance(value)) {
                field.set(null, value);
            }
        }
        // The class needs a no-argument constructor and must extend Thread. run() is called
        // instead of start(), so the loop runs in this thread and its count is final when run()
        // returns.
        Thread thread = (Thread) type.newInstance();
        thread.run();
        try {
            // getField finds only public fields, so a class without a public curThreadNumber
            // raises NoSuchFieldException and falls back to the static AtomicLong reset above; a
            // class with neither field fails the test.
            return type.getField("curThreadNumber").getLong(thread);
        } catch (NoSuchFieldException noCount) {
            Field number = type.getDeclaredField("number");
            number.setAccessible(true);
            return ((AtomicLong) number.get(null)).get();
        }
    }
}
