/*
 * Parses an X.509 certificate from bytes, a stream or a file path into a Bouncy Castle
 * Certificate, and exposes its names, public key and encodings. The stream and path constructors
 * only read raw bytes and delegate to the byte constructor. That constructor accepts DER directly,
 * or strips PEM markers and Base64-decodes text. Each failure surfaces as a PKIException whose
 * code depends on the kind of operation.
 */
package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import cfca.sadk.system.FileHelper;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.io.Streams;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * X.509证书，可由DER编码或Base64文本（含或不含PEM头尾）构造。
 */
public class X509Cert {
    private Certificate certificate;

    public X509Cert(byte[] data) throws PKIException {
        try {
            // Input that does not start as a DER SEQUENCE is treated as text. The regex removes
            // every -----...----- marker, such as the BEGIN and END CERTIFICATE lines, and trim
            // drops the surrounding whitespace before decoding.
            if (!ASN1Parser.isDERSequence(data)) {
                String text = new String(data, "US-ASCII").replaceAll("-----[^-]*-----", "");
                data = Base64.decode(text.trim().getBytes("US-ASCII"));
            }
            certificate = Certificate.getInstance(data);
        } catch (Exception ex) {
            throw new PKIException("850300", "解析证书失败", ex);
        }
    }

    public X509Cert(InputStream in) throws PKIException {
        this(read(in));
    }

    public X509Cert(String certPath) throws PKIException {
        this(readFile(certPath));
    }

    private static byte[] read(InputStream in) throws PKIException {
        try {
            return Streams.readAll(in);
        } catch (Exception ex) {
            throw new PKIException("850300", "读取证书失败", ex);
        }
    }

    private static byte[] readFile(String certPath) throws PKIException {
        try {
            return FileHelper.read(certPath);
        } catch (Exception ex) {
            throw new PKIException("850300", "读取证书失败 " + certPath, ex);
        }
    }

    public String getSubject() {
        return certificate.getSubject().toString();
    }

    public String getIssuer() {
        return certificate.getIssuer().toString();
    }

    /**
     * @return SM2证书为SM2PublicKey，RSA证书为RSA公钥
     */
    public PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo info = certificate.getSubjectPublicKeyInfo();
        try {
            Object params = info.getAlgorithm().getParameters();
            // SM2 is recognised by the curve OID in the algorithm parameters. Any other key is
            // decoded as RSA, so an EC key on another curve fails with 850301.
            if (GMObjectIdentifiers.sm2p256v1.equals(params)) {
                return new SM2PublicKey(info.getEncoded());
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
        } catch (Exception ex) {
            throw new PKIException("850301", "获取证书公钥失败", ex);
        }
    }

    public byte[] getEncoded() throws PKIException {
        return encode(certificate);
    }

    public byte[] getTBSCertificate() throws PKIException {
        return encode(certificate.getTBSCertificate());
    }

    public byte[] getSignature() {
        // Returns the content of the signature BIT STRING as stored in the certificate.
        return certificate.getSignature().getBytes();
    }

    private static byte[] encode(org.bouncycastle.asn1.ASN1Encodable obj) throws PKIException {
        // Always produces DER, which signature checks over getTBSCertificate depend on.
        try {
            return ASN1Parser.writeDERObj2Bytes(obj);
        } catch (Exception ex) {
            throw new PKIException("850302", "证书编码失败", ex);
        }
    }
}
