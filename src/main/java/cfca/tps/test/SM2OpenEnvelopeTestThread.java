/*
 * Measures how fast SM2 envelopes can be opened across several threads. main initializes the
 * library named by args[0], opens one session, and loads both the certificate and the private key
 * from the same SM2 file, the key with the string "1". It then builds a single envelope from a
 * random payload sized by the BytesSize property. Every thread repeatedly opens that same static
 * cmsData until the shared deadline passes. Finally main joins the threads, sums their counts and
 * divides by seconds.
 */
package cfca.tps.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.util.Properties;
import java.util.Random;

public class SM2OpenEnvelopeTestThread extends Thread {
    private static long startTime = System.currentTimeMillis();
    public static int seconds = 60;
    private static long timeDistance = 1000 * seconds;
    public static int threadNum = 5;
    private static PrivateKey priKey = null;
    private static X509Cert cert = null;
    private static X509Cert[] certs = new X509Cert[1];
    private static byte[] cmsData = null;
    /**
     * Used only when main builds the envelope; test() does not pass it.
     */
    private static String symmetricAlg = "SM4/CBC/PKCS7Padding";
    private static Session session;

    public long curThreadNumber = 0;

    /**
     * Opens the prebuilt envelope with priKey and cert; the recovered bytes are discarded.
     */
    private void test() throws Exception {

        EnvelopeUtil.openEvelopedMessage(cmsData, priKey, cert, session);
    }

    public void run() {
        try {
            // Runs at least once; an exception stops this thread's loop and keeps its count so
            // far.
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
        cert = CertUtil.getCertFromSM2("./TestData/sm2pfx.SM2");
        certs[0] = cert;
        priKey = KeyUtil.getPrivateKeyFromSM2("./TestData/sm2pfx.SM2", "1");
        SM2OpenEnvelopeTestThread[] tt = new SM2OpenEnvelopeTestThread[threadNum];
        FileInputStream f = new FileInputStream("./config/tps.properties");
        Properties p = new Properties();
        try { p.load(f); } finally { f.close(); }
        // parseInt throws NumberFormatException if BytesSize is missing or not a number.
        int srcSize = Integer.parseInt(p.getProperty("BytesSize"));
        byte[] srcData = new byte[srcSize];
        Random  r = new Random();
        r.nextBytes(srcData);
        // Built once before timing starts, so only opening is measured; it is made for the
        // certificate whose key was loaded above from the same file.
        cmsData = EnvelopeUtil.envelopeMessage(srcData,  symmetricAlg, certs, session);

        // Recomputed because seconds is public and may have changed since the static initializer.
        timeDistance = 1000 * seconds;
        System.out.println("begin to run test " + seconds + " seconds");
        // Reset right before the threads start so envelope creation is outside the window.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            SM2OpenEnvelopeTestThread t = new SM2OpenEnvelopeTestThread();
            tt[i] = t;
            t.start();
        }
        long total = 0;
        for (int i = 0; i < threadNum; i++) {
            // join makes each thread's final count visible before it is summed.
            tt[i].join();
            total = total + tt[i].curThreadNumber;
        }
        // Integer division, e.g. 4200 opens over 60 s prints 70.
        System.out.println("TPS is: " + (total / seconds));
        JCrypto.getInstance().finalize(args[0], null);
    }
}
