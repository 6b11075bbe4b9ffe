/*
 * Uses the same timed multi-thread harness to measure SM2 verification against a precomputed hash.
 * main loads a certificate from ./TestData/hwl.cer and takes its public key. It extracts the key
 * point's X and Y coordinates as 32-byte unsigned arrays; this must happen before the threads
 * start. Each iteration hashes "hello" with those coordinates and verifies the fixed signature
 * with SM3withSM2. Counts are summed after join and divided by seconds.
 */
package cfca.tps.test;

import cfca.internal.tool.BigIntegerUtil;
import cfca.sm2.signature.SM2PublicKey;
import cfca.util.HashUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PublicKey;

public class SM2VerifyRawTestThread extends Thread {

    private static long startTime;
    public static int seconds = 60;
    public static long timeDistance = 1000 * seconds;
    public static int threadNum = 5;
    private static PublicKey pubKey = null;
    private static X509Cert cert = null;
    /**
     * Placeholder arrays that main replaces with the key coordinates before any thread runs.
     */
    private static byte[] pubX = new byte[32];
    private static byte[] pubY = new byte[32];
    private static byte[] hash = new byte[32];
    private static SignatureUtil2 util;
    private static Session session;
    private static byte[] signature = {85, 84, 119, 86, 57, 77, 76, 56, 102, 108, 74, 117, 99, 76, 102, 109, 89, 119, 99, 66, 87, 43, 120, 86, 118, 57, 112, 101, 86, 110, 120, 47, 68, 53, 48, 48, 74, 115, 74, 55, 84, 121, 118, 104, 50, 102, 83, 118, 113, 52, 100, 68, 51, 52, 83, 112, 77, 72, 81, 49, 112, 99, 86, 107, 48, 115, 108, 70, 75, 74, 104, 82, 84, 114, 103, 70, 69, 121, 100, 119, 54, 50, 56, 108, 56, 119, 61, 61};
    public long curThreadNumber = 0;

    private void test() throws Exception {
// do test p1VerifyByHash
        hash = HashUtil.sm2HashMessageWithZValue_JNI("".getBytes(), "hello".getBytes("UTF8"), pubX, pubY);
        util.p1VerifyByHash("SM3withSM2", hash, signature, pubKey, session);
    }

    public void run() {
        try {
            while (true) {
                test();
                curThreadNumber++;
                if (checkTime())
                    break;
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + curThreadNumber);
    }

    private static boolean checkTime() {
        boolean timeOut = false;
        if (timeDistance < System.currentTimeMillis() - startTime) {

            timeOut = true;
        }
        return timeOut;
    }

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize(args[0], null);
        session = JCrypto.getInstance().openSession(args[0]);
        util = new SignatureUtil2();
        timeDistance = 1000 * seconds;

// 从证书文件读取公钥
        FileInputStream certStream = new FileInputStream("./TestData/hwl.cer");
        // The whole certificate file is read into a buffer sized by available().
        byte[] derData = new byte[certStream.available()];
        certStream.read(derData);
        certStream.close();
        cert = new X509Cert(derData);
        pubKey = cert.getPublicKey();
        // The cast requires an SM2 public key; any other key type throws ClassCastException. Each
        // coordinate is converted to exactly 32 unsigned bytes.
        pubX = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey) pubKey).getQ().getX().toBigInteger());
        pubY = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey) pubKey).getQ().getY().toBigInteger());

        SM2VerifyRawTestThread[] tt = new SM2VerifyRawTestThread[threadNum];
        System.out.println("begin to run test " + seconds + " seconds");
        startTime = System.currentTimeMillis(); // 获得开始时间
        for (int i = 0; i < threadNum; i++) {
            SM2VerifyRawTestThread t = new SM2VerifyRawTestThread();
            tt[i] = t;
            t.start();
        }
        long total = 0;
        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total += tt[i].curThreadNumber;
        }
        // This is the same integer division as in the other harness, so the remainder is dropped.
        System.out.println("TPS is: " + total / seconds);
        JCrypto.getInstance().finalize(args[0], null);
    }
}
