/*
 * Runs an interactive console menu that repeatedly picks one SM2 throughput test, asks for a
 * duration and a thread count, and launches it. Each choice copies the entered values into the
 * chosen test class's public static seconds and threadNum fields, then calls that class's main
 * with a one-element argument array naming the library to use. The fields must be set before main
 * runs. All console reading goes through getInput, where typing r throws an exception. main does
 * not catch it, so that input ends the program, and so does a non-numeric entry.
 */
package cfca.tps.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SM2TPSDemo {

    /**
     * Mutable holder for the two numbers read by setAttribute. It is a non-static inner class, so
     * each instance needs an enclosing SM2TPSDemo.
     */
    class Attribute{
        public int time;
        public int threads;
    }

    /**
     * If the time text is not an integer, Integer.parseInt throws before either field changes. If
     * only the thread text fails, attr.time has already been updated.
     */
    public static void setAttribute(Attribute attr) throws Exception{
        System.out.println("请输入要测试的时间数（秒）：");
        String time = getInput();
        System.out.println("请输入要测试的线程数：");
        String threads = getInput();
        attr.time = Integer.parseInt(time);
        attr.threads = Integer.parseInt(threads);
    }

    public static void main(String[] args) throws Exception {
        // A throwaway SM2TPSDemo instance exists only to construct the inner class. The same
        // holder is reused and overwritten by every menu choice.
        Attribute attr = new SM2TPSDemo().new Attribute();
        // Single-element argument array reused across runs, with its element overwritten before
        // each test main call. SM2VerifyAttachTestThread.main passes args[0] to JCrypto initialize
        // and openSession.
        String[] jni_bc = new String[1];
        // Loops until an exception escapes. When a test's main returns, control comes back here
        // and the menu is shown again.
        while (true) {
            String choose = printMenu();
            // Codes are matched as exact strings after trimming, so 1.1 matches but 1 or 1.10 do
            // not. Choices labelled _JNI pass JNISOFT_LIB and choices labelled _BC pass JSOFT_LIB.
            // Each x.1 runs a signing or envelope-creating class, and each x.2 runs its verify or
            // open counterpart.
            if (choose.equals("1.1")) {
                setAttribute(attr);
                // Assigned before main because the test class reads these static fields when it
                // sizes its thread array and computes its deadline.
                SM2SignRawTestThread.seconds = attr.time;
                SM2SignRawTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2SignRawTestThread.main(jni_bc);
            } else if (choose.equals("1.2")) {
                setAttribute(attr);
                SM2VerifyRawTestThread.seconds = attr.time;
                SM2VerifyRawTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2VerifyRawTestThread.main(jni_bc);
            } else if (choose.equals("2.1")) {
                setAttribute(attr);
                SM2SignRawTestThread.seconds = attr.time;
                SM2SignRawTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2SignRawTestThread.main(jni_bc);
            } else if (choose.equals("2.2")) {
                setAttribute(attr);
                SM2VerifyRawTestThread.seconds = attr.time;
                SM2VerifyRawTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2VerifyRawTestThread.main(jni_bc);
            } else if (choose.equals("3.1")) {
                setAttribute(attr);
                SM2SignAttachTestThread.seconds = attr.time;
                SM2SignAttachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2SignAttachTestThread.main(jni_bc);
            } else if (choose.equals("3.2")) {
                setAttribute(attr);
                SM2VerifyAttachTestThread.seconds = attr.time;
                SM2VerifyAttachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2VerifyAttachTestThread.main(jni_bc);
            } else if (choose.equals("4.1")) {
                setAttribute(attr);
                SM2SignAttachTestThread.seconds = attr.time;
                SM2SignAttachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2SignAttachTestThread.main(jni_bc);
            } else if (choose.equals("4.2")) {
                setAttribute(attr);
                SM2VerifyAttachTestThread.seconds = attr.time;
                SM2VerifyAttachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2VerifyAttachTestThread.main(jni_bc);
            } else if (choose.equals("5.1")) {
                setAttribute(attr);
                SM2SignDetachTestThread.seconds = attr.time;
                SM2SignDetachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2SignDetachTestThread.main(jni_bc);
            } else if (choose.equals("5.2")) {
                setAttribute(attr);
                SM2VerifyDetachTestThread.seconds = attr.time;
                SM2VerifyDetachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2VerifyDetachTestThread.main(jni_bc);
            } else if (choose.equals("6.1")) {
                setAttribute(attr);
                SM2SignDetachTestThread.seconds = attr.time;
                SM2SignDetachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2SignDetachTestThread.main(jni_bc);
            } else if (choose.equals("6.2")) {
                setAttribute(attr);
                SM2VerifyDetachTestThread.seconds = attr.time;
                SM2VerifyDetachTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2VerifyDetachTestThread.main(jni_bc);
            } else if (choose.equals("7.1")) {
                setAttribute(attr);
                SM2CreateEnvelopeTestThread.seconds = attr.time;
                SM2CreateEnvelopeTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2CreateEnvelopeTestThread.main(jni_bc);
            } else if (choose.equals("7.2")) {
                setAttribute(attr);
                SM2OpenEnvelopeTestThread.seconds = attr.time;
                SM2OpenEnvelopeTestThread.threadNum = attr.threads;
                jni_bc[0] = "JNISOFT_LIB";
                SM2OpenEnvelopeTestThread.main(jni_bc);
            } else if (choose.equals("8.1")) {
                setAttribute(attr);
                SM2CreateEnvelopeTestThread.seconds = attr.time;
                SM2CreateEnvelopeTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2CreateEnvelopeTestThread.main(jni_bc);
            } else if (choose.equals("8.2")) {
                setAttribute(attr);
                SM2OpenEnvelopeTestThread.seconds = attr.time;
                SM2OpenEnvelopeTestThread.threadNum = attr.threads;
                jni_bc[0] = "JSOFT_LIB";
                SM2OpenEnvelopeTestThread.main(jni_bc);
            } else {
                // An unknown code only prints this message. No test runs and the menu is shown
                // again.
                System.out.println("输入错误，请重新输入");
            }
        }
    }

    /**
     * Prints the sixteen options and returns the trimmed reply, so typing r here also aborts
     * through getInput.
     */
    static String printMenu() throws Exception {
        System.out.println("*****************************************");
        System.out.println("1.1 SM2裸签TPS测试_JNI");
        System.out.println("1.2 SM2裸验TPS测试_JNI");
        System.out.println("2.1 SM2裸签TPS测试_BC");
        System.out.println("2.2 SM2裸验TPS测试_BC");
        System.out.println("3.1 SM2 Attach签名TPS测试_JNI");
        System.out.println("3.2 SM2 Attach验签TPS测试_JNI");
        System.out.println("4.1 SM2 Attach签名TPS测试_BC");
        System.out.println("4.2 SM2 Attach验签TPS测试_BC");
        System.out.println("5.1 SM2 Detach签名TPS测试_JNI");
        System.out.println("5.2 SM2 Detach验签TPS测试_JNI");
        System.out.println("6.1 SM2 Detach签名TPS测试_BC");
        System.out.println("6.2 SM2 Detach验签TPS测试_BC");
        System.out.println("7.1 SM2 创建数字信封TPS测试_JNI");
        System.out.println("7.2 SM2 解开数字信封TPS测试_JNI");
        System.out.println("8.1 SM2 创建数字信封TPS测试_BC");
        System.out.println("8.2 SM2 解开数字信封TPS测试_BC");
        System.out.println("*****************************************");
        System.out.println("请输入你想选择的测试选项：");
        return getInput();
    }

    // one reader for all prompts, so lines that it reads ahead are not lost
    private static BufferedReader reader = new BufferedReader(
            new InputStreamReader(System.in));

    /**
     * Reads one line and trims surrounding whitespace. Because r is compared after trimming, " r "
     * also throws, and that exception unwinds setAttribute or printMenu and then main.
     */
    private static String getInput() throws Exception{
        String input = reader.readLine().trim();
        if("r".equals(input)){
            throw new Exception("终止测试");
        }
        return input;
    }

}
