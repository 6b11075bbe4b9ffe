/*
 * Measures how many detached PKCS#7 RSA signature verifications per second the signature library
 * sustains across several threads. main initializes the crypto library named by args[0] and opens
 * one session. It loads a key and certificate from a PFX file named in a properties file and signs
 * "hello" once. It then starts threadNum copies that each verify that signature in a loop until
 * the shared time window passes. Finally it joins them, sums their counts, prints the TPS and
 * releases the library. All threads share one util, session, signData and startTime.
 */
package cfca.tps.test;

import cfca.util.CertUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.util.Properties;

public class RSAP7VerifyDetachTestThread extends Thread{
	/**
	 * Set by main just before the threads start and read by every thread through checkTime, so all
	 * threads share one measuring window.
	 */
	private static long startTime;
	/**
	 * Public so a caller such as the menu can change it before calling main; it sets the window
	 * length and is also the divisor for the printed TPS.
	 */
	public static int seconds = 60;
	/**
	 * Computed at class load from the default seconds (60 gives 60000 ms), so main recomputes it
	 * once seconds may have been changed.
	 */
	private static long timeDistance = 1000 * seconds;
	/**
	 * Public so a caller can change it before main; main sizes the thread array and both loops
	 * from it.
	 */
	public static int threadNum = 5;
	/**
	 * One instance shared by all threads; main creates it before any thread starts.
	 */
	private static SignatureUtil2 util;
	/**
	 * Opened by main after the library is initialized and shared by every thread's verify call.
	 */
	private static Session session;
	/**
	 * The initial contents are replaced in main by a fresh signature over "hello" before any
	 * thread runs, so the threads verify that signature.
	 */
	static byte[] signData = { 77, 73, 73, 69, 121, 103, 89, 74, 75, 111, 90, 73, 104, 118, 99, 78, 65, 81, 99, 67, 111,
			73, 73, 69, 117, 122, 67, 67, 66, 76, 99, 67, 65, 81, 69, 120, 67, 122, 65, 74, 66, 103, 85, 114, 68, 103,
			77, 67, 71, 103, 85, 65, 77, 65, 115, 71, 67, 83, 113, 71, 83, 73, 98, 51, 68, 81, 69, 72, 65, 97, 67, 67,
			65, 55, 89, 119, 103, 103, 79, 121, 77, 73, 73, 68, 71, 54, 65, 68, 65, 103, 69, 67, 65, 104, 66, 53, 114,
			74, 76, 70, 52, 118, 72, 107, 122, 115, 47, 68, 47, 116, 110, 83, 109, 83, 86, 67, 77, 65, 48, 71, 67, 83,
			113, 71, 83, 73, 98, 51, 68, 81, 69, 66, 66, 81, 85, 65, 77, 67, 81, 120, 67, 122, 65, 74, 66, 103, 78, 86,
			66, 65, 89, 84, 65, 107, 78, 79, 77, 82, 85, 119, 69, 119, 89, 68, 86, 81, 81, 75, 69, 119, 120, 68, 82,
			107, 78, 66, 73, 70, 82, 70, 85, 49, 81, 103, 81, 48, 69, 119, 72, 104, 99, 78, 77, 84, 69, 119, 79, 84, 65,
			120, 77, 68, 73, 119, 77, 106, 81, 53, 87, 104, 99, 78, 77, 84, 73, 119, 79, 84, 65, 120, 77, 68, 73, 119,
			77, 106, 81, 53, 87, 106, 66, 52, 77, 81, 115, 119, 67, 81, 89, 68, 86, 81, 81, 71, 69, 119, 74, 68, 84,
			106, 69, 86, 77, 66, 77, 71, 65, 49, 85, 69, 67, 104, 77, 77, 81, 48, 90, 68, 81, 83, 66, 85, 82, 86, 78,
			85, 73, 69, 78, 66, 77, 82, 73, 119, 69, 65, 89, 68, 86, 81, 81, 76, 69, 119, 108, 107, 90, 88, 90, 85, 90,
			88, 78, 48, 77, 68, 69, 120, 69, 106, 65, 81, 66, 103, 78, 86, 66, 65, 115, 84, 67, 85, 86, 116, 99, 71,
			120, 118, 101, 87, 86, 108, 99, 122, 69, 113, 77, 67, 103, 71, 65, 49, 85, 69, 65, 120, 81, 104, 77, 68, 81,
			120, 81, 69, 78, 107, 90, 88, 90, 85, 90, 88, 78, 48, 77, 68, 70, 65, 90, 71, 86, 50, 86, 71, 86, 122, 100,
			68, 65, 120, 81, 68, 65, 119, 77, 68, 65, 119, 77, 68, 65, 120, 77, 73, 71, 102, 77, 65, 48, 71, 67, 83,
			113, 71, 83, 73, 98, 51, 68, 81, 69, 66, 65, 81, 85, 65, 65, 52, 71, 78, 65, 68, 67, 66, 105, 81, 75, 66,
			103, 81, 68, 70, 66, 67, 54, 49, 43, 101, 52, 105, 108, 122, 68, 111, 86, 107, 79, 116, 99, 66, 111, 109,
			68, 101, 117, 53, 90, 120, 48, 122, 43, 117, 108, 88, 71, 81, 104, 108, 69, 118, 122, 79, 76, 65, 88, 84,
			55, 74, 70, 100, 99, 100, 67, 50, 84, 86, 54, 68, 67, 97, 68, 57, 74, 122, 113, 85, 111, 108, 105, 65, 53,
			120, 83, 75, 72, 86, 53, 82, 117, 68, 101, 97, 71, 106, 103, 117, 98, 113, 87, 68, 43, 54, 112, 67, 53, 117,
			47, 77, 100, 112, 54, 83, 85, 79, 113, 115, 57, 65, 120, 112, 105, 112, 115, 116, 111, 113, 118, 106, 56,
			114, 67, 116, 113, 105, 84, 49, 85, 107, 105, 70, 86, 49, 85, 114, 117, 78, 43, 43, 84, 86, 114, 87, 75, 68,
			112, 65, 55, 101, 121, 84, 102, 84, 51, 49, 49, 80, 48, 118, 85, 87, 90, 56, 52, 87, 57, 81, 83, 65, 68,
			111, 78, 119, 73, 68, 65, 81, 65, 66, 111, 52, 73, 66, 106, 122, 67, 67, 65, 89, 115, 119, 72, 119, 89, 68,
			86, 82, 48, 106, 66, 66, 103, 119, 70, 111, 65, 85, 82, 110, 76, 99, 74, 88, 75, 102, 65, 107, 53, 86, 103,
			55, 87, 65, 43, 81, 118, 98, 54, 90, 79, 122, 57, 69, 85, 119, 72, 81, 89, 68, 86, 82, 48, 79, 66, 66, 89,
			69, 70, 69, 88, 72, 54, 50, 79, 68, 81, 50, 51, 47, 80, 72, 122, 119, 99, 79, 88, 108, 69, 87, 73, 76, 99,
			71, 65, 78, 77, 65, 115, 71, 65, 49, 85, 100, 68, 119, 81, 69, 65, 119, 73, 70, 111, 68, 65, 77, 66, 103,
			78, 86, 72, 82, 77, 69, 66, 84, 65, 68, 65, 81, 69, 65, 77, 68, 115, 71, 65, 49, 85, 100, 74, 81, 81, 48,
			77, 68, 73, 71, 67, 67, 115, 71, 65, 81, 85, 70, 66, 119, 77, 66, 66, 103, 103, 114, 66, 103, 69, 70, 66,
			81, 99, 68, 65, 103, 89, 73, 75, 119, 89, 66, 66, 81, 85, 72, 65, 119, 77, 71, 67, 67, 115, 71, 65, 81, 85,
			70, 66, 119, 77, 69, 66, 103, 103, 114, 66, 103, 69, 70, 66, 81, 99, 68, 67, 68, 67, 66, 56, 65, 89, 68, 86,
			82, 48, 102, 66, 73, 72, 111, 77, 73, 72, 108, 77, 69, 43, 103, 84, 97, 66, 76, 112, 69, 107, 119, 82, 122,
			69, 76, 77, 65, 107, 71, 65, 49, 85, 69, 66, 104, 77, 67, 81, 48, 52, 120, 70, 84, 65, 84, 66, 103, 78, 86,
			66, 65, 111, 84, 68, 69, 78, 71, 81, 48, 69, 103, 86, 69, 86, 84, 86, 67, 66, 68, 81, 84, 69, 77, 77, 65,
			111, 71, 65, 49, 85, 69, 67, 120, 77, 68, 81, 49, 74, 77, 77, 82, 77, 119, 69, 81, 89, 68, 86, 81, 81, 68,
			69, 119, 112, 106, 99, 109, 119, 120, 77, 106, 90, 102, 77, 84, 103, 48, 77, 73, 71, 82, 111, 73, 71, 79,
			111, 73, 71, 76, 104, 111, 71, 73, 98, 71, 82, 104, 99, 68, 111, 118, 76, 51, 82, 108, 99, 51, 82, 115, 90,
			71, 70, 119, 76, 109, 78, 109, 89, 50, 69, 117, 89, 50, 57, 116, 76, 109, 78, 117, 79, 106, 77, 52, 79, 83,
			57, 68, 84, 106, 49, 106, 99, 109, 119, 120, 77, 106, 90, 102, 77, 84, 103, 48, 76, 69, 57, 86, 80, 85, 78,
			83, 84, 67, 120, 80, 80, 85, 78, 71, 81, 48, 69, 103, 86, 69, 86, 84, 86, 67, 66, 68, 81, 83, 120, 68, 80,
			85, 78, 79, 80, 50, 78, 108, 99, 110, 82, 112, 90, 109, 108, 106, 89, 88, 82, 108, 85, 109, 86, 50, 98, 50,
			78, 104, 100, 71, 108, 118, 98, 107, 120, 112, 99, 51, 81, 47, 89, 109, 70, 122, 90, 84, 57, 118, 89, 109,
			112, 108, 89, 51, 82, 106, 98, 71, 70, 122, 99, 122, 49, 106, 85, 107, 120, 69, 97, 88, 78, 48, 99, 109,
			108, 105, 100, 88, 82, 112, 98, 50, 53, 81, 98, 50, 108, 117, 100, 68, 65, 78, 66, 103, 107, 113, 104, 107,
			105, 71, 57, 119, 48, 66, 65, 81, 85, 70, 65, 65, 79, 66, 103, 81, 65, 122, 72, 122, 110, 82, 48, 57, 67,
			52, 69, 72, 106, 72, 106, 81, 85, 86, 87, 55, 48, 69, 104, 43, 76, 71, 108, 109, 55, 48, 80, 84, 84, 68, 80,
			111, 48, 66, 79, 106, 80, 102, 114, 86, 83, 118, 103, 48, 56, 104, 51, 67, 47, 80, 89, 82, 120, 80, 83, 102,
			99, 78, 47, 107, 50, 97, 80, 85, 50, 70, 65, 81, 106, 108, 73, 113, 90, 100, 109, 83, 120, 75, 115, 103, 56,
			118, 101, 49, 47, 107, 89, 68, 98, 89, 66, 87, 89, 111, 111, 76, 79, 113, 117, 97, 119, 78, 112, 116, 86,
			120, 69, 56, 120, 112, 121, 103, 118, 51, 47, 71, 105, 74, 119, 71, 78, 99, 116, 102, 53, 107, 98, 117, 70,
			68, 43, 53, 67, 69, 97, 89, 83, 114, 90, 84, 114, 88, 50, 56, 70, 109, 65, 118, 76, 98, 113, 116, 109, 81,
			119, 102, 73, 47, 52, 74, 89, 79, 74, 119, 90, 108, 65, 68, 71, 66, 51, 84, 67, 66, 50, 103, 73, 66, 65, 84,
			65, 52, 77, 67, 81, 120, 67, 122, 65, 74, 66, 103, 78, 86, 66, 65, 89, 84, 65, 107, 78, 79, 77, 82, 85, 119,
			69, 119, 89, 68, 86, 81, 81, 75, 69, 119, 120, 68, 82, 107, 78, 66, 73, 70, 82, 70, 85, 49, 81, 103, 81, 48,
			69, 67, 69, 72, 109, 115, 107, 115, 88, 105, 56, 101, 84, 79, 122, 56, 80, 43, 50, 100, 75, 90, 74, 85, 73,
			119, 67, 81, 89, 70, 75, 119, 52, 68, 65, 104, 111, 70, 65, 68, 65, 78, 66, 103, 107, 113, 104, 107, 105,
			71, 57, 119, 48, 66, 65, 81, 69, 70, 65, 65, 83, 66, 103, 72, 113, 106, 86, 102, 65, 77, 49, 51, 106, 57,
			87, 57, 47, 80, 56, 106, 117, 100, 47, 82, 87, 76, 114, 55, 68, 103, 81, 88, 53, 56, 81, 66, 82, 106, 80,
			110, 97, 55, 107, 90, 121, 77, 100, 48, 66, 106, 54, 101, 121, 107, 84, 99, 54, 47, 98, 49, 108, 68, 103,
			84, 57, 85, 73, 70, 50, 78, 113, 108, 76, 101, 79, 97, 77, 66, 113, 111, 115, 113, 43, 83, 71, 102, 86, 100,
			85, 97, 75, 107, 111, 57, 87, 53, 65, 103, 79, 87, 116, 103, 57, 111, 54, 48, 73, 107, 52, 71, 56, 105, 82,
			86, 74, 109, 104, 52, 109, 116, 51, 76, 100, 102, 70, 115, 110, 87, 66, 118, 119, 74, 119, 90, 67, 114, 78,
			52, 98, 101, 54, 112, 118, 68, 104, 103, 121, 90, 53, 100, 56, 99, 116, 100, 99, 43, 55, 72, 68, 76, 66, 79,
			74, 98, 89, 115, 85, 103, 109, 113, 121, 121, 81, 75 };
	
	/**
	 * Count of verifications this thread finished, written only by its own thread; main reads it
	 * after join, which makes the final value visible.
	 */
	public long curThreadNumber = 0;
	
	/**
	 * Verifies signData against the same UTF-8 "hello" bytes that main signed; the verify call's
	 * return value is discarded, so only an exception ends the loop early.
	 */
	public void test() throws Exception{
		util.p7VerifyMessageDetach("hello".getBytes("UTF-8"),signData, session);	
	}
	
	public void run(){
		try{
			// The time check comes after the call, so each thread completes at least one
			// verification; with seconds=60 a thread stops at the first check after more than
			// 60000 ms.
			while (true) {
				test();
				curThreadNumber++;
				if(checkTime()){
					break;
				}
			}
		}catch(Exception e){
			// Any exception ends this thread's loop, but the count reached so far is still printed
			// and later added to the total.
			System.out.println("error: " + e);
		}
		System.out.println("Thread No."+Thread.currentThread().getId()+" complete："+curThreadNumber);
	}
	
	/**
	 * Uses a strict comparison, so this is true only once more than timeDistance ms have passed
	 * since startTime.
	 */
	private static boolean checkTime(){
		boolean timeOut = false;
		if(timeDistance < System.currentTimeMillis()-startTime){
			timeOut = true;
		}
		return timeOut;		
	}
	
	public static void main(String[] args) throws Exception{

		// args[0] names the crypto library (the menu passes JNISOFT_LIB or JSOFT_LIB); initialize
		// must come before openSession, and the same name is passed to finalize at the end.
		JCrypto.getInstance().initialize(args[0], null);
		session = JCrypto.getInstance().openSession(args[0]);  
		util = new SignatureUtil2();
		RSAP7VerifyDetachTestThread[] tt = new RSAP7VerifyDetachTestThread[threadNum];
		// Recomputed here because seconds is a public static that a caller may set after class
		// load, for example 30 gives 30000 ms.
		timeDistance = 1000*seconds;
		
		Properties props=new Properties();
		// Path is relative to the working directory; the stream is closed in the finally block
		// even if loading fails.
		FileInputStream configStream = new FileInputStream("./config/tps.properties");
		try { props.load(configStream); } finally { configStream.close(); }
		String pfxPath = props.getProperty("pfxPath");
		String pfxPWD = props.getProperty("pfxPWD");
		// The key and certificate both come from the PFX file named by pfxPath and opened with
		// pfxPWD.
		PrivateKey priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);
		X509Cert cert = CertUtil.getCertFromPfx(pfxPath, pfxPWD);   
		// Signs the same bytes that test() verifies, using SHA1withRSAEncryption, and replaces the
		// static array before the threads start.
		signData = util.p7SignMessageDetach("SHA1withRSAEncryption", "hello".getBytes("UTF-8"), priKey, cert, session);
		
		System.out.println("begin to run test "+seconds+" seconds");
		// Set after key loading and signing, so that setup time falls outside the measured window.
		startTime = System.currentTimeMillis();
		for(int i=0;i<threadNum;i++){
			RSAP7VerifyDetachTestThread thread = new RSAP7VerifyDetachTestThread();
			tt[i] = thread;
			thread.start();
		}
		long total = 0;
		// Joins threads in array order; each count is read only after its thread has ended.
		for(int i=0;i<threadNum;i++){
			tt[i].join();
			total += tt[i].curThreadNumber;
		}
		// Integer division by the requested seconds, not by measured time; for example a total of
		// 12345 over 60 seconds prints 205.
		System.out.println("TPS is: "+ total/seconds);
		// Called only after every thread has been joined, so no verification is still using the
		// session.
		JCrypto.getInstance().finalize(args[0], null);
	}

}
