// Stand-in for the native binding cryptokit.jni, which cannot be had: hashes in Java (Bouncy Castle).
package cryptokit.jni;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

public class JNIHash {
    private Digest digest;

    /**
     * @param algorithm 922 is SM3, the only algorithm the project hashes through this binding
     */
    public void init(int algorithm) {
        if (algorithm != 922) {
            throw new IllegalArgumentException("unsupported hash algorithm " + algorithm);
        }
        digest = new SM3Digest();
    }

    public void update(byte[] data) {
        digest.update(data, 0, data.length);
    }

    public void doFinal(byte[] out) {
        digest.doFinal(out, 0);
    }
}
