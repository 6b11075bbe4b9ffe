/*
 * Lets internal callers build a Mechanism that carries a CBCParam in one step.
 */
package cfca.internal.tool;

import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;

/**
 * 内部使用的算法机制，可携带CBC参数。
 */
public class Mechanism_Inside extends Mechanism {

    public Mechanism_Inside(String mechanismType) {
        super(mechanismType);
    }

    /**
     * The IV travels as the mechanism's generic param, where the session can read it back through
     * getParam.
     */
    public Mechanism_Inside(String mechanismType, CBCParam param) {
        super(mechanismType);
        setParam(param);
    }
}
