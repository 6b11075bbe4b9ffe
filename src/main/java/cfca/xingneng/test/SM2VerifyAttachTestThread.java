/*
 * Benchmarks verification throughput for one fixed attached signature. main initializes JCrypto
 * and opens one Session for the name in args[0], then starts args[1] threads. All threads share
 * that Session and one SignatureUtil2. Each thread calls p7VerifyMessageAttach in a loop and
 * counts its calls until elapsed time passes args[2] seconds, measured from a shared startTime.
 * main joins every thread, sums the counts, prints calls per second and then finalizes the
 * library.
 */
package cfca.xingneng.test;

import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

public class SM2VerifyAttachTestThread extends Thread {
	private static long startTime;
	public static int seconds = 60;
	/**
	 * This is an int product widened to long, so the default 60 gives 60000 ms. main recomputes it
	 * from args[2], and seconds above 2147483 wrap before the widening.
	 */
	private static long timeDistance = 1000 * seconds;

	public static int threadNum = 5;
	private static SignatureUtil2 util;
	private static Session session;
	/**
	 * Each instance creates its own array, so every thread verifies a private copy of the same
	 * fixed bytes, and nothing changes them between calls.
	 */
	byte[] signature = new byte[] { 77, 73, 73, 67, 83, 119, 89, 75, 75, 111, 69, 99, 122, 49, 85, 71, 65, 81, 81, 67,
			65, 113, 67, 67, 65, 106, 115, 119, 103, 103, 73, 51, 65, 103, 69, 66, 77, 81, 52, 119, 68, 65, 89, 73, 75,
			111, 69, 99, 122, 49, 85, 66, 103, 120, 69, 70, 65, 68, 65, 86, 66, 103, 111, 113, 103, 82, 122, 80, 86, 81,
			89, 66, 66, 65, 73, 66, 111, 65, 99, 69, 66, 87, 104, 108, 98, 71, 120, 118, 111, 73, 73, 66, 90, 106, 67,
			67, 65, 87, 73, 119, 103, 103, 69, 71, 111, 65, 77, 67, 65, 81, 73, 67, 66, 84, 65, 65, 65, 65, 66, 104, 77,
			65, 119, 71, 67, 67, 113, 66, 72, 77, 57, 86, 65, 89, 78, 49, 66, 81, 65, 119, 76, 122, 69, 76, 77, 65, 107,
			71, 65, 49, 85, 69, 66, 104, 77, 67, 81, 48, 52, 120, 73, 68, 65, 101, 66, 103, 78, 86, 66, 65, 111, 84, 70,
			48, 78, 71, 81, 48, 69, 103, 84, 51, 66, 108, 99, 109, 70, 48, 97, 87, 57, 117, 73, 70, 78, 78, 77, 106, 73,
			103, 81, 48, 69, 121, 77, 66, 52, 88, 68, 84, 69, 121, 77, 68, 103, 119, 79, 84, 65, 53, 77, 106, 65, 48,
			78, 108, 111, 88, 68, 84, 69, 122, 77, 68, 103, 119, 78, 68, 65, 53, 77, 106, 65, 48, 78, 108, 111, 119, 76,
			84, 69, 76, 77, 65, 107, 71, 65, 49, 85, 69, 66, 104, 77, 67, 81, 48, 52, 120, 72, 106, 65, 99, 66, 103, 78,
			86, 66, 65, 77, 84, 70, 88, 104, 53, 101, 86, 57, 122, 98, 84, 74, 102, 77, 86, 56, 121, 77, 68, 69, 121, 77,
			68, 103, 119, 79, 84, 65, 119, 77, 84, 66, 90, 77, 66, 77, 71, 66, 121, 113, 71, 83, 77, 52, 57, 65, 103,
			69, 71, 67, 67, 113, 66, 72, 77, 57, 86, 65, 89, 73, 116, 65, 48, 73, 65, 66, 80, 71, 85, 103, 80, 57, 66,
			51, 112, 55, 88, 78, 67, 100, 122, 118, 71, 71, 86, 119, 111, 65, 69, 88, 113, 99, 76, 90, 75, 79, 114, 50,
			68, 89, 76, 50, 78, 122, 84, 81, 76, 51, 51, 98, 87, 71, 106, 102, 101, 112, 75, 68, 117, 86, 105, 102, 55,
			53, 100, 90, 48, 67, 98, 105, 101, 73, 99, 70, 54, 115, 113, 65, 74, 121, 116, 109, 102, 56, 122, 80, 121,
			90, 53, 120, 67, 75, 106, 68, 122, 65, 78, 77, 65, 115, 71, 65, 49, 85, 100, 68, 119, 81, 69, 65, 119, 73,
			71, 119, 68, 65, 77, 66, 103, 103, 113, 103, 82, 122, 80, 86, 81, 71, 68, 100, 81, 85, 65, 65, 48, 103, 65,
			77, 69, 85, 67, 73, 67, 65, 111, 67, 114, 101, 119, 114, 86, 103, 73, 53, 114, 115, 70, 122, 69, 90, 119,
			89, 74, 89, 82, 105, 47, 113, 103, 50, 47, 97, 43, 79, 70, 82, 115, 88, 110, 68, 66, 69, 121, 53, 99, 65,
			105, 69, 65, 113, 99, 119, 80, 53, 99, 49, 69, 54, 85, 67, 104, 79, 115, 49, 114, 80, 103, 104, 74, 53, 101,
			97, 80, 111, 120, 74, 100, 97, 106, 49, 66, 57, 78, 89, 72, 80, 75, 78, 121, 52, 71, 73, 120, 103, 97, 65,
			119, 103, 90, 48, 67, 65, 81, 69, 119, 79, 68, 65, 118, 77, 81, 115, 119, 67, 81, 89, 68, 86, 81, 81, 71,
			69, 119, 74, 68, 84, 106, 69, 103, 77, 66, 52, 71, 65, 49, 85, 69, 67, 104, 77, 88, 81, 48, 90, 68, 81, 83,
			66, 80, 99, 71, 86, 121, 89, 88, 82, 112, 98, 50, 52, 103, 85, 48, 48, 121, 77, 105, 66, 68, 81, 84, 73, 67,
			66, 84, 65, 65, 65, 65, 66, 104, 77, 65, 119, 71, 67, 67, 113, 66, 72, 77, 57, 86, 65, 89, 77, 82, 66, 81,
			65, 119, 68, 65, 89, 73, 75, 111, 69, 99, 122, 49, 85, 66, 103, 51, 85, 70, 65, 65, 73, 103, 88, 107, 98,
			108, 52, 121, 87, 74, 121, 110, 106, 109, 52, 54, 53, 100, 55, 73, 121, 51, 65, 69, 74, 117, 79, 104, 117,
			80, 111, 105, 106, 73, 50, 49, 57, 117, 67, 107, 99, 114, 115, 120, 107, 67, 73, 72, 82, 50, 74, 104, 70,
			51, 86, 56, 111, 108, 43, 65, 115, 51, 50, 80, 101, 56, 115, 116, 118, 111, 82, 56, 65, 79, 49, 71, 82, 48,
			43, 67, 79, 111, 101, 52, 73, 104, 83, 73, 69, 75 };
	/**
	 * Only this thread's run loop writes this count. main reads it after join, which makes the
	 * final value visible to main.
	 */
	public long curThreadNumber = 0;
	/**
	 * Only main writes this, adding each thread's count after that thread has been joined.
	 */
	private static long total = 0;

	private void test() throws Exception {
		util.p7VerifyMessageAttach(signature, session);
	}

	public void run() {
		try {
			// The do-while makes every thread verify at least once, even if the deadline has
			// already passed when it starts.
			do {
				util.p7VerifyMessageAttach(signature, session);
				// A call is counted once it returns, whatever it returned. A call that throws is
				// never counted.
				curThreadNumber++;
			} while (!checkTime());
		} catch (Exception e) {
			// An exception ends only this thread's loop. Its count so far still goes into the
			// total, so an error shows up as lower throughput, not as a failed run.
			System.out.println("error: " + e);
		}
	}

	/**
	 * Reads startTime and timeDistance, both set by main before any thread starts. It returns true
	 * only when elapsed time strictly exceeds the limit: with 60 seconds, 60000 ms elapsed keeps
	 * looping and 60001 stops.
	 */
	private static boolean checkTime() {
		boolean timeOut = false;
		if (timeDistance < System.currentTimeMillis() - startTime) {
			timeOut = true;
		}
		return timeOut;
	}

	/**
	 * args[0] names the target for initialize, openSession and finalize, args[1] is the thread
	 * count and args[2] is the duration in seconds. Missing or non-numeric arguments throw before
	 * any thread starts.
	 */
	public static void main(String[] args) throws Exception {
		JCrypto.getInstance().initialize(args[0], null);
		// The session must be opened after initialize. It and util must be assigned before the
		// threads start, because run reads both statics.
		session = JCrypto.getInstance().openSession(args[0]);
		util = new SignatureUtil2();
		threadNum = Integer.parseInt(args[1]);
		seconds = Integer.parseInt(args[2]);

		timeDistance = 1000 * seconds;
		SM2VerifyAttachTestThread[] tt = new SM2VerifyAttachTestThread[threadNum];
		// The clock starts after setup so that library initialization is not timed. Time spent
		// creating and starting threads in the loop below is counted.
		startTime = System.currentTimeMillis();
		for (int i = 0; i < threadNum; i++) {
			SM2VerifyAttachTestThread t = new SM2VerifyAttachTestThread();
			tt[i] = t;
			t.start();
		}
		// Threads are joined in array order. A slow early thread only delays the summing of later
		// ones, which keep running and counting in the meantime.
		for (int i = 0; i < threadNum; i++) {
			tt[i].join();
			total += tt[i].curThreadNumber;
		}
		// Long division gives truncated calls per second: 12345 calls over 10 seconds prints 1234.
		// A seconds value of 0 throws ArithmeticException here.
		System.out.println(total / seconds);
		
		// This runs after every thread has been joined, so no verify call is still using the
		// session.
		JCrypto.getInstance().finalize(args[0], null);
	}
}
