/*
 * Creates key pairs through a Session and loads private keys from two file formats: PKCS#12 (PFX)
 * files yielding RSA keys, and Base64 SM2 files yielding SM2 keys. For PFX, getPfxBags checks the
 * MAC with the password, decrypts each encrypted content block and gathers all SafeBags, and
 * getPrivateKeyFromPFX then decrypts the first shrouded key bag. For SM2 files,
 * getSM2FileStructure decodes the text and checks the version, the certificate is taken from the
 * third element, and the value decrypted from the second element is accepted only if its public
 * point matches the certificate's. Low-level failures are wrapped in PKIException, while
 * PKIExceptions raised inside are rethrown unchanged.
 */
package cfca.util;

import cfca.rsa.signature.SafeContents;
import cfca.sadk.system.FileHelper;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Vector;

/**
 * 密钥工具类：产生密钥对，从PFX文件和SM2文件读取私钥。
 * <p>
 * SM2文件为以下DER结构的Base64文本：SEQUENCE { version INTEGER (1), encryptedPrivateKey OCTET STRING,
 * certificate Certificate }，私钥值d（32字节）用SM4/CBC/PKCS7Padding加密，密钥和IV为SM3(口令)的前后16字节。
 */
public class KeyUtil {

    /**
     * Key generation is delegated entirely to the session, and keyLength is passed through
     * unchanged.
     */
    public static KeyPair generateRSAKeyPair(Mechanism mechanism, int keyLength, Session session)
            throws PKIException {
        return session.generateKeyPair(mechanism, keyLength);
    }

    public static KeyPair generateSM2KeyPair(Mechanism mechanism, Session session) throws PKIException {
        // SM2 keys are always requested with a length of 256.
        return session.generateKeyPair(mechanism, 256);
    }

    public static PrivateKey getPrivateKeyFromPFX(String pfxPath, String pfxPWD) throws PKIException {
        try {
            SafeBag[] bags = getPfxBags(pfxPath, pfxPWD);
            for (int i = 0; i < bags.length; i++) {
                // Only the first pkcs8ShroudedKeyBag is used and other bags, such as certificate
                // bags, are skipped; if none is found, the "no private key" exception after the
                // loop is thrown.
                if (bags[i].getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                    PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(
                            EncryptedPrivateKeyInfo.getInstance(bags[i].getBagValue()));
                    // The same password that checked the MAC decrypts the key, and the decoded
                    // PKCS#8 bytes are parsed as an RSA key, so a non-RSA key in the bag fails
                    // here and is wrapped below.
                    byte[] encoded = info.decryptPrivateKeyInfo(pfxDecryptor(pfxPWD)).getEncoded();
                    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
                }
            }
        } catch (PKIException ex) {
            // Rethrowing keeps the specific message, such as the wrong-password error from
            // getPfxBags, instead of replacing it with the generic read failure.
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850101", "从PFX文件读取私钥失败", ex);
        }
        throw new PKIException("850101", "PFX文件中没有私钥");
    }

    /**
     * 读取PFX文件中的全部SafeBag，口令用于校验MAC和解密
     */
    static SafeBag[] getPfxBags(String pfxPath, String pfxPWD) throws PKIException {
        try {
            Pfx pfx = Pfx.getInstance(FileHelper.read(pfxPath));
            char[] password = pfxPWD.toCharArray();
            // The MAC is checked before anything is decrypted, so a wrong password is reported as
            // such rather than as a decryption error.
            if (!new PKCS12PfxPdu(pfx).isMacValid(
                    new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password)) {
                throw new PKIException("850101", "PFX文件口令错误");
            }
            ContentInfo[] infos = AuthenticatedSafe.getInstance(
                    ASN1OctetString.getInstance(pfx.getAuthSafe().getContent()).getOctets()).getContentInfo();
            Vector bags = new Vector();
            for (int i = 0; i < infos.length; i++) {
                byte[] contents;
                // encryptedData blocks are decrypted with the password to get their SafeContents
                // bytes; every other block type is read as a plain OCTET STRING.
                if (infos[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
                    EncryptedData data = EncryptedData.getInstance(infos[i].getContent());
                    InputDecryptor decryptor = pfxDecryptor(pfxPWD).get(data.getEncryptionAlgorithm());
                    contents = Streams.readAll(decryptor.getInputStream(
                            new ByteArrayInputStream(data.getContent().getOctets())));
                } else {
                    contents = ASN1OctetString.getInstance(infos[i].getContent()).getOctets();
                }
                // Bags from every block are appended in order, so the result keeps the file order
                // across blocks.
                SafeBag[] safeBags = SafeContents.getInstance(ASN1Sequence.getInstance(contents)).getSafeBag();
                for (int j = 0; j < safeBags.length; j++) {
                    bags.add(safeBags[j]);
                }
            }
            SafeBag[] result = new SafeBag[bags.size()];
            bags.toArray(result);
            return result;
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850101", "读取PFX文件失败 " + pfxPath, ex);
        }
    }

    /**
     * A new decryptor provider is built on each call from the password characters, using the
     * Bouncy Castle provider for the PBE algorithms named in the file.
     */
    private static InputDecryptorProvider pfxDecryptor(String pfxPWD) throws Exception {
        return new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
                .build(pfxPWD.toCharArray());
    }

    public static SM2PrivateKey getPrivateKeyFromSM2(String sm2Path, String sm2PWD) throws PKIException {
        ASN1Sequence seq = getSM2FileStructure(sm2Path);
        // The certificate is parsed before decryption because its public key is used later to
        // check that the password was right.
        X509Cert cert = new X509Cert(getSM2FileCert(seq));
        try {
            // The 32-byte SM3 hash of the UTF-8 password supplies both the key and the IV: bytes 0
            // to 15 form the SM4 key and bytes 16 to 31 the CBC IV.
            byte[] hash = new byte[32];
            SM3Digest digest = new SM3Digest();
            byte[] password = sm2PWD.getBytes("UTF-8");
            digest.update(password, 0, password.length);
            digest.doFinal(hash, 0);
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()));
            cipher.init(false, new ParametersWithIV(new KeyParameter(hash, 0, 16), hash, 16, 16));
            byte[] encrypted = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();
            // getOutputSize gives only an upper bound; len counts the bytes actually produced once
            // padding is removed. For example, 48 encrypted bytes yield 32 bytes of d, and only
            // those 32 are used.
            byte[] d = new byte[cipher.getOutputSize(encrypted.length)];
            int len = cipher.processBytes(encrypted, 0, encrypted.length, d, 0);
            len += cipher.doFinal(d, len);
            SM2PublicKey pubKey = (SM2PublicKey) cert.getPublicKey();
            // Passing null makes the key derive its public key from d.
            SM2PrivateKey priKey = new SM2PrivateKey(new BigInteger(1, Arrays.copyOf(d, len)), null);
            // A wrong password can still decrypt to valid-looking padding, so the derived public
            // point is compared with the certificate's point to detect it.
            if (!priKey.getPublicKey().getQ().equals(pubKey.getQ())) {
                throw new PKIException("850102", "SM2文件口令错误");
            }
            return priKey;
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            // Padding errors caused by a wrong password end up here, together with any other
            // failure.
            throw new PKIException("850102", "SM2文件口令错误或文件已损坏", ex);
        }
    }

    /**
     * 读取SM2文件的DER结构
     */
    static ASN1Sequence getSM2FileStructure(String sm2Path) throws PKIException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(Base64.decode(FileHelper.read(sm2Path)));
            // Element 0 must be the INTEGER 1; any other version is rejected before the other
            // elements are read.
            if (ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().intValue() != 1) {
                throw new PKIException("850102", "不支持的SM2文件版本");
            }
            return seq;
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKIException("850102", "读取SM2文件失败 " + sm2Path, ex);
        }
    }

    static byte[] getSM2FileCert(ASN1Sequence seq) throws PKIException {
        try {
            // Element 2 is re-encoded as it stands, which gives the DER bytes of the embedded
            // certificate.
            return seq.getObjectAt(2).toASN1Primitive().getEncoded();
        } catch (Exception ex) {
            throw new PKIException("850102", "读取SM2文件中的证书失败", ex);
        }
    }

    /**
     * 由私钥值和公钥坐标（32字节无符号数）构造SM2私钥，坐标为null时由私钥值计算
     */
    public static SM2PrivateKey getSM2PrivateKey(byte[] d, byte[] x, byte[] y) {
        // Without both coordinates, the public key is computed from d.
        if (x == null || y == null) {
            return new SM2PrivateKey(new BigInteger(1, d), null);
        }
        // The 96-byte buffer lays out d, x and y as three 32-byte fields at offsets 0, 32 and 64.
        // Each input must hold at least 32 bytes, and only its first 32 are copied.
        byte[] dxy = new byte[96];
        System.arraycopy(d, 0, dxy, 0, 32);
        System.arraycopy(x, 0, dxy, 32, 32);
        System.arraycopy(y, 0, dxy, 64, 32);
        return SM2PrivateKey.getInstance(dxy);
    }
}
