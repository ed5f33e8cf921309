/*
 * Builds a per-session trail of hide-trace query steps in an expiring in-memory cache and posts it
 * as JSON to a configured HTTP endpoint on a background pool. Callers describe the session with
 * initHtDataFlow and report each remote call through addStep, which expands a call path into step
 * templates built from HtStepEnum. initHtIndex and htFinish add the hit index and the outcome.
 * Every write re-puts the record, restarting its 60-second expiry, so sendDataFlow has to follow
 * the last write within that window. sendDataFlow removes the record, merges the segment and sign
 * steps, and posts the result.
 */
package org.brivobex.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.brivobex.common.config.FMpcRequestConfig;
import org.brivobex.common.exception.FMpcException;
import org.brivobex.entity.HtClientInvokeInfo;
import org.brivobex.enums.HtStepEnum;
import org.brivobex.service.IDataFlowSenderService;

public class DataFlowSenderServiceImpl implements IDataFlowSenderService {

    private static final Logger log = LoggerFactory.getLogger(DataFlowSenderServiceImpl.class);

    /**
     * Maps a session id to the record being built. All the recording methods write here, and
     * sendDataFlow reads and removes the record once.
     */
    private Cache<String, HtClientInvokeInfo> htCache;
    private OkHttpClient client;
    private String dataFlowHttpConsumeUrl;
    private Boolean dataFlowEnable;
    /**
     * Holds one template step per HtStepEnum name. The instances are never handed out directly;
     * getStepTemplate only returns clones.
     */
    private Map<String, HtClientInvokeInfo.HtStep> htStepImmutableMap;
    private ExecutorService sendDataThreadPool;

    /**
     * The URL and the enable flag are read once here from FMpcRequestConfig static fields, so
     * later changes to those fields are not seen by this instance.
     */
    public DataFlowSenderServiceImpl() {
        initOkHttpClient();
        initLruCache();
        initHtStepImmutableMap();
        initSendDataThreadPool();
        this.dataFlowHttpConsumeUrl = FMpcRequestConfig.dataFlowUrl;
        this.dataFlowEnable = FMpcRequestConfig.dataFlowEnable;
    }

    private void initSendDataThreadPool() {
        //创建拒绝异常，主线程异常
        ThreadFactory guavaThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("dataFlowSend-pool-%d").build();
        // The core size is dataFlowThreadNum and the maximum is twice that. A SynchronousQueue
        // holds no tasks, so once every thread up to the maximum is busy, submit throws
        // RejectedExecutionException in the caller under the default abort policy. Example: with
        // dataFlowThreadNum 4, up to 8 sends run at once and a ninth is rejected. Threads above
        // the core size end after 60 idle seconds.
        this.sendDataThreadPool = new ThreadPoolExecutor(FMpcRequestConfig.dataFlowThreadNum,
                FMpcRequestConfig.dataFlowThreadNum*2,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                guavaThreadFactory);

    }

    /**
     * Does the same setup as the no-argument constructor, then replaces the configured endpoint.
     * The enable flag still comes from FMpcRequestConfig.
     */
    public DataFlowSenderServiceImpl(String dataFlowHttpConsumeUrl) {
        this();
        this.dataFlowHttpConsumeUrl = dataFlowHttpConsumeUrl;
    }

    private void initHtStepImmutableMap() {
        // ImmutableMap.Builder.build throws IllegalArgumentException if two constants share a step
        // name.
        ImmutableMap.Builder<String, HtClientInvokeInfo.HtStep> builder = new ImmutableMap.Builder<>();
        Stream.of(HtStepEnum.values())
                .forEach(h -> {
                    HtClientInvokeInfo.HtStep hs = new HtClientInvokeInfo.HtStep();
                    hs.setStepName(h.getStepName());
                    hs.setContent(h.getContent());
                    builder.put(hs.getStepName(), hs);
                });
        this.htStepImmutableMap = builder.build();
    }


    private void initLruCache() {
        // A record expires 60 seconds after its last put. Size-based eviction keeps roughly 1000
        // sessions at most. An expired or evicted session is simply never sent.
        this.htCache = CacheBuilder.newBuilder()
                .concurrencyLevel(8)
                .expireAfterWrite(60, TimeUnit.SECONDS)
                .initialCapacity(100)
                .maximumSize(1000)
                .build();
    }

    private void initOkHttpClient() {
        final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
        // Uses 5-second connect and read timeouts and keeps up to 20 idle connections for 20
        // minutes.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(20, 20, TimeUnit.MINUTES))
                .readTimeout(5, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                        // Keeps only the cookies from the latest response for each host, replacing
                        // any earlier ones.
                        cookieStore.put(httpUrl.host(), cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        List<Cookie> cookies = cookieStore.get(httpUrl.host());
                        // A host with no stored cookies gets an empty list rather than null.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }

                })
                .build();
    }

    @Override
    public void sendDataFlow(String sessionId) {
        // When disabled, nothing is submitted and the cached record stays until it expires.
        if (dataFlowEnable) {
            // submit sits outside the try, so a rejected submission reaches the caller. Every
            // failure inside the task is only logged.
            sendDataThreadPool
                    .submit(() -> {
                        try {
                            // Reading and then invalidating removes the record before it is sent,
                            // so a later step for the same session id starts a new record. A
                            // record that was never created, has expired or was evicted sends
                            // nothing.
                            HtClientInvokeInfo htClientInvokeInfo = this.htCache.getIfPresent(sessionId);
                            this.htCache.invalidate(sessionId);
                            if (htClientInvokeInfo != null) {
                                // The merge must run before serialization so that the posted steps
                                // carry the combined entries.
                                handleHtClientInvokeInfo(htClientInvokeInfo);
                                String content = JSONObject.toJSONString(htClientInvokeInfo);
                                MediaType mediaType = MediaType.parse("application/json");
                                RequestBody body = RequestBody.create(mediaType, content);
                                Request request = new Request.Builder()
                                        .url(this.dataFlowHttpConsumeUrl)
                                        .post(body)
                                        .addHeader("Content-Type", "application/json")
                                        .build();
                                // This call runs synchronously on the pool thread and is bounded
                                // by the client's 5-second timeouts. A non-2xx response is logged
                                // and not retried.
                                Response response = this.client.newCall(request).execute();
                                if (!response.isSuccessful()) {
                                    log.error("数据接受错误");
                                } else {
                                    log.debug("数据发送成功,sessionId[{}]", htClientInvokeInfo.getSessionId());
                                }
                                response.close();
                            }
                        } catch (Exception e) {
                            log.error("数据发送错误，sessionId，错误消息[{}]", e.getMessage(), e);
                        }

                    });
        }
    }

    // 将分片与签名的请求/返回步骤合并为一条记录
    private void handleHtClientInvokeInfo(HtClientInvokeInfo htClientInvokeInfo) throws CloneNotSupportedException {
        List<HtClientInvokeInfo.HtStep> htStepList = htClientInvokeInfo.getSteps();
        // Example with querySegment then sign recorded: [BEGIN, RANDOM_SID_BEGIN, SEG_REQ,
        // SEG_RES, SIGN_BEGIN, SIGN_REQ, SIGN_RES] becomes [BEGIN, RANDOM_SID_BEGIN, SEG_SIGN_REQ,
        // SIGN_BEGIN, SEG_SIGN_RES].
        HtClientInvokeInfo.HtStep querySegReq = getHtStepByStepName(htStepList, HtStepEnum.QUERY_SEGMENT_REQ.getStepName());
        HtClientInvokeInfo.HtStep querySignReq = getHtStepByStepName(htStepList, HtStepEnum.SID_SIGN_REQ.getStepName());
        // Either half may be missing; the missing half is written as an empty string in the merged
        // JSON. The request time comes from the segment request when present, otherwise from the
        // sign request.
        if (querySegReq != null || querySignReq != null) {
            HtClientInvokeInfo.HtStep querySegSignReq = getStepTemplate(HtStepEnum.QUERY_SEG_SIGN_REQ.getStepName());
            JSONObject tmp = new JSONObject();
            tmp.put("segReq", querySegReq == null ? "" : querySegReq.getContent());
            tmp.put("signReq", querySignReq == null ? "" : querySignReq.getContent());
            // The template's single %s receives the whole JSON object, giving
            // req[{"segReq":...,"signReq":...}].
            querySegSignReq.setContent(String.format(querySegSignReq.getContent(), tmp.toJSONString()));
            querySegSignReq.setTime(querySegReq == null ? querySignReq.getTime() : querySegReq.getTime());
            // The merged step already holds the copied content and time, so the originals can be
            // dropped. A null half matches nothing to remove.
            htStepList.remove(querySegReq);
            htStepList.remove(querySignReq);
            // findIndex gives the position just after RANDOM_SID_BEGIN, so the merged request
            // follows that marker. If the marker is absent, the step is appended at the end.
            int index = findIndex(htStepList, HtStepEnum.RANDOM_SID_BEGIN.getStepName());
            htStepList.add(index, querySegSignReq);
        }

        HtClientInvokeInfo.HtStep querySegRes = getHtStepByStepName(htStepList, HtStepEnum.QUERY_SEGMENT_RES.getStepName());
        HtClientInvokeInfo.HtStep querySignRes = getHtStepByStepName(htStepList, HtStepEnum.SID_SIGN_RES.getStepName());

        if (querySegRes != null || querySignRes != null) {
            HtClientInvokeInfo.HtStep querySegSignRes = getStepTemplate(HtStepEnum.QUERY_SEG_SIGN_RES.getStepName());
            JSONObject tmp = new JSONObject();
            tmp.put("segRes", querySegRes == null ? "" : querySegRes.getContent());
            tmp.put("signRes", querySignRes == null ? "" : querySignRes.getContent());
            querySegSignRes.setContent(String.format(querySegSignRes.getContent(), tmp.toJSONString()));
            // Unlike the request merge, the time prefers the sign response and falls back to the
            // segment response.
            querySegSignRes.setTime(querySignRes == null ? querySegRes.getTime() : querySignRes.getTime());
            htStepList.remove(querySegRes);
            htStepList.remove(querySignRes);
            // The merged response goes just after SIGN_BEGIN, or is appended when that marker is
            // absent.
            int index = findIndex(htStepList, HtStepEnum.SIGN_BEGIN.getStepName());
            htStepList.add(index, querySegSignRes);
        }
    }

    /**
     * Returns one past the position of the first step with the given name, which is the insertion
     * point right after it. If nothing matches, the loop runs to the end and returns the list
     * size. Example: for [BEGIN, RANDOM_SID_BEGIN, X], RANDOM_SID_BEGIN gives 2, an absent name
     * gives 3, and an empty list gives 0.
     */
    private int findIndex(List<HtClientInvokeInfo.HtStep> htStepList, String stepName) {
        int res = 0;
        for (HtClientInvokeInfo.HtStep htStep : htStepList) {
            res++;
            if (Objects.equals(stepName, htStep.getStepName())) {
                break;
            }
        }
        return res;
    }

    /**
     * Returns a step carrying the given name, or null when none is recorded.
     */
    private HtClientInvokeInfo.HtStep getHtStepByStepName(List<HtClientInvokeInfo.HtStep> htStepList, String stepName) {
        return htStepList
                .stream()
                .filter(h -> h.getStepName().equals(stepName))
                .findAny()
                .orElse(null);
    }

    @Override
    public void initHtDataFlow(String sessionId, String apiUrl, Date startTime, String encryptType, String segment) throws ExecutionException {
        // Fetches or creates the record, so this can run before or after steps are added.
        HtClientInvokeInfo htClientInvokeInfo = getHtClientInvokeInfo(sessionId);
        // apiUrl must contain ?aid= or ?appId=. The part before the separator becomes apiUrl and
        // everything after it becomes aid, so base?aid=A1&x=2 gives base and A1&x=2. With neither
        // separator the split has one element and get(1) throws IndexOutOfBoundsException.
        List<String> urlInfo = apiUrl.contains("?aid") ? Splitter.on("?aid=").splitToList(apiUrl) : Splitter.on("?appId=").splitToList(apiUrl);
        htClientInvokeInfo.setAid(urlInfo.get(1));
        htClientInvokeInfo.setApiUrl(urlInfo.get(0));
        htClientInvokeInfo.setEncryptType(encryptType);
        htClientInvokeInfo.setStartTime(startTime);
        htClientInvokeInfo.setSegment(segment);
        // The re-put restarts the 60-second expiry.
        putHtClientInvokeInfo(sessionId, htClientInvokeInfo);
    }

    @Override
    public void addStep(String path, String sessionId, String requestStr, Date requestTime, String responseStr, Date responseTime) throws ExecutionException, CloneNotSupportedException {
        // Without a session id there is no cache key, so the call records nothing.
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }
        // path selects which steps are recorded. A null path throws NullPointerException, because
        // a switch on a String dereferences it.
        switch (path) {
            case "querySegment":
                // A segment query opens the trail with the BEGIN and RANDOM_SID_BEGIN markers,
                // both stamped with the request time. handleHtClientInvokeInfo later uses
                // RANDOM_SID_BEGIN to place the merged request.
                HtClientInvokeInfo.HtStep begin = getStepTemplate(HtStepEnum.BEGIN.getStepName());
                begin.setTime(requestTime);
                addIntoStepList(begin, sessionId);

                HtClientInvokeInfo.HtStep randomSidBegin = getStepTemplate(HtStepEnum.RANDOM_SID_BEGIN.getStepName());
                randomSidBegin.setTime(requestTime);
                addIntoStepList(randomSidBegin, sessionId);

                HtClientInvokeInfo.HtStep querySegmentReq = getStepTemplate(HtStepEnum.QUERY_SEGMENT_REQ.getStepName());
                querySegmentReq.setTime(requestTime);
                // requestStr is a format argument, not the format, so any % inside it is copied
                // literally.
                querySegmentReq.setContent(String.format(querySegmentReq.getContent(), requestStr));
                addIntoStepList(querySegmentReq, sessionId);

                HtClientInvokeInfo.HtStep querySegmentRes = getStepTemplate(HtStepEnum.QUERY_SEGMENT_RES.getStepName());
                querySegmentRes.setTime(responseTime);
                querySegmentRes.setContent(String.format(querySegmentRes.getContent(), responseStr));
                addIntoStepList(querySegmentRes, sessionId);
                break;
            case "sign":
            case "signSaf":
                // SIGN_BEGIN is the anchor after which the merged response is placed at send time.
                HtClientInvokeInfo.HtStep signBegin = getStepTemplate(HtStepEnum.SIGN_BEGIN.getStepName());
                signBegin.setTime(requestTime);
                addIntoStepList(signBegin, sessionId);

                HtClientInvokeInfo.HtStep sidSignReq = getStepTemplate(HtStepEnum.SID_SIGN_REQ.getStepName());
                sidSignReq.setTime(requestTime);
                sidSignReq.setContent(String.format(sidSignReq.getContent(), requestStr));
                addIntoStepList(sidSignReq, sessionId);

                HtClientInvokeInfo.HtStep sidSignRes = getStepTemplate(HtStepEnum.SID_SIGN_RES.getStepName());
                sidSignRes.setTime(responseTime);
                sidSignRes.setContent(String.format(sidSignRes.getContent(), responseStr));
                addIntoStepList(sidSignRes, sessionId);
                break;
            case "hit":
                // requestStr carries the hit position shown in HIT_SUCCESS. responseStr and
                // responseTime are not used here.
                HtClientInvokeInfo.HtStep hitSuccess = getStepTemplate(HtStepEnum.HIT_SUCCESS.getStepName());
                hitSuccess.setContent(String.format(hitSuccess.getContent(), requestStr));
                hitSuccess.setTime(requestTime);
                addIntoStepList(hitSuccess, sessionId);
                break;
            case "miss":
                HtClientInvokeInfo.HtStep hitFail = getStepTemplate(HtStepEnum.HIT_FAIL.getStepName());
                // A miss records only the marker and the request time.
                hitFail.setTime(requestTime);
                addIntoStepList(hitFail, sessionId);
                break;
            case "queryRandomList":
            case "queryRandomListSaf":
                HtClientInvokeInfo.HtStep otBegin = getStepTemplate(HtStepEnum.OT_BEGIN.getStepName());
                otBegin.setTime(requestTime);
                addIntoStepList(otBegin, sessionId);

                HtClientInvokeInfo.HtStep queryRandomListReq = getStepTemplate(HtStepEnum.QUERY_RANDOM_LIST_REQ.getStepName());
                queryRandomListReq.setContent(String.format(queryRandomListReq.getContent(), requestStr));
                queryRandomListReq.setTime(requestTime);
                addIntoStepList(queryRandomListReq, sessionId);

                HtClientInvokeInfo.HtStep queryRandomListRes = getStepTemplate(HtStepEnum.QUERY_RANDOM_LIST_RES.getStepName());
                queryRandomListRes.setContent(String.format(queryRandomListRes.getContent(), responseStr));
                queryRandomListRes.setTime(responseTime);
                addIntoStepList(queryRandomListRes, sessionId);
                break;
            case "queryKMList":
            case "queryKMListSaf":
                HtClientInvokeInfo.HtStep queryKmListReq = getStepTemplate(HtStepEnum.QUERY_KM_LIST_REQ.getStepName());
                queryKmListReq.setContent(String.format(queryKmListReq.getContent(), requestStr));
                queryKmListReq.setTime(requestTime);
                addIntoStepList(queryKmListReq, sessionId);

                // OT_RESULT is a marker stamped with the response time and placed between the KM
                // list request and response.
                HtClientInvokeInfo.HtStep otResult = getStepTemplate(HtStepEnum.OT_RESULT.getStepName());
                otResult.setTime(responseTime);
                addIntoStepList(otResult, sessionId);

                HtClientInvokeInfo.HtStep queryKmListRes = getStepTemplate(HtStepEnum.QUERY_KM_LIST_RES.getStepName());
                queryKmListRes.setContent(String.format(queryKmListRes.getContent(), responseStr));
                queryKmListRes.setTime(responseTime);
                addIntoStepList(queryKmListRes, sessionId);
                break;
            // These Lite paths are recognized but add no steps, whereas unknown paths are only
            // logged.
            case "querySegmentSignRandomRsaLite":
            case "querySegmentSignRandomSafLite":
                break;
            default:
                log.info("-----未找到相应的日志记录------");
        }
    }

    @Override
    public void initHtIndex(String sessionId, int match) throws ExecutionException {
        // Creates the record if absent, stores the hit index and re-puts it to refresh the expiry.
        HtClientInvokeInfo htClientInvokeInfo = getHtClientInvokeInfo(sessionId);
        htClientInvokeInfo.setHitIndex(match);
        putHtClientInvokeInfo(sessionId, htClientInvokeInfo);
    }

    @Override
    public void htFinish(String sessionId, Date date, Boolean success) throws ExecutionException {
        // Records the end time and outcome only. Nothing is sent until sendDataFlow is called, and
        // that must happen within 60 seconds.
        HtClientInvokeInfo htClientInvokeInfo = getHtClientInvokeInfo(sessionId);
        htClientInvokeInfo.setEndTime(date);
        htClientInvokeInfo.setIsSuccess(success);
        putHtClientInvokeInfo(sessionId, htClientInvokeInfo);
    }

    /**
     * Every step addition goes through here: fetch or create the record, append the step, then
     * re-put to restart the expiry.
     */
    private void addIntoStepList(HtClientInvokeInfo.HtStep step, String sessionId) throws ExecutionException {
        HtClientInvokeInfo htClientInvokeInfo = getHtClientInvokeInfo(sessionId);
        htClientInvokeInfo.getSteps().add(step);
        putHtClientInvokeInfo(sessionId, htClientInvokeInfo);
    }

    private void putHtClientInvokeInfo(String sessionId, HtClientInvokeInfo htClientInvokeInfo) {
        log.debug("放入缓存key[{}],obj[{}]", sessionId, htClientInvokeInfo);
        this.htCache.put(sessionId, htClientInvokeInfo);
    }

    private HtClientInvokeInfo getHtClientInvokeInfo(String sessionId) throws ExecutionException {
        // The loader creates an empty HtClientInvokeInfo for an unknown session, so callers never
        // get null. Cache.get wraps a loader failure in ExecutionException, which is why the
        // callers declare it.
        HtClientInvokeInfo res = this.htCache.get(sessionId, () -> new HtClientInvokeInfo(sessionId));
        log.debug("获取缓存key[{}],obj[{}]", sessionId, res);
        return res;
    }

    private HtClientInvokeInfo.HtStep getStepTemplate(String stepName) throws CloneNotSupportedException {
        HtClientInvokeInfo.HtStep temp = this.htStepImmutableMap.get(stepName);
        // An unknown step name throws FMpcException instead of returning null.
        if (temp == null) {
            throw new FMpcException("步骤获取异常[" + stepName + "],获取null");
        }
        // Callers set content and time on the returned step, while the map's instance is shared by
        // every session, so a clone is returned.
        return temp.clone();
    }
}
