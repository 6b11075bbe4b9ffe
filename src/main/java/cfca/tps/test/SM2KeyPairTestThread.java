/*
 * Measures SM2 key pair generation throughput on the JNISOFT_LIB library. main initializes that
 * library, opens one session and initializes OpenSSL through JNIInit, then starts threadNum
 * threads that each generate key pairs until the shared deadline passes. All threads add to one
 * AtomicLong, which main reads after joining and divides by seconds before uninitializing OpenSSL.
 */
package cfca.tps.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import cryptokit.jni.JNIInit;

import java.util.concurrent.atomic.AtomicLong;

public class SM2KeyPairTestThread extends Thread {

    private static long startTime = System.currentTimeMillis();

    static int seconds = 60;

    private static long timeDistance = 1000 * seconds;

    /**
     * Shared by all threads; incrementAndGet keeps concurrent increments from being lost.
     */
    private static AtomicLong number = new AtomicLong(0);

    private static int  threadNum = 5;

    private static Session session;

    public void run() {
        try {
            do {
                KeyUtil.generateSM2KeyPair(new Mechanism_Inside("SM2"), session);
                number.incrementAndGet();
            } while (!checkTime());
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        // Prints the shared total at the moment this thread ends, not this thread's own count.
        System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + number.get());
    }

    private static boolean checkTime(){
        boolean timeOut = false;
        if(timeDistance<(System.currentTimeMillis()-startTime))timeOut = true;
        return timeOut;
    }

    public static void main(String[] args) throws Exception {

        String lib_type = "JNISOFT_LIB";

        JCrypto.getInstance().initialize(lib_type, null);
        session = JCrypto.getInstance().openSession(lib_type);

        JNIInit.initOpenSSL();
        System.out.println("begin to use " + threadNum + " threads to run " + seconds + " s:");

        // Reset after setup so initialization is not counted in the window.
        startTime = System.currentTimeMillis();

        SM2KeyPairTestThread tt[] = new SM2KeyPairTestThread[threadNum];
        for(int i=0 ;i<threadNum;i++){
            SM2KeyPairTestThread t = new SM2KeyPairTestThread();
            tt[i] = t;
            t.start();
        }

        for(int i=0 ;i<threadNum;i++){
            tt[i].join();
        }

        // Integer division, so 3000 pairs in 60 s prints 50.
        System.out.println("TPS is： " + (number.get() / seconds));

        JNIInit.unInitOpenSSL();
    }

}
