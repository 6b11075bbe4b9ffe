/*
 * Runs five threads that each hash "hello" without a Z value for 60 seconds, adding every
 * completed call to one shared AtomicLong. main starts the threads but does not wait for them.
 * Each thread prints the shared running total when it exits, not its own count.
 */
package cfca.tps.test;

import cfca.util.HashUtil;

import java.util.concurrent.atomic.AtomicLong;

public class SM3SpeedTestThread extends Thread {

	private static long startTime = System.currentTimeMillis();
	private static long timeDistance = 60 * 1000;
	/**
	 * Atomic increments keep concurrent updates from being lost.
	 */
	private static AtomicLong number = new AtomicLong(0);
	private static int threadNum = 5;

	private void test() throws Exception {
		HashUtil.sm2HashMessageWithoutZValue_BC("hello".getBytes());
	}

	public void run() {
		try {
			while (true) {
				test();
				number.incrementAndGet();
				if (checkTime())
					break;
			}
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
		System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + number.get());
	}

	private static boolean checkTime() {
		boolean timeOut = false;
		if (timeDistance < System.currentTimeMillis() - startTime) {

			timeOut = true;
		}
		return timeOut;
	}

	public static void main(String[] args) throws Exception {
		// Overwrites the value set at class load so that timing starts just before the threads.
		startTime = System.currentTimeMillis(); // 获得开始时间
		for (int i = 0; i < threadNum; i++) {
			SM3SpeedTestThread t = new SM3SpeedTestThread();
			t.start();
		}
	}

}
