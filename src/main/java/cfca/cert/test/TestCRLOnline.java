/*
 * Checks a CRL's signature against the public key of a certificate, both read from files, and
 * prints and returns the result. verifyCRL returns false rather than throwing when the CRL path is
 * null or empty, or when opening, parsing or verifying raises a file, I/O or PKI exception, whose
 * stack trace it prints.
 */
package cfca.cert.test;

import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509CRL;
import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TestCRLOnline {

    public static void main(String[] args) throws Exception {

        String crlPath = "./TestData/crl1.crl";
        String certPath = "./TestData/test.cer";
        verifyCRL(crlPath, certPath);
    }

    public static boolean verifyCRL(String crlPath,String certPath) {
        // A null or empty CRL path returns false before any file is opened.
        if (crlPath == null || "".equals(crlPath)) {
            return false;
        } else {
            FileInputStream crlIS = null;
            FileInputStream fisCert = null;
            try {
                crlIS = new FileInputStream(crlPath);
                X509CRL crl = new X509CRL(crlIS);
                // Each stream is closed as soon as its object is built; the finally block closes
                // them again for paths that threw first, and a second close on a FileInputStream
                // has no effect.
                crlIS.close();

                fisCert = new FileInputStream(certPath);
            X509Cert cert = new X509Cert(fisCert);
            fisCert.close();
            // The certificate at certPath acts as the CRL issuer: its public key is what the CRL's
            // signature is checked against.
            boolean result = crl.verify(cert.getPublicKey());
                System.out.print(result);
                return result;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (PKIException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (crlIS != null) crlIS.close();
                    if (fisCert != null) fisCert.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
