/*
 * Measures the throughput of attached PKCS#7 verification. main initializes the crypto library and
 * opens one session for args[0], takes the thread count from args[1] and the run time in seconds
 * from args[2]. It loads the key and certificate from the PFX named in ./config/tps.properties and
 * makes one attached signature of a fixed message. Timing starts only after that, so signing is
 * not measured. All threads verify the same shared signature through the shared session and util
 * until the deadline, and main sums their counts.
 */
package cfca.xingneng.test;

import cfca.util.CertUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.util.Properties;

/**
 * P7附着式验签的性能测试
 */


public class RSAP7VerifyAttachTestThread extends Thread {
	private static long startTime;
	public static int seconds = 60;
	/**
	 * Holds the default of 60 seconds at class load; main computes it again after reading args[2].
	 */
	private static long timeDistance = 1000 * seconds;
	public static int threadNum = 5;
	private static PrivateKey priKey = null;
	static X509Cert cert = null;
	private static SignatureUtil2 util = null;
	private static Session session = null;
	private static byte[] signData = null;
	/**
	 * Written only by its own thread and read by main after join.
	 */
	public long curThreadNumber;
	private static long total = 0;

	public void test() throws Exception {

		util.p7VerifyMessageAttach(signData, session);

	}

	/**
	 * The shared deadline is tested after each verification, so each thread verifies at least
	 * once. An exception is printed and stops the thread.
	 */
	public void run() {
		try {
			while (true) {

				util.p7VerifyMessageAttach(signData, session);
				curThreadNumber++;
				if (checkTime()) {
					break;
				}

			}
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
	}

	private static boolean checkTime() {
		boolean timeOut = false;
		if (timeDistance < (System.currentTimeMillis() - startTime)) {
			timeOut = true;
		}
		return timeOut;

	}

	public static void main(String args[]) throws Exception {

		// 初始化加密库
		JCrypto.getInstance().initialize(args[0], null);
		session = JCrypto.getInstance().openSession(args[0]);

		// 初始化SignatureUtil2
		util = new SignatureUtil2();

		// 测试的线程数
		threadNum = Integer.parseInt(args[1]);

		// 测试的时间
		seconds = Integer.parseInt(args[2]);
		Properties p = new Properties();

		FileInputStream f = new FileInputStream("./config/tps.properties");
		try { p.load(f); } finally { f.close(); }
		// 证书文件
		String pfxPath = p.getProperty("pfxPath");

		// 密码
		String pfxPWD = p.getProperty("pfxPWD");

		// 获得私钥
		priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);

		// 获得证书
		cert = CertUtil.getCertFromPfx(pfxPath, pfxPWD);
		signData = util.p7SignMessageAttach("SHA1withRSAEncryption", "hello".getBytes(), priKey, cert, session);

		RSAP7VerifyAttachTestThread[] tt = new RSAP7VerifyAttachTestThread[threadNum];
		// Must come after seconds is parsed; for example, seconds 10 gives 10000 ms.
		timeDistance = 1000 * seconds;
		startTime = System.currentTimeMillis();
		for (int i = 0; i < threadNum; i++) {
			RSAP7VerifyAttachTestThread t = new RSAP7VerifyAttachTestThread();
			tt[i] = t;
			t.start();

		}
		for (int i = 0; i < threadNum; i++) {
			tt[i].join();
			total += tt[i].curThreadNumber;
		}

		// Integer division. For example, 600 verifications in 10 seconds prints 60.
		System.out.println(total / seconds);
		// Runs only after every thread has been joined, so no thread still uses the session.
		JCrypto.getInstance().finalize(args[0], null);

	}
}
