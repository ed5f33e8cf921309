/*
 * Chainable result of a single-party query; success and failed change and return this object, and
 * failed leaves data as it was.
 */
package org.brivobex.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 单方隐匿查询返回：code "0"成功（data为属性），"-1"未命中或失败（msg为原因）
 */
@Data
@Accessors(chain = true)
public class ApiResult implements Serializable {
    private String code;
    private String msg;
    private String data;
    private String requireId;

    public ApiResult success(String data) {
        return this.setCode("0").setMsg("查询成功").setData(data);
    }

    public ApiResult failed(String msg) {
        return this.setCode("-1").setMsg(msg);
    }
}
