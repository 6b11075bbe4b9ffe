/*
 * Mutable key generation options with defaults of exportable and key number 0.
 */
package cfca.sm2rsa.common;

/**
 * 密钥生成属性：密钥能否导出，以及设备中的密钥号。
 */
public class GenKeyAttribute {
    public boolean isExport = true;
    public int keyNum = 0;
}
