/*
 * Runs private lookups of one value against one or more remote APIs and, when there are several,
 * adds up chosen result fields across them. For each API, the code sends one combined request that
 * bundles a segment query, a blinded signature (RSA or SAF, picked by the API's encryptType) and a
 * random-list query. It then derives a local signature and looks for it in the returned list; only
 * on a hit does it send a second request to fetch and unblind the attribute. The multi-API entry
 * point stores the merchant keys in static FMpcRequestConfig fields that validateUrlAndVal later
 * reads. It submits every API to a static 20-thread pool shared by all instances and waits on each
 * future for up to TIMEOUT seconds. Every single lookup uploads an invoke record and, in its
 * finally block, may call the chain callbacks with the request/response beans it filled along the
 * way.
 */
package org.brivobex.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.brivobex.common.config.FMpcRequestConfig;
import org.brivobex.common.exception.FMpcException;
import org.brivobex.common.util.HideTraceClient;
import org.brivobex.common.util.HideTraceUtil;
import org.brivobex.common.util.HttpUtil;
import app.util.RsaUtil;
import org.brivobex.common.util.SignatureSafClient;
import org.brivobex.entity.ApiCommunicateResult;
import org.brivobex.entity.ApiMultiCostResult;
import org.brivobex.entity.HideTraceApiInfo;
import org.brivobex.entity.HideTraceApiInvokeDetail;
import org.brivobex.entity.HideTraceRecordInfo;
import org.brivobex.entity.MultiApiResult;
import org.brivobex.entity.MultiElement;
import org.brivobex.entity.MultiHideTraceParam;
import org.brivobex.entity.MultiMethod;
import org.brivobex.entity.block.chain.ClientServiceChainBean;
import org.brivobex.entity.block.chain.CompleteRequestEntity;
import org.brivobex.entity.block.chain.CompleteSingleClientChainBean;
import org.brivobex.entity.block.chain.UploadRequestEntity;
import org.brivobex.service.ChainCallBackService;
import org.brivobex.service.IHideTraceMultiApiService;
import org.brivobex.service.IHideTraceRecordService;

/**
 * An instance holds only the record service; the sender pool and the request keys it depends on
 * are static, so all instances share them.
 */
public class HideTraceMultiApiServiceImpl implements IHideTraceMultiApiService {
    private static final Logger log = LoggerFactory.getLogger(HideTraceMultiApiServiceImpl.class);
    /**
     * 分段查询
     */
    public static final String SEGMENT_PATH = "querySegment";
    /**
     * RSA签名
     */
    public static final String SIGN_PATH = "sign";
    /**
     * ot查询列表
     */
    public static final String QUERY_OT_PATH = "queryRandomList";

    /**
     * Path of the combined RSA request; its body nests the three sub-requests under the keys
     * SEGMENT_PATH, SIGN_PATH and QUERY_OT_PATH, each with its own path and sessionId.
     */
    public static final String QUERY_SEG_SIGN_RANDOM_RSA_LITE = "querySegmentSignRandomRsaLite";

    /**
     * km列表
     */
    public static final String QUERY_KM_LIST_PATH = "queryKMList";


    /**
     * 国密签名
     */
    public static final String SIGN_SAF_PATH = "signSaf";

    /**
     * 国密ot查询列表
     */
    public static final String QUERY_OT_SAF_PATH = "queryRandomListSaf";
    /**
     * 国密合并查询
     */
    public static final String QUERY_SEG_SIGN_RANDOM_SAF_LITE = "querySegmentSignRandomSafLite";

    /**
     * 国密km列表
     */
    public static final String QUERY_KM_SAF_LIST_PATH = "queryKMListSaf";

    /**
     * 订单完成
     */
    public static final String ORDER_FINISH = "orderFinish";

    /**
     * 默认分段长度
     */
    private static final int DEFAULT_SEGMENT = 10;

    /**
     * 超时时间18000s，即300分钟
     */
    private static final long TIMEOUT = 5 * 60 * 60;

    /**
     * 异常
     */
    private static final String ABNORMAL = "-2";

    /**
     * 查询成功
     */
    private static final String SUCCESS = "0";

    /**
     * 查询未命中
     */
    private static final String FAIL = "-1";

    /**
     * 记录业务处理层
     */
    private IHideTraceRecordService hideTraceRecordService = new HideTraceRecordServiceImpl();

    /**
     * 发送线程池
     */
    private static ExecutorService senderExecutor =
            new ThreadPoolExecutor(20, 20, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new ThreadFactoryBuilder().setNameFormat("sender-executor-%d").build());

    /**
     * Passes a null callback, so the finally blocks of the lookup methods skip both chain
     * callbacks.
     */
    @Override
    public ApiMultiCostResult hideTraceInvokeHashLite(HideTraceApiInfo apiInfo, String value
            , String traceIdOrOrderId, String address, Boolean isUpload) {
        return hideTraceInvokeHashLite(apiInfo, value, traceIdOrOrderId, address, isUpload, null);
    }

    @Override
    public MultiApiResult multiHideTraceInvokeHashLite(MultiHideTraceParam param) {
        // Same as the two-argument form with no chain callback; every submitted lookup then runs
        // without upload or completion callbacks.
        return multiHideTraceInvokeHashLite(param, null);
    }


    /**
     * A null isUpload counts as false here because Objects.equals is used, so an address is
     * required only when isUpload is exactly TRUE.
     */
    @Override
    public ApiMultiCostResult hideTraceInvokeHashLite(HideTraceApiInfo apiInfo, String value
            , String traceIdOrOrderId, String address, Boolean isUpload, ChainCallBackService chainCallBackService) {
        if (Objects.equals(isUpload, Boolean.TRUE) && StringUtils.isBlank(address)) {
            throw new IllegalArgumentException("请输入正确的调用记录上传地址！");
        }
        // A fresh record holder per call carries the upload flag and address down to uploadRecord,
        // which attaches the invoke detail to it.
        final HideTraceRecordInfo hideTraceRecordInfo = new HideTraceRecordInfo();
        hideTraceRecordInfo.setIsUpload(isUpload);
        hideTraceRecordInfo.setAddress(address);
        // encryptType 0 selects the RSA path, 1 selects the SAF path, and any other value makes
        // the method return null; a null encryptType throws NullPointerException when it is
        // unboxed for the comparison.
        final Integer encryptType = apiInfo.getEncryptType();
        if (encryptType == 0) {
            return this.hideTraceInvokeRsaHashLite(apiInfo.getApiUrl(), value, apiInfo.getHideTracePubKeyRsa(),
                    traceIdOrOrderId, hideTraceRecordInfo, chainCallBackService);
        } else if (encryptType == 1) {
            return this.hideTraceInvokeSafHashLite(apiInfo.getApiUrl(), value, apiInfo.getHideTracePubKeySaf(),
                    traceIdOrOrderId, hideTraceRecordInfo, chainCallBackService);
        }
        // Callers that dereference this null (getCode, getCostTime) throw; in the multi-API method
        // that exception is caught and reported as a failed API.
        return null;
    }


    @Override
    public MultiApiResult multiHideTraceInvokeHashLite(MultiHideTraceParam param, ChainCallBackService chainCallBackService) {

        final long startTime = System.currentTimeMillis();

        // 校验元素个数与操作符的个数的关系
        if (CollectionUtils.isNotEmpty(param.getMultiMethod())) {
            for (MultiMethod m : param.getMultiMethod()) {
                // Each method needs exactly one more element than operators, e.g. three elements
                // with ["+", "+"]; a method with no elements and no operators fails because 0 !=
                // 1.
                if (m.getElements().size() != (m.getOperates().size() + 1)) {
                    throw new IllegalArgumentException("入参个数和操作符个数不匹配");
                }
            }
        }

        // 设置工作密钥-------注意：此处直接改变静态变量
        FMpcRequestConfig.pubKey = param.getMerchantPublicKey();
        // These are set before any task is submitted, so validateUrlAndVal inside each pooled task
        // finds non-empty keys when the caller supplied them.
        FMpcRequestConfig.priKey = param.getMerchantPrivateKey();

        // 1. 获取API调用结果
        final Map<String, Future<ApiMultiCostResult>> stringFutureMap = Maps.newHashMap();
        // Every API goes to the pool at once, with a null trace id so the server assigns the
        // session. The map is keyed by apiId, so a duplicate apiId replaces the earlier future,
        // although that earlier task still runs.
        param.getHideTraceApiInfos().forEach(h -> {
            Future<ApiMultiCostResult> future =
                    senderExecutor.submit(() -> hideTraceInvokeHashLite(h, param.getQueryValue(), null
                            , param.getAddress(), param.getIsUpload(), chainCallBackService));
            stringFutureMap.put(h.getApiId(), future);
        });

        // 2. 单方直接返回
        if (stringFutureMap.size() == 1) {
            final Map.Entry<String, Future<ApiMultiCostResult>> stringFutureEntry = stringFutureMap.entrySet().iterator().next();
            try {

                // Waits up to TIMEOUT seconds; a timeout, an interruption, a task failure or a
                // null result all land in the catch below, and the task is not cancelled.
                final ApiMultiCostResult apiMultiCostResult = stringFutureEntry.getValue().get(TIMEOUT, TimeUnit.SECONDS);
                // 组装返回参数
                final MultiApiResult.Info info = new MultiApiResult.Info();
                info.setRt(System.currentTimeMillis() - startTime);
                info.setApiInfo(
                        Lists.newArrayList(new MultiApiResult.ApiCostTime()
                                .setApiId(stringFutureEntry.getKey())
                                .setCostTime(apiMultiCostResult.getCostTime())
                                .setSessionId(apiMultiCostResult.getRequireId()))
                );

                final MultiApiResult.Data data = new MultiApiResult.Data()
                        .setResult(JSONObject.parseObject(apiMultiCostResult.getResult()))
                        .setInfo(info);

                // Only ABNORMAL maps to 500; every other code returns 200 with the parsed result.
                if (apiMultiCostResult.getCode().equals(ABNORMAL)) {
                    return new MultiApiResult()
                            .setCode("500")
                            .setData(data)
                            .setMessage(apiMultiCostResult.getMsg());
                }
                return new MultiApiResult()
                        .setCode("200")
                        .setData(data)
                        .setMessage("多方安全统计成功");
            } catch (Exception e) {
                // The id in the log and the message comes from the first list entry, while the
                // cost entry uses the map key.
                log.error("请求api[{}]失败，原因是[{}]", param.getHideTraceApiInfos().get(0).getApiId(), e.getMessage(), e);
                final MultiApiResult.Info info = new MultiApiResult.Info();
                info.setApiInfo(
                        Lists.newArrayList(new MultiApiResult.ApiCostTime()
                                .setApiId(stringFutureEntry.getKey())
                                .setSessionId("")
                                .setCostTime(System.currentTimeMillis() - startTime))
                );
                info.setRt(System.currentTimeMillis() - startTime);
                return new MultiApiResult()
                        .setCode("500")
                        .setData(new MultiApiResult.Data()
                                .setInfo(info))
                        .setMessage(String.format("请求API %s 发生异常", param.getHideTraceApiInfos().get(0).getApiId()));
            }
        }

        // This check runs after every task was submitted, so when it throws, the lookups already
        // running still finish and upload their records.
        if (CollectionUtils.isEmpty(param.getMultiMethod())) {
            throw new IllegalArgumentException("请输入返回参数！");
        }
        JSONObject finallyResult = new JSONObject();
        // One wrapped result per apiId: the parsed data for an API that answered, or an ABNORMAL
        // placeholder with null data for one that failed.
        final Map<String, ApiWrapResult> fieldResult = Maps.newHashMap();

        // Stays false only when every API ends up ABNORMAL, which also covers an empty API list;
        // then no method is calculated and the code is 500.
        Boolean success = false;
        // 2. 计算最终结果
        for (HideTraceApiInfo hideTraceApiInfo : param.getHideTraceApiInfos()) {
            final String apiId = hideTraceApiInfo.getApiId();
            final Future<ApiMultiCostResult> future = stringFutureMap.get(apiId);
            ApiWrapResult apiWrapResult = new ApiWrapResult();
            try {
                // A duplicate apiId waits on the same surviving future twice and overwrites the
                // same map entry.
                final ApiMultiCostResult apiMultiCostResult = future.get(TIMEOUT, TimeUnit.SECONDS);
                apiWrapResult.setCode(apiMultiCostResult.getCode());
                apiWrapResult.setSessionId(apiMultiCostResult.getRequireId());
                apiWrapResult.setData(JSONObject.parseObject(apiMultiCostResult.getResult()));
                apiWrapResult.setCostTime(apiMultiCostResult.getCostTime());
                apiWrapResult.setMessage(apiMultiCostResult.getMsg());
            } catch (Exception exception) {
                log.error("请求api[{}]失败，原因是[{}]", apiId, exception.getMessage(), exception);
                apiWrapResult = new ApiWrapResult();
                apiWrapResult.setCode(ABNORMAL);
                apiWrapResult.setSessionId("");
                // A failed API has no cost of its own, so the time elapsed since the whole multi
                // call began is reported instead.
                apiWrapResult.setCostTime(System.currentTimeMillis() - startTime);
                apiWrapResult.setMessage(String.format("请求api %s 失败，原因是%s", apiId, exception));
            }
            fieldResult.put(apiId, apiWrapResult);

            // A miss and a success both count as a normal answer here; only ABNORMAL does not.
            if (!Objects.equals(apiWrapResult.getCode(), ABNORMAL)) {
                // 全局只要有一个请求正常就为true
                success = true;
            }
        }

        if (success) {
            // 3. 执行最终结果运算
            for (MultiMethod m : param.getMultiMethod()) {
                final List<Object> returns = Lists.newArrayList();
                for (MultiElement e : m.getElements()) {
                    // Every element's apiId must be one of the queried APIs; otherwise this lookup
                    // returns null, the next line throws NullPointerException and the whole method
                    // fails.
                    final ApiWrapResult apiWrapResult = fieldResult.get(e.getApiId());
                    // A failed API has no data, so it contributes 0 to the sum instead of aborting
                    // the whole calculation. So does a field missing from present data.
                    if (apiWrapResult.getData() == null) {
                        returns.add(0);
                    } else {
                        // Values are the raw JSON values (number, string, object or null), which
                        // calculate then checks or converts.
                        returns.add(apiWrapResult.getData().getOrDefault(e.getElement(), 0));
                    }
                }

                log.info("返回参数别名【{}】，API的返回值是【{}】，操作符【{}】", m.getAlias(), returns, m.getOperates());

                // If two methods share an alias, the first result is kept, but the later method is
                // still calculated and can still throw.
                finallyResult.putIfAbsent(m.getAlias(), calculate(returns, m.getOperates()));
            }
        }

        final MultiApiResult.Data data = new MultiApiResult.Data();
        data.setResult(finallyResult);
        final MultiApiResult.Info info = new MultiApiResult.Info();
        info.setRt(System.currentTimeMillis() - startTime);
        // Cost entries come from a HashMap, so their order does not follow the order of the input
        // APIs.
        info.setApiInfo(fieldResult.entrySet().stream()
                .map(e -> {
                    MultiApiResult.ApiCostTime apiCostTime = new MultiApiResult.ApiCostTime();
                    apiCostTime.setApiId(e.getKey());
                    apiCostTime.setSessionId(e.getValue().getSessionId());
                    apiCostTime.setCostTime(e.getValue().getCostTime());
                    return apiCostTime;
                })
                .collect(Collectors.toList()));
        data.setInfo(info);
        final String code = success ? "200" : "500";
        final String message = success ? "多方安全统计成功" : "异常,所有接口查询异常。";
        final MultiApiResult result = new MultiApiResult();
        result.setCode(code);
        result.setData(data);
        result.setMessage(message);
        return result;
    }

    /**
     * API请求包装结果
     */
    @Data
    public static class ApiWrapResult {
        /**
         * SESSIONId
         */
        private String sessionId;
        /**
         * 数据
         */
        private JSONObject data;
        /**
         * 花费毫秒
         */
        private Long costTime;

        /**
         * 消息
         */
        private String message;
        /**
         * 返回码
         */
        private String code;
    }

    /**
     * 计算
     */
    private Object calculate(List<Object> returns, List<String> operates) {

        // With no operators the single element is returned unchanged and is never checked against
        // the numeric pattern.
        if (operates.isEmpty()) {
            return returns.get(0);
        }
        Object lastValue = null;
        int index = 0;
        for (Object r : returns) {
            // Only strings are checked against the pattern. Numbers pass, and other types, such as
            // null or JSON objects, reach BigDecimal through String.valueOf and fail there.
            if (r instanceof String) {
                // The pattern accepts plain decimals such as "-12" or "3.50"; "+1", "1e5" and ".5"
                // are rejected.
                if (!Pattern.matches("^-?[0-9]+(\\.[0-9]+)?$", (String) r)) {
                    throw new IllegalArgumentException("返回值必须是数值类型");
                }
            }
            // Null doubles as "no value yet", so a leading null element is skipped: [null, 5, 3]
            // with ["+", "+"] gives 5 + 3 = 8 and uses only the first operator.
            if (lastValue == null) {
                lastValue = r;
                continue;
            }
            // Operators are used left to right: [2, "3.5", 4] with ["+", "+"] gives 2 + 3.5 = 5.5,
            // then 5.5 + 4 = 9.5, as a BigDecimal.
            lastValue = basicCalculate(lastValue, r, operates.get(index++));
        }
        return lastValue;
    }

    /**
     * 基本计算
     */
    private Number basicCalculate(Object one, Object two, String operate) {
        // Values pass through their string form, so Integer 0 becomes "0" and a double such as
        // 1.0E10 is still parsed by BigDecimal; anything non-numeric throws NumberFormatException.
        final BigDecimal first = new BigDecimal(String.valueOf(one));
        final BigDecimal second = new BigDecimal(String.valueOf(two));
        // Only "+" is handled; any other operator throws FMpcException.
        switch (operate) {
            case "+":
                return first.add(second);
            default:
                throw new FMpcException(String.format("当前还不支持%s这种运算", operate));
        }
    }

    /**
     * RSA隐踪查询
     */
    private ApiMultiCostResult hideTraceInvokeRsaHashLite(String apiUrl, String segment, String
            hideTracePubKeyRsa,
                                                          String sessionId, HideTraceRecordInfo
                                                                  hideTraceRecordInfo, ChainCallBackService
                                                                  chainCallBackService) {
        final long startTime = System.currentTimeMillis();
        // This key check and the parse below throw before the try, so no record is uploaded and no
        // chain callback runs; the exception reaches the caller unwrapped.
        if (StringUtils.isEmpty(hideTracePubKeyRsa)) {
            throw new FMpcException("匿踪公钥错误");
        }
        BigInteger e;
        BigInteger n;
        try {
            RsaUtil.RsaResult result = RsaUtil.parsePublicKey(hideTracePubKeyRsa);
            e = result.getE();
            n = result.getN();
        } catch (Exception ex) {
            log.error("匿踪公钥错误", ex);
            throw new FMpcException("匿踪公钥错误");
        }

        // The two chain beans are filled step by step; the finally block sends each only if its
        // session/request id is non-blank at the end.
        ClientServiceChainBean clientServiceChainBean = new ClientServiceChainBean();
        CompleteSingleClientChainBean completeSingleClientChainBean = new CompleteSingleClientChainBean();


        try {
            // 参数合理性
            validateUrlAndVal(apiUrl, segment);
            // 生成一个128bits随机数Ra
            BigInteger randomFactor = HideTraceUtil.getRandomBigInterWith128Bits();
            // 一次请求合并 分段查询 + RSA签名 + OT查询 (必要信息:e, n)

            long liteBegin = System.currentTimeMillis();
            JSONObject rsaLiteRes = querySegmentSignRandomRsaLite(segment, DEFAULT_SEGMENT, randomFactor, sessionId,
                    e, n, apiUrl, clientServiceChainBean);
            log.debug("QUERY_SEG_SIGN_RANDOM_RSA_LITE，耗时[{}]", System.currentTimeMillis() - liteBegin);
            // The sessionId from the server replaces the one passed in; every later request,
            // record and chain bean uses it.
            sessionId = rsaLiteRes.getString("sessionId");
            clientServiceChainBean.setSessionId(sessionId);
            completeSingleClientChainBean.setRequestId(sessionId);
            // 签名
            final JSONObject signResult = rsaLiteRes.getJSONObject("data").getJSONObject("signResult");
            // 查询分段
            final JSONObject querySegmentResult = rsaLiteRes.getJSONObject("data").getJSONObject("querySegmentResult");
            // OT查询
            final JSONObject queryRandomListResult = rsaLiteRes.getJSONObject("data").getJSONObject("queryRandomListResult");
            // SID hash列表
            final JSONArray sidArray = querySegmentResult.getJSONArray("data");
            // Entries stay as strings and are compared by text with the decimal form of the local
            // signature, so both must use the same digits with no padding.
            List<String> sids = JSONObject.parseArray(sidArray.toJSONString(), String.class);
            // 获取OT列表
            final JSONArray randomListArray = queryRandomListResult.getJSONObject("data").getJSONArray("rList");
            List<BigInteger> randomList = JSONObject.parseArray(randomListArray.toJSONString(), BigInteger.class);
            // 原始签名
            String originSign = signResult.getString("data");
            // 脱敏签名
            BigInteger sa = HideTraceClient.calSa(randomFactor, new BigInteger(originSign), e, n);
            String localSign = String.valueOf(sa);

            // A linear search keeps the first matching index; that index also picks the
            // random-list entry and the row of the attribute response.
            int match = -1;
            for (int i = 0; i < sids.size(); i++) {
                if (Objects.equals(sids.get(i), localSign)) {
                    match = i;
                    break;
                }
            }

            log.debug("命中下标[{}]", match);

            Long rt;
            // On a miss the record gets htIndex -1, isCharge 0 and status 0, and only this branch
            // sends the order-finish notice; if that notice throws FMpcException, the record has
            // already been uploaded and the outer catch sets errcode -2.
            if (match == -1) {
                // 查询未命中
                rt = System.currentTimeMillis() - startTime;
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult()
                        .failed("查询未命中")
                        .setRequireId(sessionId)
                        .setCostTime(rt);
                uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId, -1,
                        0, 0, startTime, rt, segment,
                        JSONObject.toJSONString(apiMultiCostResult));

                completeSingleClientChainBean.setHit(0);
                log.info("查询未命中，sessionId:[{}],发送订单完成请求上链", sessionId);
                sendOrderCompletedNotify(sessionId, apiUrl);
                String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                completeSingleClientChainBean.setCompletedTime(completedTime);
                completeSingleClientChainBean.setElapsed(rt.intValue());
                completeSingleClientChainBean.setErrcode(-1);
                return apiMultiCostResult;
            } else {
                // 随机数Or
                BigInteger or = HideTraceUtil.getRandomBigInterWith128Bits();
                long otend = System.currentTimeMillis();
                // 脱敏OT下标
                BigInteger oa = HideTraceClient.calA(e, n, or, randomList.get(match));
                log.debug("RANDOM_END_BEFORE_KM，耗时[{}]", System.currentTimeMillis() - otend);
                completeSingleClientChainBean.setHit(1);
                // 只有命中（hit）时候才会发送km列表
                BigInteger tv = queryAttr(oa, or, match, sessionId, apiUrl, clientServiceChainBean);
                try {
                    // Only an IOException from turning the number into a string leads to the catch
                    // below, which reports the hit with status -1 and errcode -2.
                    String attr = HideTraceUtil.Bigint2String(tv);
                    rt = System.currentTimeMillis() - startTime;
                    ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult()
                            .success(attr)
                            .setRequireId(sessionId)
                            .setCostTime(rt);

                    // A successful hit is recorded as charged (isCharge 1) with status 0 and the
                    // matched index.
                    uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId, match,
                            1, 0, startTime, rt, segment,
                            JSONObject.toJSONString(apiMultiCostResult));

                    // 命中，且结果数据无误
                    completeSingleClientChainBean.setErrcode(1);
                    String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    completeSingleClientChainBean.setCompletedTime(completedTime);
                    completeSingleClientChainBean.setElapsed(rt.intValue());
                    return apiMultiCostResult;
                } catch (IOException ex) {
                    log.error("解析属性错误", ex);
                    // 命中，但是数据解析存在异常
                    rt = System.currentTimeMillis() - startTime;
                    ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult()
                            .abnormal("解析属性错误")
                            .setRequireId(sessionId)
                            .setCostTime(rt);
                    uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId, match,
                            1, -1, startTime, rt, segment,
                            JSONObject.toJSONString(apiMultiCostResult));

                    completeSingleClientChainBean.setErrcode(-2);
                    String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    completeSingleClientChainBean.setCompletedTime(completedTime);
                    completeSingleClientChainBean.setElapsed(rt.intValue());
                    return apiMultiCostResult;
                }
            }
        } catch (FMpcException exception) {
            log.error("fmpc错误", exception);
            // If the failure came before the session was known, the session carried by the
            // exception (set by send from the server response) is used instead.
            sessionId = StringUtils.isEmpty(sessionId) ? exception.getSessionId() : sessionId;
            if (StringUtils.isNotEmpty(sessionId)) {
                clientServiceChainBean.setSessionId(sessionId);
                completeSingleClientChainBean.setRequestId(sessionId);
                String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                completeSingleClientChainBean.setCompletedTime(completedTime);
                Long rt = System.currentTimeMillis() - startTime;
                completeSingleClientChainBean.setElapsed(rt.intValue());
                completeSingleClientChainBean.setErrcode(-2);
                // Hit stays null when the failure happened before the match step, so it is
                // reported as 0.
                if (completeSingleClientChainBean.getHit() == null) {
                    completeSingleClientChainBean.setHit(0);
                }
            } else {
                completeSingleClientChainBean.setRequestId(null);
                clientServiceChainBean.setSessionId(null);
            }
            return new ApiMultiCostResult()
                    .abnormal(exception.getErrorMsg())
                    .setRequireId(sessionId)
                    .setCostTime(System.currentTimeMillis() - startTime);
        } catch (Exception exception) {
            log.error("未知错误", exception);
            // Only the completion id is cleared, so a session set earlier still triggers the
            // upload callback while the completion callback is skipped.
            completeSingleClientChainBean.setRequestId(null);
            return new ApiMultiCostResult()
                    .abnormal("未知错误")
                    .setRequireId(StringUtils.isEmpty(sessionId) ? "" : sessionId)
                    .setCostTime(System.currentTimeMillis() - startTime);
        } finally {
            // This runs on every return and exception path after the key check; each callback
            // needs a URL from which obtainApiIdFromApiUrl can read the id.
            if (chainCallBackService != null) {
                if (StringUtils.isNotBlank(clientServiceChainBean.getSessionId())) {
                    log.info("开始上链回调。。。");
                    UploadRequestEntity uploadRequestEntity = new UploadRequestEntity();
                    uploadRequestEntity.setApiId(obtainApiIdFromApiUrl(apiUrl));
                    uploadRequestEntity.setClientServiceChainBean(clientServiceChainBean);
                    chainCallBackService.requestCall(uploadRequestEntity);
                }

                if (StringUtils.isNotBlank(completeSingleClientChainBean.getRequestId())) {
                    log.info("开始完成存证回调。。。");
                    CompleteRequestEntity completeRequestEntity = new CompleteRequestEntity();
                    completeRequestEntity.setApiId(obtainApiIdFromApiUrl(apiUrl));
                    completeRequestEntity.setCompleteSingleClientChainBean(completeSingleClientChainBean);
                    chainCallBackService.completeCall(completeRequestEntity);
                }
            }
        }
    }

    /**
     * 国密隐踪查询
     */
    private ApiMultiCostResult hideTraceInvokeSafHashLite(String apiUrl, String segment
            , String hideTracePubKeySaf, String sessionId,
                                                          HideTraceRecordInfo hideTraceRecordInfo,
                                                          ChainCallBackService chainCallBackService) {
        final long startTime = System.currentTimeMillis();
        try {
            // The key is checked by building a throwaway client; any failure, including the
            // empty-key one just above, is wrapped into a new FMpcException before the try, so no
            // record or callback follows.
            if (StringUtils.isEmpty(hideTracePubKeySaf)) {
                throw new FMpcException("匿踪国密公钥错误");
            }
            new SignatureSafClient(hideTracePubKeySaf);
        } catch (Exception e) {
            throw new FMpcException("匿踪国密公钥错误" + ",消息[" + e.getMessage() + "]", e);
        }

        ClientServiceChainBean clientServiceChainBean = new ClientServiceChainBean();
        CompleteSingleClientChainBean completeSingleClientChainBean = new CompleteSingleClientChainBean();


        try {
            // 参数合理性
            validateUrlAndVal(apiUrl, segment);

            // A second client is built for the real work; its mask state connects the masked value
            // sent now, the unmasking of the signature and the attribute step.
            SignatureSafClient signatureSafClient = new SignatureSafClient(hideTracePubKeySaf);

            // 一次请求合并 分段查询 + 国密签名 + OT查询 (必要信息: mask)
            long liteBegin = System.currentTimeMillis();
            JSONObject safLiteRes = querySegmentSignRandomSafLite(segment, DEFAULT_SEGMENT, signatureSafClient,
                    sessionId, apiUrl, clientServiceChainBean);
            log.debug("QUERY_SEG_SIGN_RANDOM_SAF_LITE，耗时[{}]", System.currentTimeMillis() - liteBegin);
            // The server-assigned session replaces the passed one for all later requests, records
            // and chain beans.
            sessionId = safLiteRes.getString("sessionId");

            clientServiceChainBean.setSessionId(sessionId);
            completeSingleClientChainBean.setRequestId(sessionId);
            // 签名
            final JSONObject signResult = safLiteRes.getJSONObject("data").getJSONObject("signSafResult");
            // 查询分段
            final JSONObject querySegmentResult = safLiteRes.getJSONObject("data").getJSONObject("querySegmentResult");
            // OT查询
            final JSONObject queryRandomListResult = safLiteRes.getJSONObject("data").getJSONObject("queryRandomListSafResult");

            // sha256 hash列表
            final JSONArray sidArray = querySegmentResult.getJSONArray("data");
            List<String> sids = JSONObject.parseArray(sidArray.toJSONString(), String.class);
            // 获取OT列表
            final JSONArray randomListArray = queryRandomListResult.getJSONObject("data").getJSONArray("rList");
            List<BigInteger> randomList = JSONObject.parseArray(randomListArray.toJSONString(), BigInteger.class);
            // 原始签名
            String originSign = signResult.getString("data");
            // In this path the signature field holds a JSON string that is parsed into the
            // client's signature object before the mask is removed.
            SignatureSafClient.StObject safSignRes = JSONObject.toJavaObject(JSONObject.parseObject(originSign), SignatureSafClient.StObject.class);
            // 脱敏签名
            String sa = signatureSafClient.removeMask(safSignRes);
            // The SHA-256 hex of the unmasked signature is turned into a decimal string so it can
            // be compared with the entries returned by the segment query; for example, hex "ff"
            // becomes "255".
            BigInteger sha2 = new BigInteger(HideTraceUtil.sha256(sa), 16);
            String localSign = String.valueOf(sha2);

            int match = -1;
            // The first matching index picks the random-list entry and the attribute row, just as
            // in the RSA path.
            for (int i = 0; i < sids.size(); i++) {
                if (Objects.equals(sids.get(i), localSign)) {
                    match = i;
                    break;
                }
            }

            log.debug("命中下标[{}]", match);

            Long rt;
            // Same miss handling as the RSA path: record htIndex -1 uncharged, send the
            // order-finish notice, errcode -1.
            if (match == -1) {
                // 查询未命中
                rt = System.currentTimeMillis() - startTime;
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult()
                        .failed("查询未命中")
                        .setRequireId(sessionId)
                        .setCostTime(rt);
                uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId, -1,
                        0, 0, startTime, rt, segment,
                        JSONObject.toJSONString(apiMultiCostResult));

                completeSingleClientChainBean.setHit(0);
                log.info("查询未命中，sessionId:[{}],发送订单完成请求上链", sessionId);
                sendOrderCompletedNotify(sessionId, apiUrl);
                String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                completeSingleClientChainBean.setCompletedTime(completedTime);
                completeSingleClientChainBean.setElapsed(rt.intValue());
                completeSingleClientChainBean.setErrcode(-1);
                return apiMultiCostResult;
            } else {

                // Hit is set before the attribute query, so the failure path below still reports
                // hit 1.
                completeSingleClientChainBean.setHit(1);
                // This catch takes every exception from the attribute step, including
                // FMpcException from send, so after a hit the outer catches are never reached and
                // a record with status -1 is always uploaded.
                try {
                    // 只有命中（hit）时候才会发送km列表
                    String attr = queryAttrSaf(randomList, match, sessionId, signatureSafClient,
                            apiUrl, clientServiceChainBean);
                    rt = System.currentTimeMillis() - startTime;
                    ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult()
                            .success(attr)
                            .setRequireId(sessionId)
                            .setCostTime(rt);

                    uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId, match,
                            1, 0, startTime, rt, segment,
                            JSONObject.toJSONString(apiMultiCostResult));

                    completeSingleClientChainBean.setErrcode(1);
                    String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    completeSingleClientChainBean.setCompletedTime(completedTime);
                    completeSingleClientChainBean.setElapsed(rt.intValue());
                    return apiMultiCostResult;
                } catch (Exception e) {
                    log.error("fmpc错误", e);
                    // 命中，但是数据解析存在异常
                    rt = System.currentTimeMillis() - startTime;
                    ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult()
                            .abnormal("fmpc错误")
                            .setRequireId(sessionId)
                            .setCostTime(rt);
                    uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId, match,
                            1, -1, startTime, rt, segment,
                            JSONObject.toJSONString(apiMultiCostResult));

                    completeSingleClientChainBean.setErrcode(-2);
                    String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    completeSingleClientChainBean.setCompletedTime(completedTime);
                    completeSingleClientChainBean.setElapsed(rt.intValue());
                    return apiMultiCostResult;
                }
            }
        } catch (FMpcException e) {
            log.error("fmpc错误", e);
            sessionId = StringUtils.isEmpty(sessionId) ? e.getSessionId() : sessionId;
            if (StringUtils.isNotEmpty(sessionId)) {
                clientServiceChainBean.setSessionId(sessionId);
                completeSingleClientChainBean.setRequestId(sessionId);
                String completedTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                completeSingleClientChainBean.setCompletedTime(completedTime);
                Long rt = System.currentTimeMillis() - startTime;
                completeSingleClientChainBean.setElapsed(rt.intValue());
                completeSingleClientChainBean.setErrcode(-2);
                if (completeSingleClientChainBean.getHit() == null) {
                    completeSingleClientChainBean.setHit(0);
                }
            } else {
                completeSingleClientChainBean.setRequestId(null);
                clientServiceChainBean.setSessionId(null);
            }
            return new ApiMultiCostResult()
                    .abnormal(e.getErrorMsg())
                    .setRequireId(sessionId)
                    .setCostTime(System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            log.error("未知错误", e);
            completeSingleClientChainBean.setRequestId(null);
            return new ApiMultiCostResult()
                    .abnormal("未知错误")
                    .setRequireId(StringUtils.isEmpty(sessionId) ? "" : sessionId)
                    .setCostTime(System.currentTimeMillis() - startTime);
        } finally {
            if (chainCallBackService != null) {
                if (StringUtils.isNotBlank(clientServiceChainBean.getSessionId())) {
                    log.info("开始上链回调。。。");
                    UploadRequestEntity uploadRequestEntity = new UploadRequestEntity();
                    uploadRequestEntity.setApiId(obtainApiIdFromApiUrl(apiUrl));
                    uploadRequestEntity.setClientServiceChainBean(clientServiceChainBean);
                    chainCallBackService.requestCall(uploadRequestEntity);
                }

                if (StringUtils.isNotBlank(completeSingleClientChainBean.getRequestId())) {
                    log.info("开始完成存证回调。。。");
                    CompleteRequestEntity completeRequestEntity = new CompleteRequestEntity();
                    completeRequestEntity.setApiId(obtainApiIdFromApiUrl(apiUrl));
                    completeRequestEntity.setCompleteSingleClientChainBean(completeSingleClientChainBean);
                    chainCallBackService.completeCall(completeRequestEntity);
                }
            }
        }
    }

    /**
     * 参数校验
     */
    private void validateUrlAndVal(String apiUrl, String value) {
        // The keys are the static fields set by the multi-API entry point; a direct single-API
        // call relies on whatever values they already hold.
        if (StringUtils.isEmpty(FMpcRequestConfig.priKey) || StringUtils.isEmpty(FMpcRequestConfig.pubKey)) {
            throw new FMpcException("缺少必要配置参数");
        }
        if (Strings.isNullOrEmpty(apiUrl)) {
            throw new FMpcException("查询url不能为空");
        }
        if (Strings.isNullOrEmpty(value)) {
            throw new FMpcException("查询属性不能为空");
        }
        // The first 10 characters are sent as the segment, so shorter values are rejected; a value
        // of exactly 10 characters passes.
        if (value.length() < DEFAULT_SEGMENT) {
            throw new FMpcException("查询属性必须大于10位");
        }
    }

    /**
     * 上传上游隐踪查询计费信息
     *
     * @param hideTraceRecordInfo 公共记录实体
     * @param nid                 全局唯一UUID识别码
     * @param apiUrl              apiUrl
     * @param sessionId           会话Id
     * @param htIndex             隐踪命中下标（min:0）
     * @param isCharge            是否计费
     * @param status              是否成功（结果异常也算失败）
     * @param startTime           开始时间
     * @param rt                  标准耗时
     * @param request             请求体
     * @param response            返回结果
     */
    private void uploadRecord(HideTraceRecordInfo hideTraceRecordInfo, String nid, String apiUrl, String sessionId,
                              Integer htIndex, Integer isCharge, Integer status, Long startTime, Long rt, String request
            , String response) {
        // Callers here always pass a null nid; the invoke time is rebuilt from the lookup's start
        // timestamp.
        final HideTraceApiInvokeDetail hideTraceApiInvokeDetail = HideTraceApiInvokeDetail.builder()
                .hideTraceApiId(obtainApiIdFromApiUrl(apiUrl))
                .sessionId(sessionId)
                .invokeTime(new Date(startTime))
                .htIndex(htIndex)
                .isCharge(isCharge)
                .nid(nid)
                .status(status)
                .rt(rt)
                .request(request)
                .response(response)
                .build();
        hideTraceRecordInfo.setRecord(hideTraceApiInvokeDetail);
        // The record is attached to the shared holder and then uploaded through the record
        // service; an exception from that call reaches the lookup's catch blocks.
        hideTraceRecordService.uploadRecord(hideTraceRecordInfo);
    }

    /**
     * 获取apiId
     */
    private String obtainApiIdFromApiUrl(String apiUrl) {
        // The id is the text after the first "appId=" up to the next '&' or the end:
        // "…?appId=abc&x=1" and "…?appId=abc" both give "abc". Without "appId=", startIndex is -1
        // and the text from offset 5 onward is returned.
        final int startIndex = apiUrl.indexOf("appId=");
        final int endIndex = apiUrl.indexOf("&", startIndex + 6);
        if (endIndex == -1) {
            // appId是参数的最后一个
            return apiUrl.substring(startIndex + 6);
        }
        return apiUrl.substring(startIndex + 6, endIndex);
    }


    /**
     * RSA合并请求：分段查询 + 签名 + OT查询
     */
    private JSONObject querySegmentSignRandomRsaLite(String segment, int defaultSegment, BigInteger randomFactor,
                                                     String session, BigInteger e, BigInteger n,
                                                     String apiUrl, ClientServiceChainBean clientServiceChainBean) {
        // A null or empty session is sent as "", which the server answers with its own sessionId.
        session = StringUtils.isEmpty(session) ? "" : session;
        JSONObject segData = new JSONObject();
        segData.put("path", SEGMENT_PATH);
        segData.put("sessionId", session);
        // The segment sub-request carries only the first 10 characters, e.g. "1234567890123" sends
        // "1234567890"; validateUrlAndVal makes sure the substring cannot fail.
        segData.put("data", segment.substring(0, defaultSegment));

        // The blinded value is computed from the full value, not from the segment.
        BigInteger ca = HideTraceClient.calCa(randomFactor, e, n, segment);
        JSONObject signData = new JSONObject();
        signData.put("path", SIGN_PATH);
        signData.put("sessionId", session);
        signData.put("data", ca);

        JSONObject otData = new JSONObject();
        otData.put("path", QUERY_OT_PATH);
        otData.put("sessionId", session);

        JSONObject liteJo = new JSONObject();
        liteJo.put(SEGMENT_PATH, segData);
        liteJo.put(SIGN_PATH, signData);
        liteJo.put(QUERY_OT_PATH, otData);
        // The request body is stored before sending, so the chain bean keeps it even if the send
        // fails; the response is stored only after a successful send.
        clientServiceChainBean.setQuerySegSignRandomLiteRequestBodyStr(liteJo.toJSONString());

        // send turns liteJo into its JSON text and places it as a string under "data", so the
        // sub-requests travel as nested JSON inside the outer body.
        JSONObject res = send(QUERY_SEG_SIGN_RANDOM_RSA_LITE, liteJo, session, apiUrl);
        clientServiceChainBean.setQuerySegSignRandomLiteResponseBodyStr(res.toJSONString());
        return res;
    }

    /**
     * 国密合并请求
     *
     * @param signatureSafClient SignatureSafClient
     */
    private JSONObject querySegmentSignRandomSafLite(String segment, int defaultSegment
            , SignatureSafClient signatureSafClient,
                                                     String sessionId, String apiUrl, ClientServiceChainBean clientServiceChainBean) {
        sessionId = StringUtils.isEmpty(sessionId) ? "" : sessionId;
        JSONObject segData = new JSONObject();
        segData.put("path", SEGMENT_PATH);
        segData.put("sessionId", sessionId);
        segData.put("data", segment.substring(0, defaultSegment));

        // The full value is hashed and then masked; the masked object is serialised to a JSON
        // string for the signSaf sub-request.
        String segmentSha = HideTraceUtil.sha256(segment);
        SignatureSafClient.StObject ca = signatureSafClient.addMask(segmentSha);
        String caJoStr = JSONObject.toJSONString(ca);

        JSONObject signSafData = new JSONObject();
        signSafData.put("path", SIGN_SAF_PATH);
        signSafData.put("sessionId", sessionId);
        signSafData.put("data", caJoStr);

        JSONObject otSafData = new JSONObject();
        otSafData.put("path", QUERY_OT_SAF_PATH);
        otSafData.put("sessionId", sessionId);

        JSONObject liteJo = new JSONObject();
        liteJo.put(SEGMENT_PATH, segData);
        liteJo.put(SIGN_SAF_PATH, signSafData);
        liteJo.put(QUERY_OT_SAF_PATH, otSafData);
        // Stored before sending, as in the RSA path, so a failed send still leaves the request
        // body on the chain bean.
        clientServiceChainBean.setQuerySegSignRandomLiteRequestBodyStr(liteJo.toJSONString());

        JSONObject res = send(QUERY_SEG_SIGN_RANDOM_SAF_LITE, liteJo, sessionId, apiUrl);
        clientServiceChainBean.setQuerySegSignRandomLiteResponseBodyStr(res.toJSONString());
        return res;
    }


    /**
     * 订单完成通知
     */
    private void sendOrderCompletedNotify(String sessionId, String apiUrl) {
        // With a null value, send puts the string "null" in "data"; the response is ignored, but a
        // non-200 code still throws FMpcException.
        send(ORDER_FINISH, null, sessionId, apiUrl);
    }

    /**
     * 查询属性
     */
    private BigInteger queryAttr(BigInteger oa, BigInteger or, int match, String sessionId, String apiUrl, ClientServiceChainBean clientServiceChainBean) {
        final long start = System.currentTimeMillis();
        // The blinded index is sent and stored in decimal text form.
        clientServiceChainBean.setQueryKmListRequestBodyStr(oa.toString());
        JSONObject jsonData = send(QUERY_KM_LIST_PATH, oa, sessionId, apiUrl);
        clientServiceChainBean.setQueryKmListResponseBodyStr(jsonData.toJSONString());

        // 属性被拆分成多个BigInt
        final JSONArray bigIntegerArray = jsonData.getJSONArray("data");
        // "data" holds one array per index and only the matched row is used; each row is a list of
        // numbers that together encode the attribute.
        List<BigInteger> bigIntegers = bigIntegerArray.getJSONArray(match).toJavaList(BigInteger.class);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bigIntegers.size(); i++) {
            BigInteger b = bigIntegers.get(i);
            // Each piece minus the random value is left-padded to 70 digits and all pieces are
            // joined: "123" and "45" become two 70-digit blocks, 140 digits in all, and BigInteger
            // then drops the leading zeros. Pieces must not be negative, and a piece longer than
            // 70 digits is appended without padding.
            String bStr = b.subtract(or).toString();
            // 固定位数0填充
            if (bStr.length() < 70) {
                int tmpLength = bStr.length();
                for (int j = 0; j < 70 - tmpLength; j++) {
                    bStr = "0" + bStr;
                }
            }
            sb.append(bStr);
        }
        log.debug("QUERY_KM_LIST,耗时：{}ms", System.currentTimeMillis() - start);
        return new BigInteger(sb.toString());
    }

    /**
     * 国密查询属性
     *
     * @param signatureSafClient SignatureSafClient
     */
    private String queryAttrSaf(List<BigInteger> rList, int match, String sessionId
            , SignatureSafClient signatureSafClient, String apiUrl, ClientServiceChainBean clientServiceChainBean) throws Exception {
        // 计算Sa值
        SignatureSafClient.SaObject saObject = signatureSafClient.calResult(rList, match);
        clientServiceChainBean.setQueryKmListRequestBodyStr(saObject.getA());
        JSONObject jsonData = send(QUERY_KM_SAF_LIST_PATH, saObject.getA(), sessionId, apiUrl);
        clientServiceChainBean.setQueryKmListResponseBodyStr(jsonData.toJSONString());
        final JSONArray bigIntegerArray = jsonData.getJSONArray("data");
        // Unlike the RSA path, the whole returned array is read as strings and handed over
        // together with the match index.
        List<String> attrs = JSONArray.parseArray(bigIntegerArray.toJSONString(), String.class);
        return signatureSafClient.calAttr(attrs, saObject.getS(), match);
    }

    /**
     * 发送请求
     */
    private JSONObject send(String path, Object value, String sessionId, String apiUrl) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            jsonObject.put("sessionId", sessionId);
            // "data" is always a string: a JSONObject becomes its JSON text, a BigInteger its
            // decimal digits, and null the text "null".
            jsonObject.put("data", String.valueOf(value));
            String body = JSONObject.toJSONString(jsonObject);
            log.debug("apiurl[{}],reqBody[{}]", apiUrl, body);
            ApiCommunicateResult resp = HttpUtil.postJson(apiUrl, body);
            log.debug("responsebody[{}]", resp);
            // The response payload is parsed as a JSON object; parse or null errors here are not
            // IOExceptions and propagate without being wrapped.
            JSONObject respData = JSONObject.parseObject(resp.getData().toString());
            log.debug("resBody[{}]", respData);
            // The session from the response is attached to any FMpcException thrown below, which
            // lets callers recover a server session after a failure.
            sessionId = respData.getString("sessionId");
            // Only a present code other than 200 counts as failure; a response without a code is
            // returned as success.
            if (respData.containsKey("code") && respData.getInteger("code") != 200) {
                throw new FMpcException(respData.getString("data"), sessionId, new Throwable(respData.getString("data")));
            }
            return respData;
        } catch (IOException e) {
            log.error("io异常", e);
            // If the POST itself failed, sessionId is still the one that was sent, since it is
            // reassigned only after a response arrives.
            throw new FMpcException("匿踪查询链接异常:" + path, sessionId, e);
        }
    }
}
