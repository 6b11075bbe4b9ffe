/*
 * Mutable holder for a CBC initialization vector.
 */
package cfca.sm2rsa.common;

/**
 * CBC模式参数：初始向量。
 */
public class CBCParam {
    private byte[] iv;

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
