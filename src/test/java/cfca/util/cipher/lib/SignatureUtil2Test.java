/*
 * Exercises SignatureUtil2's p1 and p7 sign and verify calls with the RSA key from test.pfx and
 * the SM2 key from sm2pfx.SM2, mostly signing in one session and verifying in another. Signatures
 * travel as Base64. flip decodes one, toggles the low bit of one byte and re-encodes it, so
 * tampered inputs keep the same format. Fixed signatures are read by reflection from fields of
 * thread classes in other packages; they must verify as stored and fail once flipped.
 */
package cfca.util.cipher.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cfca.internal.tool.BigIntegerUtil;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.GenKeyAttribute;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.CertUtil;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.x509.certificate.X509Cert;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SignatureUtil2Test {
    private static final String SM2_FILE = "./TestData/sm2pfx.SM2";
    private static final String PFX = "./TestData/test.pfx";
    private static final byte[] HELLO = "hello".getBytes();

    /**
     * JUnit builds a new test instance per method, so these sessions are not shared between tests.
     */
    private final SignatureUtil2 util = new SignatureUtil2();
    private final Session soft = new BCSoftLib();
    private final Session jni = new JNISoftLib();

    /**
     * This key and the certificate from sm2PubKey come from the same file, so they form a matching
     * pair.
     */
    private static PrivateKey sm2Key() throws Exception {
        return KeyUtil.getPrivateKeyFromSM2(SM2_FILE, "1");
    }

    private static PublicKey sm2PubKey() throws Exception {
        return CertUtil.getCertFromSM2(SM2_FILE).getPublicKey();
    }

    /** 取其他类中的固定签名值 */
    private static byte[] vector(String className, String field) throws Exception {
        // Throws ClassNotFoundException or NoSuchFieldException if the named class or field is
        // absent.
        Class<?> c = Class.forName(className);
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // A static field is read with a null target. Otherwise the class is instantiated through
        // its no-argument constructor and the field is read from that instance.
        return (byte[]) f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : c.newInstance());
    }

    /** Base64签名解码后改动一个字节再编码 */
    private static byte[] flip(byte[] base64, int index) {
        byte[] data = Base64.decode(base64);
        // A negative index counts from the end: with a 100-byte signature, -1 toggles data[99] and
        // 5 toggles data[5]; XOR with 1 changes only the lowest bit.
        data[index < 0 ? data.length + index : index] ^= 1;
        return Base64.encode(data);
    }

    @Test
    public void sm2SignByHashIs64BytesAndVerifies() throws Exception {
        // Any 32 random bytes serve as the hash, since the by-hash calls sign the given value
        // without hashing it again.
        byte[] hash = new byte[32];
        new java.security.SecureRandom().nextBytes(hash);
        byte[] sign = util.p1SignByHash("SM3withSM2", hash, sm2Key(), soft);
        // An SM2 signature decodes to exactly 64 bytes, a fixed length rather than a
        // variable-length DER sequence.
        assertEquals(64, Base64.decode(sign).length);
        assertTrue(util.p1VerifyByHash("SM3withSM2", hash, sign, sm2PubKey(), soft));
        // Changing one bit of the hash must make the same signature fail.
        hash[0] ^= 1;
        assertFalse(util.p1VerifyByHash("SM3withSM2", hash, sign, sm2PubKey(), soft));
    }

    @Test
    public void sm2SignMessageOfFileKey() throws Exception {
        // The message form hashes internally; the signature is made in the BC session and checked
        // in the JNI session.
        byte[] sign = util.p1SignMessage("SM3withSM2", HELLO, sm2Key(), soft);
        assertEquals(64, Base64.decode(sign).length);
        assertTrue(util.p1VerifyMessage("SM3withSM2", HELLO, sign, sm2PubKey(), jni));
    }

    @Test
    public void sm2SignMessageOnHardLib() throws Exception {
        // The key pair comes from the hardware session with default GenKeyAttribute values. Only
        // the public key is passed to the soft session for verification.
        Session hard = new HardLib("com.sansec.jce.provider.SwxaProvider");
        Mechanism m = new Mechanism("SM2");
        m.setParam(new GenKeyAttribute());
        java.security.KeyPair pair = KeyUtil.generateSM2KeyPair(m, hard);
        byte[] sign = util.p1SignMessage("SM3withSM2", "cfca1234".getBytes(), pair.getPrivate(), hard);
        assertEquals(64, Base64.decode(sign).length);
        assertTrue(util.p1VerifyMessage("SM3withSM2", "cfca1234".getBytes(), sign, pair.getPublic(), soft));
    }

    @Test
    public void p7AttachAcrossSoftAndJni() throws Exception {
        // All four signer and verifier pairings are run. The attached form embeds the content, so
        // verification needs only the signed bytes.
        Session[] sessions = {soft, jni};
        for (Session signer : sessions) {
            for (Session verifier : sessions) {
                byte[] rsa = util.p7SignMessageAttach("SHA1withRSAEncryption", HELLO,
                        KeyUtil.getPrivateKeyFromPFX(PFX, "1"), CertUtil.getCertFromPfx(PFX, "1"), signer);
                assertTrue(util.p7VerifyMessageAttach(rsa, verifier));
                byte[] sm2 = util.p7SignMessageAttach("SM3withSM2", HELLO, sm2Key(),
                        CertUtil.getCertFromSM2(SM2_FILE), signer);
                assertTrue(util.p7VerifyMessageAttach(sm2, verifier));
            }
        }
    }

    @Test
    public void testP7bVerifies() throws Exception {
        // The file's bytes are passed exactly as read from disk, so p7VerifyMessageAttach must
        // accept that file's encoding directly.
        assertTrue(util.p7VerifyMessageAttach(Files.readAllBytes(Paths.get("./TestData/test.p7b")), soft));
    }

    /** TPS线程：RSA对SHA1("hello")签名，SM2对Z值摘要签名；验证也用CRL中的算法名 */
    @Test
    public void tpsP1ByHash() throws Exception {
        // The SHA-1 digest of "hello" is computed first because p1SignByHash signs the digest it
        // is given. Verification also accepts the lower-case spelling of the algorithm name.
        byte[] digest = HashUtil.rsaHashMessage_BC(HELLO, new Mechanism("SHA1"));
        byte[] rsa = util.p1SignByHash("SHA1withRSAEncryption", digest, KeyUtil.getPrivateKeyFromPFX(PFX, "1"), jni);
        PublicKey rsaPub = CertUtil.getCertFromPfx(PFX, "1").getPublicKey();
        assertTrue(util.p1VerifyByHash("sha1WithRSAEncryption", digest, rsa, rsaPub, soft));

        SM2PublicKey pub = (SM2PublicKey) sm2PubKey();
        // The Z-value hash uses an empty ID, which DeviceSessionTest shows equals the default ID.
        // That is why p1VerifyMessage on plain "hello" must accept the same signature made by
        // hash.
        byte[] hash = HashUtil.sm2HashMessageWithZValue_JNI("".getBytes(), HELLO,
                BigIntegerUtil.asUnsigned32ByteArray(pub.getQ().getX().toBigInteger()),
                BigIntegerUtil.asUnsigned32ByteArray(pub.getQ().getY().toBigInteger()));
        byte[] sm2 = util.p1SignByHash("SM3withSM2", hash, sm2Key(), jni);
        assertTrue(util.p1VerifyByHash("sm3WithSM2Encryption", hash, sm2, pub, soft));
        assertTrue(util.p1VerifyMessage("SM3withSM2", HELLO, sm2, pub, soft));
    }

    @Test
    public void p7DetachMadeAndVerified() throws Exception {
        // The detached form does not carry the content, so the verifier must be given "hello"
        // again; the RSA and SM2 cases swap the signing and verifying sessions.
        byte[] rsa = util.p7SignMessageDetach("SHA256withRSAEncryption", HELLO,
                KeyUtil.getPrivateKeyFromPFX(PFX, "1"), CertUtil.getCertFromPfx(PFX, "1"), soft);
        assertTrue(util.p7VerifyMessageDetach(HELLO, rsa, jni));
        byte[] sm2 = util.p7SignMessageDetach("SM3withSM2", HELLO, sm2Key(), CertUtil.getCertFromSM2(SM2_FILE), jni);
        assertTrue(util.p7VerifyMessageDetach(HELLO, sm2, soft));
        assertFalse(util.p7VerifyMessageDetach("hellp".getBytes(), sm2, soft));
    }

    @Test
    public void sm2AttachVector() throws Exception {
        byte[] p7 = vector("cfca.xingneng.test.SM2VerifyAttachTestThread", "signature");
        // The untouched vector must verify first, so the two failures that follow can only come
        // from the flipped bytes.
        assertTrue(util.p7VerifyMessageAttach(p7, soft));
        // 原文"hello"位于DER偏移59起的OCTET STRING（标签2字节），签名s为最后一个INTEGER
        assertFalse(util.p7VerifyMessageAttach(flip(p7, 61), soft));
        assertFalse(util.p7VerifyMessageAttach(flip(p7, -1), soft));
    }

    @Test
    public void sm2RawVector() throws Exception {
        byte[] sign = vector("cfca.tps.test.SM2VerifyRawTestThread", "signature");
        SM2PublicKey pub = (SM2PublicKey) new X509Cert("./TestData/hwl.cer").getPublicKey();
        // The hash is rebuilt from hwl.cer's public key and an empty ID, so the stored signature
        // must have been made over that Z-value hash of "hello".
        byte[] hash = HashUtil.sm2HashMessageWithZValue_BC("".getBytes(), HELLO,
                pub.getQ().getX().toBigInteger(), pub.getQ().getY().toBigInteger());
        assertTrue(util.p1VerifyByHash("SM3withSM2", hash, sign, pub, soft));
        // Toggling byte 5 of the decoded 64-byte signature alters the signature value and must
        // fail.
        assertFalse(util.p1VerifyByHash("SM3withSM2", hash, flip(sign, 5), pub, soft));
        hash[0] ^= 1;
        assertFalse(util.p1VerifyByHash("SM3withSM2", hash, sign, pub, soft));
    }

    @Test
    public void rsaDetachVector() throws Exception {
        // The detached vector sits in a field named signData rather than signature.
        byte[] p7 = vector("cfca.tps.test.RSAP7VerifyDetachTestThread", "signData");
        assertTrue(util.p7VerifyMessageDetach(HELLO, p7, soft));
        assertFalse(util.p7VerifyMessageDetach("hellp".getBytes(), p7, soft));
        // Toggling the last decoded byte changes the signature value itself, not the content, and
        // must also fail.
        assertFalse(util.p7VerifyMessageDetach(HELLO, flip(p7, -1), soft));
    }

    @Test(expected = PKIException.class)
    public void wrongP7StructureIsRefused() throws Exception {
        // A Base64 certificate is well-formed DER but not a PKCS#7 structure; the call must throw
        // instead of returning false.
        util.p7VerifyMessageAttach(Base64.encode(new X509Cert("./TestData/hwl.cer").getEncoded()), soft);
    }

    @Test(expected = PKIException.class)
    public void unknownAlgorithmIsRefused() throws Exception {
        // SHA1withDSA is not a supported name, so signing must throw before the key type matters.
        util.p1SignMessage("SHA1withDSA", HELLO, sm2Key(), soft);
    }
}
