/*
 * Answers one query against several remote APIs at once and combines chosen numeric fields of
 * their answers. Each API is queried on its own pool thread through a two-round blinded exchange:
 * RSA when its encrypt type is 0, the Saf client when it is 1. The first round sends a
 * 10-character prefix, a masked form of the full value and a random-list request together. The
 * local unmasked signature is then looked up in the returned list, and on a hit a second round
 * fetches the attribute row at that index, decodes it and uploads an invocation record. The
 * caller's merchant key pair is stored in static fields of FMpcRequestConfig before any task is
 * submitted, because each worker checks those fields. When every API answers with code "0", each
 * MultiMethod folds its elements with "+" into a result keyed by its alias.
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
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
import org.brivobex.entity.HideTraceApiMpcInputRsaParam;
import org.brivobex.entity.HideTraceApiMpcInputSafParam;
import org.brivobex.entity.HideTraceRecordInfo;
import org.brivobex.entity.MultiApiResult;
import org.brivobex.entity.MultiElement;
import org.brivobex.entity.MultiHideTraceParam;
import org.brivobex.entity.MultiMethod;
import org.brivobex.service.IHideTraceRecordService;
import org.brivobex.service.IMpcTraceMultiApiService;

/**
 * Instances share one static pool, so calls from every instance compete for the same 100 threads.
 * Each instance holds only its own record service.
 */
public class MpcTraceMultiApiServiceImpl implements IMpcTraceMultiApiService {

    private static final Logger log = LoggerFactory.getLogger(MpcTraceMultiApiServiceImpl.class);

    /**
     * These paths serve twice: as the "path" field of each sub-request and as the key under which
     * that sub-request sits in the combined lite request.
     */
    public final static String SEGMENT_PATH = "querySegment";
    public final static String SIGN_PATH = "sign";
    public final static String QUERY_OT_PATH = "queryRandomList";
    public final static String SIGN_SAF_PATH = "signSaf";
    public final static String QUERY_OT_SAF_PATH = "queryRandomListSaf";
    /**
     * SUCCESS is the only per-API code that lets the aggregate be computed. ABNORMAL is set here
     * when a future fails or times out.
     */
    private static final String ABNORMAL = "-2";//异常
    private static final String SUCCESS = "0";//成功
    private static final String FAIL = "-1";//失败
    /**
     * Outer path of the first RSA round trip, which carries the segment, sign and random-list
     * sub-requests in one HTTP call.
     */
    public final static String QUERY_SEG_SIGN_RANDOM_RSA_LITE = "querySegmentSignRandomRsaLite";
    /**
     * 查询k,m,list
     */
    public final static String QUERY_KM_LIST_FMPC = "queryKMListFmpc";
    /**
     * Saf counterpart of the combined first-round path, with signSaf and queryRandomListSaf as
     * sub-request keys.
     */
    public final static String QUERY_SEG_SIGN_RANDOM_SAF_LITE = "querySegmentSignRandomSafLite";
    /**
     * Second-round Saf path. Its response data is parsed as a list of strings and handed whole to
     * calAttr.
     */
    public final static String QUERY_KM_SAF_LIST_PATH_FMPC = "queryKMListSafFmpc";
    /**
     * Serves both as the prefix length sent as the segment and as the minimum query length. For
     * example, "abcdefghijkl" sends "abcdefghij", and a 9-character value is rejected.
     */
    private static final int DEFAULT_SEGMENT = 10;

    /**
     * Receives every invocation record built in uploadRecord.
     */
    private IHideTraceRecordService hideTraceRecordService;
    public MpcTraceMultiApiServiceImpl(){
        hideTraceRecordService = new HideTraceRecordServiceImpl();
    }
    /**
     * Each future.get below waits up to this long from the moment it is reached, so an API checked
     * later has also had the earlier waits to finish.
     */
    private static final long TIMEOUT = 20;//请求超时时间20s
    /**
     * Fixed at 100 threads with a 5000-slot queue and the default abort policy. When the queue is
     * full, submit throws RejectedExecutionException out of multiHideTraceMpcInvokeHashLite.
     */
    private static ExecutorService senderExecutor = new ThreadPoolExecutor(100, 100, 60, TimeUnit.SECONDS
            , new LinkedBlockingQueue<>(5000),
            new ThreadFactoryBuilder().setNameFormat("sender-executor-%d").build());

    /**
     * 多api匿踪多次mpc计算（+） lite版本
     * 一次外部请求调用多个api的hash相加操作
     */
    @Override
    public MultiApiResult multiHideTraceMpcInvokeHashLite(MultiHideTraceParam multiHideTraceParam) {

        // The cost time of a failed API is measured from here, the start of the whole call, not
        // from that API's own start.
        long startTime = System.currentTimeMillis();
        if (CollectionUtils.isNotEmpty(multiHideTraceParam.getMultiMethod())){
            for (MultiMethod m : multiHideTraceParam.getMultiMethod()) {
                // A method with n operators needs n+1 elements, for example 3 elements with
                // "+","+". This rule keeps calculate from indexing past either list.
                if (m.getElements().size() != m.getOperates().size() + 1){
                    throw new IllegalArgumentException("入参个数和操作符个数不匹配");
                }
            }
        }
        // 判断每次选择的api的个数，必须选择两个或以上
        if (multiHideTraceParam.getHideTraceApiInfos().size() < 2) {
            throw new IllegalArgumentException("必须选择2个及以上的api");
        }
        // These keys must be set before the tasks are submitted, because validateUrlAndVal in each
        // worker reads these static fields. Each new call overwrites them.
        FMpcRequestConfig.pubKey = multiHideTraceParam.getMerchantPublicKey();
        FMpcRequestConfig.priKey = multiHideTraceParam.getMerchantPrivateKey();

        // Placed after the size check, because the validation loop above silently skips an empty
        // method list.
        if (CollectionUtils.isEmpty(multiHideTraceParam.getMultiMethod())) {
            throw new IllegalArgumentException("请输入返回参数！");
        }
        // Groups element names by API: elements (A,x), (B,y) and (A,z) give {A:[x,z], B:[y]}.
        // Duplicates are kept, and an API used by no element gets null keys.
        Map<String, List<String>> idKeysMap = multiHideTraceParam.getMultiMethod().stream().flatMap(m -> m.getElements().stream())
                .collect(Collectors.groupingBy(MultiElement::getApiId, Collectors.mapping(MultiElement::getElement, Collectors.toList())));

        Map<String, Future<ApiMultiCostResult>> stringFutureMap = Maps.newHashMap();
        multiHideTraceParam.getHideTraceApiInfos().forEach(h -> {
            List<String> keys = idKeysMap.get(h.getApiId());
            // The trace id is passed as null, so the first round starts with an empty session id.
            Future<ApiMultiCostResult> future = senderExecutor.submit(() -> {
                return hideTraceMpcInvokeHashLite(h, multiHideTraceParam.getQueryValue(),
                        null, multiHideTraceParam.getAddress(), multiHideTraceParam.getIsUpload(), keys, multiHideTraceParam.getTaskId());
            });
            // Keyed by apiId, so a repeated apiId keeps only the last submitted future, and the
            // loop below reads that one for each occurrence.
            stringFutureMap.put(h.getApiId(), future);
        });

        JSONObject finallyResult = new JSONObject(); //返回的最终结果
        Map<String, HideTraceMultiApiServiceImpl.ApiWrapResult> fieldResult = Maps.newHashMap();//接口返回结果
        Boolean success = true;
        for (HideTraceApiInfo hideTraceApiInfo : multiHideTraceParam.getHideTraceApiInfos()) {
            String apiId = hideTraceApiInfo.getApiId();
            Future<ApiMultiCostResult> future = stringFutureMap.get(apiId);
            HideTraceMultiApiServiceImpl.ApiWrapResult apiWrapResult = new HideTraceMultiApiServiceImpl.ApiWrapResult();
            try {
                // A timeout, an exception thrown inside the task, or a null result (an encrypt
                // type other than 0 or 1) all end in the catch below.
                ApiMultiCostResult apiMultiCostResult = future.get(TIMEOUT, TimeUnit.SECONDS);
                apiWrapResult.setCode(apiMultiCostResult.getCode());
                apiWrapResult.setSessionId(apiMultiCostResult.getRequireId());
                apiWrapResult.setData(JSONObject.parseObject(apiMultiCostResult.getResult()));
                apiWrapResult.setCostTime(apiMultiCostResult.getCostTime());
                apiWrapResult.setMessage(apiMultiCostResult.getMsg());
            } catch (Exception e) {
                log.error("请求api[{}]失败，原因是[{}]", apiId, e.getMessage(), e);
                // A new wrapper drops any fields set before the exception.
                apiWrapResult = new HideTraceMultiApiServiceImpl.ApiWrapResult();
                apiWrapResult.setCode(ABNORMAL);
                apiWrapResult.setSessionId("");
                apiWrapResult.setCostTime(System.currentTimeMillis() - startTime);
                apiWrapResult.setMessage(String.format("请求api %s 失败，原因是%s", apiId, e));
            }
            fieldResult.put(apiId, apiWrapResult);
            // Any code other than "0", including a lookup miss, marks the whole call failed, and
            // no aliases are computed.
            if (!Objects.equals(apiWrapResult.getCode(), SUCCESS)) {
                // 有一个api 调用不成功 直接看做全部失败
                success = false;
            }
        }
        // 只有 所有的都成功才去做运算,否则data为空 code 为 500
        if (success) {
            for (MultiMethod m : multiHideTraceParam.getMultiMethod()){
                List<Object> returns = Lists.newArrayList();
                for (MultiElement e : m.getElements()){
                    // Every element's API id is present here, because success means every API in
                    // the list produced a SUCCESS wrapper.
                    HideTraceMultiApiServiceImpl.ApiWrapResult apiWrapResult = fieldResult.get(e.getApiId());
                    // A field missing from an API's data adds null here, which calculate rejects.
                    returns.add(apiWrapResult.getData().get(e.getElement()));
                }
                log.info("匿踪MPC返回参数别名【{}】，API的返回值是【{}】，操作符【{}】，请求参数ID【{}】", m.getAlias(), returns, m.getOperates(), multiHideTraceParam.getQueryValue());
                // If two methods share an alias, the first computed value stays.
                finallyResult.putIfAbsent(m.getAlias(), calculate(returns, m.getOperates()));
            }
        }

        MultiApiResult.Data data = new MultiApiResult.Data();
        data.setResult(finallyResult);

        MultiApiResult.Info info = new MultiApiResult.Info();
        info.setRt(System.currentTimeMillis() - startTime);
        // Built from a HashMap, so the order of this list need not follow the request order of the
        // APIs.
        info.setApiInfo(fieldResult.entrySet().stream().map(e -> {
            MultiApiResult.ApiCostTime apiCostTime = new MultiApiResult.ApiCostTime();
            apiCostTime.setApiId(e.getKey());
            apiCostTime.setSessionId(e.getValue().getSessionId());
            apiCostTime.setCostTime(e.getValue().getCostTime());
            return apiCostTime;
        }).collect(Collectors.toList()));
        data.setInfo(info);

        // The overall code uses "200"/"500", unlike the per-API codes "0", "-1" and "-2".
        String code = success ? "200" : "500";
        String message = success ? "匿踪联盟求和" : "异常,部分接口请求异常。";
        MultiApiResult result = new MultiApiResult();
        result.setCode(code);
        result.setData(data);
        result.setMessage(message);
        return result;
    }

    /**
     * Folds left to right. For ["3","4.5",2] with ["+","+"] the steps are 3+4.5=7.5, then
     * 7.5+2=9.5, returned as BigDecimal. With no operators the single element is returned as it
     * came, without the numeric check.
     */
    private Object calculate(List<Object> returns, List<String> operates){

        if (operates.isEmpty()){
            return returns.get(0);
        }
        // Nulls are rejected before this check, so a null here only means the first value has not
        // been taken yet.
        Object lastValue = null;
        int index = 0;
        for (Object r : returns){
            // A missing value (null) fails like a non-numeric one. Only String values are checked
            // against the digit pattern. Number instances pass straight through, and both are later
            // parsed through BigDecimal.
            if (r == null || r instanceof String && !Pattern.matches("^-?[0-9]+(\\.[0-9]+)?$", (String) r)) {
                throw new IllegalArgumentException("返回值必须是数值类型");
            }

            if (lastValue == null){
                lastValue = r;
                continue;
            }
            lastValue = basicCalculate(lastValue, r, operates.get(index++));
        }
        return lastValue;
    }

    /**
     * Both operands go through String.valueOf into BigDecimal, so a Double 0.1 becomes exactly 0.1
     * rather than its binary expansion. Any operator other than "+" throws FMpcException.
     */
    private Number basicCalculate(Object one, Object two, String operate) {

        BigDecimal first = new BigDecimal(String.valueOf(one));
        BigDecimal second = new BigDecimal(String.valueOf(two));

        switch (operate) {
            case "+" :
                return first.add(second);
            default:
                throw new FMpcException(String.format("当前还不支持%s这种运算", operate));
        }
    }

    /**
     * A fresh record info is built per API call, so threads share no record object. The
     * upload-address check runs first and throws straight out of the task.
     */
    private ApiMultiCostResult hideTraceMpcInvokeHashLite(HideTraceApiInfo apiInfo, String value, String traceIdOrOrderId, String address, Boolean isUpload, List<String> keys, String taskId) {
        if (Objects.equals(isUpload, Boolean.TRUE) && StringUtils.isBlank(address)) {
            throw new IllegalArgumentException("请输入正确的调用记录上传地址！");
        }
        HideTraceRecordInfo hideTraceRecordInfo = new HideTraceRecordInfo<>();
        hideTraceRecordInfo.setIsUpload(isUpload);
        hideTraceRecordInfo.setAddress(address);
        Integer encryptType = apiInfo.getEncryptType();
        if (encryptType == 0) {
            return hideTraceMpcInvokeRsaHashLite(apiInfo.getApiUrl(), value, apiInfo.getHideTracePubKeyRsa(), traceIdOrOrderId, hideTraceRecordInfo, keys, taskId);
        } else if (encryptType == 1) {
            return hideTraceInvokeSafHashLite(apiInfo.getApiUrl(), value, apiInfo.getHideTracePubKeySaf(), traceIdOrOrderId, hideTraceRecordInfo, keys, taskId);
        }
        return null;
    }
    /**
     * Key errors are thrown before the try, so they escape the method and surface as a failed
     * future. Every later failure becomes an abnormal result instead.
     */
    ApiMultiCostResult hideTraceMpcInvokeRsaHashLite(String apiUrl, String segment, String hideTracePubKeyRsa, String sessionId, HideTraceRecordInfo hideTraceRecordInfo, List<String> keys, String taskId) {
        long startTime = System.currentTimeMillis();
        //获取rsa公钥
        if (StringUtils.isEmpty(hideTracePubKeyRsa)) {
            throw new FMpcException("匿踪公钥错误");
        }
        BigInteger e;
        BigInteger n;
        try {
            RsaUtil.RsaResult result = RsaUtil.parsePublicKey(hideTracePubKeyRsa);
            e = result.getE();
            n = result.getN();
        } catch (Exception exception) {
            log.error("匿踪公钥错误", exception);
            throw new FMpcException("匿踪公钥错误");
        }

        try {
            // Placed inside the try, so missing merchant keys, URL or value produce an abnormal
            // result rather than an exception.
            validateUrlAndVal(apiUrl, segment);

            /* ************* RSA 匿踪联盟查询 ***********************/
            BigInteger randomFactor = HideTraceUtil.getRandomBigInterWith128Bits();
            long liteBegin = System.currentTimeMillis();
            JSONObject rsaLiteRes = querySegmentSignRandomRsaLite(segment, DEFAULT_SEGMENT, randomFactor, sessionId, e, n, apiUrl);
            log.debug("QUERY_SEG_SIGN_RANDOM_RSA_LITE，耗时[{}]", System.currentTimeMillis() - liteBegin);

            // The server-issued session id replaces the local one and is used by the second round
            // and by the records.
            sessionId = rsaLiteRes.getString("sessionId");
            // The response is expected at data.signResult.data, data.querySegmentResult.data and
            // data.queryRandomListResult.data.rList. A missing key ends in the generic
            // unknown-error result.
            JSONObject signResult = rsaLiteRes.getJSONObject("data").getJSONObject("signResult");
            JSONObject querySegmentResult = rsaLiteRes.getJSONObject("data").getJSONObject("querySegmentResult");
            JSONObject queryRandomListResult = rsaLiteRes.getJSONObject("data").getJSONObject("queryRandomListResult");
            JSONArray sidArray = querySegmentResult.getJSONArray("data");
            List<String> sids = JSONObject.parseArray(sidArray.toJSONString(), String.class);
            JSONArray randomListArray = queryRandomListResult.getJSONObject("data").getJSONArray("rList");
            List<BigInteger> randomList = JSONObject.parseArray(randomListArray.toJSONString(), BigInteger.class);
            /* ************* RSA 匿踪联 RandomEnd ***********************/

            String originSign = signResult.getString("data");
            // The unmasked signature is compared as a decimal string against each sid.
            BigInteger sa = HideTraceClient.calSa(randomFactor, new BigInteger(originSign), e, n);
            String localSign = String.valueOf(sa);

            // The first matching index selects the entry in randomList here and later the row in
            // the attribute list.
            int match = -1;
            for (int i = 0; i < sids.size(); i++) {
                if (Objects.equals(sids.get(i), localSign)) {
                    match = i;
                    break;
                }
            }
            log.debug("命中下标[{}]", match);
            Long rt = System.currentTimeMillis() - startTime;
            if (match == -1) {
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult().failed("查询未命中").setRequireId(sessionId).setCostTime(rt);
                // A miss is recorded with index -1, isCharge 0 and status 0.
                uploadRecord(hideTraceRecordInfo,null, apiUrl, sessionId,-1, 0, 0, startTime, rt, segment, JSONObject.toJSONString(apiMultiCostResult));
                return apiMultiCostResult;
            }
            // A second independent random value, used in calA and subtracted from every returned
            // number in queryAttr.
            BigInteger or = HideTraceUtil.getRandomBigInterWith128Bits();
            long otend = System.currentTimeMillis();
            BigInteger oa = HideTraceClient.calA(e, n, or, randomList.get(match));
            log.debug("RANDOM_END_BEFORE_KM，耗时[{}]", System.currentTimeMillis() - otend);

            log.info("匿踪MPC请求加密:oa:{}, match:{}, sessionId:{} , keys:{} , taskId:{}",
                    oa, match, sessionId, keys, taskId);
            // Runs outside the inner try, which catches only IOException, so a failure here is
            // reported as the generic unknown error without a record.
            BigInteger tv = queryAttr(oa, or, match, sessionId, apiUrl, keys, taskId);

            try {
                String attr = HideTraceUtil.Bigint2String(tv);
                rt = System.currentTimeMillis() - startTime;
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult().success(attr).setRequireId(sessionId).setCostTime(rt);
                // A hit is recorded with isCharge 1 and status 0. The decode failure below keeps
                // isCharge 1 but sets status -1.
                uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId,match,1, 0,  startTime, rt, segment, JSONObject.toJSONString(apiMultiCostResult));
                return apiMultiCostResult;
            } catch (IOException ex) {
                log.error("解析属性错误", ex);
                rt = System.currentTimeMillis() - startTime;
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult().abnormal("解析属性错误").setRequireId(sessionId).setCostTime(rt);
                uploadRecord(hideTraceRecordInfo, null, apiUrl, sessionId, match,1,-1, startTime, rt, segment, JSONObject.toJSONString(apiMultiCostResult));
                return apiMultiCostResult;
            }

        } catch (FMpcException fe) {
            log.error("fmpc错误", fe);
            // Uses the session id carried by the exception from send when none was obtained yet.
            // No record is uploaded on these paths.
            sessionId = StringUtils.isEmpty(sessionId) ? fe.getSessionId() : sessionId;
            return new ApiMultiCostResult().abnormal(fe.getErrorMsg()).setRequireId(sessionId).setCostTime(System.currentTimeMillis() - startTime);
        } catch (Exception ex) {
            log.error("未知错误", ex);
            return new ApiMultiCostResult().abnormal("未知错误").setRequireId(StringUtils.isEmpty(sessionId) ? "" : sessionId).setCostTime(System.currentTimeMillis() - startTime);
        }
    }
    /**
     * The first try only checks that the key builds a client. Any failure there, including the
     * empty-key case, is rewrapped and thrown out of the method.
     */
    ApiMultiCostResult hideTraceInvokeSafHashLite(String apiUrl, String segment, String hideTracePubKeySaf, String sessionId, HideTraceRecordInfo hideTraceRecordInfo, List<String> keys, String taskId) {
        long startTime = System.currentTimeMillis();
        try {
            //获取saf公钥
            if (StringUtils.isEmpty(hideTracePubKeySaf)) {
                throw new FMpcException("匿踪国密公钥错误");
            }

            // 仅用于校验公钥是否可用
            new SignatureSafClient(hideTracePubKeySaf);
        } catch (Exception ex) {
            throw new FMpcException("匿踪国密公钥错误,消息[" + ex.getMessage() + "]", ex);
        }

        try {
            validateUrlAndVal(apiUrl, segment);
            // This one client instance does addMask, removeMask, calResult and calAttr for the
            // whole exchange.
            SignatureSafClient signatureSafClient = new SignatureSafClient(hideTracePubKeySaf);
            /* ************* SAF 匿踪联盟查询 ***********************/
            long liteBegin = System.currentTimeMillis();
            JSONObject safLiteRes = querySegmentSignRandomSafLite(segment, DEFAULT_SEGMENT, signatureSafClient, sessionId, apiUrl);
            log.debug("QUERY_SEG_SIGN_RANDOM_SAF_LITE，耗时[{}]", System.currentTimeMillis() - liteBegin);
            sessionId = safLiteRes.getString("sessionId");
            JSONObject signResult = safLiteRes.getJSONObject("data").getJSONObject("signSafResult");
            JSONObject querySegmentResult = safLiteRes.getJSONObject("data").getJSONObject("querySegmentResult");
            JSONObject queryRandomListResult = safLiteRes.getJSONObject("data").getJSONObject("queryRandomListSafResult");
            JSONArray sidArray = querySegmentResult.getJSONArray("data");
            List<String> sids = JSONObject.parseArray(sidArray.toJSONString(), String.class);
            JSONArray randomListArray = queryRandomListResult.getJSONObject("data").getJSONArray("rList");
            List<BigInteger> randomList = JSONObject.parseArray(randomListArray.toJSONString(), BigInteger.class);
            /* ************* SAF 匿踪联盟 RandomEnd ***********************/
            String originSign = signResult.getString("data");
            // The signature arrives as a JSON string and is mapped onto StObject before the mask
            // is removed.
            SignatureSafClient.StObject safSignRes = JSONObject.toJavaObject(JSONObject.parseObject(originSign), SignatureSafClient.StObject.class);
            String sa = signatureSafClient.removeMask(safSignRes);
            // The unmasked value's SHA-256 hex is read as base 16 and printed in decimal to match
            // the sid format, so hex "ff" would compare as "255".
            BigInteger sha2 = new BigInteger(HideTraceUtil.sha256(sa), 16);
            String localSign = String.valueOf(sha2);
            int match = -1;
            for (int i = 0; i < sids.size(); i++) {
                if (Objects.equals(sids.get(i), localSign)) {
                    match = i;
                    break;
                }
            }
            log.info("命中下标[{}]", match);
            Long rt = System.currentTimeMillis() - startTime;
            if (match == -1) {
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult().failed("查询未命中").setRequireId(sessionId).setCostTime(rt);
                uploadRecord(hideTraceRecordInfo,null, apiUrl, sessionId,-1,0,  0, startTime, rt, segment, JSONObject.toJSONString(apiMultiCostResult));
                return apiMultiCostResult;
            }
            // This catch covers every exception from the second round, including FMpcException
            // from send, and records status -1 with isCharge 1.
            try {
                String attr = queryAttrSaf(randomList, match, sessionId, signatureSafClient, apiUrl, keys, taskId);
                rt = System.currentTimeMillis() - startTime;
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult().success(attr).setRequireId(sessionId).setCostTime(rt);
                uploadRecord(hideTraceRecordInfo,null, apiUrl, sessionId,match, 1, 0, startTime, rt, segment, JSONObject.toJSONString(apiMultiCostResult));
                return apiMultiCostResult;
            } catch (Exception e) {
                log.error("fmpc错误", e);
                rt = System.currentTimeMillis() - startTime;
                ApiMultiCostResult apiMultiCostResult = new ApiMultiCostResult().abnormal("fmpc错误").setRequireId(sessionId).setCostTime(rt);
                uploadRecord(hideTraceRecordInfo,null, apiUrl, sessionId, match, 1, -1, startTime, rt, segment,JSONObject.toJSONString(apiMultiCostResult));
                return apiMultiCostResult;
            }
        } catch (FMpcException fe) {
            log.error("fmpc错误", fe);
            sessionId = StringUtils.isEmpty(sessionId) ? fe.getSessionId() : sessionId;
            return new ApiMultiCostResult().abnormal(fe.getErrorMsg()).setRequireId(sessionId).setCostTime(System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            log.error("未知错误", e);
            return new ApiMultiCostResult().abnormal("未知错误," + e.getMessage())
                    .setRequireId(StringUtils.isEmpty(sessionId) ? "" : sessionId).setCostTime(System.currentTimeMillis() - startTime);
        }
    }

    /**
     * The length check guarantees that substring(0, DEFAULT_SEGMENT) in the request builders
     * cannot go out of range.
     */
    private void validateUrlAndVal(String apiUrl, String value) {
        if (StringUtils.isEmpty(FMpcRequestConfig.priKey) || StringUtils.isEmpty(FMpcRequestConfig.pubKey)) {
            throw new FMpcException("缺少必要配置参数");
        }

        if (Strings.isNullOrEmpty(apiUrl)) {
            throw new FMpcException("查询url不能为空");
        }
        if (Strings.isNullOrEmpty(value)) {
            throw new FMpcException("查询属性不能为空");
        }
        if (value.length() < DEFAULT_SEGMENT) {
            throw new FMpcException("查询属性必须大于10位");
        }
    }
    /**
     * Only the first 10 characters go out as the segment, while the blinded value ca is computed
     * from the full segment argument. The random-list sub-request carries no data.
     */
    private JSONObject querySegmentSignRandomRsaLite(String segment, int defaultSegment, BigInteger randomFactor, String session, BigInteger e, BigInteger n, String apiUrl) {
        session = StringUtils.isEmpty(session) ? "" : session;
        // querySegment
        JSONObject segData = new JSONObject();
        segData.put("path", SEGMENT_PATH);
        segData.put("sessionId", session);
        segData.put("data", segment.substring(0, defaultSegment));

        // ca
        BigInteger ca = HideTraceClient.calCa(randomFactor, e, n, segment);
        JSONObject signData = new JSONObject();
        signData.put("path", SIGN_PATH);
        signData.put("sessionId", session);
        signData.put("data", ca);

        // random_list
        JSONObject otData = new JSONObject();
        otData.put("path", QUERY_OT_PATH);
        otData.put("sessionId", session);

        JSONObject liteJo = new JSONObject();
        liteJo.put(SEGMENT_PATH, segData);
        liteJo.put(SIGN_PATH, signData);
        liteJo.put(QUERY_OT_PATH, otData);
        return send(QUERY_SEG_SIGN_RANDOM_RSA_LITE, liteJo, session, apiUrl);
    }

    /**
     * String.valueOf turns a JSONObject or JSON string into text, so the nested payload travels as
     * a string in "data". Only a present code other than 200 is treated as an error; a response
     * without a code is returned as is.
     */
    private JSONObject send(String path, Object value, String sessionId, String apiUrl) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("data", String.valueOf(value));
            String body = JSONObject.toJSONString(jsonObject);
            log.debug("reqBody[{}]", body);
            ApiCommunicateResult resp = HttpUtil.postJson(apiUrl, body);
            log.debug("responsebody[{}]", resp);
            JSONObject respData = JSONObject.parseObject(resp.getData().toString());
            log.debug("resBody[{}]", respData);
            // The session id from the response is stored so that the exception below carries it
            // back to the caller.
            sessionId = respData.getString("sessionId");
            if (respData.containsKey("code") && respData.getInteger("code") != 200) {
                throw new FMpcException(respData.getString("data"), sessionId, new Throwable(respData.getString("data")));
            } else {
                return respData;
            }

        } catch (IOException e) {
            log.error("io异常", e);
            // IO failures are rethrown as FMpcException naming the path, and callers turn them
            // into abnormal results.
            throw new FMpcException("匿踪查询链接异常:" + path, sessionId, e);
        }
    }

    /**
     * Callers in this class always pass a null nid. The request field receives the full query
     * value.
     */
    private void uploadRecord(HideTraceRecordInfo hideTraceRecordInfo, String nid, String apiUrl, String sessionId, Integer htIndex, Integer isCharge, Integer status, Long startTime, Long rt, String request, String response) {
        HideTraceApiInvokeDetail hideTraceApiInvokeDetail = HideTraceApiInvokeDetail.builder()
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
        // Attaches the detail, then hands the record to the upload service, which sends it only when isUpload is true.
        hideTraceRecordInfo.setRecord(hideTraceApiInvokeDetail);
        hideTraceRecordService.uploadRecord(hideTraceRecordInfo);
    }

    /*
    从url的appId参数中获取hideTraceApiId
     */
    private String obtainApiIdFromApiUrl(String apiUrl) {
        // For a query part "appId=abc&x=1" the result is "abc". Without a following "&", the rest
        // of the URL is taken.
        int startIndex = apiUrl.indexOf("appId=");
        int endIndex = apiUrl.indexOf("&", startIndex + 6);
        if (endIndex == -1) {
            return apiUrl.substring(startIndex + 6);
        }
        return apiUrl.substring(startIndex + 6, endIndex);

    }
    /**
     * The masked value is the Saf client's mask over the SHA-256 of the full segment, sent as its
     * JSON text.
     */
    private JSONObject querySegmentSignRandomSafLite(String segment, int defaultSegment, SignatureSafClient signatureSafClient, String sessionId, String apiUrl) {

        sessionId = StringUtils.isEmpty(sessionId) ? "" : sessionId;
        // querySegment
        JSONObject segData = new JSONObject();
        segData.put("path", SEGMENT_PATH);
        segData.put("sessionId", sessionId);
        segData.put("data", segment.substring(0, defaultSegment));

        // ca
        String segmentSha = HideTraceUtil.sha256(segment);
        SignatureSafClient.StObject ca = signatureSafClient.addMask(segmentSha);
        String caJoStr = JSONObject.toJSONString(ca);
        JSONObject signSafData = new JSONObject();
        signSafData.put("path", SIGN_SAF_PATH);
        signSafData.put("sessionId", sessionId);
        signSafData.put("data", caJoStr);

        // random_list
        JSONObject otSafData = new JSONObject();
        otSafData.put("path", QUERY_OT_SAF_PATH);
        otSafData.put("sessionId", sessionId);

        JSONObject liteJo = new JSONObject();
        liteJo.put(SEGMENT_PATH, segData);
        liteJo.put(SIGN_SAF_PATH, signSafData);
        liteJo.put(QUERY_OT_SAF_PATH, otSafData);
        return send(QUERY_SEG_SIGN_RANDOM_SAF_LITE, liteJo, sessionId, apiUrl);
    }
    /**
     * mpc 后查询 k 和 m：取命中下标对应的列表，每项减去随机数 or 后左补零到70位，拼接为属性值
     */
    private BigInteger queryAttr(BigInteger oa, BigInteger or, int match, String sessionId, String apiUrl, List<String> keys, String taskId) {
        long start = System.currentTimeMillis();
        HideTraceApiMpcInputRsaParam requestParam = new HideTraceApiMpcInputRsaParam();
        requestParam.setSa(oa.toString());
        requestParam.setTaskId(taskId);
        requestParam.setKeys(keys);
        String requestParamStr = JSONObject.toJSONString(requestParam);
        // The server replies with one list of numbers per candidate index, and only the row at
        // match is decoded. For differences "12" and "345" the text is 68 zeros plus "12", then 67
        // zeros plus "345", and BigInteger drops the leading zeros.
        JSONObject jsonData = send(QUERY_KM_LIST_FMPC, requestParamStr, sessionId, apiUrl);
        JSONArray bigIntegerArray = jsonData.getJSONArray("data");
        List<BigInteger> bigIntegers = bigIntegerArray.getJSONArray(match).toJavaList(BigInteger.class);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bigIntegers.size(); i++) {
            BigInteger b = bigIntegers.get(i);
            String bStr = b.subtract(or).toString();
            // A difference longer than 70 digits is appended unpadded. An empty row makes the
            // final BigInteger constructor throw NumberFormatException.
            if(bStr.length() < 70){
                int tmpLength = bStr.length();
                for(int j = 0; j < 70 - tmpLength; j++){
                    bStr = "0" + bStr;
                }
            }
            sb.append(bStr);
        }
        log.debug("QUERY_KM_LIST,耗时：{}ms", (System.currentTimeMillis() - start));
        return new BigInteger(sb.toString());
    }

    private String queryAttrSaf(List<BigInteger> rList, int match, String sessionId, SignatureSafClient signatureSafClient, String apiUrl, List<String> keys, String taskId) throws Exception {
        // A is sent to the server and S stays local. Both come from the same random list and match
        // index.
        SignatureSafClient.SaObject saObject = signatureSafClient.calResult(rList, match);
        HideTraceApiMpcInputSafParam param = new HideTraceApiMpcInputSafParam();
        param.setA(saObject.getA());
        param.setKeys(keys);
        param.setTaskId(taskId);
        String paramJsonStr = JSONObject.toJSONString(param);
        JSONObject jsonData = send(QUERY_KM_SAF_LIST_PATH_FMPC, paramJsonStr, sessionId, apiUrl);
        JSONArray bigIntegerArray = jsonData.getJSONArray("data");
        // Unlike the RSA path, every row is passed to calAttr, which receives match to pick its
        // own entry.
        List<String> attrs = JSONArray.parseArray(bigIntegerArray.toJSONString(), String.class);
        return signatureSafClient.calAttr(attrs, saObject.getS(), match);
    }

}
