/*
 * Runs a client-side private lookup of a value against a remote service over JSON POSTs, in two
 * schemes: one built on a configured public key (tagged "rsa") and one built on SignatureSafClient
 * (tagged "saf"). The full flow sends the first ten characters of the value to get a list of
 * candidate ids and a session id. It then has the service sign a masked form of the whole value,
 * derives a local id and finds its index in the list; on a hit it fetches a random list and an
 * attribute list for that index and decodes the attribute. Lite variants fold the first three
 * requests into one bundled request. Every request goes through send, which posts to the calling
 * thread's apiUrl, records each exchange as a data-flow step and turns error codes into
 * FMpcException. Entry points return a failed ApiResult for request and decode failures, but key
 * setup runs before the try and can throw; the full variants also report the run in a finally
 * block.
 */
package org.brivobex.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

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
import org.brivobex.entity.ApiResult;
import org.brivobex.entity.ApiSesssionReturn;
import org.brivobex.service.HideTraceApiService;
import org.brivobex.service.IDataFlowSenderService;

/**
 * 隐匿查询接口实现类
 */
public class HideTraceApiServiceImpl implements HideTraceApiService {

    private static final Logger log = LoggerFactory.getLogger(HideTraceApiServiceImpl.class);
    
    private static final String SUCCESS = "Success";
    private static final String FAIL = "Fail";
    // ------------------------------- path ------------------------------
    public static final String SEGMENT_PATH = "querySegment";
    /**
     * Path names go in the path field of each request body; the two Lite names address a bundled
     * request whose data holds one complete sub-request per step.
     */
    public static final String SIGN_PATH = "sign";
    public static final String SIGN_SAF_PATH = "signSaf";
    public static final String QUERY_OT_PATH = "queryRandomList";
    public static final String QUERY_OT_SAF_PATH = "queryRandomListSaf";
    public static final String QUERY_KM_LIST_PATH = "queryKMList";
    public static final String QUERY_KM_SAF_LIST_PATH = "queryKMListSaf";
    public static final String QUERY_SEG_SIGN_RANDOM_RSA_LITE = "querySegmentSignRandomRsaLite";
    public static final String QUERY_SEG_SIGN_RANDOM_SAF_LITE = "querySegmentSignRandomSafLite";

    /**
     * Step names passed to addStep when the local id is or isn't found in the candidate list.
     */
    public static final String HIT = "hit";
    public static final String MISS = "miss";

    // ------------------------------- fmpc config ------------------------------
    private static final int DEFAULT_SEGMENT = 10;
    /**
     * Scheme tags given to initHtDataFlow so the recorded run shows which flow produced it.
     */
    private static final String RSA = "rsa";
    private static final String SAF = "saf";

    /**
     * Set once the key is parsed; volatile so the unlocked first check in initRsaConfig sees the
     * write made inside the lock.
     */
    private volatile boolean rsaConfig = false;
    private boolean safConfig = false;
    // Each calling thread's own target, so threads sharing the service don't redirect each other
    private final ThreadLocal<String> apiUrl = new ThreadLocal<>();
    /**
     * Values parsed from FMpcRequestConfig.hideTracePubKey by initRsaConfig; every RSA-side
     * computation reads them, so that method must run before any such request.
     */
    private BigInteger e;
    private BigInteger n;
    /**
     * Shared by every thread using this instance; steps are filed under the session id passed with
     * each call.
     */
    private IDataFlowSenderService dataFlowSenderService = new DataFlowSenderServiceImpl();

    /**
     * Double-checked lazy parse: the outer test skips the lock once parsed, the inner one stops a
     * thread that waited on the lock from parsing again. An empty key or any parse failure throws
     * FMpcException and leaves rsaConfig false, so the next call tries again.
     */
    private void initRsaConfig() {
        if(!rsaConfig){
            synchronized (this){
                if(!rsaConfig){
                    if(StringUtils.isEmpty(FMpcRequestConfig.hideTracePubKey)){
                        throw new FMpcException("隐匿公钥错误");
                    }
                    try {
                        final RsaUtil.RsaResult result = RsaUtil.parsePublicKey(FMpcRequestConfig.hideTracePubKey);
                        this.e = result.getE();
                        this.n = result.getN();
                        rsaConfig = true;
                    } catch (Exception ex) {
                        log.error("隐匿公钥错误",ex);
                        throw new FMpcException("隐匿公钥错误");
                    }
                }
            }
        }
    }

    /**
     * Checks that the SAF key is set and that a SignatureSafClient can be built from it; any
     * failure, the empty-key case included, is rethrown as one FMpcException carrying the cause's
     * message. The client built here is not kept; each SAF call builds its own.
     */
    private void initSafConfig() {
        if(!safConfig){
            synchronized (this){
                try{
                    if(!safConfig){
                        if(StringUtils.isEmpty(FMpcRequestConfig.hideTracePubKeySaf)){
                            throw new FMpcException("隐匿国密公钥错误");
                        }
                        new SignatureSafClient(FMpcRequestConfig.hideTracePubKeySaf);
                    }
                }catch (Exception e){
                    throw new FMpcException("隐匿国密公钥错误,消息["+e.getMessage()+"]",e);
                }
            }
        }
    }

    /**
     * Full RSA flow. sessionId may be null or empty; the id the service returns replaces it after
     * the segment query, and that id is what the finally block reports and what the result
     * carries.
     */
    @Override
    public ApiResult hideTraceInvokeHash(String apiUrl,String  value,String sessionId){
        final Date begin = new Date();
        initRsaConfig();
        // Holds the caught exception so htFinish can be told whether the run failed; a miss or a
        // decode failure returns without setting it, so those runs are reported as finished
        // without error.
        Exception e = null;
        try{
            validateUrlAndVal(apiUrl,value);
            // Must precede querySegment, because send reads the target from this thread-local.
            this.apiUrl.set(apiUrl);
            // ----------------- query segment ------------------------------
            ApiSesssionReturn apiSesssionReturn = querySegment(value,DEFAULT_SEGMENT,sessionId);
            sessionId = apiSesssionReturn.getSessionId();
            // ----------------- query sign sid ------------------------------
            final BigInteger r = HideTraceUtil.getRandomBigInterWith128Bits();
            final String sa = querySid(r,value,sessionId);
            //  ---------------- query sid index ------------------------------
            int match = HideTraceClient.match(apiSesssionReturn.getSidList(), sa);
            log.debug("命中下标[{}]",match);
            dataFlowSenderService.initHtIndex(sessionId,match);
            if(match==-1){
                // 未找到
                dataFlowSenderService.addStep(MISS,sessionId,null,new Date(),null,null);
                return new ApiResult()
                        .failed("查询未命中")
                        .setRequireId(sessionId);
            }
            // Stored one-based, so a hit at index 0 is recorded as "1".
            dataFlowSenderService.addStep(HIT,sessionId,(match+1)+"",new Date(),null,null);
            // ----------------- query ot ------------------------------
            final List<BigInteger> rList = queryOT(sessionId);
            // ----------------- query key ------------------------------
            final BigInteger or = HideTraceUtil.getRandomBigInterWith128Bits();
            final long otend = System.currentTimeMillis();
            // Only the random value at the hit index is used; a list shorter than match+1 makes
            // get throw, which the generic catch returns as 未知错误. The second random factor or is
            // kept so queryAttr can subtract it from each returned value.
            final BigInteger oa = HideTraceClient.calA(this.e, n, or, rList.get(match));
            log.debug("RANDOM_END_BEFORE_KM，耗时[{}]",System.currentTimeMillis() - otend);
            final BigInteger tv = queryAttr(oa,or,match,sessionId);
            String attr = null ;
            try {
                // An IOException from decoding is answered here with a failed result that keeps
                // the session id, instead of reaching the outer catches.
                attr = HideTraceUtil.Bigint2String(tv);
                return new ApiResult()
                        .success(attr)
                        .setRequireId(sessionId);
            } catch (IOException ex) {
                log.error("解析属性错误",ex);
                return new ApiResult()
                        .failed("解析属性错误")
                        .setRequireId(sessionId);
            }
        }catch (FMpcException fe){
            // Adopts the session id carried by the exception when none was known yet, so the
            // finally block still reports under the service's session.
            sessionId = StringUtils.isEmpty(sessionId)?fe.getSessionId():sessionId;
            e = fe;
            log.error("fmpc错误",e);
            return new ApiResult().failed(fe.getErrorMsg());
        }catch (Exception ex){
            e = ex;
            log.error("未知错误",e);
            return new ApiResult().failed("未知错误");
        }finally {
            // Runs on every exit, misses and failures included; its own errors are only logged, so
            // they never replace the result being returned.
            try{
                // ------------------------------------- save data flow -------------------------------
                dataFlowSenderService.initHtDataFlow(sessionId,apiUrl,begin,RSA,value);
                dataFlowSenderService.htFinish(sessionId,new Date(),e==null);
                dataFlowSenderService.sendDataFlow(sessionId);
            }catch (Exception ex){
                log.error("发送数据流错误",ex);
            }
        }
    }

    @Override
    public ApiResult hideTraceInvokeHashLite(String apiUrl,String  value){
        // Passes a null session id; the Lite body turns null into "" when it builds the request.
        return hideTraceInvokeHashLite(apiUrl, value, null);
    }

    /**
     * Lite RSA flow: one bundled request returns the candidate ids, the service signature and the
     * random list together, then matching and the attribute step run as in the full flow. A miss
     * returns before any further request.
     */
    @Override
    public ApiResult hideTraceInvokeHashLite(String apiUrl, String segment, String sessionId) {
        initRsaConfig();
        try{
            validateUrlAndVal(apiUrl,segment);
            this.apiUrl.set(apiUrl);
            // ----------------- querySegmentSignRandomRsaLite ------------------------------
            final BigInteger randomFactor = HideTraceUtil.getRandomBigInterWith128Bits();
            long liteBegin = System.currentTimeMillis();
            final JSONObject rsaLiteRes = querySegmentSignRandomRsaLite(segment,DEFAULT_SEGMENT,randomFactor, sessionId);
            log.debug("QUERY_SEG_SIGN_RANDOM_RSA_LITE，耗时[{}]",System.currentTimeMillis() - liteBegin);
            // The session id sits at the top level of the bundled response; each sub-result sits
            // under data, named after its sub-request key with a Result suffix.
            sessionId = rsaLiteRes.getString("sessionId");
            final JSONObject signResult = rsaLiteRes.getJSONObject("data").getJSONObject("signResult");
            final JSONObject querySegmentResult = rsaLiteRes.getJSONObject("data").getJSONObject("querySegmentResult");
            final JSONObject queryRandomListResult = rsaLiteRes.getJSONObject("data").getJSONObject("queryRandomListResult");
            final JSONArray sidArray = querySegmentResult.getJSONArray("data");
            // Round-tripping through JSON text converts the array elements into typed String and
            // BigInteger lists.
            final List<String> sids = JSONObject.parseArray(sidArray.toJSONString(),String.class);
            final JSONArray randomListArray = queryRandomListResult.getJSONObject("data").getJSONArray("rList");
            final List<BigInteger> randomList = JSONObject.parseArray(randomListArray.toJSONString(),BigInteger.class);
            final String originSign = signResult.getString("data");
            // ----------------- unblind sign ------------------------------
            final BigInteger sa = HideTraceClient.calSa(randomFactor,new BigInteger(originSign),e,n);
            final String localSign = String.valueOf(sa);
            // Linear search for the first exact string match; duplicate ids resolve to the lowest
            // index.
            int match = -1;
            for(int i = 0 ; i < sids.size() ; i ++){
                if(Objects.equals(sids.get(i),localSign)){
                    match = i;
                    break;
                }
            }
            log.debug("命中下标[{}]",match);
            if(match==-1){
                // 未找到
                return new ApiResult()
                        .failed("查询未命中")
                        .setRequireId(sessionId);
            }
            // 查询属性
            // ----------------- query key ------------------------------
            final BigInteger or = HideTraceUtil.getRandomBigInterWith128Bits();
            final long otend = System.currentTimeMillis();
            // Same attribute step as the full flow, using the random list from the bundled
            // response instead of a separate query.
            final BigInteger oa = HideTraceClient.calA(e, n, or, randomList.get(match));
            log.debug("RANDOM_END_BEFORE_KM，耗时[{}]",System.currentTimeMillis() - otend);
            final BigInteger tv = queryAttr(oa,or,match,sessionId);
            String attr = null ;
            try {
                attr = HideTraceUtil.Bigint2String(tv);
                return new ApiResult()
                        .success(attr)
                        .setRequireId(sessionId);
            } catch (IOException ex) {
                log.error("解析属性错误",ex);
                return new ApiResult()
                        .failed("解析属性错误")
                        .setRequireId(sessionId);
            }
        }catch (FMpcException e){
            sessionId = StringUtils.isEmpty(sessionId)?e.getSessionId():sessionId;
            log.error("fmpc错误",e);
            return new ApiResult().failed(e.getErrorMsg());
        }catch (Exception e){
            log.error("未知错误",e);
            return new ApiResult().failed("未知错误");
        }
    }

    /**
     * Builds one bundled body whose three members are each complete sub-requests with their own
     * path and session id; the random-list member carries no data. The signing member reads e and
     * n, so initRsaConfig must already have run. A null or empty session becomes "" in every
     * member and in the outer request.
     */
    private JSONObject querySegmentSignRandomRsaLite(String segment, int defaultSegment, BigInteger randomFactor, String session) {
        session = StringUtils.isEmpty(session) ? "" : session;
        final JSONObject segData = new JSONObject();
        segData.put("path",SEGMENT_PATH);
        segData.put("sessionId",session);
        // Only the first defaultSegment characters are sent; a shorter segment makes substring
        // throw, which the caller reports as 未知错误.
        segData.put("data",segment.substring(0,defaultSegment));
        final BigInteger ca = HideTraceClient.calCa(randomFactor,e,n,segment);
        final JSONObject signData = new JSONObject();
        signData.put("path",SIGN_PATH);
        signData.put("sessionId", session);
        signData.put("data",ca);
        final JSONObject otData = new JSONObject();
        otData.put("path",QUERY_OT_PATH);
        otData.put("sessionId",session);
        final JSONObject liteJo = new JSONObject();
        liteJo.put("querySegment",segData);
        liteJo.put("sign",signData);
        liteJo.put("queryRandomList",otData);
        return send(QUERY_SEG_SIGN_RANDOM_RSA_LITE, liteJo, session);
    }



    /**
     * Hashes the raw value with md5Encrypt32Lower and runs the full RSA flow on the hash, so the
     * raw value itself is never sent.
     */
    @Override
    public ApiResult hideTraceInvoke(String apiUrl,String value,String traceIdOrOrderId) {
        // 计算md5
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        // md5调用方法
        return hideTraceInvokeHash(apiUrl,seg,traceIdOrOrderId);
    }

    /**
     * Same as above with an empty session id, so the service's session is used.
     */
    @Override
    public ApiResult hideTraceInvoke(String apiUrl,String value) {
        // 计算md5
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        // md5调用方法
        return hideTraceInvokeHash(apiUrl,seg,"");
    }

    /**
     * Lite RSA flow on the hashed value with an empty session id.
     */
    @Override
    public ApiResult hideTraceInvokeLite(String apiUrl,String value) {
        // 计算md5
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        // md5调用方法
        return hideTraceInvokeHashLite(apiUrl,seg,"");
    }

    @Override
    public ApiResult hideTraceInvokeLite(String apiUrl, String value, String traceIdOrOrderId) {
        // 计算md5
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        // md5调用方法
        return hideTraceInvokeHashLite(apiUrl,seg,traceIdOrOrderId);
    }

    /**
     * This two-argument overload goes to the Lite RSA flow with an empty session, not to the full
     * flow its name matches.
     */
    @Override
    public ApiResult hideTraceInvokeHash(String apiUrl,String  value){
        return hideTraceInvokeHashLite(apiUrl,value,"");
    }

    /**
     * SAF counterparts of the wrappers above: hash first, then the full SAF flow.
     */
    @Override
    public ApiResult hideTraceInvokeSaf(String apiUrl,String value) {
        // 计算md5
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        // md5调用方法
        return hideTraceInvokeSafHash(apiUrl,seg,"");
    }

    @Override
    public ApiResult hideTraceInvokeSaf(String apiUrl,String  value,String traceIdOrOrderId) {
        // 计算md5
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        // md5调用方法
        return hideTraceInvokeSafHash(apiUrl,seg,traceIdOrOrderId);
    }

    /**
     * Lite SAF flow on the hashed value.
     */
    @Override
    public ApiResult hideTraceInvokeSafLite(String apiUrl, String value) {
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        return hideTraceInvokeSafHashLite(apiUrl,seg,"");
    }

    @Override
    public ApiResult hideTraceInvokeSafLite(String apiUrl, String value, String traceIdOrOrderId) {
        final String seg = HideTraceUtil.md5Encrypt32Lower(value);
        return hideTraceInvokeSafHashLite(apiUrl,seg,traceIdOrOrderId);
    }

    /**
     * Like its RSA counterpart, this overload goes to the Lite SAF flow.
     */
    @Override
    public ApiResult hideTraceInvokeSafHash(String apiUrl, String value){
        return hideTraceInvokeSafHashLite(apiUrl,value,"");
    }


    /**
     * Sends the first segmentLength characters and returns the candidate id list together with the
     * session id from the response; a null or empty session is sent as "".
     */
    private ApiSesssionReturn querySegment(String seg, int segmentLength, String sessionId ){
        final long start = System.currentTimeMillis();
        final String segment = seg.substring(0,segmentLength);
        final JSONObject data = send(SEGMENT_PATH, segment, StringUtils.isEmpty(sessionId)?"": sessionId);
        sessionId = data.getString("sessionId");
        log.debug("QUERY_SEGMENT,耗时：{}ms",System.currentTimeMillis()-start);
        return new ApiSesssionReturn()
                .setSidList(data.getJSONArray("data").toJavaList(String.class))
                .setSessionId(sessionId);
    }

    /**
     * Builds ca from r, the segment, e and n, has the service sign it, then calSa combines the
     * signature with the same r; the decimal string of that result is the id matched against the
     * candidate list.
     */
    private String querySid(BigInteger r,String seg,String sessionId){
        final long start = System.currentTimeMillis();
        final BigInteger ca = HideTraceClient.calCa(r,e,n,seg);
        final JSONObject data = send(SIGN_PATH, ca, sessionId);
        final String signedValue = data.getString("data");
        final BigInteger sa = HideTraceClient.calSa(r,new BigInteger(signedValue),e,n);
        log.debug("SIGN,耗时：{}ms",System.currentTimeMillis()-start);
        return String.valueOf(sa);
    }


    /**
     * SAF counterpart of querySid: the SHA-256 of the segment is masked, sent as JSON text, and
     * the returned object is unmasked by the same client instance that masked it. The unmasked
     * value is hashed again and the hex digest read in base 16, so the id is its decimal form; hex
     * 1a, for instance, becomes "26". synchronized on the instance, so SAF signing calls from all
     * threads run one at a time, network round trip included.
     */
    private synchronized String querySidSaf(String seg, String sessionId, SignatureSafClient signatureSafClient) {
        final long start = System.currentTimeMillis();
        final String segmentSha = HideTraceUtil.sha256(seg);
        final SignatureSafClient.StObject ca = signatureSafClient.addMask(segmentSha);
        final String caJoStr = JSONObject.toJSONString(ca);
        final JSONObject data = send(SIGN_SAF_PATH, caJoStr, sessionId);
        final String safSignJoRes = data.getString("data");
        final SignatureSafClient.StObject safSignRes  = JSONObject.toJavaObject(JSONObject.parseObject(safSignJoRes),SignatureSafClient.StObject.class);
        final String sa = signatureSafClient.removeMask(safSignRes);
        log.debug("SIGN,耗时：{}ms",System.currentTimeMillis()-start);
        final BigInteger sha2 = new BigInteger(HideTraceUtil.sha256(sa),16);
        final String sid = String.valueOf(sha2);
        return sid;
    }

    /**
     * Sends the given path with no payload and returns data.rList as BigIntegers; both random-list
     * paths use it.
     */
    private List<BigInteger> queryOTBase(String sessionId,String path) {
        final long start = System.currentTimeMillis();
        final JSONObject jsonData = send(path,null,sessionId);
        final JSONObject data = jsonData.getJSONObject("data");
        log.debug("QUERY_RANDOM_LIST,耗时：{}ms",System.currentTimeMillis()-start);
        return data.getJSONArray("rList").toJavaList(BigInteger.class);
    }

    private List<BigInteger> queryOT(String sessionId) {
        final long start = System.currentTimeMillis();
        final  List<BigInteger> res = queryOTBase(sessionId, QUERY_OT_PATH);
        log.debug("QUERY_OT,耗时：{}ms",System.currentTimeMillis()-start);
        return res;
    }

    private List<BigInteger> queryOTSaf(String sessionId) {
        return  queryOTBase(sessionId, QUERY_OT_SAF_PATH);
    }

    /**
     * Sends oa, takes the inner array at index match from the returned list of lists, subtracts or
     * from each element and left-pads each decimal difference with zeros to 70 digits before
     * joining. Example: differences 5 and 12 give 69 zeros then 5, then 68 zeros then 12, 140
     * digits in all. A difference of 70 digits or more is appended as is; an empty inner list
     * leaves an empty string, which new BigInteger rejects.
     */
    private BigInteger queryAttr(BigInteger oa, BigInteger or, int match,String sessionId) {
        final long start = System.currentTimeMillis();
        final JSONObject jsonData = send(QUERY_KM_LIST_PATH, oa, sessionId);
        final JSONArray bigIntegerArray = jsonData.getJSONArray("data");
        final List<BigInteger> bigIntegers = bigIntegerArray.getJSONArray(match).toJavaList(BigInteger.class);
        StringBuffer sb = new StringBuffer();
        for(int i = 0 ; i < bigIntegers.size() ; i ++){
            final BigInteger b = bigIntegers.get(i);
            String bStr = b.subtract(or).toString();
            if(bStr.length()<70){
                int tmpLength = bStr.length();
                for(int j = 0 ; j < 70 - tmpLength ; j ++){
                    bStr = "0"+bStr;
                }
            }
            sb.append(bStr);
        }
        log.debug("QUERY_KM_LIST,耗时：{}ms",System.currentTimeMillis()-start);
        return new BigInteger(sb.toString());
    }

    /**
     * calResult yields A, which is sent, and S, which stays local; calAttr combines the returned
     * strings with S and match to give the attribute. The client passed in is the one used for the
     * signing step.
     */
    private String queryAttrSaf(List<BigInteger> rList, int match,String sessionId,SignatureSafClient signatureSafClient) throws Exception {
        final SignatureSafClient.SaObject saObject = signatureSafClient.calResult(rList, match);
        final JSONObject jsonData = send(QUERY_KM_SAF_LIST_PATH, saObject.getA(), sessionId);
        final JSONArray bigIntegerArray = jsonData.getJSONArray("data");
        final List<String> attrs = JSONArray.parseArray(bigIntegerArray.toJSONString(),String.class);
        return signatureSafClient.calAttr(attrs,saObject.getS(),match);
    }

    /**
     * Full SAF flow in the same order and with the same reporting as the RSA version; one
     * SignatureSafClient per call serves both the signing and attribute steps, and queryAttrSaf
     * already returns the decoded string.
     */
    @Override
    public ApiResult hideTraceInvokeSafHash(String apiUrl, String seg, String sessionId){
        final Date begin = new Date();
        initSafConfig();
        Exception e = null;
        try{
            validateUrlAndVal(apiUrl,seg);
            this.apiUrl.set(apiUrl);
            // ----------------- query segment ------------------------------
            final ApiSesssionReturn apiSesssionReturn = querySegment(seg,DEFAULT_SEGMENT,sessionId);
            sessionId = apiSesssionReturn.getSessionId();
            // ----------------- query sign sid ------------------------------
            final SignatureSafClient signatureSafClient = new SignatureSafClient(FMpcRequestConfig.hideTracePubKeySaf);
            final String sa = querySidSaf(seg,sessionId,signatureSafClient);
            //  ---------------- query sid index ------------------------------
            int match = HideTraceClient.match(apiSesssionReturn.getSidList(), sa);
            dataFlowSenderService.initHtIndex(sessionId,match);
            if(match==-1){
                dataFlowSenderService.addStep(MISS,sessionId,null,new Date(),null,null);
                // 未找到
                return new ApiResult()
                        .failed("查询未命中")
                        .setRequireId(sessionId);
            }
            // ----------------- query ot ------------------------------
            dataFlowSenderService.addStep(HIT,sessionId,(match+1)+"",new Date(),null,null);
            // Uses the SAF random-list path rather than queryOT.
            final List<BigInteger> rList = queryOTSaf(sessionId);
            // ----------------- query key ------------------------------
            final String attr = queryAttrSaf(rList,match,sessionId,signatureSafClient);
            return new ApiResult()
                    .success(attr)
                    .setRequireId(sessionId);
        }catch (FMpcException fe){
            sessionId = StringUtils.isEmpty(sessionId)?fe.getSessionId():sessionId;
            e = fe;
            log.error("fmpc错误",e);
            return new ApiResult().failed(fe.getErrorMsg());
        }catch (Exception ex){
            e = ex;
            log.error("未知错误",e);
            return new ApiResult().failed("未知错误");
        } finally {
            try{
                // ------------------------------------- save data flow -------------------------------
                dataFlowSenderService.initHtDataFlow(sessionId,apiUrl,begin,SAF,seg);
                dataFlowSenderService.htFinish(sessionId,new Date(),e==null);
                dataFlowSenderService.sendDataFlow(sessionId);
            }catch (Exception ex){
                log.error("发送数据流错误",ex);
            }
        }

    }

    @Override
    public ApiResult hideTraceInvokeSafHashLite(String apiUrl, String value) {
        return hideTraceInvokeSafHashLite(apiUrl, value, "");
    }

    /**
     * Lite SAF flow: the bundled response names its sub-results signSafResult, querySegmentResult
     * and queryRandomListSafResult. The generic failure appends the exception message, and neither
     * failure branch sets the request id on the result.
     */
    @Override
    public ApiResult hideTraceInvokeSafHashLite(String apiUrl, String segment, String sessionId) {
        initSafConfig();
        try{
            validateUrlAndVal(apiUrl,segment);
            this.apiUrl.set(apiUrl);
            // ----------------- query sign sid ------------------------------
            final SignatureSafClient signatureSafClient = new SignatureSafClient(FMpcRequestConfig.hideTracePubKeySaf);
            long liteBegin = System.currentTimeMillis();
            JSONObject safLiteRes = querySegmentSignRandomSafLite(segment,DEFAULT_SEGMENT,signatureSafClient,sessionId);
            log.debug("QUERY_SEG_SIGN_RANDOM_SAF_LITE，耗时[{}]",System.currentTimeMillis() - liteBegin);
            sessionId = safLiteRes.getString("sessionId");
            final JSONObject signResult = safLiteRes.getJSONObject("data").getJSONObject("signSafResult");
            final JSONObject querySegmentResult = safLiteRes.getJSONObject("data").getJSONObject("querySegmentResult");
            final JSONObject queryRandomListResult = safLiteRes.getJSONObject("data").getJSONObject("queryRandomListSafResult");
            final JSONArray sidArray = querySegmentResult.getJSONArray("data");
            final List<String> sids = JSONObject.parseArray(sidArray.toJSONString(),String.class);
            final JSONArray randomListArray = queryRandomListResult.getJSONObject("data").getJSONArray("rList");
            final List<BigInteger> randomList = JSONObject.parseArray(randomListArray.toJSONString(),BigInteger.class);
            final String originSign = signResult.getString("data");
            // remove mask ---------------------------------
            SignatureSafClient.StObject safSignRes  = JSONObject.toJavaObject(JSONObject.parseObject(originSign),SignatureSafClient.StObject.class);
            final String sa = signatureSafClient.removeMask(safSignRes);
            // The local id is derived exactly as in querySidSaf: hash, read hex as base 16,
            // decimal string.
            final BigInteger sha2 = new BigInteger(HideTraceUtil.sha256(sa),16);
            final String localSign = String.valueOf(sha2);
            // 查找下标
            int match = -1;
            for(int i = 0 ; i < sids.size() ; i ++){
                if(Objects.equals(sids.get(i),localSign)){
                    match = i;
                    break;
                }
            }
            log.debug("命中下标[{}]",match);
            if(match==-1){
                // 未找到
                return new ApiResult().failed("查询未命中").setRequireId(sessionId);
            }
            // 查询属性
            // ----------------- query key ------------------------------
            final String attr = queryAttrSaf(randomList,match,sessionId,signatureSafClient);

            return new ApiResult().success(attr)
                    .setRequireId(sessionId);

        }catch (FMpcException fe){
            log.error("fmpc错误",fe);
            return new ApiResult().failed(fe.getErrorMsg());
        }catch (Exception ex){
            log.error("未知错误",ex);
            return new ApiResult().failed("未知错误,"+ex.getMessage());
        }
    }

    /**
     * SAF form of the bundled body: the signing member carries the masked SHA-256 of the whole
     * segment as JSON text, and the member keys are the SAF names.
     */
    private JSONObject querySegmentSignRandomSafLite(String segment, int defaultSegment, SignatureSafClient signatureSafClient, String sessionId) {
        sessionId = StringUtils.isEmpty(sessionId)?"":sessionId;
        final JSONObject segData = new JSONObject();
        segData.put("path",SEGMENT_PATH);
        segData.put("sessionId",sessionId);
        segData.put("data",segment.substring(0,defaultSegment));
        final String segmentSha = HideTraceUtil.sha256(segment);
        final SignatureSafClient.StObject ca = signatureSafClient.addMask(segmentSha);
        final String caJoStr = JSONObject.toJSONString(ca);
        final JSONObject signSafData = new JSONObject();
        signSafData.put("path",SIGN_SAF_PATH);
        signSafData.put("sessionId", sessionId);
        signSafData.put("data",caJoStr);
        final JSONObject otSafData = new JSONObject();
        otSafData.put("path",QUERY_OT_SAF_PATH);
        otSafData.put("sessionId",sessionId);
        final JSONObject liteJo = new JSONObject();
        liteJo.put("querySegment",segData);
        liteJo.put("signSaf",signSafData);
        liteJo.put("queryRandomListSaf",otSafData);
        return send(QUERY_SEG_SIGN_RANDOM_SAF_LITE, liteJo, sessionId);
    }




    /**
     * Checks the general priKey and pubKey settings, not the lookup keys, then the url and value;
     * each missing item throws FMpcException with its own message, which the callers return as a
     * failed result.
     */
    private void validateUrlAndVal(String apiUrl , String value){
        if(StringUtils.isEmpty(FMpcRequestConfig.priKey)
                ||StringUtils.isEmpty(FMpcRequestConfig.pubKey)
        ){
            throw new FMpcException("缺少必要配置参数");
        }
        if(Strings.isNullOrEmpty(apiUrl)){throw new FMpcException("查询url不能为空");}
        if(Strings.isNullOrEmpty(value)){throw new FMpcException("查询属性不能为空");}
    }

    /**
     * Every request wraps its payload as String.valueOf(value), so a null value is sent as the
     * text "null". That is what the random-list queries send. The request goes to this thread's
     * apiUrl, so callers must assign it before the first send.
     */
    private JSONObject send(String path, Object value, String sessionId) {
        // A transport code other than "0" throws before anything is recorded. Otherwise the step
        // is recorded first, and only then is an inner code other than 200 checked, so failed
        // service replies still appear in the data flow; a reply without a code field counts as
        // success.
        try{
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("data", String.valueOf(value));
            final String body = JSONObject.toJSONString(jsonObject);
            final Date bodyTime = new Date();
            log.debug("reqBody[{}]",body);
            final ApiCommunicateResult resp = HttpUtil.postJson(apiUrl.get(), body);
            if(!resp.getCode().equals("0")){
                throw new FMpcException(resp.getMessage());
            }
            final JSONObject respData = JSONObject.parseObject(resp.getData().toString());
            log.debug("resBody[{}]",respData);
            final Date resTime = new Date();
            // From here on sessionId is the response's, so later exceptions carry it; failures
            // before this point carry the caller's.
            sessionId = respData.getString("sessionId");
            dataFlowSenderService.addStep(path,sessionId,body,bodyTime,respData.toJSONString(),resTime);
            if(respData.containsKey("code")&&respData.getInteger("code")!=200){
                throw new FMpcException(respData.getString("data"),sessionId,new Throwable(respData.getString("data")));
            }
            return respData;
        }catch (IOException e){
            log.error("io异常",e);
            throw new FMpcException("隐匿查询链接异常:"+path,sessionId,e);
        }catch (CloneNotSupportedException e){
            log.error("对象copy错误",e);
            throw new FMpcException("数据拷贝异常:"+path,sessionId,e);
        }catch (ExecutionException e){
            log.error("并发异常",e);
            throw new FMpcException("并发异常:"+path,sessionId,e);
        }
    }


}
