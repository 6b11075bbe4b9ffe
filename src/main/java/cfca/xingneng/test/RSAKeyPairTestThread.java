/*
 * Measures 2048-bit RSA key pair generation throughput on the JSOFT_LIB library. The thread count
 * and duration are fixed at 5 threads and 60 seconds rather than read from args. Each thread
 * generates key pairs through one shared Session until the shared deadline passes, then prints its
 * own count. main sums the counts after joining all threads and prints the total divided by
 * seconds.
 */
package cfca.xingneng.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

public class RSAKeyPairTestThread extends Thread {
    /**
     * Common origin for every thread's deadline check; main resets it before starting the threads.
     */
    private static long startTime = System.currentTimeMillis();

    // 执行时间
    static int seconds = 60;

    // 终止时间
    private static long timeDistance = seconds * 1000;

    // 线程数
    private static int threadNum = 5;

    private static Session session;

    // 每个线程最终的计算结果
    public long curThreadNumber = 0;

    private static long total = 0;

    private void test() throws Exception {
        // 产生RSA密钥对
        KeyUtil.generateRSAKeyPair(new Mechanism_Inside("RSA"), 2048, session);
    }

    @Override
    public void run() {
        try {
            boolean isStop = false;
            // At least one key pair is generated before the time is checked; an exception ends
            // only this thread, and its partial count still counts toward the total.
            do {
                test();
                ++curThreadNumber;
                isStop = checkTime();
            } while (isStop == false);

        } catch (Exception ex) {
            System.out.println("error: " + ex);
        }
        System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + curThreadNumber);
    }

    // 校验是否为终止时间
    private static boolean checkTime() {
        boolean timeOut = false;
        long endTime = System.currentTimeMillis();
        long currentTimeDistance = endTime - startTime;
        // The loop stops at the first check made more than 60000 ms after startTime.
        if (timeDistance < currentTimeDistance) {
            timeOut = true;
        }

        return timeOut;
    }

    public static void main(String[] args) throws Exception {
        String lib_type = "JSOFT_LIB";
        JCrypto.getInstance().initialize(lib_type, null);
        session = JCrypto.getInstance().openSession(lib_type);
        RSAKeyPairTestThread[] tt = new RSAKeyPairTestThread[threadNum];

        // Reset so that library initialization is not counted in the measured time.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            RSAKeyPairTestThread t = new RSAKeyPairTestThread();
            tt[i] = t;
            t.start();
        }

        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total += tt[i].curThreadNumber;
        }

        // Integer division truncates, so 1000 key pairs in 60 seconds prints 16.
        System.out.println("TPS is: " + (total / seconds));
    }
}
