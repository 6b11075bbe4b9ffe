/*
 * A plain holder for a message string that toString returns; WRECK is one shared instance with a
 * fixed message.
 */
package cfca.sadk.util.license;

/**
 * SADK 许可异常。
 */
public final class LicenseException {
    private String info;
    public static final LicenseException WRECK = new LicenseException("wreck license");

    public LicenseException(String info) {
        this.info = info;
    }

    public String toString() {
        return info;
    }
}
