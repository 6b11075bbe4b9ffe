/*
 * Generates an SM2 key pair on the software crypto device and prints the raw public key bits.
 * Bouncy Castle parses the encoded public key as an X.509 SubjectPublicKeyInfo, so the bit-string
 * content can be taken out without its algorithm identifier.
 */
package cfca.sw.test;

import cfca.internal.tool.Mechanism_Inside;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sm2rsa.common.GenKeyAttribute;
import cfca.sm2rsa.common.PKIException;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.security.KeyPair;

public class TestSM2SignVerify {
    public static void main(String[] args) throws Exception {
        String deviceId = "JSOFT_LIB";
        try {

            JCrypto.getInstance().initialize(deviceId, null);
            Session session = JCrypto.getInstance().openSession(deviceId);

            String keyAlg = "SM2";

            Mechanism_Inside mechanism = new Mechanism_Inside(keyAlg);

            GenKeyAttribute attr = new GenKeyAttribute();
            attr.isExport = false;
            attr.keyNum = 1;

            mechanism.setParam(attr);

            KeyPair pair=KeyUtil.generateSM2KeyPair(mechanism,session);
            byte[] keyData = pair.getPublic().getEncoded();
            SubjectPublicKeyInfo subKeyInfo = SubjectPublicKeyInfo.getInstance(keyData);
            byte[] keyBits = subKeyInfo.getPublicKeyData().getBytes();
            // new String decodes these binary key bits with the platform default charset, so the
            // output is neither a hex nor a Base64 rendering.
            System.out.println(new String(keyBits));

        } catch (PKIException e) {
            e.printStackTrace();
        }
    }
}
