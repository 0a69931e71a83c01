/*
 * Holds one validation message; ImptValidateHelper passes an empty string when the check passes.
 */
package kd.scmc.im.business.pojo;

/**
 * 校验结果：校验不通过时的提示信息，通过时为空
 */
public class ValidateResult {

    private final String valResult;

    public ValidateResult(String valResult) {
        this.valResult = valResult;
    }

    public String getValResult() {
        return valResult;
    }
}
