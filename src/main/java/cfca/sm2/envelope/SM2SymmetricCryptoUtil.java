/*
 * SM4 key and IV generation plus one-shot encrypt or decrypt through a session chosen by flag; the
 * IV must already sit in the mechanism's CBCParam.
 */
package cfca.sm2.envelope;

import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * SM2体系的对称加解密："SM4/CBC/PKCS7Padding"，IV在机制的CBCParam中。
 */
public class SM2SymmetricCryptoUtil {

    /**
     * @return 16字节随机IV
     */
    public static byte[] generateIV() {
        // 16 bytes matches the SM4 block size needed for a CBC IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * @return 16字节随机SM4密钥
     */
    public static byte[] generateSecretKey() {
        byte[] key = new byte[16];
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
        // The key is labelled "SM4" whatever the mechanism type says.
        SecretKeySpec secretKey = new SecretKeySpec(key, "SM4");
        return encrypt ? session.encrypt(mechanism, secretKey, data) : session.decrypt(mechanism, secretKey, data);
    }
}
