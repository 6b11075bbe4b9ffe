/*
 * Benchmarks SM3withSM2 verification over the raw message bytes. Setup loads ./TestData/hwl.cer,
 * extracts its public key and coordinates and computes an SM2 digest of "hello" with an empty user
 * ID. After that, args[1] threads each call p1VerifyMessage with the bytes of "hello", one fixed
 * signature and that key until args[2] seconds have elapsed. Counts are summed after the joins and
 * printed per second.
 */
package cfca.xingneng.test;

import cfca.sm2.signature.SM2PublicKey;
import cfca.util.HashUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PublicKey;

public class SM2VerifyRawTestThread_Message extends Thread {
	private static long startTime;
	public static int seconds = 60;
	public static long timeDistance = 1000 * seconds;

	public static int threadNum = 5;
	private static PublicKey pubKey = null;
	private static X509Cert cert = null;
	private static BigInteger pubX;
	private static BigInteger pubY;
	private static byte[] hash = new byte[32];
	private static SignatureUtil2 util;
	private static Session session;
	private static byte[] signature = new byte[] { 85, 84, 119, 86, 57, 77, 76, 56, 102, 108, 74, 117, 99, 76, 102, 109,
			89, 119, 99, 66, 87, 43, 120, 86, 118, 57, 112, 101, 86, 110, 120, 47, 68, 53, 48, 48, 74, 115, 74, 55, 84,
			121, 118, 104, 50, 102, 83, 118, 113, 52, 100, 68, 51, 52, 83, 112, 77, 72, 81, 49, 112, 99, 86, 107, 48,
			115, 108, 70, 75, 74, 104, 82, 84, 114, 103, 70, 69, 121, 100, 119, 54, 50, 56, 108, 56, 119, 61, 61 };
	public long curThreadNumber = 0;
	private static long total = 0;
	/**
	 * Encoded once with the default charset at class load, then read by all threads.
	 */
	private static byte[] src = "hello".getBytes();

	private void test() throws Exception {
		util.p1VerifyByHash("SM3withSM2", src, signature, pubKey, session);
	}

	public void run() {
		try {
			do {
				// Passes the message itself rather than a digest, so the library gets the full
				// content on every call.
				util.p1VerifyMessage("SM3withSM2", src, signature, pubKey, session);
				curThreadNumber++;
			} while (!checkTime());
		} catch (Exception e) {
			// An exception ends this thread early. Its earlier count still reaches the total.
			System.out.println("error: " + e);
		}
	}

	/**
	 * Compares against the shared deadline. It is true once elapsed milliseconds strictly exceed
	 * timeDistance.
	 */
	private static boolean checkTime() {
		boolean timeOut = false;
		if (timeDistance < System.currentTimeMillis() - startTime) {
			timeOut = true;
		}
		return timeOut;
	}

	/**
	 * Reads args[0] as the JCrypto name, args[1] as the thread count and args[2] as seconds. Bad
	 * arguments throw before any thread starts.
	 */
	public static void main(String[] args) throws Exception {
		JCrypto.getInstance().initialize(args[0], null);
		session = JCrypto.getInstance().openSession(args[0]);
		util = new SignatureUtil2();
		threadNum = Integer.parseInt(args[1]);
		seconds = Integer.parseInt(args[2]);
		timeDistance = 1000 * seconds;

		// 先把证书pem转的der放在TestData目录下。
		FileInputStream certStream = new FileInputStream("./TestData/hwl.cer");
		byte[] der_data = new byte[certStream.available()];
		certStream.read(der_data);
		certStream.close();
		cert = new X509Cert(der_data);
		pubKey = cert.getPublicKey();
		// 得到公钥坐标
		pubX = ((SM2PublicKey) pubKey).getQ().getX().toBigInteger();
		pubY = ((SM2PublicKey) pubKey).getQ().getY().toBigInteger();

		SM2VerifyRawTestThread_Message[] tt = new SM2VerifyRawTestThread_Message[threadNum];
		// 源数据为hello，用户ID为空的值
		hash = HashUtil.sm2HashMessageWithZValue_BC("".getBytes(), "hello".getBytes("UTF8"), pubX, pubY);
		// Set after the certificate is loaded and hashed, so that setup is not timed.
		startTime = System.currentTimeMillis();
		for (int i = 0; i < threadNum; i++) {
			SM2VerifyRawTestThread_Message t = new SM2VerifyRawTestThread_Message();
			tt[i] = t;
			t.start();
		}
		for (int i = 0; i < threadNum; i++) {
			tt[i].join();
			total += tt[i].curThreadNumber;
		}
		// Truncating division, for example 7001 calls over 7 seconds prints 1000. A seconds value
		// of 0 throws here.
		System.out.println(total / seconds);
		
		JCrypto.getInstance().finalize(args[0], null);
	}
}
