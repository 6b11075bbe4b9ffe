/*
 * Times ten encrypt-then-decrypt rounds of random data under RC4 with one generated key, first
 * with cryptoUtil's first flag false, printed as "soft cost", then with it true, printed as "jni
 * cost". In each round the second flag is true for the call producing encryptedData and false for
 * the call that takes that output back. cryptoUtil receives no session.
 */
package cfca.envelope.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cfca.util.cipher.lib.JCrypto;

import java.util.Random;

public class RSASymmetricJNITest {
	public static void main(String[] args) throws Exception {
		JCrypto.getInstance().initialize("JNISOFT_LIB", null);
		JCrypto.getInstance().openSession("JNISOFT_LIB");
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		JCrypto.getInstance().openSession("JSOFT_LIB");
		Mechanism_Inside m = new Mechanism_Inside("RC4");
		byte[] key = RSASymmetricCryptoUtil.generateSecretKey("RC4");
		// 6 * 1024 * 1024 = 6,291,456 bytes per call.
		byte[] sourceData = new byte[6*1024*1024];
		new Random().nextBytes(sourceData);

		long start = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
		// The same key, data and mechanism object serve both loops, so the two timings differ only
		// in the first flag.
		byte[] encryptedData = RSASymmetricCryptoUtil.cryptoUtil(false, true, key, sourceData, m);
		RSASymmetricCryptoUtil.cryptoUtil(false, false, key, encryptedData, m);
		}
		long end = System.currentTimeMillis();
		System.out.println("soft cost:" + (end - start));

		start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            byte[] encryptedData = RSASymmetricCryptoUtil.cryptoUtil(true, true, key, sourceData, m);
            RSASymmetricCryptoUtil.cryptoUtil(true, false, key, encryptedData, m);
        }
		end = System.currentTimeMillis();
        System.out.println("jni cost:" + (end - start));
	}
}
