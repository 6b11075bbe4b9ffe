/*
 * Reads the .p7b test file into memory and passes it to p7VerifyMessageAttach with a JSOFT_LIB
 * session, printing the boolean it returns.
 */
package cfca.cert.test;

import cfca.util.SignatureUtil2;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import java.io.FileInputStream;

public class X500NameGetEncode {
    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        SignatureUtil2 util = new SignatureUtil2();
        FileInputStream fis=new FileInputStream("./TestData/test.p7b");
        // The buffer length comes from available() on the just-opened stream, and one read call
        // fills it.
        byte[] signData = new byte[fis.available()];
        fis.read(signData);
        boolean b = util.p7VerifyMessageAttach(signData, session);
        System.out.println(b);

    }
}
