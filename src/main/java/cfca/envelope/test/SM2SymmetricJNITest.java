/*
 * Builds an SM4/CBC/PKCS7Padding mechanism whose CBC parameter carries a generated IV, and
 * generates a key. It then times ten encrypt-then-decrypt rounds over random data with
 * cryptoUtil's first flag false, printed as "soft cost", and ten with it true, printed as "jni
 * cost". Both sessions are opened first, but no session is passed to cryptoUtil.
 */
package cfca.envelope.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.util.cipher.lib.JCrypto;

import java.util.Random;

public class SM2SymmetricJNITest {
	public static void main(String[] args) throws Exception {
		JCrypto.getInstance().initialize("JNISOFT_LIB", null);
		JCrypto.getInstance().openSession("JNISOFT_LIB");
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		JCrypto.getInstance().openSession("JSOFT_LIB");
        // The IV is set before the mechanism is built from this CBCParam. That single mechanism,
        // and so one IV, serves every encryption and decryption in both loops, as CBC decryption
        // needs the IV used to encrypt.
        CBCParam param = new CBCParam();
        param.setIv(SM2SymmetricCryptoUtil.generateIV());
        Mechanism_Inside m = new Mechanism_Inside("SM4/CBC/PKCS7Padding",param);
		byte[] key = SM2SymmetricCryptoUtil.generateSecretKey();
		// 6,291,456 bytes is an exact multiple of 16, so PKCS7 padding appends a whole extra
		// 16-byte block to each encryption.
		byte[] sourceData = new byte[6*1024*1024];
		new Random().nextBytes(sourceData);

		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
		byte[] encryptedData = SM2SymmetricCryptoUtil.cryptoUtil(false, true, key, sourceData, m);
		SM2SymmetricCryptoUtil.cryptoUtil(false, false, key, encryptedData, m);
		}
		long end = System.currentTimeMillis();
		System.out.println("soft cost:" + (end - start));

		start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            byte[] encryptedData = SM2SymmetricCryptoUtil.cryptoUtil(true, true, key, sourceData, m);
            SM2SymmetricCryptoUtil.cryptoUtil(true, false, key, encryptedData, m);
        }
		end = System.currentTimeMillis();
        System.out.println("jni cost:" + (end - start));

	}
}
