/*
 * Measures the signing rate of SignatureUtil2.p1SignByHash with SHA1withRSAEncryption. main opens
 * the library and Session named by args[0], reads the thread count and seconds, and loads the
 * private key from the PFX in ./config/tps.properties. It hashes "hello" once with SHA1, so the
 * timed loop signs only a precomputed digest. The threads share the key, the digest, one
 * SignatureUtil2 instance and the Session, each counting calls until the common deadline. main
 * sums the counts after join, prints the total divided by seconds, and finalizes the library.
 */
package cfca.xingneng.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.util.Properties;

public class RSAP1SignTestThread extends Thread {


    private static long startTime = System.currentTimeMillis();

    public static int seconds = 60;

    private static long timeDistance = seconds * 1000;

    // 线程数
    public static int threadNum = 5;
    private static PrivateKey priKey = null;
    /**
     * Computed once in main, so hashing is not part of the measured work.
     */
    private static byte[] digestData;
    private static SignatureUtil2 util;
    private static Session session;

    /**
     * Per-thread total; main reads it only after join.
     */
    public long curThreadNumber = 0;

    private void test() throws Exception {
        util.p1SignByHash("SHA1withRSAEncryption", digestData, priKey, session);
    }

    @Override
    public void run() {
        try {
            boolean isStop = false;
            // At least one signature is made before the time is checked; an exception stops only
            // this thread.
            do {
                util.p1SignByHash("SHA1withRSAEncryption", digestData, priKey, session);
                ++curThreadNumber;
                isStop = checkTime();
            } while (isStop == false);

        } catch (Exception ex) {
            System.out.println("error: " + ex);
        }
    }

    private static boolean checkTime() {
        boolean timeOut = false;
        long endTime = System.currentTimeMillis();
        long currentTimeDistance = endTime - startTime;
        // Ends the loop at the first check that finds more than seconds*1000 ms elapsed since
        // startTime.
        if (timeDistance < currentTimeDistance) {
            timeOut = true;
        }

        return timeOut;
    }

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize(args[0], null);
        session = JCrypto.getInstance().openSession(args[0]);
        util = new SignatureUtil2();

        threadNum = Integer.parseInt(args[1]);
        seconds = Integer.parseInt(args[2]);

        // Set right after seconds is parsed, replacing the 60000 ms computed at class load.
        timeDistance = seconds * 1000;

        Properties p = new Properties();
        FileInputStream f = new FileInputStream("./config/tps.properties");
        try { p.load(f); } finally { f.close(); }
        String pfxPath = p.getProperty("pfxPath");
        String pfxPWD = p.getProperty("pfxPWD");
        priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);
        // The algorithm name given to p1SignByHash must match the SHA1 used for this digest.
        digestData = HashUtil.rsaHashMessage_BC("hello".getBytes(), new Mechanism_Inside("SHA1"));
        RSAP1SignTestThread[] tt = new RSAP1SignTestThread[threadNum];
        // Reset after key loading and hashing so that setup time is not measured.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            RSAP1SignTestThread t = new RSAP1SignTestThread();
            tt[i] = t;
            t.start();
        }

        long total = 0l;
        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total += tt[i].curThreadNumber;
        }

        // Integer division truncates: 50000 signatures over 60 seconds prints 833.
        System.out.println(total / seconds);

        JCrypto.getInstance().finalize(args[0], null);
    }
}
