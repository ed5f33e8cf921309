/*
 * Runs the multi-API query services against a local PlatformServer that holds two APIs: api-r
 * (encryptType 0) has rows for ID and ONLY_RSA, and api-s (encryptType 1) has a row for ID only.
 * start fills the static fields once before any test: the server and its APIs, the
 * HideTraceApiInfo for each API, a merchant RSA key pair, and the static
 * FMpcRequestConfig.recordAesKey. Each test builds its input through param and then checks the
 * service result. The first and third tests also read the query-record uploads back through
 * records, which decrypts each upload with that AES key. Every test shares the same server, so its
 * record list and askedKeys gather entries from all tests, and the helpers filter or pick the
 * latest entry to cope with that.
 */
package org.brivobex.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import app.util.AesUtils;
import app.util.ByteUtils;
import app.util.RsaUtil;
import org.brivobex.common.config.FMpcRequestConfig;
import org.brivobex.entity.ApiCommunicateResult;
import org.brivobex.entity.FMpcRequestParam;
import org.brivobex.entity.HideTraceApiInfo;
import org.brivobex.entity.MultiApiResult;
import org.brivobex.entity.MultiElement;
import org.brivobex.entity.MultiHideTraceParam;
import org.brivobex.entity.MultiMethod;
import org.brivobex.entity.block.chain.CompleteRequestEntity;
import org.brivobex.entity.block.chain.UploadRequestEntity;
import org.brivobex.service.ChainCallBackService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import seldaNix.OTUtil;
import stub.PlatformServer;

class MultiApiServiceTest {
    /**
     * The key that has a row in both APIs. genericCall uses its first 10 characters as a search
     * prefix.
     */
    static final String ID = "110101199001011234";
    /**
     * This key has a row only in api-r, so a query through both APIs finds nothing at api-s.
     */
    static final String ONLY_RSA = "220101199001015678";
    static PlatformServer server;
    static PlatformServer.Api rsaApi;
    static PlatformServer.Api safApi;
    static HideTraceApiInfo rsaInfo;
    static HideTraceApiInfo safInfo;
    static RsaUtil.RsaResult merchant;

    @BeforeAll
    static void start() throws Exception {
        server = new PlatformServer();
        Map<String, String> rows = new LinkedHashMap<>();
        // An income of 1200.5 here plus 800 from api-s gives the 2000.5 that the sum tests expect.
        rows.put(ID, "{\"income\":1200.5,\"age\":30}");
        rows.put(ONLY_RSA, "{\"income\":7}");
        rsaApi = server.addApi("api-r", 0, rows);
        safApi = server.addApi("api-s", 1, Collections.singletonMap(ID, "{\"income\":800,\"level\":\"A\"}"));
        // The RSA API carries only its RSA public key, with null for the SM2 key. The SAF API
        // below carries only its SM2 key as hex x‖y. Each passes the same type number it was
        // registered with.
        rsaInfo = new HideTraceApiInfo(rsaApi.url, "api-r", rsaApi.rsaPublicKey, null, 0);
        safInfo = new HideTraceApiInfo(safApi.url, "api-s", null, safApi.sm2PublicKey, 1);
        // This pair is the merchant key pair in every param. genericCall also puts it into the
        // static config.
        merchant = RsaUtil.generateKeys();
        // genS(128) gives 32 characters (OtPartyTest checks this), and records reads them as a hex
        // AES key. The key must be set before any service call that uploads records, because
        // records uses it to decrypt what arrived.
        FMpcRequestConfig.recordAesKey = OTUtil.genS(128);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * method null leaves multiMethod null: the service then returns the row's own fields, as
     * singleApiAndCountMismatch shows. Uploading is on and points at the stub's /record endpoint,
     * which keeps only uploads whose MD5 sign checks.
     */
    static MultiHideTraceParam param(String value, MultiMethod method, HideTraceApiInfo... apis) {
        MultiHideTraceParam p = new MultiHideTraceParam();
        p.setHideTraceApiInfos(Arrays.asList(apis));
        p.setMerchantPublicKey(merchant.getPublicKeyEncode());
        p.setMerchantPrivateKey(merchant.getPrivateKeyEncode());
        p.setQueryValue(value);
        p.setMultiMethod(method == null ? null : Collections.singletonList(method));
        p.setIsUpload(true);
        p.setAddress(server.recordUrl());
        p.setTaskId("task-1");
        return p;
    }

    /**
     * Two elements joined by one "+" is accepted. The same elements with no operator are refused
     * in singleApiAndCountMismatch.
     */
    static MultiMethod incomeSum() {
        return new MultiMethod("totalIncome", Arrays.asList(new MultiElement("api-r", "income"), new MultiElement("api-s", "income")), Collections.singletonList("+"));
    }

    /** The uploaded records of these sessions, their data AES-decrypted. */
    static List<JSONObject> records(MultiApiResult result, int expected) throws Exception {
        // Each API call in the result reports a session id, and only records with one of these ids
        // count. The server's list also holds uploads from the other tests.
        Set<String> sessions = result.getData().getInfo().getApiInfo().stream().map(MultiApiResult.ApiCostTime::getSessionId).collect(Collectors.toSet());
        List<JSONObject> found = new ArrayList<>();
        // Polls every 50 ms, up to 100 times (about 5 s), so that uploads arriving after the call
        // returns are still found. Each round recounts from scratch, which is why the list is
        // cleared.
        for (int i = 0; i < 100 && found.size() < expected; i++) {
            Thread.sleep(50);
            found.clear();
            // Iterating a Collections.synchronizedList needs a lock on the list itself. Without
            // it, an upload added by a server thread could break the loop.
            synchronized (server.records) {
                for (JSONObject bean : server.records) {
                    // Each upload's data field is Base64 of AES ciphertext under the hex-decoded
                    // record key. The plaintext is the record's JSON text.
                    byte[] plain = AesUtils.decrypt(Base64.getDecoder().decode(bean.getString("data")), ByteUtils.fromHex(FMpcRequestConfig.recordAesKey));
                    JSONObject detail = JSON.parseObject(new String(plain, StandardCharsets.UTF_8));
                    if (sessions.contains(detail.getString("sessionId"))) {
                        found.add(detail);
                    }
                }
            }
        }
        // If time runs out, fewer than expected may come back. Callers assert the size themselves.
        return found;
    }

    @Test
    void multiPartySumWithCallbacksAndRecords() throws Exception {
        // Synchronized lists, so that callbacks invoked from any thread add safely.
        List<String> requestCalls = Collections.synchronizedList(new ArrayList<>());
        List<CompleteRequestEntity> completeCalls = Collections.synchronizedList(new ArrayList<>());
        ChainCallBackService callback = new ChainCallBackService() {
            @Override
            public void requestCall(UploadRequestEntity e) {
                assertNotNull(e.getClientServiceChainBean().getQueryKmListResponseBodyStr());
                requestCalls.add(e.getApiId());
            }

            @Override
            public void completeCall(CompleteRequestEntity e) {
                completeCalls.add(e);
            }
        };
        // Sums income over both APIs for ID and reports through the callback.
        MultiApiResult result = new HideTraceMultiApiServiceImpl().multiHideTraceInvokeHashLite(param(ID, incomeSum(), rsaInfo, safInfo), callback);
        assertEquals("200", result.getCode(), result.getMessage());
        // compareTo ignores scale, so 1200.5 + 800 passes as 2000.5 even if the service returns
        // more decimals.
        assertEquals(0, new BigDecimal("2000.5").compareTo(new BigDecimal(result.getData().getResult().getString("totalIncome"))));
        // Set comparison: each API must have fired requestCall at least once. Repeated calls are
        // not counted.
        assertEquals(new HashSet<>(Arrays.asList("api-r", "api-s")), new HashSet<>(requestCalls));
        assertEquals(new HashSet<>(Arrays.asList("api-r", "api-s")), completeCalls.stream().map(CompleteRequestEntity::getApiId).collect(Collectors.toSet()));
        // Both APIs hold a row for ID, so each completion reports a hit of 1.
        completeCalls.forEach(c -> assertEquals(Integer.valueOf(1), c.getCompleteSingleClientChainBean().getHit()));

        // One uploaded record is expected per API queried.
        List<JSONObject> details = records(result, 2);
        assertEquals(2, details.size());
        assertEquals(new HashSet<>(Arrays.asList("api-r", "api-s")), details.stream().map(d -> d.getString("hideTraceApiId")).collect(Collectors.toSet()));
        for (JSONObject d : details) {
            assertEquals(ID, d.getString("request"));
            assertEquals(0, d.getIntValue("htIndex"));
            assertEquals(1, d.getIntValue("isCharge"));
            // The response field is itself JSON text, and its result field holds the row's
            // attributes as text.
            assertTrue(JSON.parseObject(d.getString("response")).getString("result").contains("\"income\""));
        }
    }

    @Test
    void singleApiAndCountMismatch() {
        // With no method and only the SAF API, the result is api-s's row as is, so level is "A".
        MultiApiResult single = new HideTraceMultiApiServiceImpl().multiHideTraceInvokeHashLite(param(ID, null, safInfo));
        assertEquals("200", single.getCode());
        assertEquals("A", single.getData().getResult().getString("level"));
        // Same two elements as incomeSum but an empty operator list, so the counts differ.
        MultiMethod bad = new MultiMethod("x", incomeSum().getElements(), Collections.emptyList());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new HideTraceMultiApiServiceImpl().multiHideTraceInvokeHashLite(param(ID, bad, rsaInfo, safInfo)));
        // The service's own message for an element count that does not match the operator count.
        assertEquals("入参个数和操作符个数不匹配", e.getMessage());
        // a field that an API's data lacks counts as 0
        MultiMethod withAge = new MultiMethod("x", Arrays.asList(new MultiElement("api-r", "income"), new MultiElement("api-s", "age")), Collections.singletonList("+"));
        MultiApiResult lacking = new HideTraceMultiApiServiceImpl().multiHideTraceInvokeHashLite(param(ID, withAge, rsaInfo, safInfo));
        // 1200.5 from api-r plus nothing from api-s.
        assertEquals(0, new BigDecimal("1200.5").compareTo(lacking.getData().getResult().getBigDecimal("x")));
    }

    @Test
    void mpcSumAsksOnlyUsedKeysAndUploads() throws Exception {
        // The same instance serves all four calls below.
        MpcTraceMultiApiServiceImpl mpc = new MpcTraceMultiApiServiceImpl();
        MultiApiResult result = mpc.multiHideTraceMpcInvokeHashLite(param(ID, incomeSum(), rsaInfo, safInfo));
        assertEquals("200", result.getCode(), result.getMessage());
        assertEquals(0, new BigDecimal("2000.5").compareTo(new BigDecimal(result.getData().getResult().getString("totalIncome"))));
        assertEquals(2, records(result, 2).size());
        for (PlatformServer.Api a : Arrays.asList(rsaApi, safApi)) {
            // The stub records the keys each Fmpc km-list request asked for. The last entry per
            // API must be just income, the only field the method names. Earlier entries may come
            // from other tests.
            assertEquals(Collections.singletonList("income"), a.askedKeys.get(a.askedKeys.size() - 1));
        }

        // ONLY_RSA has no row at api-s, so the MPC sum cannot finish and reports code 500 rather
        // than throwing.
        assertEquals("500", mpc.multiHideTraceMpcInvokeHashLite(param(ONLY_RSA, incomeSum(), rsaInfo, safInfo)).getCode());
        // A single API is refused before any request, with the service's message requiring two or
        // more APIs.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> mpc.multiHideTraceMpcInvokeHashLite(param(ID, incomeSum(), rsaInfo)));
        assertEquals("必须选择2个及以上的api", e.getMessage());
        // the MPC sum needs every term: a field the first API lacks is refused, not skipped
        MultiMethod ageFirst = new MultiMethod("x", Arrays.asList(new MultiElement("api-s", "age"), new MultiElement("api-r", "income")), Collections.singletonList("+"));
        // api-s's row has no age, so the first term is missing and the service refuses it as not
        // numeric.
        assertEquals("返回值必须是数值类型", assertThrows(IllegalArgumentException.class,
                () -> mpc.multiHideTraceMpcInvokeHashLite(param(ID, ageFirst, rsaInfo, safInfo))).getMessage());
    }

    @Test
    void genericCall() {
        // The param built below carries no keys, so the merchant pair is put into the static
        // config.
        FMpcRequestConfig.pubKey = merchant.getPublicKeyEncode();
        FMpcRequestConfig.priKey = merchant.getPrivateKeyEncode();
        FMpcRequestParam p = new FMpcRequestParam();
        p.setApiUrl(rsaInfo.getApiUrl());
        // Asks api-r for the sids of rows whose key starts with "1101011990". Only ID matches,
        // because ONLY_RSA begins "2201…", so one sid comes back. The empty sessionId makes the
        // stub open a fresh session.
        p.setData(new JSONObject().fluentPut("path", "querySegment").fluentPut("sessionId", "").fluentPut("data", ID.substring(0, 10)));
        ApiCommunicateResult r = new FMpcApiServiceImpl().fMpcGenericInvoke(p);
        // Code "0" is the call's own status. data is the server's raw answer text, which carries
        // its own code 200.
        assertEquals("0", r.getCode());
        JSONObject answer = JSON.parseObject((String) r.getData());
        assertEquals(200, answer.getIntValue("code"));
        assertEquals(1, answer.getJSONArray("data").size());

        // With no URL the call fails with code "-1" and the service's missing-URL message, without
        // contacting the server.
        p.setApiUrl(null);
        ApiCommunicateResult noUrl = new FMpcApiServiceImpl().fMpcGenericInvoke(p);
        assertEquals("-1", noUrl.getCode());
        assertEquals("缺少url参数", noUrl.getMessage());
    }
}
