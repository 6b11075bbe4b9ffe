/*
 * Measures SM2 signing throughput where each iteration first computes the SM2 message hash with Z
 * value over "hello" from the certificate's public coordinates, then signs that hash through
 * p1SignByHash. main initializes the library named by args[0], reads hwl.cer, turns its public
 * point into 32-byte coordinates, and builds the private key from a fixed scalar alone. Before
 * timing it also computes a Z value and two JNIHash digests of "hello", and prints the Z value.
 * Threads then run until the deadline, and the summed count is divided by seconds.
 */
package cfca.tps.test;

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
    private static long startTime;

    public static int seconds = 60;

    /**
     * Public, unlike the other timing fields; main still overwrites it from seconds before the
     * threads start.
     */
    public static long timeDistance = 1000 * seconds;

    public static int threadNum = 5;

    private static PrivateKey priKey = null;

    private static PublicKey pubKey = null;

    private static X509Cert cert = null;

    /**
     * Starts as a 32-byte buffer, but test() replaces it with each returned hash; every thread
     * writes this one static field.
     */
    private static byte[] hash = new byte[32];
    private static byte[] pubX;
    private static byte[] pubY;

    private static byte[] da;

    private static  SignatureUtil2 util;

    private static Session session;

    public long curThreadNumber = 0;

    private void test() throws Exception {
        // Both hashing and signing are inside the timed call, so the rate covers the pair; an
        // empty byte array is passed as the first hashing argument.
        hash = HashUtil.sm2HashMessageWithZValue_JNI("".getBytes(),"hello".getBytes(),pubX,pubY);
        util.p1SignByHash("SM3withSM2", hash, priKey,session);
    }

    public void run() {
        try {
            do {
                test();
                curThreadNumber++;
            } while (!checkTime());
        } catch (Exception e) {
            // Prints only the word error, without the exception, and leaves the loop with the
            // count so far.
            System.out.println("error");
        }
        System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + curThreadNumber);
    }

    private static boolean checkTime() {
        boolean timeOut = false;
        if (timeDistance < (System.currentTimeMillis() - startTime)) {
            timeOut = true;
        }
        return timeOut;
    }

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize(args[0], null);
        session = JCrypto.getInstance().openSession(args[0]);
        util = new SignatureUtil2();

        // Recomputed from the public seconds field so a changed value takes effect.
        timeDistance = 1000 * seconds;
        FileInputStream certStream = new FileInputStream("./TestData/hwl.cer");
        byte[] derData = new byte[certStream.available()];
        certStream.read(derData);
        certStream.close();
        cert = new X509Cert(derData);
        pubKey = cert.getPublicKey();

        da = BigIntegerUtil.asUnsigned32ByteArray(new BigInteger("78111787753482910643678910266086698593021281353923793535601459850662808719996"));
        // pubX and pubY are the unsigned 32-byte coordinate arrays that test() feeds to the hash
        // on every call.
        pubX = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey) pubKey).getQ().getX().toBigInteger());
        pubY = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey) pubKey).getQ().getY().toBigInteger());

        // getZa takes the coordinates as BigIntegers rather than the byte arrays above, with null
        // as the third argument.
        byte[] zValue = SM2CalHashZValue.getZa(((SM2PublicKey) pubKey).getQ().getX().toBigInteger(), ((SM2PublicKey) pubKey).getQ().getY().toBigInteger(), null);

        JNIHash sm3_jni = new JNIHash();
        // Both JNIHash objects use the same init value, hash the same five bytes and write 32-byte
        // digests into separate buffers.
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

        // Printing a byte array shows its type and identity hash, not its bytes.
        System.out.println(zValue);
        // Only the scalar is given here, with both coordinate arguments null, unlike the p7
        // signing tests that pass the certificate's point.
        priKey = KeyUtil.getSM2PrivateKey(da, null, null);

        SM2SignRawTestThread tt[] = new SM2SignRawTestThread[threadNum];
        System.out.println("begin to run test " + seconds + " seconds");
        // Set after all setup, including the digests above, so only test() time is measured.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            SM2SignRawTestThread t = new SM2SignRawTestThread();
            tt[i] = t;
            t.start();
        }
        long total = 0;
        for (int i = 0; i < threadNum; i++) {
            // join makes each thread's final count visible before it is summed.
            tt[i].join();
            total = total + tt[i].curThreadNumber;
        }
        // Integer division, e.g. 9000 hash-and-sign rounds in 60 s prints 150.
        System.out.println("TPS is: " + (total / seconds));
        JCrypto.getInstance().finalize(args[0], null);
    }
}
