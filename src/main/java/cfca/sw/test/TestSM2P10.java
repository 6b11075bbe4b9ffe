/*
 * Generates an RSA key pair on the software crypto device, wraps it in a PKCS#10 request, and
 * reads the request back. The device is initialized and a session opened first. That session, plus
 * a mechanism carrying key attributes, goes to P10RequestUtil. The returned request string is then
 * handed to three static parsers, which print its subject, signature algorithm and signature
 * length.
 */
package cfca.sw.test;

import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2rsa.common.GenKeyAttribute;
import cfca.sm2rsa.common.PKIException;
import cfca.util.P10RequestUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

public class TestSM2P10 {
    public static void main(String[] args) throws Exception {
        String deviceId = "JSOFT_LIB";
        try {

            JCrypto.getInstance().initialize(deviceId, null);
            Session session = JCrypto.getInstance().openSession(deviceId);

            String keyAlg = "RSA";

            Mechanism_Inside mechanism = new Mechanism_Inside(keyAlg);

            GenKeyAttribute attr = new GenKeyAttribute();
            attr.isExport = false;
            attr.keyNum = 1;

            // The attributes reach request generation only through the mechanism, so they must be
            // set on it before the generator is called.
            mechanism.setParam(attr);

            P10RequestUtil p10=new P10RequestUtil();
            String p10Request = p10.generateRSAPKCS10Request(mechanism,2048, session);

            System.out.println("yes:" + p10Request);

            System.out.println("dn:" + P10RequestUtil.getSubjectFromP10Request(p10Request));

            System.out.println("signAlg:" + P10RequestUtil.getSignAlgFromP10Request(p10Request));

            System.out.println("signature:" + P10RequestUtil.getSignatureFromP10Request(p10Request).length);

        } catch (PKIException e) {
            e.printStackTrace();
        }
    }
}
