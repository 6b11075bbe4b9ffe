/*
 * Holds an SM2 scalar d together with its public point and serializes it two ways: a 96-byte
 * d||x||y form that getInstance reads back, and a PKCS#8 PrivateKeyInfo for the Java key
 * interface.
 */
package cfca.sm2.signature;

import cfca.internal.tool.BigIntegerUtil;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2私钥：私钥值d及其公钥点。
 */
public class SM2PrivateKey implements PrivateKey {
    private final BigInteger d;
    private final SM2PublicKey publicKey;

    /**
     * @param d 私钥值
     * @param q 公钥点，为null时由d计算
     */
    public SM2PrivateKey(BigInteger d, ECPoint q) {
        this.d = d;
        // Without a given point, Q = d·G on sm2p256v1, so the public half always matches d in that
        // case; a given q is taken as is.
        if (q == null) {
            q = GMNamedCurves.getByName("sm2p256v1").getG().multiply(d);
        }
        this.publicKey = new SM2PublicKey(q);
    }

    /**
     * 由getD_pubKey_Bytes的结果（d || x || y，各32字节）构造。
     */
    public static SM2PrivateKey getInstance(byte[] dxy) {
        // Bytes are read as unsigned, so a leading 0x80 does not make d negative; input shorter
        // than 32 bytes throws from arraycopy.
        BigInteger d = new BigInteger(1, slice(dxy, 0));
        ECPoint q = null;
        // Between 32 and 95 bytes only d is used and the point is recomputed; bytes past 96 are
        // ignored.
        if (dxy.length >= 96) {
            q = GMNamedCurves.getByName("sm2p256v1").getCurve().createPoint(
                    new BigInteger(1, slice(dxy, 32)), new BigInteger(1, slice(dxy, 64)));
        }
        return new SM2PrivateKey(d, q);
    }

    private static byte[] slice(byte[] data, int from) {
        byte[] part = new byte[32];
        System.arraycopy(data, from, part, 0, 32);
        return part;
    }

    public BigInteger getD() {
        return d;
    }

    public SM2PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return d || x || y，各32字节
     */
    public byte[] getD_pubKey_Bytes() {
        // Each part is padded to 32 bytes, so the output is always 96 bytes and getInstance can
        // split it at fixed offsets.
        byte[] result = new byte[96];
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(d), 0, result, 0, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(publicKey.getX()), 0, result, 32, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(publicKey.getY()), 0, result, 64, 32);
        return result;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            // The key is marked as a generic EC public key with the sm2p256v1 curve OID as its
            // parameter.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            // 256 is the order bit length used to pad d; the public point goes in uncompressed
            // (04||x||y).
            org.bouncycastle.asn1.sec.ECPrivateKey key = new org.bouncycastle.asn1.sec.ECPrivateKey(256, d,
                    new DERBitString(publicKey.getQ().getEncoded(false)), null);
            return new PrivateKeyInfo(algId, key).getEncoded();
        } catch (IOException e) {
            // Callers get null instead of an exception when encoding fails.
            return null;
        }
    }
}
