/*
 * Measures RSA PKCS#1 signing throughput over a precomputed SHA-1 hash. Main loads the private key
 * from the configured PFX and hashes a fixed message once. It then starts five threads that sign
 * that digest, sharing one session and one SignatureUtil2, until the time limit passes. Main
 * divides the summed per-thread counts, read after join, by the run length in seconds.
 */
package cfca.tps.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.util.Properties;

public class RSAP1SignTestThread extends Thread{
	

	private static long startTime = System.currentTimeMillis();   // 开始时间
	public static int seconds = 60; 						// 运行时间 seconds 秒
	private static long timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
	public static int threadNum = 5;                         //起多少线程运行单个方法 
	private static PrivateKey priKey = null;
	
	private static byte[] digestData;
	
	private static SignatureUtil2 util;
	private static Session session;
	

	
	public long curThreadNumber = 0;
	
	public  RSAP1SignTestThread(){
		
	}
	
	/*
	 *  运行的方法
	 * */
	private void test() throws Exception{
		
		// Signs the digest rather than the message, so hashing cost is left out of the measured
		// rate.
		util.p1SignByHash("SHA1withRSAEncryption", digestData, priKey, session);
	}
	/*
	 * 运行线程
	 * */
	public void run(){
		try
		{
			// Every thread signs at least once; any exception ends its loop and is printed before
			// the count line.
			do {
				test();
				curThreadNumber++;	
			}while(!checkTime());		
		}
		catch (Exception e) {
			System.out.println("error: " + e);
		}
		System.out.println("Thread No."+Thread.currentThread().getId()+" complete: "+curThreadNumber);
	}
	/*
	 * 判断时间
	 * 超过设定时间返回true
	 * */
	private static boolean checkTime(){
		boolean  timeOut = false;
		if(timeDistance < System.currentTimeMillis() - startTime)timeOut = true;
		return timeOut;
	}
	
	public static void main(String[] args) throws Exception {
		
		
		JCrypto.getInstance().initialize(args[0], null);
		session = JCrypto.getInstance().openSession(args[0]);
		util = new SignatureUtil2();
		
		// Set before the PFX is loaded; startTime is reset just before the threads start, so
		// loading time is not counted.
		timeDistance = 1000*seconds;    //  运行时间 seconds 秒
		
		Properties p = new Properties();
		FileInputStream f = new FileInputStream("./config/tps.properties");
		try { p.load(f); } finally { f.close(); }
		String pfxPath = p.getProperty("pfxPath"); 		// RSA密钥和证书的PFX文件路径
		String pfxPWD =  p.getProperty("pfxPWD");  
		priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath,pfxPWD);
		
		// 生成摘要
		digestData = HashUtil.rsaHashMessage_BC("hello".getBytes(), new Mechanism_Inside("SHA1"));
		System.out.println("begin to run test " + seconds + " seconds" );
		RSAP1SignTestThread[] tt = new RSAP1SignTestThread[threadNum];
		
		startTime = System.currentTimeMillis();
		for(int i=0;i<threadNum;i++){
			RSAP1SignTestThread t = new RSAP1SignTestThread();
			tt[i] = t;
			t.start();
		}
		// 计算吞吐量
		long total = 0;
		for(int i=0;i<threadNum;i++){			
			tt[i].join();
			total += tt[i].curThreadNumber;
		}	
		// Example: if the threads finish with 1200, 1180, 1210, 1190 and 1220 signatures, the
		// total of 6000 gives 6000 / 60 = 100.
		System.out.println("TPS is: " +  total/seconds);
		JCrypto.getInstance().finalize(args[0], null);
	}
}
