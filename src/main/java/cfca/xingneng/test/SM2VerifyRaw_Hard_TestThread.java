/*
 * Measures how many SM2 signature verifications per second a crypto session can sustain. main
 * initializes JCrypto and opens a session for the name given in args[0], then loads a
 * certificate's public key. It hashes "hello" with a Z value built from that key and starts
 * threadNum threads. All the threads share the session, key, hash and fixed signature. Each thread
 * repeats p1VerifyByHash and counts its own calls until the shared timer passes timeDistance, and
 * main joins the threads, sums their counts and divides by seconds.
 */
package cfca.xingneng.test;

import cfca.sm2.signature.SM2PublicKey;
import cfca.util.HashUtil;
import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.PublicKey;

public class SM2VerifyRaw_Hard_TestThread extends  Thread{
    private static long startTime;
    public static int seconds = 60;
    /**
     * Milliseconds, so 60 seconds gives 60000; main recomputes it so that a changed seconds value
     * takes effect.
     */
    public static long timeDistance = 1000 * seconds;
    public static int threadNum = 5;
    private static PublicKey pubKey = null;
    private static X509Cert cert = null;
    private static BigInteger pubX;
    private static BigInteger pubY;
    private static byte[] hash = new byte[32];
    private static SignatureUtil2 util;
    private static Session session;
    private static byte[] signature = {0x55, 0x54, 0x77, 0x56, 0x39, 0x4D, 0x4C, 0x38, 0x66, 0x6C, 0x4A, 0x75, 0x63, 0x4C, 0x66, 0x6D, 0x59, 0x77, 0x63, 0x42, 0x57, 0x2B,
            0x78, 0x56, 0x76, 0x39, 0x70, 0x65, 0x56, 0x6E, 0x78, 0x2F, 0x44, 0x35, 0x30, 0x30, 0x4A, 0x73, 0x4A, 0x37, 0x54, 0x79, 0x76, 0x68, 0x32, 0x66, 0x53, 0x76,
            0x71, 0x34, 0x64, 0x44, 0x33, 0x34, 0x53, 0x70, 0x4D, 0x48, 0x51, 0x31, 0x70, 0x63, 0x56, 0x6B, 0x30, 0x73, 0x6C, 0x46, 0x4B, 0x4A, 0x68, 0x52, 0x54, 0x72,
            0x67, 0x46, 0x45, 0x79, 0x64, 0x77, 0x36, 0x32, 0x38, 0x6C, 0x38, 0x77, 0x3D, 0x3D};
    /**
     * Per-thread count of completed verifications, read by main only after join returns.
     */
    public long curThreadNumber = 0;

    private static long total = 0L;

    private void test() throws Exception {
        util.p1VerifyByHash("SM3withSM2", hash, signature, pubKey, session);
    }


    @Override
    public void run() {
        try {
            // The do-while runs at least one verification even if the time limit has already
            // passed.
            do{
                // begin test
                test();
                curThreadNumber = curThreadNumber + 1;
            }while(!checkTime());
        } catch (Exception e) {
            // A failing call ends only this thread's loop, and the count it reached still goes
            // into the total.
            System.out.println("error: " + e);
        }
        System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + curThreadNumber);
    }

    private static boolean checkTime(){
        boolean timeOut = false;
        // True only once strictly more than timeDistance ms have elapsed since the startTime set
        // in main.
        if(timeDistance < (System.currentTimeMillis() - startTime)){
            timeOut = true;
        }
        return timeOut;
    }

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize(args[0], null);
        session = JCrypto.getInstance().openSession(args[0]);
        util = new SignatureUtil2();
        timeDistance = 1000 * seconds;
        FileInputStream certStream = new FileInputStream("./TestData/hwl.cer");
        byte []derData = new byte[certStream.available()];
        certStream.read(derData);
        certStream.close();
        cert = new X509Cert(derData);
        pubKey = cert.getPublicKey();
        pubX = ((SM2PublicKey)pubKey).getQ().getX().toBigInteger();
        pubY = ((SM2PublicKey)pubKey).getQ().getY().toBigInteger();
        SM2VerifyRaw_Hard_TestThread tt[] = new SM2VerifyRaw_Hard_TestThread[threadNum];
        // The Z value is built from an empty user ID and the certificate key's x and y
        // coordinates.
        hash = HashUtil.sm2HashMessageWithZValue_BC("".getBytes(), "hello".getBytes("UTF8"), pubX, pubY);

        System.out.println("begin to run test " + seconds + " seconds");

        // Set just before the threads start, so certificate loading and hashing are not timed.
        startTime = System.currentTimeMillis();
        for(int i=0; i<threadNum; i++){
            SM2VerifyRaw_Hard_TestThread t = new SM2VerifyRaw_Hard_TestThread();
            tt[i] = t;
            t.start();
        }
        for(int i=0; i<threadNum; i++){
            tt[i].join();
            total += tt[i].curThreadNumber;
        }
        // Integer division, so 300000 verifications over 60 seconds prints 5000, and any remainder
        // is dropped.
        System.out.println("TPS is: " + total/seconds);
        // Runs only after every thread has been joined, because all of them use the session.
        JCrypto.getInstance().finalize(args[0], null);
    }
}
