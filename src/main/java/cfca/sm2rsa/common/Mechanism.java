/*
 * Names an algorithm and carries an untyped parameter such as a CBCParam, and maps signature
 * algorithm OIDs back to names.
 */
package cfca.sm2rsa.common;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Iterator;
import java.util.Map;

/**
 * 算法机制：算法名称及其参数（如密钥生成属性、CBC参数）。
 */
public class Mechanism {
    private String mechanismType;
    private Object param;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    /**
     * 签名算法标识对应的算法名称（PKIConstant.sigAlgName2OID中的名称），未知的算法返回OID
     */
    public static String getSignatureAlgName(AlgorithmIdentifier algorithm) {
        // Linear scan of the name-to-OID table; an sha256WithRSAEncryption OID returns
        // "SHA256withRSAEncryption", and an OID not in the table falls through to its dotted
        // string.
        Iterator it = PKIConstant.sigAlgName2OID.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getValue().equals(algorithm.getAlgorithm())) {
                return (String) entry.getKey();
            }
        }
        return algorithm.getAlgorithm().getId();
    }
}
