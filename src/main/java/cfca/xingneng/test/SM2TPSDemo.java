/*
 * Runs a console menu that launches the chosen SM2 throughput test in several separate JVMs at
 * once and adds up the rates they report. main builds one command from the running Java binary and
 * class path, then loops. Each time, printMenu reads a choice, setAttribute asks for the process
 * count, threads per process and seconds, and the matching branch fills in the test class and
 * library name before startProcess runs it. startProcess starts every child, waits for all of
 * them, then parses each child's standard output as one integer and prints the sum. All input
 * passes through getInput, so typing r at any prompt ends the program.
 */
package cfca.xingneng.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SM2TPSDemo {
    /**
     * Child JVM count; setAttribute sets it before each startProcess call, which sizes its array
     * from it.
     */
    public static int processes = 0;

    private static void startProcess(String[] list) throws Exception {

        // All children are started before any is awaited, so they run side by side with the same
        // thread count and duration.
        Process[] p = new Process[processes];
        int i;
        for (i = 0; i < processes; i++) {
            p[i] = Runtime.getRuntime().exec(list);
        }

        // Output is read only after every child has exited.
        for (i = 0; i < processes; i++) {
            p[i].waitFor();
        }
        long total = 0;
        for (i = 0; i < p.length; i++) {
            // Reads what the exited child printed, expected to be the one rate line from the test
            // class's main.
            InputStream s = p[i].getInputStream();
            byte[] b = new byte[s.available()];
            s.read(b);
            String ss = new String(b);
            System.out.println("current Processs: " + (i + 1) + " complete: " + ss);
            // trim strips println's line end, so "123\n" gives 123; any other output, such as an
            // extra line, makes parseInt throw and ends main.
            int cur = Integer.parseInt(ss.trim());
            // Per-process rates add up: three children printing 100, 120 and 110 give 330
            // operations per second overall.
            total += cur;
        }
        System.out.println("total complete: " + total);
    }

    /**
     * Only the process count is parsed here; threads and seconds stay text and are parsed by the
     * child as args[1] and args[2].
     */
    public static String[] setAttribute() throws Exception {
        System.out.println("请输入要测试的进程数：");
        // A non-numeric count makes parseInt throw out of main.
        processes = Integer.parseInt(getInput());

        System.out.println("请输入要测试的每个进程的线程数：");
        String threads = getInput();

        System.out.println("请输入要测试的时间数（秒）：");
        String time = getInput();

        // strs[0] and strs[1] land in list[5] and list[6].
        String[] strs = new String[2];
        strs[0] = threads;
        strs[1] = time;

        System.out.println("begin to run with " + processes + " processes and each processes has " + threads + " threads in " + time + "s!!!");

        return strs;
    }

    public static void main(String[] args) throws Exception {


        // Children use the same Java installation and class path as this process, so the test
        // classes referenced below are on their path as well.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classpath = System.getProperty("java.class.path");
        // Slots 0 to 2 are fixed; slots 3 to 6 hold the test class, library name, threads and
        // seconds, and each branch overwrites them.
        String[] list = new String[7];
        list[0] = java;
        list[1] = "-classpath";
        list[2] = classpath;

        // Loops until an exception escapes, such as the one getInput throws for r; after a test
        // finishes, the menu is shown again.
        while (true) {

            String choose = printMenu();

            // Library names given to the child as args[0]: JNISOFT_LIB for the 1.x, 3.x, 5.x and
            // 7.x entries, JSOFT_LIB for 2.1, 2.2, 4.x, 6.x and 8.x, and JHARD_LIB only for 2.1.1.
            if (choose.equals("1.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignRawTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("1.2")) {
                String[] strs = setAttribute();
                list[3] = SM2VerifyRawTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("1.1.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignRawTestThread_Message.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("1.2.1")) {
                String[] strs = setAttribute();
                list[3] = SM2VerifyRawTestThread_Message.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("2.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignRawTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("2.2")) {
                String[] strs = setAttribute();
                list[3] = SM2VerifyRawTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("2.1.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignRaw_Hard_TestThread.class.getName();
                list[4] = "JHARD_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("3.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignAttachTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("3.2")) {
                String[] strs = setAttribute();
                list[3] = SM2VerifyAttachTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("4.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignAttachTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("4.2")) {
                String[] strs = setAttribute();
                list[3] = SM2VerifyAttachTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("5.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignDetachTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("5.2")) {
                String[] strs = setAttribute();
                list[3] = SM2VerifyDetachTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("6.1")) {
                String[] strs = setAttribute();
                list[3] = SM2SignDetachTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("6.2")) {
                String[] strs = setAttribute();
                list[3] = SM2VerifyDetachTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("7.1")) {
                String[] strs = setAttribute();
                list[3] = SM2CreateEnvelopeTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("7.2")) {
                String[] strs = setAttribute();
                list[3] = SM2OpenEnvelopeTestThread.class.getName();
                list[4] = "JNISOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("8.1")) {
                String[] strs = setAttribute();
                list[3] = SM2CreateEnvelopeTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else if (choose.equals("8.2")) {
                String[] strs = setAttribute();
                list[3] = SM2OpenEnvelopeTestThread.class.getName();
                list[4] = "JSOFT_LIB";
                list[5] = strs[0];
                list[6] = strs[1];
                startProcess(list);
            } else {
                // Any other text, including an empty line, prints an input-error notice and shows
                // the menu again.
                System.out.println("输入错误，请重新输入");
            }
        }
    }

    /**
     * Lists every code main accepts and returns the trimmed line the user types.
     */
    static String printMenu() throws Exception {

        System.out.println("*****************************************");
        System.out.println("1.1 SM2裸签TPS测试_JNI(Hash)");
        System.out.println("1.2 SM2裸验TPS测试_JNI(Hash)");
        System.out.println("1.1.1 SM2裸签TPS测试_JNI(Message)");
        System.out.println("1.2.1 SM2裸验TPS测试_JNI(Message)");
        System.out.println("2.1 SM2裸签TPS测试_BC");
        System.out.println("2.2 SM2裸验TPS测试_BC");
        System.out.println("2.1.1 SM2裸签TPS测试_Hard");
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
    private static BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

    private static String getInput() throws Exception {
        // At end of input readLine returns null and trim throws, which also ends main.
        String input = reader.readLine().trim();

        // The comparison happens after trim, so " r " also stops; no caller catches the exception.
        if ("r".equals(input)) {
            throw new Exception("终止测试");
        }

        return input;
    }
}
