/*
 * Loads X509Cert objects from a PFX via its safe bags, or from an SM2 file via KeyUtil.
 */
package cfca.util;

import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;

/**
 * 证书工具类：从PFX文件和SM2文件读取证书。
 */
public class CertUtil {

    public static X509Cert getCertFromPfx(String pfxPath, String pfxPWD) throws PKIException {
        SafeBag[] bags = KeyUtil.getPfxBags(pfxPath, pfxPWD);
        // The first certBag wins, so with several certificates in the PFX the result depends on
        // bag order.
        for (int i = 0; i < bags.length; i++) {
            if (bags[i].getBagId().equals(PKCSObjectIdentifiers.certBag)) {
                CertBag certBag = CertBag.getInstance(bags[i].getBagValue());
                // The bag's certValue is read as an OCTET STRING holding DER certificate bytes;
                // the bag's certificate type is not checked.
                return new X509Cert(ASN1OctetString.getInstance(certBag.getCertValue()).getOctets());
            }
        }
        // Reached only when no bag is a certBag.
        throw new PKIException("850101", "PFX文件中没有证书");
    }

    /**
     * SM2文件中的证书不加密，读取无需口令
     */
    public static X509Cert getCertFromSM2(String sm2Path) throws PKIException {
        return new X509Cert(KeyUtil.getSM2FileCert(KeyUtil.getSM2FileStructure(sm2Path)));
    }
}
