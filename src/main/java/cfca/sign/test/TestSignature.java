/*
 * Signs 32 random bytes as a ready-made SM3 digest with an SM2 private key through the software
 * session, and prints the signature. It then verifies the signature against the public key of the
 * certificate from the same SM2 file and prints the result.
 */
package cfca.sign.test;

import cfca.util.CertUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.security.PrivateKey;
import java.security.SecureRandom;

public class TestSignature {

	public static void main(String[] args) throws Exception {

		JCrypto.getInstance().initialize("JSOFT_LIB", null);

		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

		SignatureUtil2 util2 = new SignatureUtil2();

		PrivateKey priKey = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1");

		// 32 bytes is the SM3 digest length, which the hash-based sign and verify calls take as
		// input.
		byte[] digest = new byte[32];
		SecureRandom random = new SecureRandom();
		random.nextBytes(digest);
		
		byte[] signData = util2.p1SignByHash("SM3withSM2", digest, priKey,session);

		System.out.println(new String(signData));

		X509Cert cert = CertUtil.getCertFromSM2("./TestData/sm2pfx.SM2");
		
		boolean ret = util2.p1VerifyByHash("SM3withSM2", digest, signData, cert.getPublicKey(),session);
		
		System.out.println(ret);
	}

}
