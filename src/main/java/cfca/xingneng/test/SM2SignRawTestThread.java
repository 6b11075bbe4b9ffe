/*
 * Measures how many SM2 signatures over one prepared digest a pool of threads can make in a set
 * time, then prints the rate per second. main initializes the library named by args[0], opens one
 * session, builds the private key from a fixed scalar and the certificate's public point, and
 * computes the digest. All of these go into static fields that the threads share. It then starts
 * args[1] threads; each calls p1SignByHash in a loop and counts its calls until args[2] seconds
 * have passed since startTime, and main sums the counts after joining them.
 */
package cfca.xingneng.test;

import cfca.internal.tool.BigIntegerUtil;
import cfca.sm.algorithm.SM2CalHashZValue;
import cfca.sm2.signature.SM2PublicKey;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import cryptokit.jni.JNIHash;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SM2SignRawTestThread extends Thread {

    /**
     * Assigned in main only after all setup and just before any thread starts, so key and digest
     * work stay out of the measured time.
     */
    private static long startTime;
    public static int seconds = 60;
    /**
     * Recomputed in main once seconds is parsed, e.g. args[2] = "10" gives 10000 ms.
     */
    public static long timeDistance = 1000 * seconds;
    public static int threadNum = 5;
    private static PrivateKey priKey = null;
    private static PublicKey pubKey = null;
    private static X509Cert cert = null;
    private static byte[] hash = new byte[32];
    private static BigInteger pubX;
    private static BigInteger pubY;
    private static byte[] da;
    private static SignatureUtil2 util;
    private static Session session;

    /**
     * Read by main only after join, which makes each thread's final count visible.
     */
    public long curThreadNumber = 0;
    private static long total = 0;
    private byte[] src = "cfca1234".getBytes();

    private void test() throws Exception {
        util.p1SignByHash("SM3withSM2", hash, priKey, session);
    }

    public void run() {
        try {
            while (true) {
                test();
                // A call that throws is not counted, since the exception leaves the loop first.
                curThreadNumber++;

                // Checked after each signature, so the last one may finish just past the deadline
                // and still counts.
                if (checkTime()) {
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean checkTime() {
        boolean timeOut = false;

        // Strictly greater: at exactly timeDistance ms elapsed the loop runs once more.
        if (timeDistance < System.currentTimeMillis() - startTime) {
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
        timeDistance = 1000 * seconds;

        FileInputStream certStream = new FileInputStream("./TestData/hwl.cer");

        byte[] derData = new byte[certStream.available()];
        certStream.read(derData);
        certStream.close();

        cert = new X509Cert(derData);

        pubKey = cert.getPublicKey();
        // Fixed private scalar, encoded as 32 unsigned bytes for getSM2PrivateKey below.
        da = BigIntegerUtil.asUnsigned32ByteArray(new BigInteger("78111787753482910643678910266086698593021281353923793535601459850662808719996"));

        pubX = ((SM2PublicKey) pubKey).getQ().getX().toBigInteger();
        pubY = ((SM2PublicKey) pubKey).getQ().getY().toBigInteger();

        SM2CalHashZValue.getZa(((SM2PublicKey) pubKey).getQ().getX().toBigInteger(),
                ((SM2PublicKey) pubKey).getQ().getY().toBigInteger(), null);

        JNIHash sm3_jni = new JNIHash();
        sm3_jni.init(922);
        byte[] digest1 = new byte[32];
        byte[] digest2 = new byte[32];
        byte[] message = "hello".getBytes();
        sm3_jni.update(message);
        sm3_jni.doFinal(digest1);


        JNIHash sm3_jni2 = new JNIHash();
        sm3_jni2.init(922);
        sm3_jni2.update("hello".getBytes());
        sm3_jni2.doFinal(digest2);


        priKey = KeyUtil.getSM2PrivateKey(da,
                BigIntegerUtil.asUnsigned32ByteArray(pubX),
                BigIntegerUtil.asUnsigned32ByteArray(pubY));

        SM2SignRawTestThread[] tt = new SM2SignRawTestThread[threadNum];

        // The digest is made once, from an empty first argument, "hello" and the public point, so
        // the loop times signing alone.
        hash = HashUtil.sm2HashMessageWithZValue_BC("".getBytes(), "hello".getBytes(), pubX, pubY);

        startTime = System.currentTimeMillis();

        for (int i = 0; i < threadNum; i++) {
            SM2SignRawTestThread t = new SM2SignRawTestThread();
            tt[i] = t;
            tt[i].start();
        }

        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total = total + tt[i].curThreadNumber;
        }
        // Integer division truncates: 1234 signatures in 10 s prints 123, the single line
        // SM2TPSDemo parses from this process.
        System.out.println(total / seconds);

        JCrypto.getInstance().finalize(args[0], null);
    }
}
