/*
 * Measures 2048-bit RSA key-generation throughput on the software device. Five threads generate
 * key pairs on one shared session until the time limit passes, and main divides their summed
 * counts by the run length. This runner takes no arguments and reads no config file. timeDistance
 * keeps the value it got at class initialization.
 */
package cfca.tps.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

public class RSAKeyPairTestThread extends Thread{
	private static long startTime = System.currentTimeMillis();   // 开始时间
	static int seconds = 60; 						// 运行时间 seconds 秒
	private static long timeDistance = 1000*seconds;    //  运行时间 seconds 秒 
	private static int threadNum = 5;                         //起多少线程运行单个方法 
	
	private static Session session;
	
	public long curThreadNumber = 0;
	
	public  RSAKeyPairTestThread(){
		
	}
	
	/*
	 *  运行的方法
	 * */
	private void test() throws Exception{
		
		
		// A new mechanism is created on every call, so threads share no mechanism object; only the
		// static session is shared.
		KeyUtil.generateRSAKeyPair(new Mechanism_Inside("RSA"), 2048, session);
		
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
		String lib_type = "JSOFT_LIB";
		
		
		JCrypto.getInstance().initialize(lib_type, null);
		session = JCrypto.getInstance().openSession(lib_type);

		
		RSAKeyPairTestThread[] tt = new RSAKeyPairTestThread[threadNum];
		
		// Reset just before the threads start, so device initialization and session opening do not
		// count against the run.
		startTime = System.currentTimeMillis();
		for(int i=0;i<threadNum;i++){
			RSAKeyPairTestThread t = new RSAKeyPairTestThread();
			tt[i] = t;
			t.start();
		}
		// 计算吞吐量
		long total = 0;
		for(int i=0;i<threadNum;i++){			
			// join makes each thread's final curThreadNumber visible to main before it is added.
			tt[i].join();
			total += tt[i].curThreadNumber;
		}	
		System.out.println("TPS is: " +  total/seconds);
		
	}
}
