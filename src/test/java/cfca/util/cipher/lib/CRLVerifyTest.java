/*
 * Checks CRL signature verification the way X509CRLBase.verify performs it: hash the CRL with a
 * chosen digest, then pass that hash to p1VerifyByHash. The RSA test reads a CRL and its issuer
 * certificate from TestData. The SM2 test builds and signs a CRL through the BCSoftLib session.
 * Each test asserts that the issuer key verifies and that an unrelated key does not.
 */
package cfca.util.cipher.lib;

import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.CertUtil;
import cfca.util.SignatureUtil2;
import cfca.x509.certificate.X509CRL;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.operator.ContentSigner;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Date;

import static org.junit.Assert.*;

/**
 * X509CRLBase.verify behind the licence check: the hash it computes and its p1VerifyByHash call.
 */
public class CRLVerifyTest {
    /**
     * The pure-software session; the same instance generates keys, signs and verifies.
     */
    private final Session session = new BCSoftLib();

    private boolean verify(X509CRL crl, String signType, Digest digest, PublicKey key) throws Exception {
        byte[] signature = crl.getSignature();
        if (digest instanceof SM3Digest) {
            // For SM2 the digest takes in Z from the key first, so the hash covers Z followed by
            // the CRL data, as SM2 signing expects.
            byte[] z = new SM2PublicKey(key.getEncoded()).getDefaultZ();
            digest.update(z, 0, z.length);
            // Only SM2 signatures pass through getRS; RSA signatures from the CRL go to Base64
            // unchanged.
            signature = new ASN1SM2Signature(signature).getRS();
        }
        return new SignatureUtil2().p1VerifyByHash(signType, crl.hash(digest), Base64.encode(signature), key, session);
    }

    @Test
    public void rsaCrlVerifiesWithItsIssuerKeyOnly() throws Exception {
        X509CRL crl = new X509CRL("TestData/crl1.crl");
        assertTrue(verify(crl, "sha256WithRSAEncryption", new SHA256Digest(),
                new X509Cert("TestData/test.cer").getPublicKey()));
        assertFalse(verify(crl, "sha256WithRSAEncryption", new SHA256Digest(),
                CertUtil.getCertFromPfx("TestData/test.pfx", "1").getPublicKey()));
    }

    @Test
    public void sm2CrlVerifiesWithItsIssuerKeyOnly() throws Exception {
        final KeyPair issuer = session.generateKeyPair(new Mechanism("SM2"), 256);
        final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
        // The builder writes the TBS encoding into getOutputStream before it calls getSignature,
        // so tbs holds exactly the bytes to sign when the session signs.
        ContentSigner signer = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
            }

            public OutputStream getOutputStream() {
                return tbs;
            }

            public byte[] getSignature() {
                try {
                    // getSignature cannot throw checked exceptions, so PKIException is rethrown
                    // unchecked.
                    return session.sign(new Mechanism("SM3withSM2"), issuer.getPrivate(), tbs.toByteArray());
                } catch (PKIException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=SM2 CA"), new Date());
        builder.addCRLEntry(BigInteger.TEN, new Date(), 0);
        X509CRL crl = new X509CRL(builder.build(signer).getEncoded());

        assertEquals("SM3withSM2", crl.getSignatureAlgName());
        assertTrue(verify(crl, "sm3WithSM2Encryption", new SM3Digest(), issuer.getPublic()));
        // A freshly generated, unrelated SM2 key must fail.
        assertFalse(verify(crl, "sm3WithSM2Encryption", new SM3Digest(),
                session.generateKeyPair(new Mechanism("SM2"), 256).getPublic()));
    }
}
