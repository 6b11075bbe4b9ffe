/*
 * Computes SM3 digests in the native cryptokit.jni library and hands every other digest to the
 * inherited implementation.
 */
package cfca.util.cipher.lib;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import cryptokit.jni.JNIHash;

/**
 * JNISOFT_LIB：SM3摘要经由本地库cryptokit.jni计算，其余运算同JSOFT_LIB。
 */
class JNISoftLib extends BCSoftLib {
    static final int SM3 = 922;

    byte[] digest(Mechanism mechanism, byte[] data) throws PKIException {
        // The choice rests on the algorithm name of the digest that newDigest builds, not on the
        // raw mechanism string.
        if (!newDigest(mechanism.getMechanismType()).getAlgorithmName().equals("SM3")) {
            return super.digest(mechanism, data);
        }
        JNIHash hash = new JNIHash();
        hash.init(SM3);
        hash.update(data);
        // SM3 output is 32 bytes, so doFinal fills this array exactly.
        byte[] result = new byte[32];
        hash.doFinal(result);
        return result;
    }
}
