/*
 * Maps five CRL signature algorithm OIDs (RSA with MD5, SHA-1, SHA-256 or SHA-512, and SM2 with
 * SM3) to a display name and to a digest engine. The constructor fills the OID map once. Both
 * lookups go through that map and then switch on the numeric code stored in it. An OID missing
 * from the map makes either lookup throw PKIException, whose message carries the OID.
 */
package cfca.x509.certificate;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.util.HashMap;

final class CRLSignType {
    /**
     * These codes are compile-time constants, which is what lets the switch statements below use
     * these instance fields as case labels.
     */
    final int signType_rsa_md5 = 10;
    final int signType_rsa_sha1 = 11;
    final int signType_rsa_sha256 = 12;
    final int signType_rsa_sha512 = 13;
    final int signType_sm2_sm3 = 20;
    /**
     * Keys are dotted OID strings and values are the codes as decimal strings, which the lookups
     * parse back to int.
     */
    final HashMap values = new HashMap();

    CRLSignType() {
        this.values.put(PKCSObjectIdentifiers.md5WithRSAEncryption.getId(), Integer.toString(signType_rsa_md5));
        this.values.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), Integer.toString(signType_rsa_sha1));
        this.values.put(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), Integer.toString(signType_rsa_sha256));
        this.values.put(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), Integer.toString(signType_rsa_sha512));
        this.values.put(GMObjectIdentifiers.sm2sign_with_sm3.getId(), Integer.toString(signType_sm2_sm3));
    }

    /**
     * Example: the sha256WithRSAEncryption OID maps to "12", which selects the name
     * "sha256WithRSAEncryption". The default branch is reached only if the map holds a code that
     * has no case.
     */
    final String getSignType(String oid) throws PKIException {
        String str = (String) this.values.get(oid);
        if (str == null) {
            throw new PKIException(new StringBuffer().append("CrlFile verify failure when invalid signatureAlgorithm --> ").append(oid).toString());
        }
        String algName = null;
        switch (Integer.parseInt(str)) {
            case signType_rsa_md5:
                algName = "md5WithRSAEncryption";
                break;
            case signType_rsa_sha1:
                algName = "sha1WithRSAEncryption";
                break;
            case signType_rsa_sha256:
                algName = "sha256WithRSAEncryption";
                break;
            case signType_rsa_sha512:
                algName = "sha512WithRSAEncryption";
                break;
            case signType_sm2_sm3:
                algName = "sm3WithSM2Encryption";
                break;
            default:
                throw new PKIException(new StringBuffer().append("CrlFile verify failure when invalid signatureAlgorithm --> ").append(oid).toString());
        }
        return algName;
    }

    /**
     * Builds a new Digest on each call, so no digest state is shared between callers; the
     * sm2sign_with_sm3 OID, code 20, yields an SM3Digest.
     */
    final Digest getDigestEngine(String oid) throws PKIException {
        String str = (String) this.values.get(oid);
        if (str == null) {
            throw new PKIException(new StringBuffer().append("CrlFile verify failure when invalid signatureAlgorithm --> ").append(oid).toString());
        }
        Digest digest = null;
        switch (Integer.parseInt(str)) {
            case signType_rsa_md5:
                digest = new MD5Digest();
                break;
            case signType_rsa_sha1:
                digest = new SHA1Digest();
                break;
            case signType_rsa_sha256:
                digest = new SHA256Digest();
                break;
            case signType_rsa_sha512:
                digest = new SHA512Digest();
                break;
            case signType_sm2_sm3:
                digest = new SM3Digest();
                break;
            default:
                throw new PKIException(new StringBuffer().append("CrlFile verify failure when invalid signatureAlgorithm --> ").append(oid).toString());
        }
        return digest;
    }
}
