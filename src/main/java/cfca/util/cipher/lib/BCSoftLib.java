/*
 * Implements the Session operations in Java with Bouncy Castle: key generation, hashing, signing
 * and verification, and encryption and decryption. sign and verify hash the message (for SM2,
 * after prefixing the default-ID Z value) and hand the hash to signByHash and verifyByHash. There,
 * RSA signs a DER DigestInfo with raw NONEwithRSA, and SM2 uses sm2Sign and sm2Verify over the
 * sm2p256v1 curve. The digest is chosen from the mechanism name by prefix in digestOID, so a name
 * like SHA256withRSAEncryption selects SHA-256. One SecureRandom per instance feeds key
 * generation, SM2 signing and cipher initialization.
 */
package cfca.util.cipher.lib;

import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * JSOFT_LIB：全部运算由Java软件实现（Bouncy Castle）。
 */
class BCSoftLib implements Session {
    /**
     * These curve parameters are shared by SM2 key generation, signing, verification and
     * encryption.
     */
    static final X9ECParameters SM2_PARAMS = GMNamedCurves.getByName("sm2p256v1");

    private final SecureRandom random = new SecureRandom();

    /**
     * The Bouncy Castle provider is added only if it is not yet registered; crypt looks up ciphers
     * by that provider's name.
     */
    BCSoftLib() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        try {
            if ("SM2".equals(mechanism.getMechanismType())) {
                // The private value d is drawn at random from the range 1 to n-1, where n is the
                // curve order.
                BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE,
                        SM2_PARAMS.getN().subtract(BigInteger.ONE), random);
                SM2PrivateKey priKey = new SM2PrivateKey(d, null);
                return new KeyPair(priKey.getPublicKey(), priKey);
            }
            // Mechanism names are compared exactly, so "sm2" or "rsa" in lower case fall through
            // to the unsupported-algorithm exception.
            if ("RSA".equals(mechanism.getMechanismType())) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keyLength, random);
                return generator.generateKeyPair();
            }
        } catch (Exception ex) {
            throw new PKIException("850100", "产生密钥对失败", ex);
        }
        throw new PKIException("850100", "不支持的密钥算法: " + mechanism.getMechanismType());
    }

    /**
     * 摘要，机制为摘要算法名（SHA1、SHA256、SM3等）或签名算法名
     */
    byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
        // The digest is chosen by name prefix, so a mechanism such as "SM3withSM2" hashes with
        // SM3.
        Digest digest = newDigest(mechanism.getMechanismType());
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    public byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] data) throws PKIException {
        // The message is hashed first and then the hash is signed; for SM2 the signed value is
        // SM3(Z || data).
        return signByHash(mechanism, priKey, digest(mechanism, messageWithZ(mechanism, priKey, data)));
    }

    public boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] data, byte[] signature)
            throws PKIException {
        return verifyByHash(mechanism, pubKey, digest(mechanism, messageWithZ(mechanism, pubKey, data)), signature);
    }

    /**
     * SM2签名的原文前接默认用户ID下的Z值
     */
    private byte[] messageWithZ(Mechanism mechanism, Key key, byte[] data) {
        if (!isSM2(mechanism.getMechanismType())) {
            return data;
        }
        // Z depends on the public key, so a private key supplies it through its derived public
        // key; any other key type fails the cast.
        SM2PublicKey pubKey = key instanceof SM2PrivateKey ? ((SM2PrivateKey) key).getPublicKey() : (SM2PublicKey) key;
        byte[] z = pubKey.getDefaultZ();
        byte[] message = new byte[z.length + data.length];
        System.arraycopy(z, 0, message, 0, z.length);
        System.arraycopy(data, 0, message, z.length, data.length);
        return message;
    }

    public byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hash) throws PKIException {
        String alg = mechanism.getMechanismType();
        try {
            if (isSM2(alg)) {
                return sm2Sign(((SM2PrivateKey) priKey).getD(), hash);
            }
            // NONEwithRSA applies only padding to its input, so the DigestInfo built here carries
            // the digest identifier into the signature.
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(priKey);
            signature.update(digestInfo(alg, hash));
            return signature.sign();
        } catch (Exception ex) {
            throw new PKIException("850205", "签名操作失败 " + alg, ex);
        }
    }

    public boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hash, byte[] signature)
            throws PKIException {
        String alg = mechanism.getMechanismType();
        try {
            if (isSM2(alg)) {
                // SM2 signatures arrive as a DER SEQUENCE {r, s}, the form that sm2Sign produces.
                ASN1Sequence rs = ASN1Sequence.getInstance(signature);
                return sm2Verify(((SM2PublicKey) pubKey).getQ(), hash,
                        ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(),
                        ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
            }
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(pubKey);
            verifier.update(digestInfo(alg, hash));
            return verifier.verify(signature);
        } catch (Exception ex) {
            throw new PKIException("850206", "验证签名失败 " + alg, ex);
        }
    }

    public byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        try {
            return crypt(true, mechanism, key, data);
        } catch (Exception ex) {
            throw new PKIException("850207", "加密操作失败 " + mechanism.getMechanismType(), ex);
        }
    }

    public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
        try {
            return crypt(false, mechanism, key, data);
        } catch (Exception ex) {
            throw new PKIException("850208", "解密操作失败 " + mechanism.getMechanismType(), ex);
        }
    }

    /**
     * SM2用SM2Engine（C1||C2||C3），其余算法用Bouncy Castle Provider的Cipher
     */
    private byte[] crypt(boolean encrypt, Mechanism mechanism, Key key, byte[] data) throws Exception {
        String alg = mechanism.getMechanismType();
        if (isSM2(alg)) {
            ECDomainParameters domain = new ECDomainParameters(SM2_PARAMS.getCurve(), SM2_PARAMS.getG(),
                    SM2_PARAMS.getN(), SM2_PARAMS.getH());
            SM2Engine engine = new SM2Engine();
            if (encrypt) {
                engine.init(true, new ParametersWithRandom(
                        new ECPublicKeyParameters(((SM2PublicKey) key).getQ(), domain), random));
            } else {
                engine.init(false, new ECPrivateKeyParameters(((SM2PrivateKey) key).getD(), domain));
            }
            return engine.processBlock(data, 0, data.length);
        }
        // Non-SM2 mechanism names are passed straight through as JCE transformation strings to the
        // Bouncy Castle provider.
        Cipher cipher = Cipher.getInstance(alg, BouncyCastleProvider.PROVIDER_NAME);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // A CBCParam supplies the IV; without one, the cipher is initialized with the key and
        // random source only.
        if (mechanism.getParam() instanceof CBCParam) {
            cipher.init(mode, key, new IvParameterSpec(((CBCParam) mechanism.getParam()).getIv()), random);
        } else {
            cipher.init(mode, key, random);
        }
        return cipher.doFinal(data);
    }

    static boolean isSM2(String alg) {
        // This is a case-insensitive substring test, so both "SM2" and "sm3WithSM2Encryption"
        // count as SM2.
        return alg.toUpperCase().indexOf("SM2") >= 0;
    }

    /**
     * 摘要算法名或签名算法名（如SHA1、SHA256withRSAEncryption、sm3WithSM2Encryption）对应的摘要
     */
    static Digest newDigest(String alg) throws PKIException {
        ASN1ObjectIdentifier oid = digestOID(alg);
        if (oid.equals(OIWObjectIdentifiers.idSHA1)) {
            return new SHA1Digest();
        } else if (oid.equals(NISTObjectIdentifiers.id_sha256)) {
            return new SHA256Digest();
        } else if (oid.equals(NISTObjectIdentifiers.id_sha512)) {
            return new SHA512Digest();
        } else if (oid.equals(PKCSObjectIdentifiers.md5)) {
            return new MD5Digest();
        }
        // Only SM3 can reach this line, because digestOID throws for every name it does not
        // recognize.
        return new SM3Digest();
    }

    static ASN1ObjectIdentifier digestOID(String alg) throws PKIException {
        // For example, "SHA-256" becomes "SHA256", and "sm3WithSM2Encryption" becomes
        // "SM3WITHSM2ENCRYPTION", which matches the SM3 prefix.
        String name = alg.toUpperCase().replace("-", "");
        if (name.startsWith("SHA1")) {
            return OIWObjectIdentifiers.idSHA1;
        } else if (name.startsWith("SHA256")) {
            return NISTObjectIdentifiers.id_sha256;
        } else if (name.startsWith("SHA512")) {
            return NISTObjectIdentifiers.id_sha512;
        } else if (name.startsWith("MD5")) {
            return PKCSObjectIdentifiers.md5;
        } else if (name.startsWith("SM3")) {
            return GMObjectIdentifiers.sm3;
        }
        throw new PKIException("850200", "不支持的算法: " + alg);
    }

    private static byte[] digestInfo(String alg, byte[] hash) throws Exception {
        // The DER DigestInfo pairs the hash with its algorithm identifier, and its NULL parameters
        // are written explicitly.
        return new DigestInfo(new AlgorithmIdentifier(digestOID(alg), DERNull.INSTANCE), hash).getEncoded();
    }

    /**
     * SM2签名：e为摘要，结果为DER编码的SEQUENCE {r, s}
     */
    private byte[] sm2Sign(BigInteger d, byte[] hash) throws Exception {
        BigInteger n = SM2_PARAMS.getN();
        // e is the hash read as an unsigned integer.
        BigInteger e = new BigInteger(1, hash);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                // r = (e + x1) mod n, where x1 is the x coordinate of k times G; k is drawn again
                // whenever r is 0 or r + k equals n.
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
                BigInteger x1 = SM2_PARAMS.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
                r = e.add(x1).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            // s = ((1 + d)^-1 times (k - r times d)) mod n; BigInteger.mod always returns a
            // non-negative value, and a zero s restarts with a fresh k.
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        // r and s are encoded as two DER INTEGERs, the layout that verifyByHash and readRS in the
        // callers expect.
        return new DERSequence(v).getEncoded();
    }

    private static boolean sm2Verify(ECPoint q, byte[] hash, BigInteger r, BigInteger s) {
        BigInteger n = SM2_PARAMS.getN();
        // Values outside the range 1 to n-1 are rejected before any curve arithmetic.
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        // t = (r + s) mod n; a zero t makes the signature invalid.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // s times G plus t times Q is computed in one combined multiplication; its x coordinate
        // should reproduce x1 from signing.
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(SM2_PARAMS.getG(), s, q, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        BigInteger x1 = point.getAffineXCoord().toBigInteger();
        // The signature is accepted when (e + x1) mod n equals r; for example, e = 5, x1 = 7 and n
        // = 11 give r = 1.
        return new BigInteger(1, hash).add(x1).mod(n).equals(r);
    }
}
