/*
 * Measures how many p1VerifyByHash calls per second a group of threads can complete. main
 * initializes the crypto library and opens one session named by args[0], and reads the thread
 * count from args[1] and the duration in seconds from args[2]. It loads a key pair from the PFX
 * file listed in ./config/tps.properties and signs a SHA1 digest of "hello" once. It then starts
 * the threads, which share every static field and loop until a common deadline. main joins them,
 * sums their counts and prints the per-second average, so all static fields must be set before the
 * threads start.
 */
package cfca.xingneng.test;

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

/**
 * P1验证签名的性能测试
 */

public class RSAP1VerifyTestThread extends Thread {
    /**
     * Reset in main just before the threads start, so PFX loading and signing are not part of the
     * timed window.
     */
    private static long startTime = System.currentTimeMillis();
    public static int seconds = 60;
    /**
     * Recomputed in main after args[2] is parsed; the 60000 ms set here applies only if that never
     * happens.
     */
    private static long timeDistance = 1000 * seconds;
    public static int threadNum = 5;
    private static PublicKey pubKey = null;
    private static byte[] digestData = null;

    /**
     * Replaced in main by a fresh signature made with the PFX private key before any thread runs.
     */
    private static byte[] signature = new byte[] { 122, -93, 85, -16, 12,
            -41, 120, -3, 91, -33, -49, -14, 59, -99, -3, 21, -117, -81, -80, -32,
            65, 126, 124, 64, 20, 99, 62, 118, -69, -111, -100, -116, 119, 64, 99,
            -23, -20, -92, 77, -50, -65, 111, 89, 67, -127, 63, 84, 32, 93, -115,
            -86, 82, -34, 57, -93, 1, -86, -117, 42, -7, 33, -97, 85, -43, 26, 42,
            74, 61, 91, -112, 32, 57, 107, 96, -10, -114, -76, 34, 78, 6, -14, 36,
            85, 38, 104, 120, -102, -35, -53, 117, -15, 108, -99, 96, 111, -64,
            -100, 25, 10, -77, 120, 109, -18, -87, -68, 56, 96, -55, -98, 93, -15,
            -53, 93, 115, -18, -57, 12, -80, 78, 37, -74, 44, 82, 9, -86, -53, 36,
            10 };

    private static Session session = null;
    private static SignatureUtil2 util = null;

    /**
     * Written only by its own thread; main reads it after join, which makes the final count
     * visible.
     */
    public long curThreadNumber = 0;

    private static long total = 0;

    private void test() throws Exception {

        util.p1VerifyByHash("SHA1withRSAEncryption", digestData, signature, pubKey, session);
    }

    /**
     * Counts verifications until the shared deadline passes. The deadline is checked after each
     * call, so every thread does at least one. Any exception is printed and ends the loop, and the count
     * so far is kept.
     */
    public void run() {
        try {
            while (true) {
                util.p1VerifyByHash(
                        "SHA1withRSAEncryption", digestData, signature, pubKey, session);
                curThreadNumber++;
                if (checkTime()) {
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    private static boolean checkTime() {
        boolean timeOut = false;
        // Strictly greater than: with timeDistance 60000, a check at 60000 ms elapsed returns
        // false and one at 60001 ms returns true.
        if (timeDistance < (System.currentTimeMillis() - startTime)) {
            timeOut = true;
        }
        return timeOut;

    }

    public static void main(String args[]) throws Exception {

        // 初始化加密库
        JCrypto.getInstance().initialize(args[0], null);
        // This single session is passed to every call from every thread.
        session = JCrypto.getInstance().openSession(args[0]);

        // 初始化SignatureUtil2
        util = new SignatureUtil2();

        // 测试的线程数
        threadNum = Integer.parseInt(args[1]);

        // 测试的时间
        seconds = Integer.parseInt(args[2]);

        Properties p = new Properties();
        FileInputStream f = new FileInputStream("./config/tps.properties");
        // The finally block closes the stream even when load throws.
        try { p.load(f); } finally { f.close(); }

        // 证书文件
        String pfxPath = p.getProperty("pfxPath");
        // 密码
        String pfxPWD = p.getProperty("pfxPWD");

        // 获得私钥
        PrivateKey priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);
        // 获得证书
        X509Cert cert = CertUtil.getCertFromPfx(pfxPath, pfxPWD);

        // 获得公钥
        pubKey = cert.getPublicKey();

        // P1验签需要摘要数据
        digestData = HashUtil.rsaHashMessage_BC("hello".getBytes(),
                new Mechanism_Inside("SHA1"));
        // Signs the same digest with the PFX private key, so the loop verifies a signature that
        // matches pubKey from the same PFX.
        signature = util.p1SignByHash("SHA1withRSAEncryption",
                digestData, priKey, session);

        // Uses the parsed duration: an args[2] of 30 gives 30000 ms. The product is computed in
        // int arithmetic and then widened to long.
        timeDistance = 1000 * seconds;
        RSAP1VerifyTestThread[] tt = new RSAP1VerifyTestThread[threadNum];
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            RSAP1VerifyTestThread t = new RSAP1VerifyTestThread();
            tt[i] = t;
            t.start();

        }
        // Joining in array order still waits for every thread; a thread stopped by an exception
        // adds the count it reached.
        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total += tt[i].curThreadNumber;
        }

        // Long division truncates, so 12345 verifications over 60 seconds prints 205; a seconds
        // value of 0 throws ArithmeticException here.
        System.out.println(total / seconds);
        // Called only after all threads have finished with the shared session.
        JCrypto.getInstance().finalize(args[0], null);

    }

}
