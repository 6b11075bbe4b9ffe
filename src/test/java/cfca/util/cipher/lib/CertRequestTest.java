/*
 * Exercises PKCS#10 request generation and X509CertGenerator against the software session, and
 * checks the results with independent Bouncy Castle and JCA verifiers. The P10 test compares each
 * P10RequestUtil getter with Bouncy Castle's own parse of the request. The certificate tests sign
 * with an RSA or SM2 issuer key and verify outside the library. The last test fills in generator
 * fields one at a time to pin the error code that each missing field yields.
 */
package cfca.util.cipher.lib;

import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.P10RequestUtil;
import cfca.x509.certificate.X509Cert;
import cfca.x509.certificate.X509CertGenerator;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.Date;

import static org.junit.Assert.*;

public class CertRequestTest {
    private final Session session = new BCSoftLib();

    @Test
    public void p10RequestVerifiesAndReadsBack() throws Exception {
        // The request comes back as Base64 text, which is decoded before Bouncy Castle parses it.
        String p10 = new P10RequestUtil().generateRSAPKCS10Request(new Mechanism_Inside("RSA"), 1024, session);

        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10.getBytes()));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
        assertEquals(request.getSubject().toString(), P10RequestUtil.getSubjectFromP10Request(p10));
        assertEquals("SHA1withRSAEncryption", P10RequestUtil.getSignAlgFromP10Request(p10));
        assertArrayEquals(request.getSignature(), P10RequestUtil.getSignatureFromP10Request(p10));
    }

    private X509Cert generate(KeyPair issuer, String alg) throws Exception {
        X509CertGenerator generator = new X509CertGenerator();
        generator.setIssuer("C=CN,O=Security Test,CN=Issuer");
        generator.setSubject("C=CN,O=Security Test,CN=Subject");
        generator.setSerialNumber("1A");
        generator.setNotBefore(new Date());
        // Validity lasts one day: 86400000 ms is 24 × 3600 × 1000.
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        // The subject key takes the issuer key's algorithm, so an SM2 issuer certifies an SM2 key.
        generator.setPublicKey(session.generateKeyPair(new Mechanism(issuer.getPublic().getAlgorithm()), 1024).getPublic());
        generator.setSignatureAlg(alg);
        X509Cert cert = new X509Cert(generator.generateX509Cert(issuer.getPrivate(), session));
        assertEquals("C=CN,O=Security Test,CN=Subject", cert.getSubject());
        return cert;
    }

    @Test
    public void rsaIssuedCertificateVerifies() throws Exception {
        KeyPair issuer = session.generateKeyPair(new Mechanism("RSA"), 1024);
        X509Cert cert = generate(issuer, "SHA256withRSAEncryption");
        // The JCA factory re-parses the encoding, and verify throws if the signature does not
        // match the issuer key, which fails the test.
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()))
                .verify(issuer.getPublic());
    }

    @Test
    public void sm2IssuedCertificateVerifies() throws Exception {
        KeyPair issuer = session.generateKeyPair(new Mechanism("SM2"), 256);
        X509Cert cert = generate(issuer, "SM3withSM2");

        SM2Signer verifier = new SM2Signer();
        // ParametersWithID makes SM2Signer compute Z with the ID "1234567812345678", so
        // verification succeeds only if the library signed under that same ID.
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(((SM2PublicKey) issuer.getPublic()).getQ(),
                new ECDomainParameters(BCSoftLib.SM2_PARAMS.getCurve(), BCSoftLib.SM2_PARAMS.getG(), BCSoftLib.SM2_PARAMS.getN())),
                "1234567812345678".getBytes()));
        byte[] tbs = cert.getTBSCertificate();
        verifier.update(tbs, 0, tbs.length);
        // The DER {r, s} signature is what SM2Signer checks by default.
        assertTrue(verifier.verifySignature(cert.getSignature()));
    }

    /**
     * Null key and session work only because validation throws PKIException before either is used;
     * any other exception type escapes and errors the test.
     */
    private static void assertCode(String code, X509CertGenerator generator) {
        try {
            generator.generateX509Cert(null, null);
            fail(code);
        } catch (PKIException e) {
            assertEquals(code, e.getErrCode());
        }
    }

    @Test
    public void missingFieldsAndUnknownAlgorithmGiveTheirCodes() throws Exception {
        X509CertGenerator generator = new X509CertGenerator();
        // Each set call supplies exactly the field the previous assertion reported missing, so the
        // test pins the order in which the generator checks its fields.
        assertCode("850403", generator);
        generator.setIssuer("CN=Issuer");
        assertCode("850401", generator);
        generator.setSubject("CN=Subject");
        assertCode("850407", generator);
        generator.setPublicKey(session.generateKeyPair(new Mechanism("SM2"), 256).getPublic());
        assertCode("850404", generator);
        generator.setSignatureAlg("SM3withSM2");
        assertCode("850402", generator);
        generator.setSerialNumber("01");
        assertCode("850406", generator);
        generator.setNotBefore(new Date());
        assertCode("850405", generator);
        try {
            // setSignatureAlg itself rejects an unsupported name with 850400, before any
            // generation.
            generator.setSignatureAlg("MD5withRSA");
            fail();
        } catch (PKIException e) {
            assertEquals("850400", e.getErrCode());
        }
    }
}
