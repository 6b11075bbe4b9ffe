/*
 * Measures RSA PKCS#1 verification throughput over a fixed SHA-1 digest. Main loads the key and
 * certificate from the configured PFX, signs the digest once, and starts five threads. Each thread
 * verifies that signature with the certificate's public key on one shared session. All inputs are
 * static fields set by main before the threads start. Main joins each thread, sums the counts and
 * prints the per-second rate.
 */
package cfca.tps.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.util.CertUtil;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

public class RSAP1VerifyTestThread extends Thread{

	private static long startTime = System.currentTimeMillis();   // 开始时间
	public static int seconds = 60; 						// 运行时间 seconds 秒
	private static long timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
	public static int threadNum = 5;                         //起多少线程运行单个方法 
	private static PublicKey pubKey = null;
	
	private static byte[] digestData;
	
	private static Session session;
	private static SignatureUtil2 util;
	/**
	 * Main replaces this array before any thread reads it, so the threads verify a signature made
	 * with the PFX's own private key rather than this initial value.
	 */
	private static byte[] signature={122,-93,85,-16,12,-41,120,-3,91,-33,-49,-14,59,-99,-3,21,-117,-81,-80,-32,65,126,124,64,20,99,62,118,-69,-111,-100,-116,119,64,99,-23,-20,-92,77,-50,-65,111,89,67,-127,63,84,32,93,-115,-86,82,-34,57,-93,1,-86,-117,42,-7,33,-97,85,-43,26,42,74,61,91,-112,32,57,107,96,-10,-114,-76,34,78,6,-14,36,85,38,104,120,-102,-35,-53,117,-15,108,-99,96,111,-64,-100,25,10,-77,120,109,-18,-87,-68,56,96,-55,-98,93,-15,-53,93,115,-18,-57,12,-80,78,37,-74,44,82,9,-86,-53,36,10};

	public long curThreadNumber = 0;
	
	public  RSAP1VerifyTestThread(){
		
	}
	
	/*
	 *  运行的方法
	 * */
	private void test() throws Exception{
		// Whatever the verification returns, the call is counted unless it throws.
		util.p1VerifyByHash("SHA1withRSAEncryption", digestData, signature, pubKey, session);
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
			
		//初始化变量
		
		JCrypto.getInstance().initialize(args[0], null);
		session = JCrypto.getInstance().openSession(args[0]);
		util = new SignatureUtil2();
		
		Properties p = new Properties();
		FileInputStream f = new FileInputStream("./config/tps.properties");
		try { p.load(f); } finally { f.close(); }
		String pfxPath = p.getProperty("pfxPath"); 		//SM2 或者RSA密钥和证书的PFX文件路径，参数根据情况修改
		String pfxPWD =  p.getProperty("pfxPWD"); 		
		PrivateKey priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath,pfxPWD);
		X509Cert cert = CertUtil.getCertFromPfx(pfxPath,pfxPWD);
		
		// The threads verify against the public key taken from the certificate, not from the
		// private key's pair.
		pubKey = cert.getPublicKey();
		
		digestData = HashUtil.rsaHashMessage_BC("hello".getBytes(), new Mechanism_Inside("SHA1"));
		// This must follow the hash step, because the signature is computed over digestData, the
		// same bytes every thread passes to p1VerifyByHash.
		signature = util.p1SignByHash("SHA1withRSAEncryption", digestData, priKey, session);
		
		
		timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
		System.out.println("begin to run test " + seconds + " seconds" );
		
		RSAP1VerifyTestThread[] tt = new RSAP1VerifyTestThread[threadNum];

		// Reset after the signing setup, so only the verification loop falls inside the measured
		// window.
		startTime = System.currentTimeMillis();
		for(int i=0;i<threadNum;i++){
			RSAP1VerifyTestThread t = new RSAP1VerifyTestThread();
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
		// Runs only after every thread has joined, so no verification call is still using the
		// device.
		JCrypto.getInstance().finalize(args[0], null);
	}
}
