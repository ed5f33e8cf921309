/*
 * Sends a record to a remote address in the background, but only when the info's upload flag is
 * true. The record is serialized to JSON and AES-encrypted, then wrapped with a millisecond
 * timestamp and an MD5-based signature, and the result is posted on a static thread pool. That
 * pool is shared by every instance. The caller returns as soon as the task is queued, and a failed
 * send is only logged.
 */
package org.brivobex.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.brivobex.common.util.EncryptNewUtil;
import org.brivobex.common.util.HttpUtil;
import org.brivobex.common.util.MD5Util;
import org.brivobex.entity.ApiInvokeSendBean;
import org.brivobex.entity.HideTraceRecordInfo;
import org.brivobex.service.IHideTraceRecordService;

/**
 * 隐蔽痕迹记录上报
 * 
 **/
public class HideTraceRecordServiceImpl implements IHideTraceRecordService {

    private static final Logger log = LoggerFactory.getLogger(HideTraceRecordServiceImpl.class);
    /**
     * 记录上报专用的线程池
     */
    private static ExecutorService uploadRecordExecutor = new ThreadPoolExecutor(10, 100, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(3000),
        new ThreadFactoryBuilder().setNameFormat("upload-record-executor-%d")
            .setUncaughtExceptionHandler((t, e) -> log.error("记录上报异常", e)).build());

    @Override
    public void uploadRecord(HideTraceRecordInfo hideTraceRecordInfo) {
        // 判断是否需要上报
        if (hideTraceRecordInfo.getIsUpload() == null || !hideTraceRecordInfo.getIsUpload()) {
            // 不需要上报，中断执行
            return;
        }
        Runnable runnable = () -> {
            // 构造数据
            String originData = JSONObject.toJSONString(hideTraceRecordInfo.getRecord());
            String aesData = EncryptNewUtil.aesEncrypt(originData);
            ApiInvokeSendBean apiInvokeSendBean = new ApiInvokeSendBean();
            // The timestamp must be set before the sign is computed, because the argument to
            // setSign reads it back through getTimeStamp after setTimeStamp has already run.
            apiInvokeSendBean.setTimeStamp(System.currentTimeMillis())
                .setSign(this.recordClientInvokeSign(aesData, apiInvokeSendBean.getTimeStamp())).setData(aesData);
            log.debug("上报记录[{}]", JSONObject.toJSONString(apiInvokeSendBean));
            // Only IOException is handled here; any other exception leaves the task.
            try {
                HttpUtil.postWithoutHeader(hideTraceRecordInfo.getAddress(),
                    JSONObject.toJSONString(apiInvokeSendBean));
            } catch (IOException e) {
                log.error("请求发送异常：[{}]，[{}]", hideTraceRecordInfo.getAddress(), e.getMessage(), e);
            }
        };
        // execute, not submit, so that a failure reaches the handler above instead of a dropped Future
        uploadRecordExecutor.execute(runnable);
    }

    /**
     * The sign is the MD5 of two concatenated MD5 values, that of the encrypted data and that of
     * the timestamp's decimal string. A null timeStamp throws NullPointerException.
     */
    private String recordClientInvokeSign(String data, Long timeStamp) {
        return MD5Util.md5Encrypt32Lower(MD5Util.md5Encrypt32Lower(data) + MD5Util.md5Encrypt32Lower(timeStamp.toString()));
    }
}
