/*
 * Shared table from signature algorithm names to OIDs, filled once when the class loads and read
 * by Mechanism.getSignatureAlgName.
 */
package cfca.sm2rsa.common;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import java.util.Hashtable;

/**
 * PKI常量：签名算法名称到OID的对应。
 */
public class PKIConstant {
    public static final Hashtable sigAlgName2OID = new Hashtable();

    static {
        sigAlgName2OID.put("SHA1withRSAEncryption", PKCSObjectIdentifiers.sha1WithRSAEncryption);
        sigAlgName2OID.put("SHA256withRSAEncryption", PKCSObjectIdentifiers.sha256WithRSAEncryption);
        // This key lacks the "Encryption" suffix of the other RSA names, and getSignatureAlgName
        // returns it exactly as written.
        sigAlgName2OID.put("SHA512withRSA", PKCSObjectIdentifiers.sha512WithRSAEncryption);
        sigAlgName2OID.put("SM3withSM2", GMObjectIdentifiers.sm2sign_with_sm3);
    }
}
