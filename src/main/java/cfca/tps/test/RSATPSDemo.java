/*
 * Console menu that picks an RSA throughput test and the crypto library to run it on. Each choice
 * first asks for a duration and a thread count, writes them into that test class's public static
 * seconds and threadNum, and then calls its main with a one-element argument array holding the
 * library name. The loop repeats until an exception escapes main, for example when the user types
 * "r". One shared reader serves all prompts.
 */
package cfca.tps.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RSATPSDemo {
	
	/**
	 * Holds the duration and thread count typed by the user; it is a non-static inner class, so
	 * main creates it through an instance with rsa.new.
	 */
	class Attribute{
		public int time;
		public int threads;
	}
	
	/**
	 * Reads the seconds line first, then the threads line; a non-numeric entry makes parseInt
	 * throw NumberFormatException, which main does not catch, so the program ends.
	 */
	public static void setAttribute(Attribute attr) throws Exception{
		System.out.println("请输入要测试的时间数（秒）：");
		String time = getInput(); 
		System.out.println("请输入要测试的线程数：");
		String threads = getInput(); 
		attr.time = Integer.parseInt(time);
		attr.threads = Integer.parseInt(threads);
	}
	
	public static void main(String[] args) throws Exception{
		RSATPSDemo rsa = new RSATPSDemo();
		Attribute attr = rsa.new Attribute();
		while(true){
			String choose = printMenu();
			// A fresh one-element argument array each round; index 0 carries the library name that
			// the test's main passes to the crypto library.
			String[] jni_bc=new String[1];
			// Option x.1 signs or creates an envelope and x.2 verifies or opens one; groups 1, 3,
			// 5 and 7 pass JNISOFT_LIB, while groups 2, 4, 6 and 8 pass JSOFT_LIB, matching the
			// _JNI and _BC menu labels.
			if(choose.equals("1.1")){
				setAttribute(attr);
				// The static fields must be set before calling main, because main reads them to
				// size and time its run.
				RSAP1SignTestThread.seconds = attr.time;
				RSAP1SignTestThread.threadNum = attr.threads;	
				jni_bc[0] = "JNISOFT_LIB";
				RSAP1SignTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("1.2")){
				setAttribute(attr);	
				RSAP1VerifyTestThread.seconds = attr.time;
				RSAP1VerifyTestThread.threadNum = attr.threads;
				jni_bc[0] = "JNISOFT_LIB";
				RSAP1VerifyTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("2.1")){
				setAttribute(attr);			
				RSAP1SignTestThread.seconds = attr.time;
				RSAP1SignTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSAP1SignTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("2.2")){
				setAttribute(attr);
				RSAP1VerifyTestThread.seconds = attr.time;
				RSAP1VerifyTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSAP1VerifyTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("3.1")){
				setAttribute(attr);			
				RSAP7SignAttachTestThread.seconds = attr.time;
				RSAP7SignAttachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JNISOFT_LIB";
				RSAP7SignAttachTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("3.2")){
				setAttribute(attr);				
				RSAP7VerifyAttachTestThread.seconds = attr.time;
				RSAP7VerifyAttachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JNISOFT_LIB";
				RSAP7VerifyAttachTestThread.main(jni_bc);
				continue;
			}
			
			if(choose.equals("4.1")){
				setAttribute(attr);			
				RSAP7SignAttachTestThread.seconds = attr.time;
				RSAP7SignAttachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSAP7SignAttachTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("4.2")){
				setAttribute(attr);				
				RSAP7VerifyAttachTestThread.seconds = attr.time;
				RSAP7VerifyAttachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSAP7VerifyAttachTestThread.main(jni_bc);
				continue;
			}
			
			if(choose.equals("5.1")){
				setAttribute(attr);			
				RSAP7SignDetachTestThread.seconds = attr.time;
				RSAP7SignDetachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JNISOFT_LIB";
				RSAP7SignDetachTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("5.2")){
				setAttribute(attr);				
				// The detach-verify test's main recomputes its time window from seconds, so the
				// value written here takes effect.
				RSAP7VerifyDetachTestThread.seconds = attr.time;
				RSAP7VerifyDetachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JNISOFT_LIB";
				RSAP7VerifyDetachTestThread.main(jni_bc);
				continue;
			}
			
			if(choose.equals("6.1")){
				setAttribute(attr);			
				RSAP7SignDetachTestThread.seconds = attr.time;
				RSAP7SignDetachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSAP7SignDetachTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("6.2")){
				setAttribute(attr);				
				RSAP7VerifyDetachTestThread.seconds = attr.time;
				RSAP7VerifyDetachTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSAP7VerifyDetachTestThread.main(jni_bc);
				continue;
			}
			
			if(choose.equals("7.1")){
				setAttribute(attr);			
				RSACreateEnvelopeTestThread.seconds = attr.time;
				RSACreateEnvelopeTestThread.threadNum = attr.threads;
				jni_bc[0] = "JNISOFT_LIB";
				RSACreateEnvelopeTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("7.2")){
				setAttribute(attr);				
				RSAOpenEnvelopeTestThread.seconds = attr.time;
				RSAOpenEnvelopeTestThread.threadNum = attr.threads;
				jni_bc[0] = "JNISOFT_LIB";
				RSAOpenEnvelopeTestThread.main(jni_bc);
				continue;
			}
			
			if(choose.equals("8.1")){
				setAttribute(attr);			
				RSACreateEnvelopeTestThread.seconds = attr.time;
				RSACreateEnvelopeTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSACreateEnvelopeTestThread.main(jni_bc);
				continue;
			}
			if(choose.equals("8.2")){
				setAttribute(attr);				
				RSAOpenEnvelopeTestThread.seconds = attr.time;
				RSAOpenEnvelopeTestThread.threadNum = attr.threads;
				jni_bc[0] = "JSOFT_LIB";
				RSAOpenEnvelopeTestThread.main(jni_bc);
				continue;
			}
			
			// Reached when no option matched, including blank input; the loop then shows the menu
			// again.
			System.out.println("输入错误，请重新输入");
		}
	}
	
	/**
	 * Prints the menu and returns the trimmed choice, which must match an option exactly: "1.1"
	 * runs a test, but "1" does not.
	 */
	static String printMenu() throws Exception{		
		System.out.println("*****************************************");
		System.out.println("1.1 RSA P1 签名TPS测试_JNI");
		System.out.println("1.2 RSA P1 验签TPS测试_JNI");
		System.out.println("2.1 RSA P1 签名TPS测试_BC");
		System.out.println("2.2 RSA P1 验签TPS测试_BC");
		System.out.println("3.1 RSA P7 Attach签名TPS测试_JNI");
		System.out.println("3.2 RSA P7 Attach验签TPS测试_JNI");
		System.out.println("4.1 RSA P7 Attach签名TPS测试_BC");
		System.out.println("4.2 RSA P7 Attach验签TPS测试_BC");
		System.out.println("5.1 RSA P7 Detach签名TPS测试_JNI");
		System.out.println("5.2 RSA P7 Detach验签TPS测试_JNI");
		System.out.println("6.1 RSA P7 Detach签名TPS测试_BC");
		System.out.println("6.2 RSA P7 Detach验签TPS测试_BC");
		System.out.println("7.1 RSA 创建数字信封TPS测试_JNI");
		System.out.println("7.2 RSA 解开数字信封TPS测试_JNI");
		System.out.println("8.1 RSA 创建数字信封TPS测试_BC");
		System.out.println("8.2 RSA 解开数字信封TPS测试_BC");
		System.out.println("*****************************************");
		System.out.println("请输入你想选择的测试选项：");		
		return getInput();
	}
	
	// one reader for all prompts, so lines that it reads ahead are not lost
	private static BufferedReader reader = new BufferedReader(new InputStreamReader(
			System.in));

	/**
	 * Typing "r" throws an exception that neither this prompt nor main catches, so it ends the
	 * program at any prompt; at end of input readLine returns null and trim throws
	 * NullPointerException.
	 */
	private static String getInput() throws Exception{
		String input = reader.readLine().trim();
		if ("r".equals(input)) {
			throw new Exception("终止测试");
		}
		return input;
	}

}
