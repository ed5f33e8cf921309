/*
 * Outcome of one API in a multi-party query. The three helpers set code and message on this same
 * object and return it, so they chain with the other setters, e.g. new
 * ApiMultiCostResult().setCostTime(t).success(r).
 */
package org.brivobex.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 多方查询中单个api的返回：code "0"成功，"-1"未命中，"-2"异常
 */
@Data
@Accessors(chain = true)
public class ApiMultiCostResult implements Serializable {
    private String code;
    private String msg;
    private String result;
    private String requireId;
    private Long costTime;

    public ApiMultiCostResult success(String result) {
        return this.setCode("0").setMsg("查询成功").setResult(result);
    }

    public ApiMultiCostResult failed(String msg) {
        return this.setCode("-1").setMsg(msg);
    }

    public ApiMultiCostResult abnormal(String msg) {
        return this.setCode("-2").setMsg(msg);
    }
}
