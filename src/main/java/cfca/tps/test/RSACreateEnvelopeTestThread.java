/*
 * Measures envelope-creation throughput. Several threads repeatedly encrypt the same random
 * payload for one certificate until a shared time limit passes, then main sums their counts. Main
 * first initializes the device named by args[0], loads settings from ./config/tps.properties, and
 * fills the static certificate array, payload and algorithm. Only then does it start the threads,
 * which read that static state and share one session. Main reads each thread's count after join,
 * so the final value is visible to it.
 */
package cfca.tps.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;

public class RSACreateEnvelopeTestThread extends Thread{
	

	private static long startTime = System.currentTimeMillis();   // 开始时间
	public static int seconds = 60; 						// 运行时间 seconds 秒
	/**
	 * Recomputed in main, so a change to seconds made after class initialization still reaches the
	 * time limit.
	 */
	private static long timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
	public static int threadNum = 5;                         //起多少线程运行单个方法 
	private static X509Cert cert = null;
	private static X509Cert[] certs = new X509Cert[1];
	private static byte[] srcData = null;
	private static String symmetricAlg = "DESede/CBC/PKCS7Padding";
	private static Session session;
	
	
	
	public long curThreadNumber = 0;
	
	public  RSACreateEnvelopeTestThread(){
		
	}
	
	/*
	 *  运行的方法
	 * */
	private void test() throws Exception{
		EnvelopeUtil.envelopeMessage(srcData,symmetricAlg, certs, session);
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
		// The test is strictly greater than: with the 60-second default, the loop ends on the
		// first check after more than 60000 ms have passed since startTime.
		if(timeDistance < System.currentTimeMillis() - startTime)timeOut = true;
		return timeOut;
	}
	
	public static void main(String[] args) throws Exception {
		
		
		JCrypto.getInstance().initialize(args[0], null);
		session = JCrypto.getInstance().openSession(args[0]);
		
		//初始化变量
		Properties p = new Properties();
		FileInputStream f = new FileInputStream("./config/tps.properties");
		try { p.load(f); } finally { f.close(); }
		String pfxPath = p.getProperty("pfxPath");    			//SM2 或者RSA密钥和证书的PFX文件路径，参数根据情况修改
		String pfxPWD =  p.getProperty("pfxPWD");  
		symmetricAlg =  p.getProperty("SymmetricAlg");  
		int srcSize = Integer.parseInt(p.getProperty("BytesSize"));  
	
		cert = CertUtil.getCertFromPfx(pfxPath,pfxPWD);
		certs[0] = cert;
		RSACreateEnvelopeTestThread[] tt = new RSACreateEnvelopeTestThread[threadNum];
		
		Random r = new Random();
		
		srcData = new byte[srcSize];
		r.nextBytes(srcData);   
		
		timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
		System.out.println("begin to run test " + seconds + " seconds" );
		// Reset here because the field's initializer ran at class loading, before the device,
		// config and certificate were set up.
		startTime = System.currentTimeMillis();
		for(int i=0;i<threadNum;i++){
			RSACreateEnvelopeTestThread t = new RSACreateEnvelopeTestThread();
			tt[i] = t;
			t.start();
		}
		// 计算吞吐量
		long total = 0;
		for(int i=0;i<threadNum;i++){			
			tt[i].join();
			total += tt[i].curThreadNumber;
		}	
		// Integer division by the nominal duration: 5 threads totalling 3000 envelopes give 3000 /
		// 60 = 50.
		System.out.println("TPS is: " +  total/seconds);
		JCrypto.getInstance().finalize(args[0], null);
	}
}
