/*
 * Measures envelope-opening throughput. Main builds one enveloped message from random bytes for
 * the certificate in the configured PFX. Several threads then decrypt that same message with the
 * PFX's private key until the time limit passes. All inputs and the session are static fields that
 * main writes before any thread starts; the threads only read them. Main sums each thread's count
 * after join and prints the per-second rate.
 */
package cfca.tps.test;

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

public class RSAOpenEnvelopeTestThread extends Thread{
	

	private static long startTime = System.currentTimeMillis();   // 开始时间
	public static int seconds = 60; 						// 运行时间 seconds 秒
	private static long timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
	public static int threadNum = 5;                         //起多少线程运行单个方法 
	
	private static PrivateKey priKey = null;
	private static X509Cert cert = null;
	private static X509Cert[] certs = new X509Cert[1];
	private static byte[] cmsData = null;
	private static String symmetricAlg = "DESede/CBC/PKCS7Padding";
	private static Session session;
	
	
	
	public long curThreadNumber = 0;
	
	public  RSAOpenEnvelopeTestThread(){
		
	}
	
	/*
	 *  运行的方法
	 * */
	private void test() throws Exception{
		
		// The opened content is discarded; every call that returns without throwing counts as one
		// operation.
		EnvelopeUtil.openEvelopedMessage(cmsData,priKey,cert,session);
		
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
		//初始化变量
		Properties p = new Properties();
		FileInputStream f = new FileInputStream("./config/tps.properties");
		try { p.load(f); } finally { f.close(); }
		String pfxPath = p.getProperty("pfxPath"); 		//SM2 或者RSA密钥和证书的PFX文件路径，参数根据情况修改
		String pfxPWD =  p.getProperty("pfxPWD");  
		symmetricAlg =  p.getProperty("SymmetricAlg");  
		// Integer.parseInt throws NumberFormatException when BytesSize is absent or not a number,
		// which stops main before any thread runs.
		int srcSize = Integer.parseInt(p.getProperty("BytesSize"));
		
		
	
		cert = CertUtil.getCertFromPfx(pfxPath,pfxPWD);
		priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath,pfxPWD);
		certs[0] = cert;
		RSAOpenEnvelopeTestThread[] tt = new RSAOpenEnvelopeTestThread[threadNum];
		
		byte[] srcData = new byte[srcSize];
		Random r = new Random();
		r.nextBytes(srcData);
		// The message is enveloped once, here, so the symmetric algorithm and payload size only
		// shape this single message that every thread opens.
		cmsData = EnvelopeUtil.envelopeMessage(srcData, symmetricAlg, certs, session);
		
		timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
		System.out.println("begin to run test " + seconds + " seconds" );
		// Taken after the envelope is built, so its creation time falls outside the measured
		// window.
		startTime = System.currentTimeMillis();
		for(int i=0;i<threadNum;i++){
			RSAOpenEnvelopeTestThread t = new RSAOpenEnvelopeTestThread();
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
		// Called only after all threads have joined, so no thread is still using the session when
		// the device is finalized.
		JCrypto.getInstance().finalize(args[0], null);
	}
}
