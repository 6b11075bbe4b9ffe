/*
 * Measures how many detached SM3withSM2 p7 signatures per second a library session produces. main
 * takes the library type, thread count and seconds from args, reads the certificate, and builds
 * the private key from a fixed scalar and the certificate's public point before starting the
 * threads. The threads share util, key, certificate and session, and each counts its own calls.
 * After join, main sums the counts and prints the total per second.
 */
package cfca.xingneng.test;

import cfca.internal.tool.BigIntegerUtil;
import cfca.sm2.signature.SM2PublicKey;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SM2SignDetachTestThread extends Thread {

	/**
	 * This has no initializer, so it stays 0 until main sets it just before starting the threads.
	 */
	private static long startTime;
	public static int seconds = 1;
	/**
	 * The default of 1 second only feeds this initializer. main overwrites the value from args[2].
	 */
	private static long timeDistance = 1000 * seconds;
	public static int threadNum = 5;
	private static PrivateKey priKey = null;
	private static X509Cert cert = null;
	private static byte[] da;
	private static SignatureUtil2 util;
	private static Session session;

	public long curThreadNumber = 0;
	private static long total = 0;

	private void test() throws Exception {
		util.p7SignMessageDetach("SM3withSM2", "hello".getBytes(), priKey, cert, session);

	}

	@Override
	public void run() {
		try {
			while (true) {
				// Every iteration signs the same five bytes with the shared util, priKey and cert.
				// An exception is printed and ends only this thread; its count so far is still
				// summed.
				util.p7SignMessageDetach("SM3withSM2", "hello".getBytes(), priKey, cert, session);
				curThreadNumber++;
				boolean checkRet = checkTime();
				if (checkRet) {
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
	}

	/**
	 * Being synchronized, every thread takes the class lock for each time check, so the checks run
	 * one at a time. They only read values that were set before the threads started.
	 */
	private static synchronized boolean checkTime() {
		boolean timeOut = false;
		if (timeDistance < (System.currentTimeMillis() - startTime)) {
			// This is a strict comparison: with seconds set to 5, a thread stops at the first
			// check after more than 5000 ms.
			timeOut = true;
		}
		return timeOut;
	}

	public static void main(String[] args) throws Exception {
		JCrypto.getInstance().initialize(args[0], null);
		
		session = JCrypto.getInstance().openSession(args[0]);
		util = new SignatureUtil2();

		threadNum = Integer.parseInt(args[1]);
		seconds = Integer.parseInt(args[2]);
		timeDistance = 1000 * seconds;

		FileInputStream certStream = new FileInputStream("./TestData/hwl.cer");
		byte[] derData = new byte[certStream.available()];
		certStream.read(derData);
		certStream.close();
		cert = new X509Cert(derData);
		PublicKey pubKey = cert.getPublicKey();
		da = BigIntegerUtil.asUnsigned32ByteArray(new BigInteger("78111787753482910643678910266086698593021281353923793535601459850662808719996"));
		// The cast requires the certificate to hold an SM2 key. The point's coordinates use the
		// same 32-byte helper as the scalar before getSM2PrivateKey combines them.
		byte[] pubX = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey) pubKey).getQ().getX().toBigInteger());
		byte[] pubY = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey) pubKey).getQ().getY().toBigInteger());
		priKey = KeyUtil.getSM2PrivateKey(da, pubX, pubY);

		SM2SignDetachTestThread[] tt = new SM2SignDetachTestThread[threadNum];

		// The window starts after the key and certificate are loaded, so their setup time is not
		// counted.
		startTime = System.currentTimeMillis();
		for (int i = 0; i < threadNum; i++) {
			SM2SignDetachTestThread t = new SM2SignDetachTestThread();
			// 保存线程的引用
			tt[i] = t;
			t.start();
		}
		// 等待线程执行完毕
		for (int i = 0; i < threadNum; i++) {
			tt[i].join();
			total += tt[i].curThreadNumber;
		}
		// For example, 4000 signatures in 8 seconds prints 500. A seconds value of 0 throws
		// ArithmeticException.
		System.out.println(total / seconds);
		JCrypto.getInstance().finalize(args[0], null);
	}

}
