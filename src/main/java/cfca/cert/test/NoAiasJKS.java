/*
 * Writes the encoding of the certificate held in a PFX file (password "1") to a file.
 * getPrivateKeyFromJKS loads a JKS keystore from a path and returns the key of the first key entry
 * the alias enumeration yields, or null if there is none.
 */
package cfca.cert.test;

import cfca.sm2rsa.common.PKIException;
import cfca.util.CertUtil;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

public class NoAiasJKS {
    public static void main(String[] args) throws Exception {
        X509Cert sslcert = CertUtil.getCertFromPfx("./TestData/test.pfx", "1");
        FileOutputStream fos_ssl = new FileOutputStream("C:\\Users\\tester\\Desktop\\ocsp_2014/ssl12.cer");
        FileOutputStream fos_ocsp = new FileOutputStream("C:\\Users\\tester\\Desktop\\ocsp_2014/ocsptester.cer");

        fos_ssl.write(sslcert.getEncoded());
        fos_ssl.close();
        fos_ocsp.close();
    }

    /**
     * Any failure while loading or reading the store, such as a wrong store password, is rethrown
     * as a PKIException that keeps only the original message.
     */
    public static PrivateKey getPrivateKeyFromJKS(String jksFilePath, String jksPWD) throws PKIException
    {
        FileInputStream fin = null;
        try
        {
            KeyStore ks = KeyStore.getInstance("JKS");
            fin = new FileInputStream(jksFilePath);
            // One char array unlocks both the store and the key, so a key protected by a password
            // other than the store's fails in getKey and comes out as PKIException.
            char[] password = jksPWD.toCharArray();
            ks.load(fin, password);
            Enumeration itor = ks.aliases();
            // returns the key of the first key entry, whatever its alias
            while (itor.hasMoreElements())
            {
                String alias = (String) itor.nextElement();
                if (ks.isKeyEntry(alias))
                {
                    // The cast expects a private key; a secret-key entry would throw
                    // ClassCastException, which the catch also turns into PKIException.
                    return (PrivateKey) ks.getKey(alias, password);
                }
            }

            return null;
        }
        catch (Exception e)
        {
            throw new PKIException(e.getMessage());
        }
        finally
        {
            // Runs after the return as well as after an exception, and close errors are swallowed
            // so they never replace the result or the PKIException.
            try
            {
                if (fin != null) fin.close();
            }
            catch (Exception e) {}
        }
    }
}
