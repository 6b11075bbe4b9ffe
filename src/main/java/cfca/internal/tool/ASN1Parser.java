/*
 * Helpers at the boundary between ASN.1 objects and raw bytes: one DER-encodes any encodable
 * object, the other tells DER input from text by its first byte.
 */
package cfca.internal.tool;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

import java.io.IOException;

/**
 * ASN.1编解码工具类。
 */
public class ASN1Parser {

    /**
     * 将ASN.1对象按DER编码为字节数组。
     */
    public static byte[] writeDERObj2Bytes(ASN1Encodable obj) throws IOException {
        return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    /**
     * 判断数据是否以DER SEQUENCE标签开头（否则视为Base64文本）。
     */
    public static boolean isDERSequence(byte[] data) {
        // Null input and input of one byte or less give false, so a caller can pass unchecked
        // data; 0x30 is the DER tag of a constructed SEQUENCE.
        return data != null && data.length > 1 && data[0] == 0x30;
    }
}
