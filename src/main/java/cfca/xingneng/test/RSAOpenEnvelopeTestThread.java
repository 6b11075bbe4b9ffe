/*
 * Measures how many envelopes per second can be opened. main opens the library and Session named
 * by args[0] and reads the thread count and seconds from args. It loads the certificate and
 * matching private key from the PFX named in ./config/tps.properties, and builds one envelope from
 * random bytes addressed to that certificate. Every thread then repeatedly opens that same
 * envelope with the shared key, certificate and Session until the shared deadline passes. main
 * joins the threads, prints the summed count divided by seconds, and finalizes the library.
 */
package cfca.xingneng.test;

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

public class RSAOpenEnvelopeTestThread extends Thread {


    private static long startTime = System.currentTimeMillis();

    public static int seconds = 60;

    private static long timeDistance = seconds * 1000;

    // 线程数
    public static int threadNum = 5;
    private static PrivateKey priKey = null;
    private static X509Cert cert = null;
    private static X509Cert[] certs = new X509Cert[1];
    /**
     * Built once in main and only read by the threads, so every timed call decrypts identical
     * input.
     */
    private static byte[] cmsData = null;
    /**
     * Used only in main to build the envelope; opening reads the algorithm from the envelope
     * itself.
     */
    private static String symmetricAlg = "DESede/CBC/PKCS7Padding";

    private static Session session;

    public long curThreadNumber = 0;

    private static long total = 0l;

    private void test() throws Exception {
        EnvelopeUtil.openEvelopedMessage(cmsData, priKey, cert, session);
    }

    @Override
    public void run() {
        try {
            boolean isStop = false;
            // The body runs once before the deadline check; an exception ends this thread but
            // keeps its count.
            do {
                EnvelopeUtil.openEvelopedMessage(cmsData, priKey, cert, session);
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
        // Strict comparison: the thread stops at the first check made after more than seconds*1000
        // ms.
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
        // Key and certificate come from the same PFX, so the key can open an envelope built for
        // that certificate.
        priKey = KeyUtil.getPrivateKeyFromPFX(pfxPath, pfxPWD);
        certs[0] = cert;

        RSAOpenEnvelopeTestThread[] tt = new RSAOpenEnvelopeTestThread[threadNum];
        byte[] srcData = new byte[srcSize];
        Random r = new Random();
        r.nextBytes(srcData);
        // Envelope creation happens before startTime is reset, so its cost is excluded from the
        // timing.
        cmsData = EnvelopeUtil.envelopeMessage(srcData, symmetricAlg, certs, session);

        // Must follow the parsing of seconds, or the 60-second default from class load would
        // remain.
        timeDistance = seconds * 1000;

        startTime = System.currentTimeMillis();
        for (int i = 0; i < threadNum; i++) {
            RSAOpenEnvelopeTestThread t = new RSAOpenEnvelopeTestThread();
            tt[i] = t;
            t.start();
        }

        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total += tt[i].curThreadNumber;
        }

        // Integer division: 9000 opens over 60 seconds prints 150.
        System.out.println(total / seconds);

        JCrypto.getInstance().finalize(args[0], null);
    }
}
