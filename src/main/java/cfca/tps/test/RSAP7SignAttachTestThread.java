/*
 * Measures throughput of attached PKCS#7 signing with SHA-1 and RSA. Main loads the private key
 * and certificate from the PFX named in ./config/tps.properties. Five threads then repeatedly sign
 * the bytes of a fixed message with them until the time limit passes. The key, certificate,
 * SignatureUtil2 and session are static fields shared by all threads. Main joins the threads, sums
 * their counts and prints the per-second rate.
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

public class RSAP7SignAttachTestThread extends Thread{
	

	private static long startTime = System.currentTimeMillis();   // 开始时间
	public static int seconds = 60; 						// 运行时间 seconds 秒
	private static long timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
	public static int threadNum = 5;                         //起多少线程运行单个方法 
	
	private static PrivateKey priKey = null;
	private static X509Cert cert = null;
	private static SignatureUtil2 util;
	private static Session session;
	
	
	
	public long curThreadNumber = 0;
	
	public  RSAP7SignAttachTestThread(){
		
	}
	
	/*
	 *  运行的方法
	 * */
	private void test() throws Exception{
		
		// The message is encoded on every call with the platform default charset, so that
		// conversion is part of each measured operation.
		util.p7SignMessageAttach("SHA1withRSAEncryption", "hello".getBytes(), priKey, cert, session);
		
	}
	/*
	 * 运行线程
	 * */
	public void run(){
		try
		{
			do {
				test();
				curThreadNumber++;	
			}while(!checkTime());		
		}
		catch (Exception e) {
			System.out.println("error: " + e);
		}
		System.out.println("Thread No."+Thread.currentThread().getId()+" complete："+curThreadNumber);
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
		//初始化变量
		Properties p = new Properties();
		FileInputStream f = new FileInputStream("./config/tps.properties");
		try { p.load(f); } finally { f.close(); }
		String pfxPath = p.getProperty("pfxPath"); 		
		String pfxPWD =  p.getProperty("pfxPWD");  
	
		priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath,pfxPWD);
		cert = CertUtil.getCertFromPfx(pfxPath,pfxPWD);
		
		
		RSAP7SignAttachTestThread[] tt = new RSAP7SignAttachTestThread[threadNum];
		
		
		// Recomputed from seconds at run time rather than taken from the class-initialization
		// value.
		timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
		System.out.println("begin to run test " + seconds + " seconds" );
		// Captured after key and certificate loading, so only the signing loop falls inside the
		// measured window.
		startTime = System.currentTimeMillis();
		for(int i=0;i<threadNum;i++){
			RSAP7SignAttachTestThread t = new RSAP7SignAttachTestThread();
			tt[i] = t;
			t.start();
		}
		// 计算吞吐量
		long total = 0;
		for(int i=0;i<threadNum;i++){			
			tt[i].join();
			total += tt[i].curThreadNumber;
		}	
		System.out.println("TPS is: " +  total/seconds);
		// Runs only after every thread has joined, so no signing call is still using the device.
		JCrypto.getInstance().finalize(args[0], null);
	}
}
