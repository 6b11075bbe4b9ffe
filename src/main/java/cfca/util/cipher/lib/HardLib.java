/*
 * Sends key-pair generation and signing to a JCA Provider that is loaded by class name, and
 * inherits every other operation from BCSoftLib. The constructor registers the provider and keeps
 * its name. Both overridden methods pass that name to getInstance, so they reach only this
 * provider. SM2 key pairs are rewrapped as SM2PublicKey and SM2PrivateKey, which share the same
 * point Q, and provider errors become PKIException.
 */
package cfca.util.cipher.lib;

import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

/**
 * JHARD_LIB：密钥生成和签名经由加密设备的JCA Provider完成，其余运算同JSOFT_LIB。
 */
class HardLib extends BCSoftLib {
    /**
     * 已加入的Provider名称，JCrypto.finalize时移除
     */
    String providerName;

    HardLib(String providerClass) throws Exception {
        // Needs a public no-argument constructor; a missing class or a failed instantiation
        // propagates out of this constructor.
        Provider provider = (Provider) Class.forName(providerClass).newInstance();
        Security.addProvider(provider);
        providerName = provider.getName();
    }

    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        try {
            if ("SM2".equals(mechanism.getMechanismType())) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", providerName);
                // The curve is fixed here, so keyLength is ignored on the SM2 path.
                generator.initialize(new ECGenParameterSpec("sm2p256v1"));
                KeyPair pair = generator.generateKeyPair();
                // convertPoint turns the JCA point W into a Bouncy Castle point (false means
                // uncompressed), so the private key can reuse pubKey.getQ().
                SM2PublicKey pubKey = new SM2PublicKey(EC5Util.convertPoint(
                        ((ECPublicKey) pair.getPublic()).getParams(), ((ECPublicKey) pair.getPublic()).getW(), false));
                SM2PrivateKey priKey = new SM2PrivateKey(((ECPrivateKey) pair.getPrivate()).getS(), pubKey.getQ());
                return new KeyPair(pubKey, priKey);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(mechanism.getMechanismType(), providerName);
            generator.initialize(keyLength);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new PKIException("850100", "产生密钥对失败", ex);
        }
    }

    public byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] data) throws PKIException {
        String alg = mechanism.getMechanismType();
        try {
            // Other names drop "Encryption"; for example, SHA256withRSAEncryption becomes
            // SHA256withRSA.
            String name = isSM2(alg) ? "SM3withSM2" : alg.replace("Encryption", "");
            Signature signature = Signature.getInstance(name, providerName);
            signature.initSign(priKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception ex) {
            throw new PKIException("850205", "签名操作失败 " + alg, ex);
        }
    }
}
