/*
 * Opens a JSOFT_LIB session, generates a 1024-bit RSA key pair through it, prints the public key's
 * encoding as a decimal byte list, writes the raw bytes to key.txt in the working directory and
 * prints their length.
 */
package cfca.cert.test;

import cfca.sm2rsa.common.Mechanism;
import cfca.util.KeyUtil;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;

public class TestGeneraterCert {

    public static void main(String[] args) throws Exception {
        // Initialization comes before openSession for the same library name, and the returned
        // session is what the key pair is generated with.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

        Mechanism mech = new Mechanism("RSA");
        KeyPair pair = KeyUtil.generateRSAKeyPair(mech,1024, session);



        Key pubKey = pair.getPublic();
        byte[] byteKeyData = pubKey.getEncoded();
        String strKeyData = Arrays.toString(byteKeyData);
        System.out.println(strKeyData);
        FileOutputStream fos = new FileOutputStream("./key.txt");
        fos.write(byteKeyData);
        fos.close();
        System.out.println(byteKeyData.length);
    }

}
