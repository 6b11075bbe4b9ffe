package cfca.sm2rsa.common;

/**
 * 算法机制：算法名称及其参数（如密钥生成属性、CBC参数）。
 */
public class Mechanism {
    private String mechanismType;
    private Object param;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }
}
