/*
 * Computes the SM2 Z value, the SM3 digest over a user ID, the fixed sm2p256v1 curve parameters
 * and one public key, which SM2 signing and verifying hash in front of the message.
 */
package cfca.sm.algorithm;

import cfca.internal.tool.BigIntegerUtil;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.math.BigInteger;

/**
 * 计算SM2签名所用的Z值：SM3(ENTL || ID || a || b || xG || yG || xA || yA)。
 */
public class SM2CalHashZValue {
    /**
     * 用户ID为空时使用的默认ID
     */
    public static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    /**
     * @param x  公钥X坐标
     * @param y  公钥Y坐标
     * @param id 用户ID，null或空时使用默认ID
     * @return 32字节Z值
     */
    public static byte[] getZa(BigInteger x, BigInteger y, byte[] id) {
        if (id == null || id.length == 0) {
            id = DEFAULT_USER_ID;
        }
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        SM3Digest digest = new SM3Digest();
        // ENTL is the ID length in bits sent as two big-endian bytes; the default 16-byte ID gives
        // 128, hashed as 0x00 then 0x80, and only the low 16 bits are kept.
        int entl = id.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(id, 0, id.length);
        BigInteger[] values = {sm2.getCurve().getA().toBigInteger(), sm2.getCurve().getB().toBigInteger(),
                sm2.getG().getAffineXCoord().toBigInteger(), sm2.getG().getAffineYCoord().toBigInteger(), x, y};
        // Order is fixed: a, b, xG, yG, xA, yA, each as a 32-byte big-endian field, so changing it
        // changes every Z value.
        for (int i = 0; i < values.length; i++) {
            digest.update(BigIntegerUtil.asUnsigned32ByteArray(values[i]), 0, 32);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        return z;
    }
}
