/*
 * Supplies a BCStyle-derived X500NameStyle singleton; the protected constructor steers callers to
 * INSTANCE while still allowing subclasses.
 */
package cfca.x509.certificate;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * 名称格式（CFCA格式）：与X509Cert的getSubject、getIssuer相同的写法，如"C=CN,O=Security Test,CN=test user"，
 * 因而CRL的颁发者可与证书主题直接比较。
 */
public class CFCAStyle extends BCStyle {
    public static final X500NameStyle INSTANCE = new CFCAStyle();

    protected CFCAStyle() {
    }
}
