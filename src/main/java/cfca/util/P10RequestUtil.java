/*
 * Builds a PKCS#10 certificate request for a newly generated RSA key pair and reads fields back
 * from Base64-encoded requests. Generation creates the key in the session, signs the DER-encoded
 * CertificationRequestInfo with the new private key, and wraps the info, the algorithm identifier
 * and the signature into a CertificationRequest. The three readers share parse, which decodes the
 * Base64 text and parses the request, so every read parses the input again.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.security.KeyPair;

/**
 * PKCS#10证书请求：生成（Base64编码的DER）及读取主题、签名算法和签名值。
 */
public class P10RequestUtil {
    /**
     * 请求中的固定主题
     */
    private static final String SUBJECT = "C=CN,O=Security Test,CN=PKCS10 Request";

    /**
     * This name must stay consistent with the sha1WithRSAEncryption identifier written into the
     * request below.
     */
    private static final String SIGN_ALG = "SHA1withRSAEncryption";

    /**
     * 在会话中产生RSA密钥对，返回以其私钥签名（SHA1withRSAEncryption）的Base64编码PKCS#10请求
     *
     * @param mechanism 密钥生成机制（"RSA"）
     * @param keyLength 密钥长度
     * @param session   会话
     */
    public String generateRSAPKCS10Request(Mechanism mechanism, int keyLength, Session session)
            throws PKIException {
        KeyPair keyPair = KeyUtil.generateRSAKeyPair(mechanism, keyLength, session);
        try {
            // The request carries an empty attribute set, and the public key is taken from its
            // encoded SubjectPublicKeyInfo form.
            CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(SUBJECT),
                    SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()), new DERSet());
            // The signature covers exactly the DER bytes of the request info, the same structure
            // that is placed in the request.
            byte[] signature = session.sign(new Mechanism(SIGN_ALG), keyPair.getPrivate(),
                    ASN1Parser.writeDERObj2Bytes(info));
            CertificationRequest request = new CertificationRequest(info,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE),
                    new DERBitString(signature));
            // Base64 output contains only ASCII characters, so decoding it as US-ASCII turns it
            // into the returned text without loss.
            return new String(Base64.encode(ASN1Parser.writeDERObj2Bytes(request)), "US-ASCII");
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850600", "产生P10证书请求失败", ex);
        }
    }

    public static String getSubjectFromP10Request(String base64P10) throws PKIException {
        return parse(base64P10).getCertificationRequestInfo().getSubject().toString();
    }

    /**
     * @return 签名算法名称，如"SHA1withRSAEncryption"
     */
    public static String getSignAlgFromP10Request(String base64P10) throws PKIException {
        return Mechanism.getSignatureAlgName(parse(base64P10).getSignatureAlgorithm());
    }

    public static byte[] getSignatureFromP10Request(String base64P10) throws PKIException {
        // getBytes returns the content of the BIT STRING, that is, the raw signature value.
        return parse(base64P10).getSignature().getBytes();
    }

    private static CertificationRequest parse(String base64P10) throws PKIException {
        try {
            // Any decoding or parsing error, including a malformed structure, is reported as a
            // single parse failure.
            return CertificationRequest.getInstance(Base64.decode(base64P10.getBytes("US-ASCII")));
        } catch (Exception ex) {
            throw new PKIException("850601", "解析P10证书请求失败", ex);
        }
    }
}
