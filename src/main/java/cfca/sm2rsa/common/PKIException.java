package cfca.sm2rsa.common;

/**
 * PKI异常，携带错误码和错误描述。
 */
public class PKIException extends Exception {
    private String errCode = "";
    private String errDesc;

    public PKIException(String errCode, String errDesc) {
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
