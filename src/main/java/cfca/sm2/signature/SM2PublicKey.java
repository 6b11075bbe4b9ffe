/*
 * Wraps an sm2p256v1 point as a Java PublicKey, built from a point or from SubjectPublicKeyInfo
 * DER, exposing affine coordinates for the Z value and for SM2PrivateKey's 96-byte form.
 */
package cfca.sm2.signature;

import cfca.sm.algorithm.SM2CalHashZValue;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

/**
 * SM2公钥，曲线为sm2p256v1。
 */
public class SM2PublicKey implements PublicKey {
    private final ECPoint q;

    public SM2PublicKey(ECPoint q) {
        // Normalizing keeps the point in affine form so getAffineXCoord and getAffineYCoord give
        // the real x and y.
        this.q = q.normalize();
    }

    /**
     * 由SubjectPublicKeyInfo的DER编码构造。
     */
    public SM2PublicKey(byte[] encoded) {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
        // The algorithm identifier in the info is not checked; the key bits are decoded as a point
        // on sm2p256v1 in whatever encoding decodePoint accepts.
        this.q = GMNamedCurves.getByName("sm2p256v1").getCurve()
                .decodePoint(info.getPublicKeyData().getBytes()).normalize();
    }

    public ECPoint getQ() {
        return q;
    }

    /**
     * 默认用户ID下的Z值
     */
    public byte[] getDefaultZ() {
        // A null id makes getZa fall back to its default ID.
        return SM2CalHashZValue.getZa(getX(), getY(), null);
    }

    /**
     * Package-private so SM2PrivateKey can write x and y into its 96-byte form.
     */
    BigInteger getX() {
        return q.getAffineXCoord().toBigInteger();
    }

    BigInteger getY() {
        return q.getAffineYCoord().toBigInteger();
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1);
            // The point is encoded uncompressed, 65 bytes 04||x||y.
            return new SubjectPublicKeyInfo(algId, q.getEncoded(false)).getEncoded();
        } catch (IOException e) {
            // Callers get null instead of an exception when encoding fails.
            return null;
        }
    }
}
