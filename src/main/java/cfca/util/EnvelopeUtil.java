/*
 * Builds and opens Base64 DER digital envelopes. Sealing makes one random content key and IV,
 * encrypts the data once, then encrypts that key separately for each recipient certificate: SM2 or
 * RSA by the certificate's key type. Opening finds the recipient entry whose issuer and serial
 * number match the given certificate, recovers the key with the private key, and decrypts with the
 * algorithm and IV named in the content info. The file variants wrap the message methods with
 * whole-file read and write.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.BigIntegerUtil;
import cfca.internal.tool.Mechanism_Inside;
import cfca.sadk.system.FileHelper;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.CBCParam;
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
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.Arrays;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * 数字信封工具类，结果为Base64编码的DER，全部运算经由给定的Session。
 * <p>
 * RSA接收者：PKCS#7 envelopedData，对称密钥用rsaEncryption（PKCS#1 v1.5）加密。
 * SM2接收者：GM/T 0010的envelopedData（1.2.156.10197.6.1.4.2.3，内容类型1.2.156.10197.6.1.4.2.1），
 * 对称密钥用SM2加密（1.2.156.10197.1.301.3），密文为GM/T 0009的SEQUENCE {x, y, hash, cipherText}。
 * 接收者以IssuerAndSerialNumber标识。对称算法："RC4"（1.2.840.113549.3.4），
 * "DESede/CBC/PKCS7Padding"（1.2.840.113549.3.7），"SM4/CBC/PKCS7Padding"（1.2.156.10197.1.104），
 * CBC的IV为算法参数OCTET STRING。
 */
public class EnvelopeUtil {
    /**
     * OID of SM4 (1.2.156.10197.1.104), used for the content encryption algorithm.
     */
    private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    /**
     * Content type written into EncryptedContentInfo when any recipient uses SM2.
     */
    private static final ASN1ObjectIdentifier SM2_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    /**
     * Outer ContentInfo type written when any recipient uses SM2.
     */
    private static final ASN1ObjectIdentifier SM2_ENVELOPED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * Parallel to SYMMETRIC_OIDS by index; both lookups rely on the two arrays keeping the same
     * order and length.
     */
    private static final String[] SYMMETRIC_NAMES = {"RC4", "DESede/CBC/PKCS7Padding", "SM4/CBC/PKCS7Padding"};
    private static final ASN1ObjectIdentifier[] SYMMETRIC_OIDS = {PKCSObjectIdentifiers.rc4,
            PKCSObjectIdentifiers.des_EDE3_CBC, SM4};

    public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlg, X509Cert[] receiverCerts,
            Session session) throws PKIException {
        // An unsupported name throws 850403 here, before any key is made or data encrypted.
        ASN1ObjectIdentifier algOID = symmetricOID(symmetricAlg);
        SecureRandom random = new SecureRandom();
        // 24 bytes for three-key DESede, 16 for RC4 and SM4.
        byte[] key = new byte[algOID.equals(PKCSObjectIdentifiers.des_EDE3_CBC) ? 24 : 16];
        random.nextBytes(key);
        Mechanism_Inside mechanism = new Mechanism_Inside(symmetricAlg);
        ASN1Encodable params = DERNull.INSTANCE;
        // RC4 is a stream cipher, so it keeps NULL parameters and no CBCParam; the CBC ciphers get
        // a random IV of their block size, 16 bytes for SM4 and 8 for DESede.
        if (!algOID.equals(PKCSObjectIdentifiers.rc4)) {
            CBCParam cbcParam = new CBCParam();
            cbcParam.setIv(new byte[algOID.equals(SM4) ? 16 : 8]);
            // Fills the array held by cbcParam in place, so the same IV reaches both the mechanism
            // and the encoded parameters.
            random.nextBytes(cbcParam.getIv());
            mechanism.setParam(cbcParam);
            params = new DEROctetString(cbcParam.getIv());
        }
        // Content is encrypted once; every recipient gets the same key.
        byte[] encryptedContent = session.encrypt(mechanism, secretKey(symmetricAlg, key), sourceData);

        // Set if any recipient is SM2, which switches both content type OIDs to the GM ones even
        // when RSA recipients are also present.
        boolean sm2 = false;
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        for (int i = 0; i < receiverCerts.length; i++) {
            PublicKey pubKey = receiverCerts[i].getPublicKey();
            AlgorithmIdentifier keyEncryptionAlg;
            byte[] encryptedKey;
            // Keys that are not SM2PublicKey, RSA or otherwise, take the RSA PKCS#1 branch.
            if (pubKey instanceof SM2PublicKey) {
                sm2 = true;
                keyEncryptionAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
                // The session's raw SM2 output is rewritten as the GM/T 0009 SEQUENCE.
                encryptedKey = toSM2Cipher(session.encrypt(new Mechanism("SM2"), pubKey, key));
            } else {
                keyEncryptionAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
                encryptedKey = session.encrypt(new Mechanism(RSA_CIPHER), pubKey, key);
            }
            // Each recipient is identified by issuer and serial number, which openEvelopedMessage
            // compares against the opener's certificate.
            recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(
                    new RecipientIdentifier(issuerAndSerialNumber(receiverCerts[i])), keyEncryptionAlg,
                    new DEROctetString(encryptedKey))));
        }
        EncryptedContentInfo contentInfo = new EncryptedContentInfo(sm2 ? SM2_DATA : PKCSObjectIdentifiers.data,
                new AlgorithmIdentifier(algOID, params), new DEROctetString(encryptedContent));
        // No originator info and no unprotected attributes are written.
        EnvelopedData envelopedData = new EnvelopedData(null, new DERSet(recipientInfos), contentInfo, (ASN1Set) null);
        try {
            // DER then Base64 with no line breaks.
            return Base64.encode(ASN1Parser.writeDERObj2Bytes(
                    new ContentInfo(sm2 ? SM2_ENVELOPED_DATA : PKCSObjectIdentifiers.envelopedData, envelopedData)));
        } catch (Exception ex) {
            throw new PKIException("850400", "数字信封编码失败", ex);
        }
    }

    /**
     * 用接收者的私钥和证书打开Base64编码的数字信封
     */
    public static byte[] openEvelopedMessage(byte[] envelopedData, PrivateKey priKey, X509Cert receiverCert,
            Session session) throws PKIException {
        try {
            // The outer content type is not checked, so PKCS#7 and GM envelopes parse the same
            // way; wrapped Base64 lines are accepted by the MIME decoder.
            EnvelopedData envelope = EnvelopedData.getInstance(
                    ContentInfo.getInstance(Base64.decode(envelopedData)).getContent());
            IssuerAndSerialNumber receiver = issuerAndSerialNumber(receiverCert);
            ASN1Set recipientInfos = envelope.getRecipientInfos();
            for (int i = 0; i < recipientInfos.size(); i++) {
                KeyTransRecipientInfo info = KeyTransRecipientInfo.getInstance(
                        RecipientInfo.getInstance(recipientInfos.getObjectAt(i)).getInfo());
                // The first entry whose issuer and serial equal the given certificate's is used;
                // later matches are ignored.
                if (receiver.equals(info.getRecipientIdentifier().getId())) {
                    byte[] encryptedKey = info.getEncryptedKey().getOctets();
                    byte[] key;
                    // Any key encryption OID other than sm2encrypt is handled as RSA PKCS#1.
                    if (GMObjectIdentifiers.sm2encrypt.equals(info.getKeyEncryptionAlgorithm().getAlgorithm())) {
                        key = session.decrypt(new Mechanism("SM2"), priKey, fromSM2Cipher(encryptedKey));
                    } else {
                        key = session.decrypt(new Mechanism(RSA_CIPHER), priKey, encryptedKey);
                    }
                    return decryptContent(envelope.getEncryptedContentInfo(), key, session);
                }
            }
        } catch (PKIException ex) {
            // Rethrown as is so session and algorithm errors keep their own codes; everything else
            // becomes 850401.
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850401", "解析数字信封失败", ex);
        }
        // Reached when the envelope parsed but no recipient entry matched the certificate.
        throw new PKIException("850402", "证书不是数字信封的接收者 " + receiverCert.getSubject());
    }

    /**
     * 对文件制作数字信封，结果文件为Base64文本
     */
    public static void envelopeFile(String sourceFilePath, String encryptFilePath, String symmetricAlg,
            X509Cert[] receiverCerts, Session session) throws PKIException {
        // The whole source file is held in memory, and the output file holds Base64 text.
        writeFile(encryptFilePath, envelopeMessage(readFile(sourceFilePath), symmetricAlg, receiverCerts, session));
    }

    public static void openEnvelopedFile(String encryptFilePath, String plainTextFilePath, PrivateKey priKey,
            X509Cert receiverCert, Session session) throws PKIException {
        // The input file is expected to hold the Base64 text that envelopeFile writes.
        writeFile(plainTextFilePath, openEvelopedMessage(readFile(encryptFilePath), priKey, receiverCert, session));
    }

    private static byte[] decryptContent(EncryptedContentInfo contentInfo, byte[] key, Session session)
            throws PKIException {
        AlgorithmIdentifier alg = contentInfo.getContentEncryptionAlgorithm();
        String name = null;
        // No early exit; with distinct OIDs at most one entry matches.
        for (int i = 0; i < SYMMETRIC_OIDS.length; i++) {
            if (SYMMETRIC_OIDS[i].equals(alg.getAlgorithm())) {
                name = SYMMETRIC_NAMES[i];
            }
        }
        if (name == null) {
            throw new PKIException("850403", "不支持的对称算法: " + alg.getAlgorithm());
        }
        Mechanism_Inside mechanism = new Mechanism_Inside(name);
        // An OCTET STRING parameter is taken as the IV; RC4's NULL parameter leaves the mechanism
        // without a CBCParam.
        if (alg.getParameters() instanceof ASN1OctetString) {
            CBCParam cbcParam = new CBCParam();
            cbcParam.setIv(((ASN1OctetString) alg.getParameters()).getOctets());
            mechanism.setParam(cbcParam);
        }
        return session.decrypt(mechanism, secretKey(name, key), contentInfo.getEncryptedContent().getOctets());
    }

    private static ASN1ObjectIdentifier symmetricOID(String symmetricAlg) throws PKIException {
        for (int i = 0; i < SYMMETRIC_NAMES.length; i++) {
            if (SYMMETRIC_NAMES[i].equals(symmetricAlg)) {
                return SYMMETRIC_OIDS[i];
            }
        }
        throw new PKIException("850403", "不支持的对称算法: " + symmetricAlg);
    }

    private static SecretKeySpec secretKey(String symmetricAlg, byte[] key) {
        // The key algorithm is the text before the first "/", e.g. "SM4/CBC/PKCS7Padding" gives
        // "SM4".
        return new SecretKeySpec(key, symmetricAlg.split("/")[0]);
    }

    private static IssuerAndSerialNumber issuerAndSerialNumber(X509Cert cert) throws PKIException {
        // Issuer and serial are taken from the certificate's DER form, the same on sealing and
        // opening.
        return new IssuerAndSerialNumber(Certificate.getInstance(cert.getEncoded()));
    }

    /**
     * SM2Engine的密文C1||C2||C3（C1为04||x||y）转为GM/T 0009的DER编码
     */
    private static byte[] toSM2Cipher(byte[] c) throws PKIException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // For a 16-byte key, c is 1+32+32+16+32 = 113 bytes: x is c[1..33), y is c[33..65), the
        // ciphertext is c[65..81) and the hash is the last 32, c[81..113); the 0x04 prefix is
        // dropped.
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
        // The DER order is x, y, hash, cipherText, so hash is added before cipherText even though
        // it comes last in c.
        v.add(new DEROctetString(Arrays.copyOfRange(c, c.length - 32, c.length)));
        v.add(new DEROctetString(Arrays.copyOfRange(c, 65, c.length - 32)));
        try {
            return ASN1Parser.writeDERObj2Bytes(new DERSequence(v));
        } catch (Exception ex) {
            throw new PKIException("850400", "数字信封编码失败", ex);
        }
    }

    private static byte[] fromSM2Cipher(byte[] der) {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        // INTEGER drops leading zero bytes, so x and y are padded back to 32 bytes to give fixed
        // offsets.
        byte[] x = BigIntegerUtil.asUnsigned32ByteArray(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
        byte[] y = BigIntegerUtil.asUnsigned32ByteArray(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
        byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        byte[] cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        // Rebuilds 04||x||y||cipherText||hash, the C1||C2||C3 layout the session's SM2 decryption
        // takes.
        return Arrays.concatenate(new byte[] {4}, Arrays.concatenate(x, y), cipherText, hash);
    }

    private static byte[] readFile(String path) throws PKIException {
        try {
            return FileHelper.read(path);
        } catch (Exception ex) {
            // Any read failure, including a missing file, is reported as 850404 with the path.
            throw new PKIException("850404", "读取文件失败 " + path, ex);
        }
    }

    private static void writeFile(String path, byte[] data) throws PKIException {
        try {
            // Files.write creates the file or truncates an existing one before writing.
            Files.write(new File(path).toPath(), data);
        } catch (Exception ex) {
            throw new PKIException("850404", "写入文件失败 " + path, ex);
        }
    }
}
