/*
 * Measures SM2 key-pair generations per second on JNISOFT_LIB, using the fixed thread count and
 * seconds and ignoring command-line arguments. All threads share one session and one counter. main
 * prints the counter divided by seconds once it has joined them all.
 */
package cfca.xingneng.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import cryptokit.jni.JNIInit;

import java.util.concurrent.atomic.AtomicLong;

public class SM2KeyPairTestThread extends Thread {

	private static long startTime = System.currentTimeMillis();
	static int seconds = 60;
	private static long timeDistance = 1000 * seconds;
	/**
	 * The counter is atomic so that concurrent increments from all threads are not lost.
	 */
	private static AtomicLong number = new AtomicLong(0);
	private static int threadNum = 5;
	private static Session session;

	// 线程的主体方法
	@Override
	public void run() {
		try {
			while (true) {
				KeyUtil.generateSM2KeyPair(new Mechanism_Inside("SM2"), session);
				number.incrementAndGet();
				boolean checkRet = checkTime();
				if (checkRet) {
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
		// Because the counter is shared, each thread prints the running total of all threads at
		// that moment, not its own count.
		System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + number.get());
	}

	private static boolean checkTime() {
		boolean timeOut = false;
		if (timeDistance < (System.currentTimeMillis() - startTime)) {
			timeOut = true;
		}
		return timeOut;
	}

	// 主方法
	public static void main(String[] args) throws Exception {
		String lib_type = "JNISOFT_LIB";
		JCrypto.getInstance().initialize(lib_type, null);
		session = JCrypto.getInstance().openSession(lib_type);
		JNIInit.initOpenSSL();
		System.out.println("begin to use " + threadNum + " threads to run " + seconds + " s:");
		// This is reset after library setup, so initialisation is not counted in the 60-second
		// window.
		startTime = System.currentTimeMillis();
		SM2KeyPairTestThread[] tt = new SM2KeyPairTestThread[threadNum];
		// 创建并启动指定数目的线程
		for (int i = 0; i < threadNum; i++) {
			SM2KeyPairTestThread t = new SM2KeyPairTestThread();
			// 保存线程的引用
			tt[i] = t;
			t.start();
		}
		// 等待线程执行完毕
		for (int i = 0; i < threadNum; i++) {
			tt[i].join();
		}
		// For example, 30000 key pairs over 60 seconds prints 500.
		System.out.println("TPS is： " + number.get() / seconds);
		JNIInit.unInitOpenSSL();
	}

}
