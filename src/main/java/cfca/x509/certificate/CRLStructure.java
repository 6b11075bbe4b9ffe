/*
 * Locates and decodes the three top-level elements of a DER X.509 CRL: the tbsCertList, the
 * signatureAlgorithm and the signatureValue BIT STRING. It works either from a whole encoding held
 * in memory or, when that array is null, by seeking in a RandomAccessFile. The constructor first
 * measures each element in turn, because each one starts where the previous one ends. It then
 * decodes the tbsCertList fields into a CRLCertTag, along with the algorithm and the signature
 * bits. Getters expose the issuer, the update times and the signature data, and getTBSEncoded
 * copies the signed bytes out of the in-memory encoding.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

final class CRLStructure {
    final CRLSignType crlSignType = new CRLSignType();
    final CRLTag contextTag;
    final CRLTag algorithmTag;
    final CRLTag signatureTag;
    final CRLCertTag context;
    final AlgorithmIdentifier signatureAlgorithm;
    final byte[] signatureValue;

    /**
     * position is where the tbsCertList begins, in the file or in encoding, and fileLength is the
     * limit used in file mode. Tag 48 (SEQUENCE) is required for the first two elements and tag 3
     * (BIT STRING) for the third.
     */
    CRLStructure(RandomAccessFile randomFile, int position, long fileLength, byte[] encoding) throws PKIException {
        this.contextTag = lengthsFrom(randomFile, 48, fileLength, position, "tbsCertList", encoding);
        // Each tag's length is the full element size measured by lengthsFrom, so the next element
        // begins right after it.
        int index = position + this.contextTag.length;
        this.algorithmTag = lengthsFrom(randomFile, 48, fileLength, index, "signatureAlgorithm", encoding);
        index = index + this.algorithmTag.length;
        this.signatureTag = lengthsFrom(randomFile, 3, fileLength, index, "signatureValue", encoding);
        // Content is decoded only after all three elements are measured, so a truncated or
        // mis-tagged CRL fails before any field is parsed.
        this.context = decodeCRLTBSCertList(randomFile, this.contextTag, fileLength, encoding);
        this.signatureAlgorithm = decodeSignatureAlgorithm(randomFile, this.algorithmTag, encoding);
        this.signatureValue = decodeSignatureValue(randomFile, this.signatureTag, encoding);
    }

    /**
     * Renders the stored issuer again under the given X500NameStyle; null when no tbsCertList or
     * issuer was decoded.
     */
    final String getIssuer(X500NameStyle style) {
        String value = null;
        if (this.context == null || this.context.issuer == null) {
            value = null;
        } else {
            X500Name x500Name = new X500Name(style, this.context.issuer);
            value = x500Name.toString();
        }
        return value;
    }

    final Date getThisUpdate() {
        Date date = null;
        if (this.context == null || this.context.thisUpdate == null) {
            date = null;
        } else {
            date = this.context.thisUpdate.getDate();
        }
        return date;
    }

    /**
     * nextUpdate is optional in a tbsCertList, so null here is a normal result and not an error.
     */
    final Date getNextUpdate() {
        Date date = null;
        if (this.context == null || this.context.nextUpdate == null) {
            date = null;
        } else {
            date = this.context.nextUpdate.getDate();
        }
        return date;
    }

    /**
     * Hands out a copy so callers cannot change the stored signature; null when the BIT STRING had
     * nonzero unused bits.
     */
    final byte[] getSignature() {
        return this.signatureValue == null ? null : this.signatureValue.clone();
    }

    final String getSignatureAlgName() {
        String signatureAlgName = null;
        if (this.signatureAlgorithm != null) {
            signatureAlgName = Mechanism.getSignatureAlgName(this.signatureAlgorithm);
        }
        return signatureAlgName;
    }

    final String getSignatureAlgOID() {
        String id = null;
        if (this.signatureAlgorithm != null) {
            id = this.signatureAlgorithm.getAlgorithm().getId();
        }
        return id;
    }

    /**
     * Needs the in-memory encoding. The copy is the whole tbsCertList element, header included,
     * which is the byte range the CRL signature covers. A null array or a range past its end is
     * wrapped in a PKIException.
     */
    final byte[] getTBSEncoded(byte[] encoding) throws PKIException {
        byte[] tbsEncoded = null;
        try {
            tbsEncoded = new byte[this.contextTag.length];
            System.arraycopy(encoding, this.contextTag.begin, tbsEncoded, 0, tbsEncoded.length);
        } catch (Exception e) {
            throw new PKIException(PKIException.TBSCRL_BYTES, PKIException.TBSCRL_BYTES_DES, e);
        } catch (Throwable th) {
            throw new PKIException(PKIException.TBSCRL_BYTES, new StringBuffer().append(PKIException.TBSCRL_BYTES_DES).append("-->").append(th.getMessage()).toString());
        }
        return tbsEncoded;
    }

    /**
     * True when no revokedCertificates SEQUENCE was found inside the tbsCertList, that is, when
     * the CRL lists no revoked certificates.
     */
    final boolean isNoneCertTag() {
        return this.context == null || this.context.certsTag == null;
    }

    /**
     * Appends to the caller's builder and returns it, so calls can be chained; the signature bits
     * are shown as hex.
     */
    final StringBuffer dump(StringBuffer builder) {
        builder.append("\n\t ").append("contextTag=");
        builder.append(this.contextTag);
        builder.append(this.context);
        builder.append("\n\t ").append("algorithmTag=");
        builder.append(this.algorithmTag);
        if (this.signatureAlgorithm != null) {
            builder.append("\n\t\t ").append("oid=");
            builder.append(this.signatureAlgorithm.getAlgorithm());
            builder.append("(");
            builder.append(Mechanism.getSignatureAlgName(this.signatureAlgorithm));
            builder.append(")");
        }
        builder.append("\n\t ").append("signatureTag=");
        builder.append(this.signatureTag);
        if (this.signatureValue != null) {
            builder.append("\n\t\t ").append("value=0x");
            builder.append(new String(Hex.encode(this.signatureValue)));
        }
        return builder;
    }

    /**
     * Copies the element from encoding when present, else has the tag read it from the file;
     * either way AlgorithmIdentifier parses the bytes, and any failure becomes a PKIException.
     */
    final AlgorithmIdentifier decodeSignatureAlgorithm(RandomAccessFile randomFile, CRLTag algorithmTag, byte[] encoding) throws PKIException {
        byte[] signatureAlgorithmBytes = null;
        try {
            if (encoding != null) {
                signatureAlgorithmBytes = algorithmTag.valueFrom(encoding);
            } else {
                signatureAlgorithmBytes = algorithmTag.valueFrom(randomFile, algorithmTag.begin, 1024);
            }
            return AlgorithmIdentifier.getInstance(signatureAlgorithmBytes);
        } catch (Exception e) {
            throw new PKIException("Failure when decodeAlgorithm", e);
        }
    }

    final byte[] decodeSignatureValue(RandomAccessFile randomFile, CRLTag signatureTag, byte[] encoding) throws PKIException {
        byte[] signatureValueBytes = null;
        try {
            if (encoding != null) {
                signatureValueBytes = signatureTag.valueFrom(encoding);
            } else {
                signatureValueBytes = signatureTag.valueFrom(randomFile, signatureTag.begin, 1024);
            }
            // Lengths are measured again on the copied element, which starts at index 0 and must
            // carry tag 3.
            CRLLengths lengths = CRLLengths.buildLengthsFrom(signatureValueBytes, 0, 3);
            byte[] value = null;
            // skips the BIT STRING unused-bits byte in front of the signature
            if (signatureValueBytes[lengths.headLength] == 0) {
                value = new byte[lengths.valueLength - 1];
                System.arraycopy(signatureValueBytes, lengths.headLength + 1, value, 0, value.length);
            }
            return value;
        } catch (Exception e) {
            throw new PKIException("Failure when decodeSignatureValue", e);
        }
    }

    /**
     * Walks the tbsCertList fields in DER order, advancing offset by each element's full size:
     * optional INTEGER version, signature AlgorithmIdentifier, issuer Name, thisUpdate, optional
     * nextUpdate and optional revokedCertificates. Any crlExtensions after them are not read. Each
     * step wraps its failure in a PKIException that names the field.
     */
    final CRLCertTag decodeCRLTBSCertList(RandomAccessFile randomFile, CRLTag contextTag, long fileLength, byte[] encoding) throws PKIException {
        int tagLength = contextTag.length;
        int offset = 0;
        if (encoding == null) {
            // A file read yields a buffer that holds only the tbsCertList, so offsets in it start
            // at 0.
            encoding = contentPartFrom(randomFile, contextTag, fileLength);
            offset = 0;
        } else {
            offset = contextTag.begin;
        }
        // offset is relative to encoding: from the CRL file it starts at 0, in the whole CRL at contextTag.begin
        final int start = offset;
        // tbsCertList ends here; nextUpdate and revokedCertificates are optional
        final int end = start + tagLength;
        CRLLengths crlLength;
        try {
            crlLength = CRLLengths.buildLengthsFrom(encoding, offset, 48);
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  when readTBSCertList-Head", e);
        }
        // The header read here must agree with the length measured in the constructor, since both
        // describe the same element.
        if (crlLength.asn1Length != tagLength) {
            throw new PKIException(new StringBuffer().append("Failure on decodeCRLTBSCertList  with invalid asn1Length --> ").append(crlLength.asn1Length).toString());
        }
        offset += crlLength.headLength;
        byte[] tempVal = null;
        ASN1Integer version = null;
        try {
            // Version is absent from v1 CRLs, so it is read only when the next byte is the INTEGER
            // tag 2.
            if (encoding[offset] == 2) {
                tempVal = valueFrom(encoding, offset);
                version = ASN1Integer.getInstance(tempVal);
                offset += tempVal.length;
            }
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  when readVersion", e);
        }
        AlgorithmIdentifier signature;
        try {
            tempVal = valueFrom(encoding, offset);
            signature = AlgorithmIdentifier.getInstance(tempVal);
            offset += tempVal.length;
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  when readSignatureAlgorithm", e);
        }
        X500Name issuer;
        try {
            tempVal = valueFrom(encoding, offset);
            issuer = X500Name.getInstance(tempVal);
            offset += tempVal.length;
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  when readIssuerDN", e);
        }
        Time thisUpdate = null;
        // thisUpdate is mandatory and must be a GeneralizedTime (24) or a UTCTime (23); the tag
        // decides which parser runs.
        if (encoding[offset] != 24 && encoding[offset] != 23) {
            throw new PKIException(new StringBuffer().append("Failure on decodeCRLTBSCertList  when readThisUpdate with invalid thisUpdate --> ").append(encoding[offset]).toString());
        }
        Time nextUpdate;
        try {
            tempVal = valueFrom(encoding, offset);
            if (encoding[offset] == 24) {
                thisUpdate = Time.getInstance(ASN1GeneralizedTime.getInstance(tempVal));
            } else {
                thisUpdate = Time.getInstance(ASN1UTCTime.getInstance(tempVal));
            }
            offset += tempVal.length;
            nextUpdate = null;
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  when readThisUpdate", e);
        }
        try {
            // Testing offset against end first keeps the read inside the tbsCertList, and in the
            // file buffer it also keeps the index inside the array.
            if (offset < end && (encoding[offset] == 24 || encoding[offset] == 23)) {
                tempVal = valueFrom(encoding, offset);
                if (encoding[offset] == 24) {
                    nextUpdate = Time.getInstance(ASN1GeneralizedTime.getInstance(tempVal));
                } else {
                    nextUpdate = Time.getInstance(ASN1UTCTime.getInstance(tempVal));
                }
                offset += tempVal.length;
            }
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  when readNextUpdate", e);
        }
        CRLTag certsTag = null;
        try {
            // The revoked list is located but not parsed. Its begin is made absolute by adding
            // contextTag.begin to the offset within the tbsCertList. Example: with the tbsCertList
            // at 4 and the list 80 bytes into it, begin is 84 in both modes, since start is 0 for
            // the file buffer and 4 for the whole encoding.
            if (offset < end && encoding[offset] == 48) {
                CRLLengths certsLength = CRLLengths.buildLengthsFrom(encoding, offset, 0);
                certsTag = new CRLTag(contextTag.begin + offset - start, certsLength.asn1Length, "CRLCertsTag");
                offset += certsLength.asn1Length;
            }
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  when readRevokedCertificates", e);
        }
        return new CRLCertTag(version, signature, issuer, thisUpdate, nextUpdate, certsTag);
    }

    /**
     * Seeks to the tbsCertList and reads in a loop, because one read may return fewer bytes than
     * asked for. The buffer is capped at 65536 bytes. The loop stops when the buffer is full or
     * when read returns 0 or -1 at end of file, leaving any unread tail as zeros.
     */
    final byte[] contentPartFrom(RandomAccessFile randomFile, CRLTag contextTag, long fileLength) throws PKIException {
        int textLength = contextTag.length;
        try {
            randomFile.seek(contextTag.begin);
            byte[] v = new byte[textLength < 65536 ? textLength : 65536];
            int left = v.length;
            int offsetIdx = 0;
            int length = 0;
            while ((length = randomFile.read(v, offsetIdx, v.length - offsetIdx)) > 0) {
                offsetIdx += length;
                left -= length;
                if (offsetIdx == v.length || left <= 0) {
                    return v;
                }
            }
            return v;
        } catch (Exception e) {
            throw new PKIException("Failure on decodeCRLTBSCertList  readFile", e);
        }
    }

    /**
     * With encodings null, reads min(expectLength, 65536) raw bytes at position without
     * interpreting them; otherwise copies the complete DER element at position, sized by its own
     * header.
     */
    final byte[] valueFrom(RandomAccessFile randomFile, int position, int expectLength, byte[] encodings) throws PKIException {
        byte[] derEncodeds = null;
        try {
            if (encodings == null) {
                byte[] v = new byte[expectLength > 65536 ? 65536 : expectLength];
                randomFile.seek(position);
                int left = v.length;
                int length = 0;
                while (true) {
                    length = randomFile.read(v, v.length - left, left);
                    if (length <= 0 || (left = left - length) <= 0) {
                        break;
                    }
                }
                derEncodeds = v;
            } else {
                CRLLengths crlDerLengths = CRLLengths.buildLengthsFrom(encodings, position, 0);
                derEncodeds = new byte[crlDerLengths.asn1Length];
                System.arraycopy(encodings, position, derEncodeds, 0, derEncodeds.length);
            }
        } catch (Exception e) {
            throw new PKIException(new StringBuffer().append("asn1CRLTag - read block failure[position=").append(position).append(",expectLength").append(expectLength).append("]").toString(), e);
        } catch (Throwable th) {
            throw new PKIException(new StringBuffer().append("asn1CRLTag - read block failure[position=").append(position).append("]: ").append(th.getMessage()).toString());
        }
        return derEncodeds;
    }

    /**
     * Copies the complete element at position, header included, so callers advance by the returned
     * array's length.
     */
    final byte[] valueFrom(byte[] encodings, int position) throws PKIException {
        byte[] derEncodeds = null;
        try {
            CRLLengths crlDerLengths = CRLLengths.buildLengthsFrom(encodings, position, 0);
            derEncodeds = new byte[crlDerLengths.asn1Length];
            System.arraycopy(encodings, position, derEncodeds, 0, derEncodeds.length);
        } catch (Exception e) {
            throw new PKIException(new StringBuffer().append("asn1CRLTag - read block failure[position=").append(position).append("]").toString(), e);
        } catch (Throwable th) {
            throw new PKIException(new StringBuffer().append("asn1CRLTag - read block failure[position=").append(position).append("]: ").append(th.getMessage()).toString());
        }
        return derEncodeds;
    }

    /**
     * In file mode only 20 bytes are read at position, which is enough for the tag, the first
     * length byte and up to four more length bytes; they are parsed from index 0, and a short file
     * leaves the rest zero. The result records position and the full element size, and
     * checkLengths is then given the file or array length as the limit.
     */
    final CRLTag lengthsFrom(RandomAccessFile randomFile, int asn1Tag, long fileLength, int position, String name, byte[] derCRL) throws PKIException {
        long maxLength = 0;
        CRLLengths lens;
        try {
            if (derCRL == null) {
                maxLength = fileLength;
                byte[] header = new byte[20];
                randomFile.seek(position);
                int left = header.length;
                int length = 0;
                while (true) {
                    length = randomFile.read(header, header.length - left, left);
                    if (length <= 0 || (left = left - length) <= 0) {
                        break;
                    }
                }
                lens = CRLLengths.buildLengthsFrom(header, 0, asn1Tag);
            } else {
                maxLength = derCRL.length;
                lens = CRLLengths.buildLengthsFrom(derCRL, position, asn1Tag);
            }
        } catch (IOException e) {
            throw new PKIException(new StringBuffer().append("asn1Tag - read").append(name).append("Lengths failure").toString(), e);
        } catch (Exception e2) {
            throw new PKIException(new StringBuffer().append("asn1Tag - read").append(name).append("Lengths failure").toString(), e2);
        }
        CRLTag crlTag = new CRLTag(position, lens.asn1Length, name);
        crlTag.checkLengths(maxLength);
        return crlTag;
    }
}
