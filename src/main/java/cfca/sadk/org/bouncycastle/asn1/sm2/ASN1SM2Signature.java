/*
 * Parses a DER SM2 signature into r and s and turns it into the fixed 64-byte raw form.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import cfca.internal.tool.BigIntegerUtil;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

import java.math.BigInteger;

/**
 * SM2签名值的ASN.1形式 SEQUENCE { r INTEGER, s INTEGER }。
 */
public class ASN1SM2Signature {
    private final BigInteger r;
    private final BigInteger s;

    public ASN1SM2Signature(byte[] derSignature) {
        // Only the first two elements are read; further ones are ignored, and fewer than two
        // throws when getObjectAt runs past the end.
        ASN1Sequence sequence = ASN1Sequence.getInstance(derSignature);
        this.r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue();
        this.s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();
    }

    /**
     * @return 64字节的r||s（各32字节，不足左补零）
     */
    public byte[] getRS() {
        // For example, an r of 31 significant bytes becomes one zero byte followed by those 31
        // bytes in the first half.
        byte[] rs = new byte[64];
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(r), 0, rs, 0, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(s), 0, rs, 32, 32);
        return rs;
    }
}
