/*
 * Measures SM2 message-signing throughput with a key pair generated through the session instead of
 * one built from fixed values. main initializes the library named by args[0] together with a
 * provider class name, generates a key pair with export allowed and keeps its private half. It
 * then runs args[1] threads for args[2] seconds. Each thread signs src with p1SignMessage until
 * the shared deadline, and main prints the summed count divided by the seconds.
 */
package cfca.xingneng.test;

import cfca.sm2rsa.common.GenKeyAttribute;
import cfca.sm2rsa.common.Mechanism;
import cfca.util.HashUtil;
import cfca.util.KeyUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SM2SignRaw_Hard_TestThread extends Thread {

    private static long startTime;
    public static int seconds = 60;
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

    public long curThreadNumber = 0;
    private static long total = 0;
    private byte[] src = "cfca1234".getBytes();

    private void test() throws Exception {
        util.p1SignMessage("SM3withSM2", src, priKey, session);
    }

    public void run() {
        try {
            while (true) {
                test();
                curThreadNumber++;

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

        if (timeDistance < System.currentTimeMillis() - startTime) {
            timeOut = true;
        }

        return timeOut;
    }

    public static void main(String[] args) throws Exception {
        // Besides the library name, a JCE provider class name is passed here, unlike the other
        // signing tests.
        JCrypto.getInstance().initialize(args[0], "com.sansec.jce.provider.SwxaProvider");
        session = JCrypto.getInstance().openSession(args[0]);
        util = new SignatureUtil2();
        threadNum = Integer.parseInt(args[1]);
        seconds = Integer.parseInt(args[2]);
        timeDistance = 1000 * seconds;


        Mechanism m = new Mechanism("SM2");
        GenKeyAttribute attr = new GenKeyAttribute();
        attr.isExport = true;
        attr.keyNum = 1;
        // The attributes are set on attr before setParam hands them to the mechanism used for
        // generation.
        m.setParam(attr);
        // Only the private key is kept; the threads use nothing else from the pair.
        priKey = KeyUtil.generateSM2KeyPair(m, session).getPrivate();

        SM2SignRaw_Hard_TestThread[] tt = new SM2SignRaw_Hard_TestThread[threadNum];
        hash = HashUtil.sm2HashMessageWithoutZValue_BC("hello".getBytes());

        // Key generation happens before this point, so it is not in the measured time.
        startTime = System.currentTimeMillis();

        for (int i = 0; i < threadNum; i++) {
            SM2SignRaw_Hard_TestThread t = new SM2SignRaw_Hard_TestThread();
            tt[i] = t;
            tt[i].start();
        }

        for (int i = 0; i < threadNum; i++) {
            tt[i].join();
            total = total + tt[i].curThreadNumber;
        }
        // Integer rate, truncated: 2500 signatures in 60 s prints 41.
        System.out.println(total / seconds);

        JCrypto.getInstance().finalize(args[0], null);
    }
}
