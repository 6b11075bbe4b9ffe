package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;
import cfca.sm2.signature.SM2PublicKey;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import cfca.util.Base64;
import cfca.util.SignatureUtil2;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

/**
 * The type X509 crl base.
 */
abstract class X509CRLBase {

    /**
     * The Crl structure.
     */
    CRLStructure crlStructure;

    /**
     * The Hash value.
     */
    byte[] hashValue;

    /**
     * <p>
     * 获取颁发者名称（CFCA格式）。
     * </p>
     *
     * @return string 颁发者名称
     */
    public final String getIssuer() {
        return crlStructure.getIssuer(CFCAStyle.INSTANCE);
    }

    /**
     * <p>
     * 按给定格式获取颁发者名称。
     * </p>
     *
     * @param style the style
     * @return string 颁发者名称
     */
    public final String getIssuer(X500NameStyle style) {
        return crlStructure.getIssuer(style);
    }

    /**
     * <p>
     * 获取当前版本证书撤销列表的发行时间。
     * </p>
     *
     * @return Date  当前版本证书撤销列表的发行时间
     */
    public final Date getThisUpdate() {
        return crlStructure.getThisUpdate();
    }

    /**
     * <p>
     * 获取下一版本证书撤销列表的发行时间。
     * </p>
     *
     * @return Date  下一版本证书撤销列表的发行时间
     */
    public final Date getNextUpdate() {
        return crlStructure.getNextUpdate();
    }

    /**
     * <p>
     * 获取签名值。
     * </p>
     *
     * @return byte[] 签名数据
     */
    public final byte[] getSignature() {
        return crlStructure.getSignature();
    }

    /**
     * <p>
     * 获取签名算法名称。
     * </p>
     *
     * @return String  签名算法名称
     */
    public final String getSignatureAlgName() {
        return crlStructure.getSignatureAlgName();
    }

    /**
     * <p>
     * 获取签名算法OID。
     * </p>
     *
     * @return String  签名算法OID
     */
    public final String getSignatureAlgOID() {
        return crlStructure.getSignatureAlgOID();
    }

    /**
     * <p>
     * 判断十六进制序列号的证书是否已被撤销。
     * </p>
     *
     * @param certSN the cert sn
     * @return boolean
     */
    public final boolean isRevoke(String certSN) {
        // A null serial gives false. The string is parsed as base 16, e.g. "1A" is 26; a non-hex
        // string makes the BigInteger constructor throw NumberFormatException.
        boolean result = false;
        if (certSN != null) {
            try {
                result = isRevoke(new BigInteger(certSN, 16));
            } catch (PKIException e) {
                throw new SecurityException(e.getMessage());
            }
        }

        return result;
    }

    /**
     * <p>
     * 判断给定序列号的证书是否已被撤销。
     * </p>
     *
     * @param certSN the cert sn
     * @return boolean
     * @throws PKIException the PKI exception
     */
    public abstract boolean isRevoke(BigInteger certSN) throws PKIException;

    /**
     * <p>
     * 通过证书验证证书吊销列表的签名。
     * </p>
     *
     * @param issuerPublicKey 颁发者公钥
     * @return boolean 如果通过验证，返回true，否则返回false
     * @throws PKIException PKIException
     */
    public final boolean verify(PublicKey issuerPublicKey) throws PKIException {
        String oid;
        String signType;
        Digest digest;
        try {
            oid = crlStructure.signatureAlgorithm.getAlgorithm().getId();
            signType = crlStructure.crlSignType.getSignType(oid);
            digest = crlStructure.crlSignType.getDigestEngine(oid);
        } catch (Exception e) {
            throw new PKIException(
                    ("CrlFile verify failure with invalid signatureAlgorithm-->" + crlStructure.signatureAlgorithm
                            .getAlgorithm()), e);
        }

        // If the signature type name does not contain the key's algorithm name (case-insensitive),
        // this returns false instead of throwing.
        if (signType.toUpperCase().indexOf(
                issuerPublicKey.getAlgorithm().toUpperCase()) < 0) {
            return false;
        }

        boolean isSM2 = false;
        // An SM3 digest requires an SM2 key. The Z value must enter the digest before the signed
        // bytes, so it is fed here, before hash(digest).
        if (digest instanceof SM3Digest) {
            if (!"SM2".equalsIgnoreCase(issuerPublicKey.getAlgorithm())) {
                throw new PKIException(("CrlFile verify failure with cert not match  signatureAlgorithm --> " + oid));
            }

            SM2PublicKey sm2PublicKey;
            try {
                sm2PublicKey = new SM2PublicKey(issuerPublicKey.getEncoded());
            } catch (Exception e) {
                throw new PKIException(
                        "CrlFile verify failure with invalid encoding of SM2PublicKey", e);
            }

            try {
                byte[] zvalue = sm2PublicKey.getDefaultZ();
                digest.update(zvalue, 0, zvalue.length);

                isSM2 = true;
            } catch (Exception e) {
                throw new PKIException(
                        "CrlFile verify failure with invalid ZValue", e);
            }
        }

        // A non-SM2 hash depends only on the CRL and is computed once and reused. The SM2 hash
        // includes the key's Z value, so it is computed again on every call.
        if (hashValue == null || isSM2) {
            hashValue = hash(digest);
        }

        byte[] signature = null;
        // A 64-byte SM2 value is used as raw r and s (32 bytes each). Any other length is decoded
        // from its ASN.1 form into r and s.
        if (isSM2 && crlStructure.signatureValue.length != 64) {
            try {
                signature = new ASN1SM2Signature(crlStructure.signatureValue).getRS();
            } catch (Exception e) {
                throw new PKIException(
                        "CrlFile verify failure when find invalid SM2Signature encoding", e);
            }
        } else {
            signature = crlStructure.signatureValue;
        }

        boolean passFlag = false;
        try {
            // p1VerifyByHash takes the signature Base64-encoded and checks it against the
            // precomputed hash.
            byte[] base64P1SignedData = Base64.encode(signature);

            // The library is initialised and a session opened on every verify call.
            JCrypto.getInstance().initialize("JSOFT_LIB", null);
            Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

            SignatureUtil2 p1Sign = new SignatureUtil2();
            passFlag = p1Sign.p1VerifyByHash(signType, hashValue, base64P1SignedData,
                    issuerPublicKey, session); //验证签名
        } catch (Exception e1) {
            throw new PKIException("CrlFile verify failure when doing verify", e1);
        }

        return passFlag;
    }

    /**
     * <p>
     * 获取CRL的To Be Signed Structure TBSCertList数据的Hash。
     * </p>
     *
     * @param digest 摘要算法
     * @return byte[] CRL的To Be Signed Structure TBSCertList数据
     * @throws PKIException PKIException
     */
    public abstract byte[] hash(Digest digest) throws PKIException;
}
