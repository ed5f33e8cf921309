/*
 * Checks that the key pair is configured and a URL is given, then posts the request data as a JSON
 * body and returns the HTTP result with its code reduced to "0" for success or "-1" for anything
 * else. Both keys are read from static fields on FMpcRequestConfig. Exceptions are logged with the
 * serialized parameters and turned into "-1" results instead of propagating, so callers only need
 * to inspect the code and message.
 */
package org.brivobex.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.SocketTimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.brivobex.common.config.FMpcRequestConfig;
import org.brivobex.common.exception.FMpcException;
import org.brivobex.common.util.HttpUtil;
import org.brivobex.entity.ApiCommunicateResult;
import org.brivobex.entity.FMpcRequestParam;
import org.brivobex.service.FMpcApiService;

/**
 * FMpcApiService实现
 *
 **/
public class FMpcApiServiceImpl implements FMpcApiService {

    private static final Logger log = LoggerFactory.getLogger(FMpcApiServiceImpl.class);

    @Override
    public ApiCommunicateResult fMpcGenericInvoke(FMpcRequestParam param) {
        // StringUtils.isBlank counts null, empty and whitespace-only values as missing, so any of
        // these for either key stops the call before any request is made.
        if (StringUtils.isBlank(FMpcRequestConfig.priKey) || StringUtils.isBlank(FMpcRequestConfig.pubKey)) {
            return ApiCommunicateResult.builder().code("-1").message("缺少公私钥配置").build();
        }
        // 前置规则校验
        if (StringUtils.isBlank(param.getApiUrl())) {
            return ApiCommunicateResult.builder().code("-1").message("缺少url参数").build();
        }
        try {
            // 发起请求，不对返回结果进行解密
            // 请求体为json字符串，data本身是String时直接使用
            String body = JSON.toJSONString(param.getData());
            if (param.getData() instanceof String){
                body = (String) param.getData();
            }
            ApiCommunicateResult apiCommunicateResult = HttpUtil.postJson(param.getApiUrl(), body);
            String code = apiCommunicateResult.getCode();
            // A null code also fails this check. Example: code "1001" with message "bad" becomes
            // code "-1" with message "[1001]，bad".
            if (!"0".equals(code)) {
                // 非0返回码统一转为-1，原返回码写入message
                apiCommunicateResult.setMessage("[" + code + "]，" + apiCommunicateResult.getMessage());
                apiCommunicateResult.setCode("-1");
            }
            return apiCommunicateResult;
        } catch (SocketTimeoutException es) {
            // The whole parameter object, including its data, is serialized into the error log.
            log.error("Api预测，SocketTimeoutException异常，入参：{}", JSONObject.toJSONString(param), es);
            return ApiCommunicateResult.builder().code("-1").message("请求超时").build();
        } catch (FMpcException em) {
            log.error("Api预测，FMpcException异常，入参：{}", JSONObject.toJSONString(param), em);
            return ApiCommunicateResult.builder().code("-1").message(em.getMessage()).build();
        } catch (Exception e) {
            log.error("Api预测，系统异常，入参：{}", JSONObject.toJSONString(param), e);
            return ApiCommunicateResult.builder().code("-1").message("系统异常，" + e.getMessage()).build();
        }
    }
}
