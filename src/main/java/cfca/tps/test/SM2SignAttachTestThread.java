/*
 * Measures attached-mode p7 SM3withSM2 signing throughput. main initializes the library named by
 * args[0], opens one session, reads a certificate from hwl.cer and builds an SM2 private key from
 * a fixed scalar plus the certificate's public point. It then starts threadNum threads that share
 * the session, key, certificate and one SignatureUtil2 instance. Each thread signs the bytes of
 * "hello" until the deadline passes. The default window is 300 seconds, and the printed rate is
 * the summed count divided by that.
 */
package cfca.tps.test;

import cfca.internal.tool.BigIntegerUtil;
import cfca.sm2.signature.SM2PublicKey;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SM2SignAttachTestThread extends Thread {
    /**
     * Left unset until main assigns it just before the threads start; checkTime depends on that
     * order.
     */
    private static long startTime;

    public static int seconds = 300;

    private static long timeDistance = 1000 * seconds;

    public static int threadNum = 5;

    private static PrivateKey priKey = null;

    private static X509Cert cert = null;

    private static byte[] da;

    private static  SignatureUtil2 util;


    private static Session session;

    public long curThreadNumber = 0;

    private void test() throws Exception {

        // Signs a fresh "hello" byte array on each call; the signature is discarded.
        util.p7SignMessageAttach("SM3withSM2", "hello".getBytes(), priKey, cert, session);

    }

    public void run() {
        try {
            // Runs at least once; an exception ends this thread's loop but keeps its count.
            do {
                test();
                curThreadNumber++;
            } while (!checkTime());
        } catch (Exception e) {
            System.out.println("error: " + e);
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

        // Recomputed from the public seconds field so the deadline matches any changed value.
        timeDistance = 1000 * seconds;
        FileInputStream certStream = new FileInputStream("./TestData/hwl.cer");
        // The buffer is sized by available(), and one read fills it with the DER bytes given to
        // X509Cert.
        byte[] derData = new byte[certStream.available()];
        certStream.read(derData);
        certStream.close();
        cert = new X509Cert(derData);
        PublicKey pubKey = cert.getPublicKey();


        // The scalar and both public coordinates are encoded as unsigned 32-byte arrays, the form
        // getSM2PrivateKey takes here.
        da = BigIntegerUtil.asUnsigned32ByteArray(new BigInteger("78111787753482910643678910266086698593021281353923793535601459850662808719996"));
        byte[] pubX = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey)pubKey).getQ().getX().toBigInteger());
        byte[] pubY = BigIntegerUtil.asUnsigned32ByteArray(((SM2PublicKey)pubKey).getQ().getY().toBigInteger());

        priKey = KeyUtil.getSM2PrivateKey(da,pubX,pubY);

        SM2SignAttachTestThread tt[] = new SM2SignAttachTestThread[threadNum];
        System.out.println("begin to run test " + seconds + " seconds");
        // Set after the key is built so setup time is outside the measured window.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            SM2SignAttachTestThread t = new SM2SignAttachTestThread();
            tt[i] = t;
            t.start();
        }
        long total = 0;
        for (int i = 0; i < threadNum; i++) {
            // join makes each thread's final count visible before it is added.
            tt[i].join();
            total = total + tt[i].curThreadNumber;
        }
        // With the default 300 s, 30000 signatures in total prints 100.
        System.out.println("TPS is: " + (total / seconds));
        JCrypto.getInstance().finalize(args[0], null);
    }
}
