package org.brivobex.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * 调用隐迹api返回状态
 *
 */
@Data
@Accessors(chain = true)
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
}
