/*
 * Measures how many envelopes per second can be built for one recipient certificate. main opens a
 * crypto library and Session named by args[0] and reads the thread count and duration from args[1]
 * and args[2]. It then loads the certificate, the symmetric algorithm and the payload size from
 * ./config/tps.properties and fills a random payload. Each thread loops envelopeMessage on that
 * shared Session, payload and recipient array until the shared deadline passes, counting its own
 * calls. main joins all threads, prints the summed count divided by seconds, and then finalizes
 * the library.
 */
package cfca.xingneng.test;

import cfca.util.CertUtil;
import cfca.util.EnvelopeUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;

public class RSACreateEnvelopeTestThread extends Thread {


    /**
     * Shared deadline origin for all threads; main resets it just before starting them.
     */
    private static long startTime = System.currentTimeMillis();

    public static int seconds = 60;

    /**
     * Computed from the default 60 seconds at class load; main recomputes it after parsing args.
     */
    private static long timeDistance = seconds * 1000;

    // 线程数
    public static int threadNum = 5;
    private static X509Cert cert = null;
    private static X509Cert[] certs = new X509Cert[1];
    private static byte[] srcData = null;
    private static String symmetricAlg = "DESede/CBC/PKCS7Padding";

    private static Session session;

    /**
     * Per-thread call count; main reads it only after join, which makes the thread's writes
     * visible.
     */
    public long curThreadNumber = 0;

    private static long total = 0l;

    private void test() throws Exception {
        EnvelopeUtil.envelopeMessage(srcData, symmetricAlg, certs, session);
    }

    @Override
    public void run() {

        try {
            boolean isStop = false;
            // The do-while performs at least one envelope before the time is checked, and an
            // exception stops only this thread while keeping its count so far.
            do {
                EnvelopeUtil.envelopeMessage(srcData, symmetricAlg, certs, session);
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
        // Strictly greater than, so with 10 seconds the loop ends at the first check after 10000
        // ms, and the last call may run past the deadline.
        if (timeDistance < currentTimeDistance) {
            timeOut = true;
        }

        return timeOut;
    }

    public static void main(String[] args) throws Exception {

        JCrypto.getInstance().initialize(args[0], null);
        session = JCrypto.getInstance().openSession(args[0]);

        threadNum = Integer.parseInt(args[1]);
        seconds = Integer.parseInt(args[2]);

        Properties p = new Properties();
        FileInputStream f = new FileInputStream("./config/tps.properties");
        try { p.load(f); } finally { f.close(); }
        String pfxPath = p.getProperty("pfxPath");
        String pfxPWD = p.getProperty("pfxPWD");
        symmetricAlg = p.getProperty("SymmetricAlg");
        int srcSize = Integer.parseInt(p.getProperty("BytesSize"));
        cert = CertUtil.getCertFromPfx(pfxPath, pfxPWD);

        certs[0] = cert;

        RSACreateEnvelopeTestThread[] tt = new RSACreateEnvelopeTestThread[threadNum];
        Random r = new Random();
        srcData = new byte[srcSize];
        r.nextBytes(srcData);

        // This must follow the parsing of seconds, or the deadline would stay at the 60-second
        // default.
        timeDistance = seconds * 1000;

        // Reset here so that library setup, PFX loading and payload generation don't count toward
        // the timed window.
        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            RSACreateEnvelopeTestThread t = new RSACreateEnvelopeTestThread();
            tt[i] = t;
            t.start();
        }

        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total += tt[i].curThreadNumber;
        }

        // Integer division, so 12345 envelopes in 60 seconds prints 205.
        System.out.println(total / seconds);

        JCrypto.getInstance().finalize(args[0], null);
    }
}
