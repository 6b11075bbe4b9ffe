/*
 * Measures p7SignMessageAttach calls per second across several threads, each signing the bytes of
 * "hello" with SHA1withRSAEncryption. main sets up the library and one shared session from
 * args[0], and takes the thread count and seconds from args[1] and args[2]. It loads the private
 * key and certificate from the PFX named in ./config/tps.properties into static fields before
 * starting threads. Each thread counts signatures until the shared deadline; main joins them, sums
 * the counts and prints the integer per-second average.
 */
package cfca.xingneng.test;

import cfca.util.CertUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.util.Properties;

public class RSAP7SignAttachTestThread extends Thread {
    private static long startTime = System.currentTimeMillis();
    public static int seconds = 60;
    private static long timeDistance = 1000 * seconds;
    public static int threadNum = 5;
    private static PrivateKey priKey = null;
    private static X509Cert cert = null;

    private static SignatureUtil2 util = null;
    private static Session session = null;
    public long curThreadNumber = 0;
    private static long total = 0;

    private void test() throws Exception {

        util.p7SignMessageAttach("SHA1withRSAEncryption","hello".getBytes(), priKey, cert,session);

    }

    public void run() {
        try {
            while (true) {

                // Each call encodes a new byte array from "hello" using the platform default
                // charset.
                util.p7SignMessageAttach("SHA1withRSAEncryption","hello".getBytes(), priKey, cert,session);
                // Counted before the deadline check, so each thread records at least one signature
                // unless its first call throws.
                curThreadNumber++;
                if (checkTime()) {
                    break;
                }


            }
        } catch (Exception e) {
            // An exception ends only this thread; main still adds the count it reached.
            System.out.println("error: " + e);
        }
    }

    private static boolean checkTime() {
        boolean timeOut = false;
        if (timeDistance < (System.currentTimeMillis() - startTime)) {
            timeOut = true;
        }
        return timeOut;

    }

    public static void main(String args[]) throws Exception {

        // 初始化加密库
        JCrypto.getInstance().initialize(args[0], null);
        session = JCrypto.getInstance().openSession(args[0]);

        // 初始化SignatureUtil2
        util = new SignatureUtil2();

        // 测试的线程数
        threadNum = Integer.parseInt(args[1]);

        // 测试的时间
        seconds = Integer.parseInt(args[2]);
        Properties p = new Properties();

        FileInputStream f = new FileInputStream("./config/tps.properties");
        try { p.load(f); } finally { f.close(); }
        // 证书文件
        String pfxPath = p.getProperty("pfxPath");

        // 密码
        String pfxPWD = p.getProperty("pfxPWD");

        // 获得私钥
        priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);

        // 获得证书
        cert = CertUtil.getCertFromPfx(pfxPath, pfxPWD);

        RSAP7SignAttachTestThread[] tt = new RSAP7SignAttachTestThread[threadNum];
        // Must come after args[2] is parsed; otherwise the class default of 60000 ms stays.
        timeDistance = 1000 * seconds;
        // Taken after key loading, so only the signing loops are timed.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            RSAP7SignAttachTestThread t = new RSAP7SignAttachTestThread();
            tt[i] = t;
            t.start();

        }
        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total += tt[i].curThreadNumber;
        }

        // Integer average: for example, 600 signatures over 60 seconds prints 10.
        System.out.println(total / seconds);
        JCrypto.getInstance().finalize(args[0], null);
    }
}
