/*
 * Runs an interactive menu that launches a chosen benchmark class in several child JVMs and adds
 * up their throughput. main puts the java executable and classpath into a seven-slot command.
 * printMenu and setAttribute read the choice, the process count, the thread count and the seconds
 * through the shared reader. startProcess then runs the children and sums the integer each one
 * prints. setAttribute has to run before startProcess, because it sets the static processes count
 * that startProcess sizes its array with.
 */
package cfca.xingneng.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RSATPSDemo {

	/**
	 * Set by setAttribute and read by startProcess. A value of 0 launches nothing and reports a
	 * total of 0.
	 */
	public static int processes = 0;

	/**
	 * list is a whole command line, so each child is a new JVM running the main of list[3], with
	 * the library type, thread count and seconds as its args[0..2].
	 */
	private static void startProcess(String[] list) throws Exception {
		Process[] p = new Process[processes];
		int i;
		// 先启动所有进程
		for (i = 0; i < processes; i++) {
			// Every child is started before any is waited on, so they all run at the same time.
			// Waiting inside this loop would run them one after another, and the sum would no
			// longer measure concurrent load.
			p[i] = Runtime.getRuntime().exec(list);
		}
		// 再等待所有进程结束
		for (i = 0; i < processes; i++) {
			p[i].waitFor();
		}
		long total = 0;
		for (i = 0; i < p.length; i++) {
			// Output is read only after every child has exited, taking the bytes available on its
			// stdout. That text must trim to a single integer, for example "1234\n" gives 1234, or
			// parseInt throws and the exception leaves main.
			InputStream s = p[i].getInputStream();
			byte[] b = new byte[s.available()];
			s.read(b);
			String ss = new String(b);
			System.out.println("current Processs: " + (i + 1) + " complete: " + ss);
			int cur = Integer.parseInt(ss.trim());
			total += cur;
		}
		// If 3 children print 400, 410 and 390, the total is 1200.
		System.out.println("total complete: " + total);
	}

	public static String[] setAttribute() throws Exception {
		System.out.println("请输入要测试的进程数：");
		// A non-numeric answer makes parseInt throw, and nothing here catches it, so the program
		// ends.
		processes = Integer.parseInt(getInput());
		System.out.println("请输入要测试的每个进程的线程数：");
		String threads = getInput();
		System.out.println("请输入要测试的时间数（秒）：");
		String time = getInput();
		// The thread count and seconds stay as strings because they are only passed on as child
		// arguments. They are parsed only inside the child.
		String[] strs = new String[2];
		strs[0] = threads;
		strs[1] = time;
		System.out.println("begin to run with " + processes + " processes and each processes has " + threads + " threads in " + time + "s!!!");
		return strs;
	}

	public static void main(String[] args) throws Exception {

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

		String classpath = System.getProperty("java.class.path");

		// Slots 0 to 2 stay fixed for the whole run. Every menu branch overwrites slots 3 to 6
		// before calling startProcess, so nothing from an earlier choice leaks into the next.
		String[] list = new String[7];
		list[0] = java;
		list[1] = "-classpath";
		list[2] = classpath;
		String choose;
		while (true) {
			choose = printMenu();
			// Choices with first digit 1, 3, 5 or 7 pass JNISOFT_LIB, and 2, 4, 6 or 8 pass
			// JSOFT_LIB. The .1 entries run the sign or create-envelope class and the .2 entries
			// run its verify or open counterpart. For example, 4.2 runs
			// RSAP7VerifyAttachTestThread with JSOFT_LIB.
			if (choose.equals("1.1")) {
				String[] strs = setAttribute();
				list[3] = RSAP1SignTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("1.2")) {
				String[] strs = setAttribute();
				list[3] = RSAP1VerifyTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("2.1")) {
				String[] strs = setAttribute();
				list[3] = RSAP1SignTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("2.2")) {
				String[] strs = setAttribute();
				list[3] = RSAP1VerifyTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("3.1")) {
				String[] strs = setAttribute();
				list[3] = RSAP7SignAttachTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("3.2")) {
				String[] strs = setAttribute();
				list[3] = RSAP7VerifyAttachTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("4.1")) {
				String[] strs = setAttribute();
				list[3] = RSAP7SignAttachTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("4.2")) {
				String[] strs = setAttribute();
				list[3] = RSAP7VerifyAttachTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("5.1")) {
				String[] strs = setAttribute();
				list[3] = RSAP7SignDetachTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("5.2")) {
				String[] strs = setAttribute();
				list[3] = RSAP7VerifyDetachTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("6.1")) {
				String[] strs = setAttribute();
				list[3] = RSAP7SignDetachTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("6.2")) {
				String[] strs = setAttribute();
				list[3] = RSAP7VerifyDetachTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("7.1")) {
				String[] strs = setAttribute();
				list[3] = RSACreateEnvelopeTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("7.2")) {
				String[] strs = setAttribute();
				list[3] = RSAOpenEnvelopeTestThread.class.getName();
				list[4] = "JNISOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("8.1")) {
				String[] strs = setAttribute();
				list[3] = RSACreateEnvelopeTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else if (choose.equals("8.2")) {
				String[] strs = setAttribute();
				list[3] = RSAOpenEnvelopeTestThread.class.getName();
				list[4] = "JSOFT_LIB";
				list[5] = strs[0];
				list[6] = strs[1];
				startProcess(list);

			} else {
				System.out.println("输入错误，请重新输入");
			}

		}

	}

	static String printMenu() throws Exception {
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

	// 输入流
	// one reader for all prompts, so lines that it reads ahead are not lost
	private static BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	private static String getInput() throws Exception {
		// Typing r at any prompt throws out of main and ends the program. At end of input readLine
		// returns null, so trim throws instead.
		String input = reader.readLine().trim();
		if ("r".equals(input)) {
			throw new Exception("终止测试");
		}
		return input;
	}

}
