package org.brivobex.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

/**
 * 调用隐迹api返回状态
 *
 */
@Data
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.MODULE)
public class HideTraceApiInvokeDetail implements Serializable {
    /**
     * 会话ID
     */
    private String sessionId;
    /**
     * 顺序
     */
    private Integer htIndex;
    /**
     * 调用时间
     */
    private Date invokeTime;
    /**
     * 凭证号
     */
    private String nid;
    /**
     * 隐迹api id
     */
    private String hideTraceApiId;
    /**
     * 调用状态
     */
    private Integer status;
    /**
     * 是否收费
     */
    private Integer isCharge;
    /**
     * 耗时
     */
    private Long rt;
    /**
     * 请求数据
     */
    private String request;
    /**
     * 响应数据
     */
    private String response;

    /**
     * The explicit methods replace the ones Lombok would generate, so changes to them take effect
     * directly.
     */
    public String getSessionId() {
        return sessionId;
    }

    public Integer getHtIndex() {
        return htIndex;
    }

    public Date getInvokeTime() {
        return invokeTime;
    }

    public String getNid() {
        return nid;
    }

    public String getHideTraceApiId() {
        return hideTraceApiId;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getIsCharge() {
        return isCharge;
    }

    public Long getRt() {
        return rt;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }


    /**
     * Setters return this rather than void, so calls can be chained, e.g. new detail values set in
     * one expression. Lombok will not add void setters of the same name alongside these.
     */
    public HideTraceApiInvokeDetail setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * htIndex, status and isCharge are boxed Integers, so null stays distinct from 0 and unboxing
     * a missing value throws.
     */
    public HideTraceApiInvokeDetail setHtIndex(Integer htIndex) {
        this.htIndex = htIndex;
        return this;
    }

    /**
     * The Date is stored as passed, so later changes to that object show through this detail.
     */
    public HideTraceApiInvokeDetail setInvokeTime(Date invokeTime) {
        this.invokeTime = invokeTime;
        return this;
    }

    public HideTraceApiInvokeDetail setNid(String nid) {
        this.nid = nid;
        return this;
    }

    public HideTraceApiInvokeDetail setHideTraceApiId(String hideTraceApiId) {
        this.hideTraceApiId = hideTraceApiId;
        return this;
    }

    public HideTraceApiInvokeDetail setStatus(Integer status) {
        this.status = status;
        return this;
    }

    public HideTraceApiInvokeDetail setIsCharge(Integer isCharge) {
        this.isCharge = isCharge;
        return this;
    }

    /**
     * rt is a boxed Long and may be null when no timing was recorded.
     */
    public HideTraceApiInvokeDetail setRt(Long rt) {
        this.rt = rt;
        return this;
    }

    /**
     * request and response go into the Lombok toString, so logging this object prints the full
     * payloads.
     */
    public HideTraceApiInvokeDetail setRequest(String request) {
        this.request = request;
        return this;
    }

    public HideTraceApiInvokeDetail setResponse(String response) {
        this.response = response;
        return this;
    }
}
