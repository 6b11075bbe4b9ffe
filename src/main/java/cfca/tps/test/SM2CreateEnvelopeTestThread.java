/*
 * Measures how many SM2 envelopes per second the cfca library can create across several threads.
 * main initializes the library named by args[0], opens one session, loads the recipient
 * certificate and fills a random payload sized by the BytesSize property; all threads share these
 * static values. Each thread envelopes the same payload until the shared deadline passes, then
 * main joins the threads and divides their summed counts by seconds.
 */
package cfca.tps.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;

public class SM2CreateEnvelopeTestThread extends Thread {
    private static long startTime = System.currentTimeMillis();
    public static int seconds = 60;
    private static long timeDistance = 1000 * seconds;
    public static int threadNum = 5;
    private static X509Cert cert = null;
    private static X509Cert[] certs = new X509Cert[1];
    private static byte[] srcData = null;
    private static String symmetricAlg = "SM4/CBC/PKCS7Padding";
    private static Session session;

    public long curThreadNumber = 0;

    /**
     * Envelopes srcData for the single certificate in certs; the result is discarded because only
     * the number of calls matters.
     */
    private void test() throws Exception {

        EnvelopeUtil.envelopeMessage(srcData, symmetricAlg, certs, session);
    }

    public void run() {
        try {
            // The do-while runs the operation at least once even if the deadline has passed, and
            // an exception ends this thread's loop but keeps its count so far.
            do {
                test();
                curThreadNumber++;
            } while (!checkTime());
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + curThreadNumber);
    }

    /**
     * True once more than timeDistance milliseconds have passed since startTime, so with seconds
     * at 60 that is after 60000 ms.
     */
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
        cert = CertUtil.getCertFromSM2("./TestData/sm2pfx.SM2");
        certs[0] = cert;
        FileInputStream f = new FileInputStream("./config/tps.properties");
        Properties p = new Properties();
        try { p.load(f); } finally { f.close(); }
        // parseInt throws NumberFormatException if BytesSize is missing or not a number.
        int srcSize = Integer.parseInt(p.getProperty("BytesSize"));
        SM2CreateEnvelopeTestThread[] tt = new SM2CreateEnvelopeTestThread[threadNum];
        Random r = new Random();
        srcData = new byte[srcSize];
        r.nextBytes(srcData);
        // Recomputed because seconds is public and may have changed after the static initializer
        // ran.
        timeDistance = 1000 * seconds;
        System.out.println("begin to run test " + seconds + " seconds");
        // Reset just before the threads start, so setup work is not counted in the window.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            SM2CreateEnvelopeTestThread t = new SM2CreateEnvelopeTestThread();
            tt[i] = t;
            t.start();
        }
        long total = 0;
        for (int i = 0; i < threadNum; i++) {
            // join makes each thread's final curThreadNumber visible before it is read.
            tt[i].join();
            total = total + tt[i].curThreadNumber;
        }
        // Integer division: 5 threads doing 1250 each in 60 s gives 6250 / 60 = 104, with the
        // fraction dropped.
        System.out.println("TPS is: " + (total / seconds));
        JCrypto.getInstance().finalize(args[0], null);
    }
}
