// Stand-in for the hardware device's JCA provider: no device, its services hand on to Bouncy Castle.
package com.sansec.jce.provider;

import java.security.Provider;

public class SwxaProvider extends Provider {
    public SwxaProvider() {
        super("SwxaJCE", 1.0, "stand-in for the hardware crypto device");
        put("KeyPairGenerator.SM2", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi$EC");
        put("KeyPairGenerator.RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi");
        put("Signature.SM3withSM2", "org.bouncycastle.jcajce.provider.asymmetric.ec.GMSignatureSpi$sm3WithSM2");
        put("Signature.SHA1withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA1");
        put("Signature.SHA256withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA256");
        put("Signature.SHA512withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA512");
    }
}
