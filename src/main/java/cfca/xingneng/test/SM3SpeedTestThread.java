/*
 * Measures SM3 hashing throughput: main starts threadNum threads that each hash "hello" repeatedly
 * until one minute has passed since startTime. All threads increment one shared counter, and each
 * prints that shared total when it stops.
 */
package cfca.xingneng.test;

import cfca.util.HashUtil;

import java.util.concurrent.atomic.AtomicLong;

public class SM3SpeedTestThread extends Thread {
    private static long startTime = System.currentTimeMillis();
    /**
     * 一分钟
     */
    private static long timeDistance = 1000 * 60;
    /**
     * AtomicLong lets all threads increment concurrently without losing counts.
     */
    private static AtomicLong number = new AtomicLong(0);
    private static int threadNum = 5;

    private void test() throws Exception {
        HashUtil.sm2HashMessageWithoutZValue_BC("hello".getBytes());
    }

    @Override
    public void run() {
        try {
            do{
                // begin test
                test();
                number.incrementAndGet();
            }while(!checkTime());
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        System.out.println("Thread No." + Thread.currentThread().getId() + " complete：" + number.get());
    }

    private static boolean checkTime(){
        boolean timeOut = false;
        if(timeDistance < (System.currentTimeMillis() - startTime)){
            timeOut = true;
        }
        return timeOut;
    }

    public static void main(String[] args) throws Exception {
        // Resets the timer so it starts when the threads launch rather than at class load.
        startTime = System.currentTimeMillis();
        for(int i=0; i<threadNum; i++){
            SM3SpeedTestThread t = new SM3SpeedTestThread();
            t.start();
        }
    }

}
