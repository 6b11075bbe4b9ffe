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
        // The library must be initialized before a session on it can be opened.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

        Mechanism mech1 = new Mechanism("RSA");
        KeyPair pair1 = KeyUtil.generateRSAKeyPair(mech1,1024, session);



        Key pubKey = pair1.getPublic();
        byte[] byteKeyData = pubKey.getEncoded();
        // Arrays.toString prints signed byte values, so 0x81 shows as -127.
        String strKeyData = Arrays.toString(byteKeyData);
        System.out.println(strKeyData);
        FileOutputStream fos;
        fos = new FileOutputStream("./key.txt");
        // The raw encoded bytes go to the file, not the printed text.
        fos.write(byteKeyData);
        fos.close();
        System.out.println(byteKeyData.length);
    }

}
