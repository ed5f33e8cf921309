/*
 * Mutable data-flow record of one query: identity, target, timing, outcome and an ordered list of
 * steps. The steps list starts empty under both constructors, so steps can be added without a null
 * check. HtStep.clone is shallow, so a clone shares its Date object with the original.
 */
package org.brivobex.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一次匿踪查询的数据流记录
 */
@Data
@NoArgsConstructor
public class HtClientInvokeInfo implements Serializable {
    private String sessionId;
    private String aid;
    private String apiUrl;
    private String encryptType;
    private String segment;
    private Integer hitIndex;
    private Date startTime;
    private Date endTime;
    private Boolean isSuccess;
    private List<HtStep> steps = new ArrayList<>();

    public HtClientInvokeInfo(String sessionId) {
        this.sessionId = sessionId;
    }

    @Data
    public static class HtStep implements Serializable, Cloneable {
        private String stepName;
        private String content;
        private Date time;

        @Override
        public HtStep clone() throws CloneNotSupportedException {
            return (HtStep) super.clone();
        }
    }
}
