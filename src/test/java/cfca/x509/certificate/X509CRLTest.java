/*
 * Checks the CRL readers against crl1.crl and against CRLs built on the fly with Bouncy Castle.
 * X509CRL from bytes, stream, path and with all records loaded, and X509CRLFile with and without
 * cache, must agree on revoked serials, issuer, update times and signature algorithm name. Further
 * cases cover a CRL over 64 KiB, CRLs without entries and with or without nextUpdate, and a
 * 63-byte signature. They also cover a RandomAccessFile that yields at most 7 bytes per read,
 * truncated streams, and TestCRLOnline failing with 850007 printed to System.err.
 */
package cfca.x509.certificate;

import cfca.cert.test.TestCRLOnline;
import cfca.sm2rsa.common.PKIException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

public class X509CRLTest {
    static final String CRL1 = "TestData/crl1.crl";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** the CRL read in every way: bytes, stream, path, in-memory cache, X509CRLFile without and with cache */
    static List<X509CRLBase> readAll(String path) throws Exception {
        byte[] der = Files.readAllBytes(new File(path).toPath());
        X509CRL cached = new X509CRL(der);
        // The sixth reader, with all records loaded to memory, only counts if loading reports
        // success.
        assertTrue(cached.loadAllRecordsToMemory());
        FileInputStream in = new FileInputStream(path);
        try {
            // The stream is closed as soon as the readers are built, so X509CRL(in) must have read
            // everything it needs inside its constructor.
            return Arrays.<X509CRLBase>asList(new X509CRL(der), new X509CRL(in), new X509CRL(path), cached,
                    new X509CRLFile(path, false), new X509CRLFile(path, true));
        } finally {
            in.close();
        }
    }

    /**
     * Each listed serial is looked up as a BigInteger and as the lower-case hex that toString(16)
     * gives, for example 0x1A2B3C4D as "1a2b3c4d". The serial other must be reported as not
     * revoked by every reader.
     */
    static void assertRevoked(String path, BigInteger[] listed, BigInteger other) throws Exception {
        for (X509CRLBase crl : readAll(path)) {
            for (BigInteger sn : listed) {
                assertTrue(crl.isRevoke(sn));
                assertTrue(crl.isRevoke(sn.toString(16)));
            }
            assertFalse(crl.isRevoke(other));
        }
    }

    @Test
    public void smallCrlListsItsSerialsAndFields() throws Exception {
        assertRevoked(CRL1, new BigInteger[]{new BigInteger("80", 16), new BigInteger("1001", 16),
                new BigInteger("1A2B3C4D", 16)}, new BigInteger("1002", 16));

        // Bouncy Castle's own parse of the same file supplies the expected thisUpdate and
        // nextUpdate dates.
        CertificateList list = CertificateList.getInstance(Files.readAllBytes(new File(CRL1).toPath()));
        for (X509CRLBase crl : readAll(CRL1)) {
            assertEquals(new X509Cert("TestData/test.cer").getSubject(), crl.getIssuer());
            assertEquals(list.getThisUpdate().getDate(), crl.getThisUpdate());
            assertEquals(list.getNextUpdate().getDate(), crl.getNextUpdate());
            // The algorithm name must come back in this exact spelling from every reader.
            assertEquals("SHA256withRSAEncryption", crl.getSignatureAlgName());
        }
    }

    @Test
    public void crlLargerThan64KiB() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair key = generator.generateKeyPair();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Big CRL"), new Date());
        // 4000 entries with serials 100000 to 103999; the lookups test the first, the middle one
        // (102000) and the last, while 104000 must be absent.
        int n = 4000;
        for (int i = 0; i < n; i++) {
            builder.addCRLEntry(BigInteger.valueOf(100000 + i), new Date(), 0);
        }
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
        // The size is asserted so the test cannot pass while covering only a CRL under 64 KiB.
        assertTrue(der.length > 65536);
        File file = tmp.newFile("big.crl");
        Files.write(file.toPath(), der);

        assertRevoked(file.getPath(), new BigInteger[]{BigInteger.valueOf(100000), BigInteger.valueOf(100000 + n / 2),
                BigInteger.valueOf(100000 + n - 1)}, BigInteger.valueOf(100000 + n));
    }

    @Test
    public void crlWithoutRevokedEntriesOrExtensions() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair key = generator.generateKeyPair();
        for (boolean withNextUpdate : new boolean[]{true, false}) {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Empty CRL"), new Date());
            if (withNextUpdate) {
                // nextUpdate is set one day ahead (86400000 ms) in the first round and omitted in
                // the second, in which getNextUpdate must return null.
                builder.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
            }
            byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
            // newFile() without a name gives a unique file on each round of the loop.
            File file = tmp.newFile();
            Files.write(file.toPath(), der);
            for (X509CRLBase crl : new X509CRLBase[]{new X509CRL(der), new X509CRLFile(file.getPath(), true)}) {
                assertFalse(crl.isRevoke(BigInteger.ONE));
                assertEquals("SHA256withRSAEncryption", crl.getSignatureAlgName());
                assertEquals(withNextUpdate, crl.getNextUpdate() != null);
            }
        }
    }

    /** a signature BIT STRING of 64 content bytes: the unused-bits byte and 63 signature bytes */
    @Test
    public void signatureOf63Bytes() throws Exception {
        final byte[] signature = new byte[63];
        Arrays.fill(signature, (byte) 0x5a);
        // The stub discards whatever is written to its stream and returns the fixed bytes, so only
        // the length and content of the signature field matter here.
        ContentSigner signer = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
            }

            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            public byte[] getSignature() {
                return signature;
            }
        };
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=CRL"), new Date());
        builder.addCRLEntry(BigInteger.TEN, new Date(), 0);
        // getSignature must return exactly the 63 bytes, without the leading unused-bits byte of
        // the BIT STRING.
        assertArrayEquals(signature, new X509CRL(builder.build(signer).getEncoded()).getSignature());
    }

    /** a file that gives at most 7 bytes a read is parsed as the whole CRL in memory is */
    @Test
    public void shortFileReads() throws Exception {
        byte[] der = Files.readAllBytes(new File(CRL1).toPath());
        // Each read is capped at 7 bytes, so CRLStructure must keep reading until it has all the
        // bytes it asked for.
        RandomAccessFile file = new RandomAccessFile(CRL1, "r") {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        };
        try {
            // The head length is taken from the first 48 bytes of the in-memory copy, and the
            // total file length is passed separately.
            CRLStructure parsed = new CRLStructure(file, CRLLengths.buildLengthsFrom(der, 0, 48).headLength, der.length, null);
            X509CRL whole = new X509CRL(der);
            assertArrayEquals(whole.getSignature(), parsed.getSignature());
            assertEquals(whole.getIssuer(), parsed.getIssuer(CFCAStyle.INSTANCE));
            // valueFrom(file, 10, 100, ...) must return the 100 bytes starting at offset 10, that
            // is der[10] to der[109].
            assertArrayEquals(Arrays.copyOfRange(der, 10, 110), parsed.valueFrom(file, 10, 100, null));
        } finally {
            file.close();
        }
    }

    @Test
    public void shortOrTruncatedStreamIsRefused() throws Exception {
        byte[] der = Files.readAllBytes(new File(CRL1).toPath());
        // A 79-byte prefix and the whole file minus its last byte must each be refused with the
        // INIT_CRL code rather than parsed partly.
        for (int length : new int[]{79, der.length - 1}) {
            try {
                new X509CRL(new ByteArrayInputStream(der, 0, length));
                fail();
            } catch (PKIException e) {
                assertEquals(PKIException.INIT_CRL, e.getErrCode());
            }
        }
    }

    @Test
    public void testCRLOnlineStopsAtTheLicence() {
        // System.err is redirected to capture the printed code and restored in finally, even if
        // verifyCRL throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out));
        try {
            // verifyCRL must return false instead of throwing, and the captured error output must
            // contain 850007.
            assertFalse(TestCRLOnline.verifyCRL(CRL1, "TestData/test.cer"));
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("850007"));
    }
}
