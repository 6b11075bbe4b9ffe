/*
 * Describes one byte range of a DER-encoded CRL by its start offset, length and a label, and
 * copies that range out of either an in-memory encoding or a RandomAccessFile. The exclusive end
 * is computed once in the constructor. checkLengths compares begin, length and end against a file
 * size. The label appears only in exception messages. The file variant of valueFrom seeks to the
 * position it is given, which need not equal begin, before reading length bytes.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;

import java.io.RandomAccessFile;

final class CRLTag {

    final int begin;

    final int end;

    final int length;

    final String name;

    CRLTag(int begin, int length, String name) {
        this.begin = begin;
        this.length = length;
        // Exclusive end offset. For example, begin 10 and length 5 give end 15, the first byte
        // after the range.
        this.end = begin + length;
        this.name = name;
    }

    final void checkLengths(long fileLength) throws PKIException {
        if (this.begin > fileLength)
            throw new PKIException(
                    ("checkLengths failure when invalid " + this.name + "Begin --> " + this.begin));

        if (this.length > fileLength)
            throw new PKIException(
                    ("checkLengths failure when invalid " + this.name + "Length --> " + this.length));

        if (this.end > fileLength)
            throw new PKIException(
                    ("checkLengths failure when invalid " + this.name + "End --> " + this.end));
    }

    final byte[] valueFrom(RandomAccessFile crlFile, int position, int maxLength)
            throws PKIException {
        try {
            crlFile.seek(position);
            // The size limit is checked after the seek, so a failing seek surfaces as the generic
            // reading exception below rather than this one.
            if (this.length > maxLength) {
                throw new PKIException(
                        ("checkLengths failure when invalid " + this.name + "Length[m]--> "
                                + this.length));
            }

            byte[] data = new byte[this.length];
            int rest = data.length;
            int i = 0;
            // read may return fewer bytes than asked, so the loop keeps filling from offset
            // data.length - rest. It stops when rest reaches zero or read returns 0 or -1. For
            // example, with length 100, a first read of 60 leaves rest 40, and the next read
            // starts at offset 60.
            while ((i = crlFile.read(data, data.length - rest, rest)) > 0) {
                rest -= i;
                if (rest <= 0) break;
            }
            // A nonzero rest means the file ended before length bytes were read; the message
            // carries the count actually read.
            if (rest != 0)
                throw new PKIException(
                        ("checkLengths failure when invalid " + this.name + "Length[r]--> "
                                + (data.length - rest)));

            return data;
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(
                    ("checkLengths failure when reading" + this.name + "Lengths"), e);
        }
    }

    final byte[] valueFrom(byte[] encoded) {
        byte[] value = new byte[this.length];
        // No bounds check here; arraycopy throws IndexOutOfBoundsException if begin plus length
        // exceeds encoded.length.
        System.arraycopy(encoded, this.begin, value, 0, value.length);
        return value;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append("begin=");
        buf.append(this.begin);
        buf.append(", ");
        buf.append("end=");
        buf.append(this.end);
        buf.append(", ");
        buf.append("length=");
        buf.append(this.length);
        buf.append("]");

        return buf.toString();
    }
}
