/*
 * Builds and signs an X.509 v3 certificate. Each setter checks its argument, keeps a copy in a
 * field and pushes the ASN.1 form into one Bouncy Castle V3TBSCertificateGenerator, while
 * extensions collect in a table keyed by OID. generateX509Cert then checks that every required
 * field was set. generateSignature adds any extensions, DER-encodes the to-be-signed structure and
 * signs it through the Session. constructCertificate wraps the to-be-signed data, the algorithm
 * identifier and the signature into the outer SEQUENCE and returns its DER bytes. Setters may be
 * called in any order, but all of them except the unique IDs and extensions must run before
 * generation.
 */
package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIConstant;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * X.509 V3证书生成工具类
 *
 */
public class X509CertGenerator {
    //签名算法
    private Mechanism mechanism = null;

    //未签名的证书数据生成器
    private V3TBSCertificateGenerator tbsCertGen = null;

    //签名算法
    private AlgorithmIdentifier sigAlg = null;

    //证书主题
    private String subject = null;

    //证书颁发者
    private String issuer = null;

    //证书序列号
    private BigInteger serialNumber = null;

    //证书生效时间
    private Date notBefore = null;

    //证书失效时间
    private Date notAfter = null;

    //证书公钥
    private PublicKey pubKey = null;

    //签名值
    private DERBitString signature = null;

    //未签名的证书数据
    private TBSCertificate tbsCert = null;

    //证书扩展项列表
    private Hashtable extensionSet = null;

    /**
     * 证书生成工具
     */
    public X509CertGenerator() {
        // Every setter writes into this one generator, so a later call to the same setter replaces
        // the earlier value in the certificate.
        this.tbsCertGen = new V3TBSCertificateGenerator();

        // Keyed by extension OID, so only one extension per OID survives.
        this.extensionSet = new Hashtable();
    }

    /**
     * 设置证书的序列号信息
     *
     * @param strSerialNumber 证书序列号
     * @throws PKIException PKI异常
     */
    public void setSerialNumber(String strSerialNumber) throws PKIException {
        if (strSerialNumber == null) {
            throw new PKIException("850402", "证书序列号不能为空");
        }

        // The string is read as hexadecimal, so "1A" becomes serial 26, not 1A decimal.
        this.serialNumber = new BigInteger(strSerialNumber, 16);

        this.tbsCertGen.setSerialNumber(new ASN1Integer(this.serialNumber));
    }

    /**
     * 设置证书的序列号信息
     *
     * @param serialNumber 证书序列号
     * @throws PKIException PKI异常
     */
    public void setSerialNumber(BigInteger serialNumber) throws PKIException {
        if (serialNumber == null) {
            throw new PKIException("850402", "证书序列号不能为空");
        }

        this.serialNumber = serialNumber;

        this.tbsCertGen.setSerialNumber(new ASN1Integer(this.serialNumber));
    }

    /**
     * 设置证书主题
     *
     * @param subject 证书主题
     * @throws PKIException PKI异常
     */
    public void setSubject(String subject) throws PKIException {
        if (subject == null || subject.trim().length() == 0) {
            throw new PKIException("850401", "证书主题不能为空");
        }

        this.subject = subject;

        // The DN string is parsed into an X500Name here, so the certificate carries the parsed
        // form while the field keeps the raw string for the check in generateX509Cert.
        this.tbsCertGen.setSubject(new X500Name(subject));
    }

    /**
     * 设置证书颁发者
     *
     * @param issuer 证书颁发者
     * @throws PKIException PKI异常
     */
    public void setIssuer(String issuer) throws PKIException {
        if (issuer == null || issuer.trim().length() == 0) {
            throw new PKIException("850403", "颁发者不能为空");
        }

        this.issuer = issuer;

        this.tbsCertGen.setIssuer(new X500Name(issuer));
    }

    /**
     * 设置证书的生效时间
     *
     * @param notBefore 证书的生效时间
     * @throws PKIException PKI异常
     */
    public void setNotBefore(Date notBefore) throws PKIException {
        if (notBefore == null) {
            throw new PKIException("850406", "证书有效期开始时间不能为空");
        }

        this.notBefore = notBefore;

        this.tbsCertGen.setStartDate(new Time(notBefore));
    }

    /**
     * 设置证书的失效时间
     *
     * @param notAfter 证书的失效时间
     * @throws PKIException PKI异常
     */
    public void setNotAfter(Date notAfter) throws PKIException {
        if (notAfter == null) {
            throw new PKIException("850405", "证书有效期结束时间不能为空");
        }

        this.notAfter = notAfter;

        this.tbsCertGen.setEndDate(new Time(notAfter));
    }

    /**
     * 设置证书公钥
     *
     * @param pubKey 证书公钥
     * @throws PKIException PKI异常
     */
    public void setPublicKey(PublicKey pubKey) throws PKIException {
        if (pubKey == null) {
            throw new PKIException("850407", "证书公钥不能为空");
        }

        this.pubKey = pubKey;

        SubjectPublicKeyInfo spki = null;
        try {
            // getEncoded of a standard public key yields the DER SubjectPublicKeyInfo, which is
            // parsed back into the Bouncy Castle structure; any parse failure is rethrown as a
            // PKIException.
            spki = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());

        } catch (Exception ex) {
            throw new PKIException("8503850304",
                    "公钥转换为主题公钥信息失败", ex);
        }

        this.tbsCertGen.setSubjectPublicKeyInfo(spki);
    }

    /**
     * 设置证书的签名算法
     *
     * @param signatureAlgorithm 证书的签名算法
     * @throws PKIException PKI异常
     */
    public void setSignatureAlg(String signatureAlgorithm) throws
            PKIException {
        if (signatureAlgorithm == null) {
            throw new PKIException("850404", "签名算法不能为空");
        }

        // The two SHA1/SHA256 RSA names must match exactly, while SHA512withRSA and SM3withSM2 are
        // accepted as suffixes of a longer name; the mechanism always gets the short canonical
        // name.
        if (signatureAlgorithm.equals("SHA1withRSAEncryption")) {
            this.mechanism = new Mechanism("SHA1withRSAEncryption");

        } else if (signatureAlgorithm.equals("SHA256withRSAEncryption")) {
            this.mechanism = new Mechanism("SHA256withRSAEncryption");

        } else if (signatureAlgorithm.endsWith("SHA512withRSA")) {
            this.mechanism = new Mechanism("SHA512withRSA");

        } else if (signatureAlgorithm.endsWith("SM3withSM2")) {
            this.mechanism = new Mechanism("SM3withSM2");

        } else {
            throw new PKIException("850400", "不支持的签名算法: " + signatureAlgorithm);
        }

        // The OID is looked up with the caller's string as given, not the canonical mechanism
        // name.
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)
                PKIConstant.sigAlgName2OID.get(signatureAlgorithm);
        // Parameters are always an explicit NULL, whichever of the accepted algorithms was chosen.
        this.sigAlg = new AlgorithmIdentifier(oid, new DERNull());

        // The same identifier is used again in constructCertificate, which keeps the inner and
        // outer signature algorithm fields identical.
        tbsCertGen.setSignature(this.sigAlg);
    }

    /**
     * 设置签发者唯一标识信息
     */
    public void setIssuerUniqueID(byte[] issuerUniqueID) {
        // A null argument is ignored and leaves any earlier value in place.
        if (issuerUniqueID != null) {
            tbsCertGen.setIssuerUniqueID(new DERBitString(issuerUniqueID));
        }
    }

    /**
     * 设置证书主题唯一标识
     */
    public void setSubjectUniqueID(byte[] subjectUniqueID) {
        if (subjectUniqueID != null) {
            tbsCertGen.setSubjectUniqueID(new DERBitString(subjectUniqueID));
        }
    }

    /**
     * 添加V3证书扩展项列表
     *
     * @param extension 证书扩展项
     * @throws PKIException PKI异常
     */
    public void addExtension(Extension extension) throws PKIException {
        ASN1ObjectIdentifier derOID = extension.getExtnId();

        // Adding a second extension with the same OID replaces the first one.
        this.extensionSet.put(derOID, extension);
    }

    /**
     * 生成V3扩展项
     *
     * @return 证书扩展项
     */
    private Extensions generateExtensions() {
        if (this.extensionSet != null) {
            // Hashtable iteration order is unspecified, so the extensions may come out in a
            // different order from the one in which they were added.
            Iterator itor = this.extensionSet.entrySet().iterator();

            Vector v = new Vector();
            while (itor.hasNext()) {
                Map.Entry entry = (Map.Entry) itor.next();
                v.add(entry.getValue());
            }

            Extension[] extensionArray = new Extension[v.size()];

            v.toArray(extensionArray);

            return new Extensions(extensionArray);
        }

        return null;
    }

    /**
     * 生成证书
     *
     * @param priKey  签名私钥
     * @param session 会话信息
     * @return X.509证书二进制数据
     * @throws PKIException PKI异常
     */
    public byte[] generateX509Cert(PrivateKey priKey, Session session) throws
            PKIException {
        // The checks run in a fixed order, so when several fields are missing only the first one
        // in this sequence is reported.
        if (this.issuer == null || this.issuer.trim().length() == 0) {
            throw new PKIException("850403", "颁发者不能为空");
        }

        if (this.subject == null || this.subject.trim().length() == 0) {
            throw new PKIException("850401", "证书主题不能为空");
        }

        if (this.pubKey == null) {
            throw new PKIException("850407", "证书公钥不能为空");
        }

        if (this.sigAlg == null) {
            throw new PKIException("850404", "签名算法不能为空");
        }

        if (this.serialNumber == null) {
            throw new PKIException("850402", "证书序列号不能为空");
        }

        if (this.notBefore == null) {
            throw new PKIException("850406", "证书有效期开始时间不能为空");
        }

        if (this.notAfter == null) {
            throw new PKIException("850405", "证书有效期结束时间不能为空");
        }

        // Signing must come first, because constructCertificate reads the tbsCert and signature
        // fields that generateSignature fills in.
        generateSignature(priKey, session);

        return constructCertificate();
    }

    /**
     * 生成证书的签名信息
     *
     * @param priKey  签名私钥
     * @param session 会话信息
     * @throws PKIException PKI异常
     */
    private void generateSignature(PrivateKey priKey, Session session) throws PKIException {
        // Extensions are attached only when at least one was added, so a certificate without
        // extensions has no extensions field at all.
        if (this.extensionSet.size() > 0) {
            this.tbsCertGen.setExtensions(this.generateExtensions());
        }

        tbsCert = tbsCertGen.generateTBSCertificate();

        byte[] bTBSCert = null;

        try {
            // The signature covers exactly these DER bytes of the to-be-signed structure, the same
            // object that constructCertificate later embeds.
            bTBSCert = ASN1Parser.writeDERObj2Bytes(tbsCert);

        } catch (Exception ex) {
            throw new PKIException("850409", "TBS证书转byte[]数组失败", ex);
        }

        byte[] signatureData = null;

        try {
            // The session signs with the mechanism chosen in setSignatureAlg; any failure there is
            // wrapped with its own error code.
            signatureData = session.sign(this.mechanism, priKey, bTBSCert);

        } catch (Exception ex) {
            throw new PKIException("850205", "签名操作失败", ex);
        }

        this.signature = new DERBitString(signatureData);
    }

    /**
     * 构造证书Sequence结构，并将其转换为byte[]数组
     *
     * @return 证书byte[]数组
     * @throws PKIException PKI异常
     */
    private byte[] constructCertificate() throws PKIException {
        // The element order is fixed by the X.509 Certificate SEQUENCE: to-be-signed data,
        // signature algorithm, then signature value.
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(this.tbsCert);
        v.add(this.sigAlg);
        v.add(this.signature);

        DERSequence derSeq = new DERSequence(v);

        byte[] certData = null;

        try {
            certData = ASN1Parser.writeDERObj2Bytes(derSeq);

        } catch (Exception ex) {
            throw new PKIException("850408", "证书转byte[]失败", ex);
        }

        return certData;
    }
}
