// Stand-in for the native binding cryptokit.jni, which cannot be had: no OpenSSL is loaded.
package cryptokit.jni;

public class JNIInit {
    public static void initOpenSSL() {
    }

    public static void unInitOpenSSL() {
    }
}
