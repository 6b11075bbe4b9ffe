/*
 * Turns a non-negative BigInteger into the fixed 32-byte field form used for SM2 coordinates,
 * scalars and signature halves.
 */
package cfca.internal.tool;

import java.math.BigInteger;

/**
 * 大整数工具类。
 */
public class BigIntegerUtil {

    /**
     * 将非负大整数转换为32字节无符号大端字节数组，不足左补零。
     */
    public static byte[] asUnsigned32ByteArray(BigInteger n) {
        byte[] bytes = n.toByteArray();
        byte[] result = new byte[32];
        // toByteArray may be shorter or carry a leading sign byte, so only the last 32 bytes are
        // copied, right-aligned; for example, a 33-byte result from a value with its top bit set
        // loses the 0x00, and a 31-byte result gets one zero in front.
        int len = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - len, result, 32 - len, len);
        return result;
    }
}
