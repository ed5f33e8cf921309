/*
 * Overall multi-party answer with chainable setters, nesting the combined JSON result with timing
 * details: the total rt and one cost entry per API. The nested class named Data hides Lombok's
 * Data annotation inside this file, which is why the annotations on the nested classes spell out
 * lombok.Data in full.
 */
package org.brivobex.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 多方查询总返回：code "200"成功，"500"异常
 */
@Data
@Accessors(chain = true)
public class MultiApiResult implements Serializable {
    private String code;
    private String message;
    private Data data;

    @lombok.Data
    @Accessors(chain = true)
    public static class Data implements Serializable {
        private JSONObject result;
        private Info info;
    }

    @lombok.Data
    @Accessors(chain = true)
    public static class Info implements Serializable {
        private Long rt;
        private List<ApiCostTime> apiInfo;
    }

    @lombok.Data
    @Accessors(chain = true)
    public static class ApiCostTime implements Serializable {
        private String apiId;
        private String sessionId;
        private Long costTime;
    }
}
