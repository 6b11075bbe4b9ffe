/*
 * Reads the same certificate file into two X509Cert objects, prints the subject and issuer of one,
 * then compares their to-be-signed parts and their signature bytes with Arrays.equals and prints
 * whether each pair matches.
 */
package cfca.cert.test;

import cfca.x509.certificate.X509Cert;

import java.io.FileInputStream;
import java.util.Arrays;

public class Base64CertSignDERCertSign {

    public static void main(String[] args) throws Exception {
        // Reading consumes a stream, so each X509Cert gets its own stream on the same path.
        FileInputStream fis0=new FileInputStream("./TestData/test.cer");
        FileInputStream fis1=new FileInputStream("./TestData/test.cer");
        X509Cert cert1=new X509Cert(fis1);
        X509Cert cert0=new X509Cert(fis0);
        System.out.println(cert1.getSubject());
        System.out.println(cert1.getIssuer());
        byte[] cert0TBS = cert0.getTBSCertificate();
        byte[] cert1TBS = cert1.getTBSCertificate();
        byte[] sign0 = cert0.getSignature();
        byte[] sign1 = cert1.getSignature();
        if (Arrays.equals(cert0TBS, cert1TBS)){
            System.out.println("tbs is equal");
        }else{
            System.out.println("tbs is not equal");
        }

        if (Arrays.equals(sign0, sign1)){
            System.out.println("sign is equal");
        }else{
            System.out.println("sign is not equal");
        }
        int len = sign0.length;
        // Steps through sign0 by index and prints each position where sign1 holds a different
        // byte; Java bytes print signed, so 0xFF shows as -1.
        for (int i=0;i<len;i++){
            if (sign0[i]!=sign1[i])  {
                System.out.println("is not equal at: "+i);
                System.out.println("cert0 is : "+sign0[i]);
                System.out.println("cert1 is : "+sign1[i]);
            }
        }

    }
}
