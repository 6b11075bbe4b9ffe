/*
 * Scans revoked-certificate entries in a window of a DER CRL encoding, either to search for one
 * serial number or to collect all serials. Both entry points share walk, which returns how far it
 * got so the caller can resume the next window there. findBlock also records whether the serial
 * matched, and stops at the first match.
 */
package cfca.x509.certificate;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 在CRL编码的一段[from, to)中逐条读取revokedCertificates的条目 SEQUENCE { userCertificate INTEGER, ... }。
 * 这一段可以从revokedCertificates本身的SEQUENCE头开始（其内容以SEQUENCE开始，跳过其头），也可以是文件中的一个窗口：
 * 不完整的条目不读，offset停在它之前，下一个窗口从那里开始。
 */
final class CRLFindResult {
    boolean isRevoke;
    int offset;

    /**
     * 查找序列号，找到时isRevoke为true
     */
    static CRLFindResult findBlock(byte[] encoding, int from, int to, byte[] serial) throws IOException {
        CRLFindResult result = new CRLFindResult();
        result.offset = walk(encoding, from, to, serial, null, result);
        return result;
    }

    /**
     * 将这一段中所有条目的序列号加入records，返回读到的位置
     */
    static int loadBlock(byte[] encoding, int from, int to, HashSet records) throws IOException {
        return walk(encoding, from, to, null, records, null);
    }

    private static int walk(byte[] encoding, int from, int to, byte[] serial, HashSet records,
            CRLFindResult result) throws IOException {
        int position = from;
        while (position + 2 <= to) {
            // Long-form DER length: the low seven bits count the length bytes that follow, and the
            // short form has none. For example, 0x82 means two more bytes, so the header needs 4
            // bytes inside the window.
            int lengthBytes = (encoding[position + 1] & 0x80) != 0 ? encoding[position + 1] & 0x7f : 0;
            if (position + 2 + lengthBytes > to) {
                break;
            }
            CRLLengths entry = CRLLengths.buildLengthsFrom(encoding, position, 0x30);
            int body = position + entry.headLength;
            // Content that starts with a SEQUENCE marks the outer revokedCertificates header, so
            // the scan steps inside it instead of skipping it. The body < to test keeps the read
            // within the window.
            if (body < to && encoding[body] == 0x30) {
                position = body;
                continue;
            }
            // The entry is incomplete, so the scan stops before it and the returned position is
            // where the next window starts.
            if (position + entry.asn1Length > to) {
                break;
            }
            CRLLengths sn = CRLLengths.buildLengthsFrom(encoding, body, 0x02);
            byte[] value = new byte[sn.valueLength];
            System.arraycopy(encoding, body + sn.headLength, value, 0, value.length);
            position += entry.asn1Length;

            if (records != null) {
                records.add(new CRLRecord(value));
            } else if (Arrays.equals(value, serial)) {
                result.isRevoke = true;
                break;
            }
        }
        return position;
    }
}
