/*
 * Wraps serial bytes so HashSet lookups compare content, not array identity. The array is stored
 * as given, so changing it later breaks lookups.
 */
package cfca.x509.certificate;

import java.util.Arrays;

/**
 * 撤销条目的序列号（DER INTEGER的内容字节，与BigInteger.toByteArray相同），按字节比较。
 */
final class CRLRecord {
    final byte[] serial;

    CRLRecord(byte[] serial) {
        this.serial = serial;
    }

    public int hashCode() {
        return Arrays.hashCode(serial);
    }

    public boolean equals(Object obj) {
        return obj instanceof CRLRecord && Arrays.equals(serial, ((CRLRecord) obj).serial);
    }
}
