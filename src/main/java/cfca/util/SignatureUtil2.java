package cfca.util;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * TEMPORARY stand-in (issue 5) so that the CRL classes build; the real SignatureUtil2 comes from the
 * signatures issue and replaces this file.
 */
public class SignatureUtil2 {

    public static boolean p1VerifyByHash(String signAlg, byte[] hash, byte[] base64Signature, PublicKey pubKey,
            Session session) throws PKIException {
        byte[] signature = Base64.decode(base64Signature);
        if (signAlg.toUpperCase().indexOf("SM2") >= 0 && signature.length == 64) {
            byte[] r = new byte[32];
            byte[] s = new byte[32];
            System.arraycopy(signature, 0, r, 0, 32);
            System.arraycopy(signature, 32, s, 0, 32);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(new BigInteger(1, r)));
            v.add(new ASN1Integer(new BigInteger(1, s)));
            try {
                signature = new DERSequence(v).getEncoded();
            } catch (Exception ex) {
                throw new PKIException("850206", "验证签名失败 " + signAlg, ex);
            }
        }
        return session.verifyByHash(new Mechanism(signAlg), pubKey, hash, signature);
    }
}
