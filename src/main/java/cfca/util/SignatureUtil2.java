/*
 * Produces and checks RSA and SM2 signatures on top of a Session in two wire forms: raw PKCS#1
 * values, and PKCS#7 SignedData with or without the embedded content. Every signing result is
 * Base64 text, and every verification input is Base64-decoded first. Algorithm names are checked
 * against ALG_NAMES, whose index also selects the digest identifier in DIGEST_OIDS, so the two
 * arrays must stay aligned. For SM2 the session works with a DER SEQUENCE {r, s}, so toP1 and
 * fromP1 convert to and from the 64-byte r||s form, while the PKCS#7 path writes r and s as two
 * INTEGERs at the end of the signer info.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.BigIntegerUtil;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 签名工具类：PKCS#1（裸签名）和PKCS#7（带原文或不带原文）签名及验证，支持RSA和SM2，运算经由给定的会话完成。<br/>
 * 签名结果为Base64编码，验证时传入Base64编码的签名。SM2裸签名为64字节r||s；
 * SM2的PKCS#7签名信息中r和s为两个INTEGER。
 */
public class SignatureUtil2 {
    /**
     * SM2 PKCS#7的数据类型和签名数据类型
     */
    static final ASN1ObjectIdentifier SM2_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    /**
     * SM2_DATA labels the inner content and SM2_SIGNED_DATA the outer ContentInfo when the
     * algorithm is SM2; p7Verify uses the outer type to tell SM2 messages from RSA ones.
     */
    static final ASN1ObjectIdentifier SM2_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    /**
     * 支持的签名算法（大写，去掉末尾的ENCRYPTION）及其摘要算法
     */
    private static final String[] ALG_NAMES = {"MD5WITHRSA", "SHA1WITHRSA", "SHA256WITHRSA", "SHA512WITHRSA", "SM3WITHSM2"};
    /**
     * This array is aligned index by index with ALG_NAMES; for example, index 1 maps SHA1WITHRSA
     * to the SHA-1 identifier.
     */
    private static final ASN1ObjectIdentifier[] DIGEST_OIDS = {PKCSObjectIdentifiers.md5, OIWObjectIdentifiers.idSHA1,
            NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha512, GMObjectIdentifiers.sm3};

    /**
     * 对摘要做PKCS#1签名
     *
     * @param signAlg 签名算法，如SHA1withRSAEncryption、SM3withSM2
     * @return Base64编码的签名
     */
    public byte[] p1SignByHash(String signAlg, byte[] hash, PrivateKey priKey, Session session) throws PKIException {
        // mechanism validates the name first, so an unsupported algorithm fails before the session
        // is called.
        Mechanism mechanism = mechanism(signAlg);
        return Base64.encode(toP1(signAlg, session.signByHash(mechanism, priKey, hash)));
    }

    /**
     * 验证摘要的PKCS#1签名，签名算法也可为CRL中的名称（如sha1WithRSAEncryption、sm3WithSM2Encryption）
     */
    public boolean p1VerifyByHash(String signAlg, byte[] hash, byte[] signData, PublicKey pubKey, Session session)
            throws PKIException {
        Mechanism mechanism = mechanism(signAlg);
        // The Base64 signature is decoded and, for SM2, rebuilt as DER {r, s} before the session
        // checks it.
        return session.verifyByHash(mechanism, pubKey, hash, fromP1(signAlg, decode(signData)));
    }

    /**
     * 对原文做PKCS#1签名，SM2在默认用户ID下计算Z值
     */
    public byte[] p1SignMessage(String signAlg, byte[] message, PrivateKey priKey, Session session) throws PKIException {
        Mechanism mechanism = mechanism(signAlg);
        // Here the session hashes the message itself (for SM2, after prefixing Z), unlike
        // p1SignByHash, which passes in a ready hash.
        return Base64.encode(toP1(signAlg, session.sign(mechanism, priKey, message)));
    }

    public boolean p1VerifyMessage(String signAlg, byte[] message, byte[] signData, PublicKey pubKey, Session session)
            throws PKIException {
        Mechanism mechanism = mechanism(signAlg);
        return session.verify(mechanism, pubKey, message, fromP1(signAlg, decode(signData)));
    }

    /**
     * PKCS#7带原文签名
     */
    public byte[] p7SignMessageAttach(String signAlg, byte[] message, PrivateKey priKey, X509Cert cert, Session session)
            throws PKIException {
        return p7Sign(signAlg, message, true, priKey, cert, session);
    }

    /**
     * 验证PKCS#7带原文签名，签名者证书取自消息中的证书
     */
    public boolean p7VerifyMessageAttach(byte[] signData, Session session) throws PKIException {
        // Passing null tells p7Verify to take the message from the embedded content.
        return p7Verify(null, signData, session);
    }

    /**
     * PKCS#7不带原文签名
     */
    public byte[] p7SignMessageDetach(String signAlg, byte[] message, PrivateKey priKey, X509Cert cert, Session session)
            throws PKIException {
        return p7Sign(signAlg, message, false, priKey, cert, session);
    }

    /**
     * 用原文验证PKCS#7不带原文签名
     */
    public boolean p7VerifyMessageDetach(byte[] message, byte[] signData, Session session) throws PKIException {
        return p7Verify(message, signData, session);
    }

    private static Mechanism mechanism(String signAlg) throws PKIException {
        // This call serves only as a check: it throws for unsupported names, and its result is not
        // needed.
        digestOID(signAlg);
        return new Mechanism(signAlg);
    }

    private static ASN1ObjectIdentifier digestOID(String signAlg) throws PKIException {
        // A null name becomes empty, which matches no entry and leads to the unsupported-algorithm
        // error. Normalization turns, for example, "sm3WithSM2Encryption" into "SM3WITHSM2" and
        // "sha256WithRSAEncryption" into "SHA256WITHRSA".
        String name = signAlg == null ? "" : signAlg.toUpperCase();
        if (name.endsWith("ENCRYPTION")) {
            name = name.substring(0, name.length() - "ENCRYPTION".length());
        }
        for (int i = 0; i < ALG_NAMES.length; i++) {
            if (ALG_NAMES[i].equals(name)) {
                return DIGEST_OIDS[i];
            }
        }
        throw new PKIException("850200", "不支持的签名算法: " + signAlg);
    }

    private static boolean isSM2(String signAlg) {
        // The test is a case-insensitive substring match, so "SM3withSM2" and
        // "sm3WithSM2Encryption" both count as SM2.
        return signAlg.toUpperCase().indexOf("SM2") >= 0;
    }

    private static byte[] decode(byte[] base64) throws PKIException {
        try {
            // Base64 decoding failures get their own error code rather than surfacing as a failed
            // verification.
            return Base64.decode(base64);
        } catch (Exception ex) {
            throw new PKIException("850207", "签名值不是Base64编码", ex);
        }
    }

    /**
     * 会话的签名值转为PKCS#1格式：SM2由DER编码的SEQUENCE {r, s}转为64字节r||s
     */
    private static byte[] toP1(String signAlg, byte[] signature) throws PKIException {
        // RSA signatures are already raw bytes and pass through unchanged.
        if (!isSM2(signAlg)) {
            return signature;
        }
        BigInteger[] rs = readRS(signature);
        byte[] result = new byte[64];
        // r and s are copied as two 32-byte fields at offsets 0 and 32, giving the fixed 64-byte
        // r||s layout.
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(rs[0]), 0, result, 0, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(rs[1]), 0, result, 32, 32);
        return result;
    }

    /**
     * PKCS#1格式转为会话的签名值：SM2由64字节r||s转为DER编码的SEQUENCE {r, s}
     */
    private static byte[] fromP1(String signAlg, byte[] signature) throws PKIException {
        if (!isSM2(signAlg)) {
            return signature;
        }
        // Any other length is rejected before splitting, for example a 70-byte DER signature
        // passed here by mistake.
        if (signature.length != 64) {
            throw new PKIException("850207", "SM2签名值长度应为64字节: " + signature.length);
        }
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(signature, 0, r, 0, 32);
        System.arraycopy(signature, 32, s, 0, 32);
        // Both halves are read as unsigned values, so a leading byte of 0x80 or more still gives a
        // positive INTEGER.
        return derRS(new ASN1Integer(new BigInteger(1, r)), new ASN1Integer(new BigInteger(1, s)));
    }

    private static BigInteger[] readRS(byte[] derSignature) throws PKIException {
        try {
            // Only the first two elements are read, as r and s in that order.
            ASN1Sequence seq = ASN1Sequence.getInstance(derSignature);
            return new BigInteger[]{ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
                    ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()};
        } catch (Exception ex) {
            throw new PKIException("850207", "SM2签名值格式错误", ex);
        }
    }

    private static byte[] derRS(ASN1Encodable r, ASN1Encodable s) throws PKIException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(r);
        v.add(s);
        try {
            return ASN1Parser.writeDERObj2Bytes(new DERSequence(v));
        } catch (Exception ex) {
            throw new PKIException("850207", "SM2签名值编码失败", ex);
        }
    }

    private byte[] p7Sign(String signAlg, byte[] message, boolean attach, PrivateKey priKey, X509Cert x509Cert,
                          Session session) throws PKIException {
        Mechanism mechanism = mechanism(signAlg);
        boolean sm2 = isSM2(signAlg);
        // The session signs the full message; for SM2 its result is DER {r, s}, which is split
        // further below.
        byte[] signature = session.sign(mechanism, priKey, message);
        try {
            Certificate cert = Certificate.getInstance(x509Cert.getEncoded());
            // The signer is identified by issuer name and serial number, which p7Verify later uses
            // to find the certificate inside the message.
            IssuerAndSerialNumber signer = new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue());
            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestOID(signAlg), DERNull.INSTANCE);
            ASN1Encodable signerInfo;
            // The SM2 signer info is built by hand as version, signer, digest algorithm, signature
            // algorithm, r and s. p7Verify reads r and s from the last two positions, so they must
            // stay at the end.
            if (sm2) {
                BigInteger[] rs = readRS(signature);
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new ASN1Integer(1));
                v.add(signer);
                v.add(digestAlg);
                v.add(new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3, DERNull.INSTANCE));
                v.add(new ASN1Integer(rs[0]));
                v.add(new ASN1Integer(rs[1]));
                signerInfo = new DERSequence(v);
            } else {
                // Both attribute sets are absent, so the signature is computed over the message
                // itself.
                signerInfo = new SignerInfo(new ASN1Integer(1), signer, digestAlg, null,
                        new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                        new DEROctetString(signature), null);
            }
            ContentInfo content = new ContentInfo(sm2 ? SM2_DATA : PKCSObjectIdentifiers.data,
                    attach ? new DEROctetString(message) : null);
            // The signer's certificate is embedded, so verification needs no other source of
            // certificates.
            SignedData signedData = new SignedData(new ASN1Integer(1), new DERSet(digestAlg), content,
                    new DERSet(cert), null, new DERSet(signerInfo));
            ContentInfo contentInfo = new ContentInfo(sm2 ? SM2_SIGNED_DATA : PKCSObjectIdentifiers.signedData,
                    signedData);
            return Base64.encode(ASN1Parser.writeDERObj2Bytes(contentInfo));
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850208", "PKCS#7签名编码失败", ex);
        }
    }

    /**
     * @param message 不带原文签名的原文，带原文签名时为null
     */
    private boolean p7Verify(byte[] message, byte[] signData, Session session) throws PKIException {
        // signAlg stays null until a supported digest identifier is found in the signer info.
        String signAlg = null;
        PublicKey pubKey;
        byte[] signature;
        try {
            ContentInfo contentInfo = ContentInfo.getInstance(decode(signData));
            // The outer content type selects the SM2 or RSA reading; any other type is rejected.
            boolean sm2 = SM2_SIGNED_DATA.equals(contentInfo.getContentType());
            if (!sm2 && !PKCSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
                throw new PKIException("850209", "不是PKCS#7签名数据: " + contentInfo.getContentType());
            }
            SignedData signedData = SignedData.getInstance(contentInfo.getContent());
            if (message == null) {
                // For attached signatures the message is the inner OCTET STRING; if that content
                // is absent, this step fails and is reported as a format error.
                message = ASN1OctetString.getInstance(signedData.getContentInfo().getContent()).getOctets();
            }
            // Only the first signer info is checked. In both layouts, element 1 is the signer
            // identifier and element 2 is the digest algorithm.
            ASN1Sequence info = ASN1Sequence.getInstance(signedData.getSignerInfos().getObjectAt(0));
            IssuerAndSerialNumber signer = IssuerAndSerialNumber.getInstance(info.getObjectAt(1));
            ASN1ObjectIdentifier digestOID = AlgorithmIdentifier.getInstance(info.getObjectAt(2)).getAlgorithm();
            // This is a reverse lookup that stops at the first match; for example, the sm3
            // identifier gives SM3WITHSM2.
            for (int i = 0; i < DIGEST_OIDS.length && signAlg == null; i++) {
                if (DIGEST_OIDS[i].equals(digestOID)) {
                    signAlg = ALG_NAMES[i];
                }
            }
            // The digest must agree with the outer type, so an SM2 message with a SHA-256 digest,
            // or an RSA message with SM3, is rejected.
            if (signAlg == null || sm2 != isSM2(signAlg)) {
                throw new PKIException("850200", "不支持的摘要算法: " + digestOID);
            }
            if (sm2) {
                // The last two INTEGERs are re-encoded as DER {r, s}, the form the session expects
                // for SM2.
                signature = derRS(ASN1Integer.getInstance(info.getObjectAt(info.size() - 2)),
                        ASN1Integer.getInstance(info.getObjectAt(info.size() - 1)));
            } else {
                signature = SignerInfo.getInstance(info).getEncryptedDigest().getOctets();
            }
            pubKey = signerCert(signedData.getCertificates(), signer).getPublicKey();
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850209", "PKCS#7签名数据格式错误", ex);
        }
        // Verification runs only after parsing has finished, so every structural problem is
        // already reported as a format error before the session is called.
        return session.verify(new Mechanism(signAlg), pubKey, message, signature);
    }

    /**
     * 按颁发者和序列号在消息的证书中找签名者证书
     */
    private static X509Cert signerCert(ASN1Set certs, IssuerAndSerialNumber signer) throws Exception {
        // A null certificate set is treated as empty, which leads to the missing-certificate
        // error.
        for (int i = 0; certs != null && i < certs.size(); i++) {
            Certificate cert = Certificate.getInstance(certs.getObjectAt(i));
            // Both the issuer name and the serial number must match the signer identifier.
            if (cert.getIssuer().equals(signer.getName())
                    && cert.getSerialNumber().equals(signer.getCertificateSerialNumber())) {
                return new X509Cert(cert.getEncoded());
            }
        }
        throw new PKIException("850209", "PKCS#7签名数据中没有签名者证书");
    }
}
