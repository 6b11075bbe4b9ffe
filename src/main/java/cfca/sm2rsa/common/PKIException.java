/*
 * Checked exception carrying an error code and a description; the code is placed in front of the
 * message when given.
 */
package cfca.sm2rsa.common;

/**
 * PKI异常，携带错误码和错误描述。
 */
public class PKIException extends Exception {
    public static final String INIT_CRL = "850500";
    public static final String INIT_CRL_DES = "初始化证书撤销列表失败";
    public static final String TBSCRL_BYTES = "850501";
    public static final String TBSCRL_BYTES_DES = "获取证书撤销列表的TBS数据失败";

    /**
     * Stays "" for the two constructors that take only a description, so getErrCode never returns
     * null from them.
     */
    private String errCode = "";
    private String errDesc;

    public PKIException(String errCode, String errDesc) {
        // For example, code "850403" and its description give the message "850403 " followed by
        // the description.
        super(errCode + " " + errDesc);
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    public PKIException(String errCode, String errDesc, Throwable cause) {
        super(errCode + " " + errDesc, cause);
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    public PKIException(String errDesc) {
        super(errDesc);
        this.errDesc = errDesc;
    }

    public PKIException(String errDesc, Throwable cause) {
        super(errDesc, cause);
        this.errDesc = errDesc;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }
}
