package org.brivobex.service;

import org.brivobex.entity.ApiCommunicateResult;
import org.brivobex.entity.FMpcRequestParam;

/**
 * Entry point for a generic FMpc call; the result reports how the call went rather than carrying
 * the query data.
 */
public interface FMpcApiService {

    /**
     * 发起请求
     * @param fMpcRequestParam 请求参数
     * @return 请求执行情况信息
     */
    ApiCommunicateResult fMpcGenericInvoke(FMpcRequestParam fMpcRequestParam);
}
