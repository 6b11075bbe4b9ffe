/*
 * Holds a whole DER-encoded CRL in memory and answers revocation queries against it. Each
 * constructor obtains the full encoding, from a byte array, a CertificateList, a file path or a
 * stream, and passes it to loadEncoding. loadEncoding checks the outer SEQUENCE length and builds
 * the inherited crlStructure of tag offsets. isRevoke scans the revoked-certificates range of the
 * encoding on each call until loadAllRecordsToMemory has filled the caches set, after which
 * lookups use the set. Heap checks against the JVM maximum memory precede reading, caching and
 * parsing large lists.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;
import cfca.internal.tool.ASN1Parser;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.io.Streams;
import cfca.sadk.system.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;

/**
 *
 * <p>
 * CRL名单 (Certificate Revocation List) 管理x509v2。
 * </p>
 *
 */
public class X509CRL extends X509CRLBase {

    //标记，是否完成数据加载
    boolean cachesFinished = false;

    //缓存已加载的撤销证书
    final HashSet caches = new HashSet();

    //CRL文件源
    byte[] derCRL;

    /**
     * 根据证书撤销列表的DER编码创建X509CRL对象
     *
     * @param derCRL 证书撤销列表的DER编码
     *
     *               <p>
     *                 <code>
     *             X509CRL x509CRL = new X509CRL(derCRL);
     *                 </code>
     *                 </p>
     *
     * @throws PKIException PKIException
     */
    public X509CRL(byte[] derCRL) throws PKIException {
        // Null is rejected here with the same INIT_CRL code that loadEncoding uses for invalid
        // input.
        if (derCRL == null) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": missing derCRL"));
        }
        this.loadEncoding(derCRL);
    }

    /**
     * <p>
     * 根据已有的证书撤销列表对象创建X509CRL对象。
     * </p>
     *
     * @param certList 证书撤销列表对象
     */
    public X509CRL(CertificateList certList) {
        if (certList == null) {
            throw new IllegalArgumentException(" missing certList");
        }

        // This constructor declares no checked exception, so every failure, including PKIException
        // from loadEncoding, is rethrown as an unchecked SecurityException carrying the message.
        try {
            this.loadEncoding(certList.getEncoded());
        } catch (PKIException e) {
            throw new SecurityException(e.getMessage());
        } catch (Exception e) {
            throw new SecurityException(
                    (PKIException.INIT_CRL_DES + ": " + e.getMessage()));
        } catch (Throwable e) {
            throw new SecurityException(
                    (PKIException.INIT_CRL_DES + ": " + e.getMessage()));
        }
    }

    /**
     * <p>
     * 根据证书撤销列表文件路径创建X509CRL对象。
     * </p>
     *
     * @param crlFilePath 证书撤销列表文件路径
     * @throws PKIException PKIException
     */
    public X509CRL(String crlFilePath) throws PKIException {
        if (crlFilePath == null) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": missing crlFilePath"));
        }

        byte[] derCRL;
        try {
            File file = new File(crlFilePath);
            // The file may be at most a quarter of the maximum heap before it is read whole.
            // File.length reports 0 for a missing file, so that case passes this check.
            checkJVMXmxMemory(file.length(), 4);

            derCRL = FileHelper.read(crlFilePath);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES, e);
        } catch (Throwable e) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": " + e.getMessage()));
        }

        this.loadEncoding(derCRL);
    }

    /**
     * <p>
     * 根据证书撤销列表文件流创建X509CRL对象。
     * </p>
     *
     * @param crlInputStream 证书撤销列表文件流
     * @throws PKIException PKIException
     */
    public X509CRL(InputStream crlInputStream) throws PKIException {
        if (crlInputStream == null) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": missing crlInputStream"));
        }

        // Only the first 80 bytes are read at first, so the outer length can be parsed before the
        // full buffer is allocated. 80 is also the smallest encoding loadEncoding accepts.
        final int bytesOfPrincipal = 80; //取头原则
        int derLength = 0;
        byte[] head = new byte[bytesOfPrincipal];

        try {
            int rptr = 0;
            int off = 0;
            // InputStream.read may return fewer bytes than requested, so the loop repeats until 80
            // bytes are in or the stream returns -1. off stays 0, so rptr alone is the write
            // offset.
            while (rptr < head.length) {
                int chunk = crlInputStream.read(head, off + rptr, head.length - rptr);
                if (chunk < 0) {
                    break;
                }
                rptr += chunk;
            }
            if (rptr != bytesOfPrincipal) {
                throw new PKIException(PKIException.INIT_CRL,
                        (PKIException.INIT_CRL_DES + ": too shortage of crlFile"));
            }

            // asn1Length is the total encoded size including the tag and length bytes;
            // loadEncoding later requires it to equal the full array length.
            CRLLengths crlLengths = CRLLengths.buildLengthsFrom(head, 0, 0);  //取头解析
            derLength = crlLengths.asn1Length;

        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": read header of crlFile failure"), e);
        } catch (Throwable e) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": read header of crlFile failure" + "-->" + e.getMessage()));
        }

        // A declared total below 80 would make rest negative below.
        if (derLength < bytesOfPrincipal) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": invalid length of crlFile"));
        }

        // Same quarter-of-heap rule as the path constructor, applied to the declared length before
        // the buffer is allocated.
        this.checkJVMXmxMemory(derLength, 4);

        byte[] derCRL = null;
        try {
            derCRL = new byte[derLength];
            // The header already consumed becomes the buffer's prefix, and readFully supplies the
            // remaining rest bytes, returning fewer only if the stream ends early. For example,
            // derLength 1000 reads rest 920 into offset 80.
            System.arraycopy(head, 0, derCRL, 0, head.length);

            int rest = derLength - bytesOfPrincipal;
            if (rest != Streams.readFully(crlInputStream, derCRL, bytesOfPrincipal, rest)) {
                throw new PKIException(PKIException.INIT_CRL,
                        (PKIException.INIT_CRL_DES + ": missing content of crlFile"));
            }

        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": read content of crlFile failure"), e);
        } catch (Throwable e) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": read header of crlFile failure" + "-->" + e.getMessage()));
        } finally {
            head = null;
        }

        this.loadEncoding(derCRL);
    }

    /**
     * <p>
     * 将derCRL数据加载到crlStructure中。
     * </p>
     *
     * @throws PKIException PKIException
     */
    private final byte[] loadEncoding(byte[] derCRL) throws PKIException {
        if (derCRL == null) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": missing derCRL"));
        }

        // Inputs shorter than 80 bytes, or not recognised by ASN1Parser as a DER SEQUENCE, are
        // rejected before any length parsing.
        if (derCRL.length < 80 || !ASN1Parser.isDERSequence(derCRL)) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": invalid derCRL"));
        }

        try {
            CRLLengths crlLengths = null;
            try {
                //取头解析
                crlLengths = CRLLengths.buildLengthsFrom(derCRL, 0, 0x30);
            } catch (IOException e) {
                throw new PKIException(
                        "CrlFile verify failure when invalid asn1Length --> ", e);
            }

            // Requiring an exact match rejects both truncated input and trailing bytes after the
            // outer SEQUENCE.
            if (crlLengths.asn1Length != derCRL.length) {
                throw new PKIException(
                        ("CrlFile verify failure when invalid asn1Length --> " + crlLengths.asn1Length));
            }

            long fileLength = derCRL.length;
            // Inner parsing starts right after the outer tag and length bytes.
            int position = crlLengths.headLength;

            crlStructure = new CRLStructure(null, position, fileLength, derCRL);
            // derCRL is kept only once CRLStructure has accepted the encoding, so a failure leaves
            // neither field set.
            this.derCRL = derCRL;

            return this.derCRL;

        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES, e);
        } catch (Throwable e) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ": " + e.getMessage()));
        }
    }

    /**
     * 将所有数据加载到内存中。
     *
     * @return boolean boolean
     */
    public final boolean loadAllRecordsToMemory() throws PKIException {
        // The finally block uses success to decide whether the set is marked complete or cleared,
        // so a failed or partial load never leaves a half-filled set in use.
        boolean success = false;

        // Repeat calls after a successful load return true without rescanning.
        if (cachesFinished) { //已经完成
            success = true;
            return success;
        }

        try {
            this.checkJVMXmxMemory(derCRL.length, 4);

            // With no revoked-certificates tag, the method returns false and the finally block
            // clears the set. cachesFinished therefore stays false, and isRevoke keeps returning
            // false through its own tag check.
            if (this.crlStructure.isNoneCertTag()) {
                return success;
            }

            // end is the exclusive end offset of the revoked-certificates range, begin its start.
            int end = this.crlStructure.context.certsTag.begin
                    + this.crlStructure.context.certsTag.length;
            int begin = this.crlStructure.context.certsTag.begin;

            // Fills caches from the byte range begin to end; isRevoke later tests membership with
            // CRLRecord values built from serial bytes.
            CRLFindResult.loadBlock(derCRL, begin, end, caches);
            success = true;
            return success;
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.INIT_CRL, (PKIException.INIT_CRL_DES
                    + ": load records of crlFile failure"), e);
        } catch (Throwable e) {
            throw new PKIException(PKIException.INIT_CRL, (PKIException.INIT_CRL_DES
                    + ": load records of crlFile failure" + "-->" + e.getMessage()));
        } finally {
            // Runs for normal returns and for exceptions alike.
            if (success) {
                cachesFinished = true;
            } else {
                caches.clear();
            }
        }
    }

    /**
     * <p>
     * 获取CertificateList对象。建议性能敏感的项目，缓存此对象。
     * </p>
     *
     * @return CertificateList  证书撤销列表对象
     */
    public org.bouncycastle.asn1.x509.CertificateList getCertificateList() {
        try {
            // Parsing the full ASN.1 object needs more memory, so here the encoding may use at
            // most a sixteenth of the maximum heap. Every call parses derCRL again.
            checkJVMXmxMemory(derCRL.length, 16);
        } catch (PKIException e) {
            throw new SecurityException(e.getMessage());
        }

        try {
            return org.bouncycastle.asn1.x509.CertificateList.getInstance(derCRL);
        } catch (Exception e) {
            throw new SecurityException(("Failure on CertificateList" + e.getMessage()));
        } catch (Throwable e) {
            throw new SecurityException(("Failure on CertificateList" + e.getMessage()));
        }
    }

    /**
     * <p>
     * 获取数据源。
     * </p>
     *
     * @return byte[] byte[]
     * @throws PKIException PKIException
     */
    public byte[] getEncoded() throws PKIException {
        // Returns the internal array itself, so changes to it also affect hashCode, equals,
        // isRevoke and getCertificateList.
        return derCRL;
    }

    /**
     * <p>
     * 获取CRL的To Be Signed Structure TBSCertList数据。
     * </p>
     *
     * @return byte[] CRL的To Be Signed Structure TBSCertList数据
     * @throws PKIException PKIException
     */
    public byte[] getTBSCertList() throws PKIException {
        return crlStructure.getTBSEncoded(this.derCRL);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRevoke(BigInteger certSN) {
        // A null serial, or a CRL without a revoked-certificates tag, is never reported as
        // revoked.
        if (certSN == null || this.crlStructure.isNoneCertTag()) {
            return false;
        }

        // Once caching has completed, the lookup is a set membership test on a CRLRecord wrapping
        // the serial's bytes.
        if (this.cachesFinished) { //完成了缓存化
            CRLRecord certRecord = new CRLRecord(certSN.toByteArray());
            return caches.contains(certRecord);
        }

        // toByteArray gives the minimal two's-complement form, so 255 becomes the two bytes 0x00
        // 0xFF. Without the cache, these bytes are searched for in the encoding on every call.
        byte[] certsn = certSN.toByteArray();
        boolean isRevoke = false;
        try {
            int end = this.crlStructure.context.certsTag.begin
                    + this.crlStructure.context.certsTag.length;
            int begin = this.crlStructure.context.certsTag.begin;

            CRLFindResult findResults =
                    CRLFindResult.findBlock(this.derCRL, begin, end, certsn);

            isRevoke = findResults.isRevoke;
        } catch (Exception e) {
            throw new SecurityException(
                    ("CrlFile verify failure: " + e.getMessage()));
        }

        return isRevoke;
    }

    /**
     * <p>
     * 使用给定的证书验证证书吊销列表的签名。用于判断证书是否篡改和是否该证书签发的。
     * </p>
     *
     * @param crlPath  证书撤销列表文件路径
     * @param certPath 证书路径
     * @return boolean 如果通过验证，返回true，否则返回false
     * @throws FileNotFoundException FileNotFoundException
     * @throws IOException           IOException
     * @throws PKIException          PKIException
     */
    public static boolean verify(String crlPath, String certPath)
            throws FileNotFoundException, IOException, PKIException {
        // Loads the certificate from certPath and verifies the CRL read through X509CRLFile
        // against that certificate's public key.
        X509Cert verifyCert = new X509Cert(certPath);

        X509CRLFile crlFile = new X509CRLFile(crlPath, false);
        return crlFile.verify(verifyCert.getPublicKey());
    }


    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds every byte of the encoding into the hash, matching equals, which compares
        // encodings. The cost is proportional to the CRL size on each call.
        for (int i = 0; i < derCRL.length; i++) {
            result = prime * result + derCRL[i];
        }
        return result;
    }


    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals an X509CRL with
        // the same bytes.
        if (getClass() != obj.getClass())
            return false;
        X509CRL other = (X509CRL) obj;
        if (!Arrays.equals(derCRL, other.derCRL))
            return false;
        return true;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("X509CRL [");
        // Only the structure dump appears between the brackets; without a structure, the result is
        // "X509CRL []".
        if (crlStructure != null) {
            crlStructure.dump(buffer);
        }
        buffer.append("]");
        return buffer.toString();
    }

    public final byte[] hash(Digest digest) throws PKIException {
        byte[] hashedTBSCRL = new byte[digest.getDigestSize()];
        // Only the contextTag range is hashed; this is the data the base class verify checks the
        // signature over. For SM2, verify has already fed the Z value into the same digest before
        // calling this method.
        digest.update(this.derCRL, this.crlStructure.contextTag.begin, this.crlStructure.contextTag.length);
        digest.doFinal(hashedTBSCRL, 0);

        return hashedTBSCRL;
    }

    /**
     * 检查JVM的Xmx大小,足够大
     *
     * @param fileLength CRL的FileLength
     * @param m          倍数
     * @throws PKIException PKIException
     */
    final void checkJVMXmxMemory(long fileLength, int m)
            throws PKIException {
        // maxMemory is divided by the multiplier. For example, with a 1024 MB heap limit and m 4,
        // inputs over 256 MB are rejected.
        long maxMemory = Runtime.getRuntime().maxMemory() / m;
        if (fileLength > maxMemory) {
            throw new PKIException(PKIException.INIT_CRL,
                    (PKIException.INIT_CRL_DES + ":JVM effective virtual memory MUST BE "
                            + m + " times with the size of crlFile"));
        }
    }
}
