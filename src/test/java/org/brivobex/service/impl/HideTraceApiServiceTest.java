/*
 * Runs the single-party service against a local PlatformServer that holds one row set under both
 * an RSA API and an SM2 API, covering full, lite and hash flows, misses, bad input, one service
 * shared by threads, and data-flow records. The static config, the server and the enabled data
 * flow are set once in start and shared by all tests, so a test that changes config puts it back
 * in finally.
 */
package org.brivobex.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.util.RsaUtil;
import org.brivobex.common.config.FMpcRequestConfig;
import org.brivobex.common.exception.FMpcException;
import org.brivobex.common.util.HideTraceUtil;
import org.brivobex.entity.ApiResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.PlatformServer;

class HideTraceApiServiceTest {
    /**
     * This value is held under its md5 at both APIs, so the plain flows are expected to hit ATTRS
     * with it.
     */
    static final String ID = "110101199001011234";
    static final String ATTRS = "{\"name\":\"张三\",\"score\":88,\"city\":\"北京\"}";
    /**
     * FIRST and SECOND are stored as they are, not as md5, and differ only after a shared
     * ten-character prefix; the hash flows look them up as passed and must each return their own
     * row.
     */
    static final String FIRST = "abcdefghij-first";
    static final String SECOND = "abcdefghij-second";
    static PlatformServer server;
    static PlatformServer.Api rsaApi;
    static PlatformServer.Api safApi;
    static HideTraceApiServiceImpl service;

    @BeforeAll
    static void start() throws Exception {
        server = new PlatformServer();
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put(HideTraceUtil.md5Encrypt32Lower(ID), ATTRS);
        // A second md5-keyed row that ID does not match, so a hit has to tell two stored hashes
        // apart.
        rows.put(HideTraceUtil.md5Encrypt32Lower("110101199001019999"), "{\"name\":\"李四\",\"score\":70}");
        rows.put(FIRST, "{\"row\":\"first\"}");
        rows.put(SECOND, "{\"row\":\"second\"}");
        // Both APIs serve the same map, so the RSA and SM2 flows can expect the same answers.
        rsaApi = server.addApi("rsa-api", 0, rows);
        safApi = server.addApi("saf-api", 1, rows);
        RsaUtil.RsaResult merchant = RsaUtil.generateKeys();
        FMpcRequestConfig.priKey = merchant.getPrivateKeyEncode();
        FMpcRequestConfig.pubKey = merchant.getPublicKeyEncode();
        FMpcRequestConfig.hideTracePubKey = rsaApi.rsaPublicKey;
        FMpcRequestConfig.hideTracePubKeySaf = safApi.sm2PublicKey;
        // Data-flow records go to the stub server, where flowsOf reads them back.
        FMpcRequestConfig.dataFlowUrl = server.dataFlowUrl();
        FMpcRequestConfig.dataFlowEnable = true;
        service = new HideTraceApiServiceImpl();
    }

    @AfterAll
    static void stop() {
        // Turned off again because the config is static and would otherwise stay on for later test
        // classes in the same JVM.
        FMpcRequestConfig.dataFlowEnable = false;
        server.stop();
    }

    @Test
    void rsaFullFlowHitAndMiss() {
        ApiResult hit = service.hideTraceInvoke(rsaApi.url, ID, null);
        assertEquals("0", hit.getCode(), hit.getMsg());
        assertEquals(ATTRS, hit.getData());
        // A value held in no row gives code "-1" with the miss message rather than an exception.
        ApiResult miss = service.hideTraceInvoke(rsaApi.url, "not-held-value", null);
        assertEquals("-1", miss.getCode());
        assertEquals("查询未命中", miss.getMsg());
    }

    @Test
    void threadsSharingTheServiceKeepTheirOwnUrl() throws Exception {
        // The URL of an API the server does not hold, so any request of the main thread that went
        // to it would fail the equality check below.
        String unknown = rsaApi.url.replace("rsa-api", "no-such-api");
        Thread other = new Thread(() -> {
            for (int i = 0; i < 40; i++) {
                // The result is ignored; these calls only exist to run at the same time as the
                // main thread's queries.
                service.hideTraceInvokeHash(unknown, FIRST, null);
            }
        });
        other.start();
        try {
            for (int i = 0; i < 10; i++) {
                assertEquals(ATTRS, service.hideTraceInvoke(rsaApi.url, ID, null).getData());
            }
        } finally {
            // join sits in finally, so the thread has ended before the next test even if an
            // assertion fails.
            other.join();
        }
    }

    @Test
    void rsaLiteFlowAndSecondCandidate() {
        ApiResult lite = service.hideTraceInvokeLite(rsaApi.url, ID);
        assertEquals(ATTRS, lite.getData(), lite.getMsg());
        assertEquals("{\"row\":\"second\"}", service.hideTraceInvokeHashLite(rsaApi.url, SECOND).getData());
        assertEquals("{\"row\":\"first\"}", service.hideTraceInvokeHash(rsaApi.url, FIRST).getData());
    }

    @Test
    void safFullAndLiteFlows() {
        // A caller id is passed here and, like null elsewhere, must not change the answer.
        ApiResult full = service.hideTraceInvokeSaf(safApi.url, ID, "trace-77");
        assertEquals("0", full.getCode(), full.getMsg());
        assertEquals(ATTRS, full.getData());
        assertEquals(ATTRS, service.hideTraceInvokeSafLite(safApi.url, ID).getData());
        assertEquals("{\"row\":\"second\"}", service.hideTraceInvokeSafHash(safApi.url, SECOND).getData());
        // A third key with the same prefix that is not stored must give the miss message.
        assertEquals("查询未命中", service.hideTraceInvokeSafHashLite(safApi.url, "abcdefghij-third").getMsg());
    }

    @Test
    void emptyValueAndOffCurveKey() {
        // An empty value is refused with a message in the result, not with an exception.
        assertEquals("查询属性不能为空", service.hideTraceInvokeHash(rsaApi.url, "", null).getMsg());
        // a platform SM2 key that is not a point of the curve is refused before any request
        String good = FMpcRequestConfig.hideTracePubKeySaf;
        // Only the last hex digit of y is changed, to "0" or to "1", whichever it is not already
        // (a key ending in "3" ends in "0", one ending in "0" ends in "1"), so x‖y is no longer a
        // curve point, which the assertion below relies on.
        FMpcRequestConfig.hideTracePubKeySaf = good.substring(0, 127) + (good.endsWith("0") ? "1" : "0");
        try {
            FMpcException e = assertThrows(FMpcException.class, () -> service.hideTraceInvokeSafLite(safApi.url, ID));
            assertTrue(e.getErrorMsg().startsWith("隐匿国密公钥错误"), e.getErrorMsg());
        } finally {
            // The good key is put back so that the other tests, which share the static config,
            // still reach the SM2 API.
            FMpcRequestConfig.hideTracePubKeySaf = good;
        }
    }

    @Test
    void dataFlowRecordOfFullQueryUnderCallerId() throws Exception {
        ApiResult hit = service.hideTraceInvoke(rsaApi.url, ID, "order-20261212-1");
        assertEquals("0", hit.getCode(), hit.getMsg());
        assertEquals(ATTRS, hit.getData());
        // The caller id passed above becomes the record's sessionId, and exactly one record must
        // carry it.
        List<JSONObject> mine = flowsOf("order-20261212-1");
        assertEquals(1, mine.size());
        JSONObject flow = mine.get(0);
        // The record names the API by its id, "rsa-api", and marks ID as matched at index 0.
        assertEquals(0, flow.getIntValue("hitIndex"));
        assertEquals("rsa-api", flow.getString("aid"));
        assertEquals("rsa", flow.getString("encryptType"));
        assertTrue(flow.getBoolean("isSuccess"));
        List<String> steps = flow.getJSONArray("steps").stream().map(s -> ((JSONObject) s).getString("stepName")).collect(Collectors.toList());
        // The full RSA flow must record the segment-sign request and answer and the km list
        // answer, but must not record the plain segment step or the sid sign step.
        assertTrue(steps.contains("query_segment_sign_req") && steps.contains("query_segment_sign_res"), steps.toString());
        assertFalse(steps.contains("query_segment_req") || steps.contains("sid_sign_req"), steps.toString());
        assertTrue(steps.contains("hit_success") && steps.contains("query_km_list_res"), steps.toString());

        // a record holding a sign step but no segment step is still sent
        DataFlowSenderServiceImpl sender = new DataFlowSenderServiceImpl();
        // The sender is driven by hand here: init, one step, finish, then send, all under the
        // session id "sign-only".
        sender.initHtDataFlow("sign-only", rsaApi.url, new Date(), "rsa", FIRST);
        sender.addStep("sign", "sign-only", "req", new Date(), "res", new Date());
        sender.htFinish("sign-only", new Date(), true);
        sender.sendDataFlow("sign-only");
        assertEquals(1, flowsOf("sign-only").size());
    }

    /**
     * Records reach the server asynchronously, so this polls up to 100 times at 50 ms, about 5 s
     * in all, and returns an empty list if none arrive, because the loop always runs at least
     * once.
     */
    static List<JSONObject> flowsOf(String sessionId) throws InterruptedException {
        List<JSONObject> mine = null;
        for (int i = 0; i < 100 && (mine == null || mine.isEmpty()); i++) {
            Thread.sleep(50);
            // The lock is on the server's list, since the server's own threads add records to it.
            synchronized (server.dataFlows) {
                mine = server.dataFlows.stream().filter(d -> sessionId.equals(d.getString("sessionId"))).collect(Collectors.toList());
            }
        }
        return mine;
    }
}
