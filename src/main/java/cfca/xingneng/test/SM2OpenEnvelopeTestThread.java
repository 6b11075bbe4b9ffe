/*
 * Measures how many SM2 digital envelopes per second a library session can open. main builds one
 * envelope up front by enveloping BytesSize random bytes to the certificate from the test file.
 * Every thread then repeatedly opens that same ciphertext with the private key read from the same
 * file, sharing the static session, key, certificate and ciphertext. Each thread counts its own
 * opens, and after join main sums them and prints the total per second.
 */
package cfca.xingneng.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.util.Properties;
import java.util.Random;

public class SM2OpenEnvelopeTestThread extends Thread {

	private static long startTime = System.currentTimeMillis();
	public static int seconds = 60;
	private static long timeDistance = 1000*seconds;
	public static int threadNum = 5;
	private static PrivateKey priKey = null;
	private static X509Cert cert = null;
	/**
	 * This single-entry recipient array is used only in main, to build cmsData.
	 */
	private static X509Cert[] certs = new X509Cert[1];
	private static byte[] cmsData = null;
	private static String symmetricAlg = "SM4/CBC/PKCS7Padding";
	private static Session session;

	public long curThreadNumber = 0;
	private static long total = 0;

	private void test() throws Exception {
		EnvelopeUtil.openEvelopedMessage(cmsData, priKey, cert, session);
		
	}

	@Override
	public void run() {
		try {
			while (true) {
				// The time is checked after each call, so each thread may overrun by one
				// operation. An exception is printed and ends only this thread; its count so far is
				// still summed.
				EnvelopeUtil.openEvelopedMessage(cmsData, priKey, cert, session);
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

	private static boolean checkTime() {
		boolean timeOut = false;
		if (timeDistance < (System.currentTimeMillis() - startTime)) {
			timeOut = true;
		}
		return timeOut;
	}
	
	public static void main(String[] args) throws Exception {
		JCrypto.getInstance().initialize(args[0], null);
		
		session = JCrypto.getInstance().openSession(args[0]);
		threadNum = Integer.parseInt(args[1]);
		seconds = Integer.parseInt(args[2]);
		
		cert = CertUtil.getCertFromSM2("./TestData/sm2pfx.SM2");
		certs[0] = cert;
		// The key and the certificate come from the same file, so the envelope built below is
		// addressed to the key that will open it.
		priKey = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1");
		SM2OpenEnvelopeTestThread[] tt = new SM2OpenEnvelopeTestThread[threadNum];
		FileInputStream f = new FileInputStream("./config/tps.properties");
		Properties p = new Properties();
		try { p.load(f); } finally { f.close(); }
		int srcSize = Integer.parseInt(p.getProperty("BytesSize"));
		byte[] srcData = new byte[srcSize];
		Random r  = new Random();
		r.nextBytes(srcData);
		// The envelope is built once, before the timer starts, so enveloping cost stays out of the
		// measurement and every open works on identical input.
		cmsData = EnvelopeUtil.envelopeMessage(srcData, symmetricAlg, certs, session);
		timeDistance = 1000*seconds;
		startTime = System.currentTimeMillis();
		for (int i = 0; i < threadNum; i++) {
			SM2OpenEnvelopeTestThread t = new SM2OpenEnvelopeTestThread();
			// 保存线程的引用
			tt[i] = t;
			t.start();
		}
		// 等待线程执行完毕
		for (int i = 0; i < threadNum; i++) {
			tt[i].join();
			total += tt[i].curThreadNumber;
		}
		// This is integer division, so 9000 opens over 30 seconds prints 300.
		System.out.println(total/seconds);
		JCrypto.getInstance().finalize(args[0], null);
	}
}
