package org.brivobex.service;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

/**
 * Collects the steps of one query under a session id and sends them as a single record. Calls for
 * the same session id must come before sendDataFlow, which clears the record.
 */
public interface IDataFlowSenderService {
    /**
     * 发送基础数据至服务端（发送后将数据清理）
     * @param sessionId ID
     */
    void sendDataFlow(String sessionId) throws IOException;

    /**
     * 初始化httpInfo
     * @param sessionId key
     * @param apiUrl URL
     * @param startTime 整体开始时间
     * @param encryptType 加密方式
     * @param segment 是否分段
     */
    void initHtDataFlow(String sessionId, String apiUrl, Date startTime, String encryptType, String segment) throws ExecutionException;

    /**
     * 添加步骤
     * @param apiName 接口
     * @param sessionId 会话ID
     * @param requestJsonStr 请求
     * @param requestTime 请求开始时间
     * @param responseJsonStr 请求
     * @param responseTime 返回时间时间
     */
    void addStep(String apiName, String sessionId, String requestJsonStr, Date requestTime, String responseJsonStr, Date responseTime) throws ExecutionException, CloneNotSupportedException;

    /**
     * 定位最终命中的SigSet
     * @param sessionId 会话Id
     * @param match 最终定位结果
     */
    void initHtIndex(String sessionId, int match) throws ExecutionException;

    /**
     * 匿踪查询结束动作
     * @param sessionId 会话Id
     * @param endTime 结束时间
     * @param isSuccess 是否成功
     */
    void htFinish(String sessionId, Date endTime, Boolean isSuccess) throws ExecutionException;
}
