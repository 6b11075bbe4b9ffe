/*
 * Parses the identifier and length octets of one DER element held in a byte array and reports the
 * header size, the content size and the total element size. CRLStructure calls buildLengthsFrom to
 * size each tbsCertList field before copying it out. valueFrom then copies that whole element,
 * header included.
 */
package cfca.x509.certificate;

import java.io.EOFException;
import java.io.IOException;

final class CRLLengths {
    final int asn1Length;
    final int headLength;
    final int valueLength;

    CRLLengths(int asn1Length, int headLength, int valueLength) {
        this.asn1Length = asn1Length;
        this.headLength = headLength;
        this.valueLength = valueLength;
    }

    /**
     * An asn1Tag of 0 accepts any tag; otherwise the first byte must equal it. Example: 30 82 01
     * F4 gives tag 48 and long form with two length bytes, so valueLength is 500, headLength 4 and
     * asn1Length 504; 30 0A gives headLength 2, valueLength 10 and asn1Length 12.
     */
    static final CRLLengths buildLengthsFrom(byte[] encoding, int offset, int asn1Tag) throws IOException {
        if (encoding == null || encoding.length < 2) {
            throw new EOFException("asn1Tag - encoding is null or too small");
        }
        int lengthOffset = offset + 1;
        int tag = encoding[offset] & 255;
        if (asn1Tag != 0 && tag != asn1Tag) {
            throw new EOFException("asn1Tag - unexpected tag value");
        }
        int valueOffset = lengthOffset + 1;
        int valueLength = encoding[lengthOffset] & 255;
        int headLength = 1 + 1;
        // 0x80 is the BER indefinite length, which DER forbids, so it is rejected rather than read
        // as a zero-length value.
        if (valueLength == 128) {
            throw new EOFException("asn1Tag - BER tag found");
        }
        if (valueLength > 127) {
            // long form: the low bits give the number of following length bytes
            int tagLength = valueLength & 127;
            if (tagLength > 4) {
                throw new IOException(new StringBuffer().append("asn1Tag - DER tagLength more than 4 bytes: ").append(tagLength).toString());
            } else if (encoding.length < valueOffset + tagLength) {
                throw new EOFException("asn1Tag - EOF found encodingLength");
            } else {
                headLength += tagLength;
                valueLength = 0;
                int idx = 0;
                while (idx < tagLength) {
                    valueLength = (valueLength << 8) + (encoding[valueOffset + idx] & 255);
                    idx++;
                }
                // Four length bytes can set the sign bit, so a length of 2^31 or more shows up
                // here as negative.
                if (valueLength < 0) {
                    throw new IOException("asn1Tag - negative valueLength found");
                }
            }
        }
        int asn1Length = headLength + valueLength;
        if (asn1Length < 0) {
            throw new IOException("asn1Tag - negative asn1Length found");
        }
        return new CRLLengths(asn1Length, headLength, valueLength);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CRLDerLengths [asn1Length=");
        sb.append(this.asn1Length);
        sb.append(", headLength=");
        sb.append(this.headLength);
        sb.append(", valueLength=");
        sb.append(this.valueLength);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Copies asn1Length bytes from offset, so the result is the complete element with its header;
     * offset should be the one given to buildLengthsFrom.
     */
    final byte[] valueFrom(byte[] encoding, int offset) throws IOException {
        byte[] value = new byte[this.asn1Length];
        System.arraycopy(encoding, offset, value, 0, value.length);
        return value;
    }
}
