/*
 * Holds the fields decoded from a CRL's tbsCertList: the optional version, the inner signature
 * AlgorithmIdentifier, the issuer name, thisUpdate, the optional nextUpdate and a CRLTag locating
 * the revokedCertificates block. CRLStructure builds one instance while walking the tbsCertList,
 * and later reads its fields for its getters and for dump, which embeds this toString.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.Mechanism;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

final class CRLCertTag {
    final ASN1Integer version;
    final AlgorithmIdentifier signature;
    final X500Name issuer;
    final Time thisUpdate;
    final Time nextUpdate;
    /**
     * Records only where the revokedCertificates SEQUENCE lies and how long it is, without parsing
     * it; null when the tbsCertList has none.
     */
    final CRLTag certsTag;

    public CRLCertTag(ASN1Integer version, AlgorithmIdentifier signature, X500Name issuer, Time thisUpdate,
            Time nextUpdate, CRLTag certsTag) {
        this.version = version;
        this.signature = signature;
        this.issuer = issuer;
        this.thisUpdate = thisUpdate;
        this.nextUpdate = nextUpdate;
        this.certsTag = certsTag;
    }

    /**
     * A null time or signature leaves its label empty, while a null version or issuer prints as
     * null through StringBuffer.append.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\t\t ");
        sb.append("version=");
        sb.append(this.version);
        sb.append("\n\t\t ");
        sb.append("signature=");
        if (this.signature != null) {
            sb.append("\n\t\t ");
            sb.append("oid=");
            sb.append(this.signature.getAlgorithm());
            sb.append("(");
            sb.append(Mechanism.getSignatureAlgName(this.signature));
            sb.append(")");
        }
        sb.append("\n\t\t ");
        sb.append("issuer=");
        sb.append(this.issuer);
        sb.append("\n\t\t ");
        sb.append("thisUpdate=");
        if (this.thisUpdate != null) {
            sb.append(this.thisUpdate.getTime());
        }
        sb.append("\n\t\t ");
        sb.append("nextUpdate=");
        if (this.nextUpdate != null) {
            sb.append(this.nextUpdate.getTime());
        }
        sb.append("\n\t\t ");
        sb.append("certsTag=");
        if (this.certsTag != null) {
            sb.append(this.certsTag);
        }
        return sb.toString();
    }
}
