/*
 * Declares what a crypto session offers: key generation, signing and verifying over data or a
 * precomputed hash, and symmetric or asymmetric encryption. Each call takes a Mechanism naming the
 * algorithm and reports failure as PKIException.
 */
package cfca.util.cipher.lib;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 加密设备会话，由JCrypto.openSession获得。签名值：RSA为PKCS#1 v1.5，SM2为DER编码的SEQUENCE {r, s}。
 */
public interface Session {

    /**
     * 生成密钥对，机制为"RSA"或"SM2"
     */
    KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    /**
     * 对原文签名，机制为签名算法名，SM2在默认用户ID下计算Z值
     */
    byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] data) throws PKIException;

    /**
     * Counterpart of sign: it uses the same mechanism names and signature formats, with the public
     * key of the signing pair.
     */
    boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] data, byte[] signature) throws PKIException;

    /**
     * 对摘要签名
     */
    byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hash) throws PKIException;

    /**
     * Counterpart of signByHash, taking the same precomputed hash.
     */
    boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hash, byte[] signature) throws PKIException;

    /**
     * 加密。机制为对称算法名（"RC4"、"DESede/CBC/PKCS7Padding"、"SM4/CBC/PKCS7Padding"，CBC的IV取自机制参数CBCParam），
     * 或非对称算法名："RSA/ECB/PKCS1Padding"（RSA公钥），"SM2"（SM2公钥，结果为C1||C2||C3）
     */
    byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;

    /**
     * 解密，机制同encrypt，非对称算法用私钥
     */
    byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;
}
