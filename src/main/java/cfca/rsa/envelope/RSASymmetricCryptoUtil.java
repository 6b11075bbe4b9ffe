/*
 * Symmetric encryption for the RSA family: random key generation sized by algorithm, and one-shot
 * encrypt or decrypt through a session chosen by flag, with any IV already in the mechanism.
 */
package cfca.rsa.envelope;

import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * RSA体系的对称加解密："RC4"、"DESede/CBC/PKCS7Padding"（IV在机制的CBCParam中）。
 */
public class RSASymmetricCryptoUtil {

    /**
     * 产生随机密钥：RC4为16字节，DESede为24字节
     */
    public static byte[] generateSecretKey(String alg) throws PKIException {
        byte[] key;
        if ("RC4".equals(alg)) {
            key = new byte[16];
        } else if (alg.startsWith("DESede")) {
            key = new byte[24];
        } else {
            throw new PKIException("850403", "不支持的对称算法: " + alg);
        }
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * @param jni 为true时用JNISOFT_LIB会话，否则用JSOFT_LIB会话，会话须已初始化
     * @param encrypt 为true时加密，否则解密
     */
    public static byte[] cryptoUtil(boolean jni, boolean encrypt, byte[] key, byte[] data, Mechanism_Inside mechanism)
            throws PKIException {
        // A new session is opened on every call rather than reused.
        Session session = JCrypto.getInstance().openSession(jni ? JCrypto.JNI_LIB : JCrypto.JSOFT_LIB);
        // The key's algorithm name is the text before the first "/", e.g.
        // "DESede/CBC/PKCS7Padding" gives "DESede", and "RC4" stays "RC4".
        SecretKeySpec secretKey = new SecretKeySpec(key, mechanism.getMechanismType().split("/")[0]);
        return encrypt ? session.encrypt(mechanism, secretKey, data) : session.decrypt(mechanism, secretKey, data);
    }
}
