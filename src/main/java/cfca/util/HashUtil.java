/*
 * Computes message digests for signing: RSA uses SHA-1, SHA-256 or SHA-512 computed in Java, while
 * SM2 uses SM3, either over the plain message or over the Z value followed by the message, and one
 * SM2 variant runs SM3 through the native JNIHash. The Java variants all end in doDigest, which
 * feeds the whole message into a freshly created digest and finishes it, so no digest object is
 * shared between calls.
 */
package cfca.util;

import cfca.sm.algorithm.SM2CalHashZValue;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNIHash;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.math.BigInteger;

/**
 * 摘要工具类：_BC方法在Java中计算，_JNI方法经由本地库计算。
 */
public class HashUtil {

    /**
     * RSA签名用的摘要，机制为SHA1、SHA256或SHA512
     */
    public static byte[] rsaHashMessage_BC(byte[] message, Mechanism mechanism) throws PKIException {
        // Upper-casing and removing hyphens lets "sha-256" and "SHA256withRSA" both match by
        // prefix; for example "sha-256" becomes "SHA256".
        String alg = mechanism.getMechanismType().toUpperCase().replace("-", "");
        Digest digest;
        if (alg.startsWith("SHA1")) {
            digest = new SHA1Digest();
        } else if (alg.startsWith("SHA256")) {
            digest = new SHA256Digest();
        } else if (alg.startsWith("SHA512")) {
            digest = new SHA512Digest();
        } else {
            throw new PKIException("850200", "不支持的摘要算法: " + mechanism.getMechanismType());
        }
        return doDigest(digest, message);
    }

    /**
     * SM3(Z || message)，Z由用户ID和公钥坐标计算，ID为空时用默认ID
     */
    public static byte[] sm2HashMessageWithZValue_BC(byte[] id, byte[] message, BigInteger x, BigInteger y) {
        Digest digest = new SM3Digest();
        // Z is fed into the digest before the message, so the result is SM3(Z || message).
        byte[] z = SM2CalHashZValue.getZa(x, y, id);
        digest.update(z, 0, z.length);
        return doDigest(digest, message);
    }

    /**
     * 同sm2HashMessageWithZValue_BC，坐标为32字节无符号数，SM3经由本地库计算
     */
    public static byte[] sm2HashMessageWithZValue_JNI(byte[] id, byte[] message, byte[] x, byte[] y) {
        JNIHash hash = new JNIHash();
        hash.init(922);
        // The coordinates are read as unsigned values, so a leading byte of 0x80 or more still
        // gives a positive number.
        hash.update(SM2CalHashZValue.getZa(new BigInteger(1, x), new BigInteger(1, y), id));
        hash.update(message);
        // The output buffer is fixed at 32 bytes, the SM3 output size.
        byte[] result = new byte[32];
        hash.doFinal(result);
        return result;
    }

    /**
     * SM3(message)，不含Z值
     */
    public static byte[] sm2HashMessageWithoutZValue_BC(byte[] message) {
        return doDigest(new SM3Digest(), message);
    }

    /**
     * The output length comes from the digest itself: 20 bytes for SHA-1, 32 for SHA-256 and SM3,
     * and 64 for SHA-512.
     */
    private static byte[] doDigest(Digest digest, byte[] message) {
        digest.update(message, 0, message.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }
}
