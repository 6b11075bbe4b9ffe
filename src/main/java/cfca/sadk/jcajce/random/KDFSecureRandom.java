/*
 * Supplies random bytes through the JCA provider interface: a stored seed feeds KeyDerivation.KDF
 * for 32-byte requests, while other lengths use a platform generator.
 */
package cfca.sadk.jcajce.random;

import cfca.sadk.algorithm.util.KeyDerivation;

import java.security.SecureRandomSpi;

import sun.security.provider.SecureRandom;

public class KDFSecureRandom extends SecureRandomSpi {

    /**
     * Set by engineSetSeed without copying, so later changes to the caller's array show up here;
     * it is null until a seed is set.
     */
    private byte[] seed;

    @Override
    protected void engineSetSeed(byte[] seed) {
        this.seed = seed;
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        byte[] byteData = null;
        // 32-byte requests are derived from the seed; other lengths come from the platform generator
        if (bytes.length == 32) {
            byteData = KeyDerivation.KDF(seed);
            // Only the first 32 bytes of the KDF output are copied.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = byteData[i];
            }
        } else {
            // A new generator is built on each call, so nothing carries over between requests.
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.engineNextBytes(bytes);
        }
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // Callers receive null rather than seed bytes.
        return null;
    }
}
