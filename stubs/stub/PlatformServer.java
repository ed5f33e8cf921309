// Stand-in for the anonymous-query platform's server, which is not ours and cannot be had here.
// It does the server half of the protocol for real (RSA blind signature and OT, SM2 blinded points
// and SM2/SM4 OT), on the JDK's HTTP server, listening on 127.0.0.1 only. It also takes the
// data-flow records and the query record uploads and keeps them for its caller to read.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.RsaUtil;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.brivobex.common.util.HideTraceUtil;
import org.brivobex.common.util.MD5Util;
import org.brivobex.common.util.SignatureSafClient;
import seldaNix.OTUtil;
import seldaNix.OtParty;
import sm2.facade.Sm2Crypto;
import sm2.facade.Sm2PairCrypto;
import sm2.factory.Sm2Factory;

public class PlatformServer {
    private static final int CHUNK_DIGITS = 70;

    /** One API of the platform: its keys, its rows (key → attributes JSON text) and its scheme. */
    public static class Api {
        public final String appId;
        public final String url;
        public final String rsaPublicKey;
        public final String sm2PublicKey;
        /** 0 = RSA, 1 = SAF: the sids that a plain querySegment answers. */
        public final int encryptType;
        /** The keys asked for by each queryKMListFmpc / queryKMListSafFmpc. */
        public final List<List<String>> askedKeys = Collections.synchronizedList(new ArrayList<>());
        final RsaUtil.RsaResult rsa;
        final KeyPair sm2;
        final Map<String, String> rows;

        Api(String appId, String url, int encryptType, Map<String, String> rows) throws Exception {
            this.appId = appId;
            this.url = url;
            this.encryptType = encryptType;
            this.rows = new LinkedHashMap<>(rows);
            this.rsa = RsaUtil.generateKeys();
            this.sm2 = Sm2Factory.generateKeyPair();
            this.rsaPublicKey = rsa.getPublicKeyEncode();
            BCECPublicKey pub = (BCECPublicKey) sm2.getPublic();
            this.sm2PublicKey = String.format("%064x%064x", pub.getQ().getAffineXCoord().toBigInteger(), pub.getQ().getAffineYCoord().toBigInteger());
        }
    }

    private static class Session {
        final Api api;
        List<String> candidates = new ArrayList<>();
        List<BigInteger> rList;
        ArrayList<BigInteger> rListSaf;

        Session(Api api) {
            this.api = api;
        }
    }

    /** The data-flow records received, as posted. */
    public final List<JSONObject> dataFlows = Collections.synchronizedList(new ArrayList<>());
    /** The record uploads received whose sign checked: {timeStamp, sign, data}. */
    public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Api> apis = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final String base;

    /** Starts on 127.0.0.1 at a free port. */
    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api", ex -> reply(ex, 200, api(ex.getRequestURI().getQuery(), read(ex))));
        server.createContext("/dataFlow", ex -> {
            dataFlows.add(JSON.parseObject(read(ex)));
            reply(ex, 200, "ok");
        });
        server.createContext("/record", ex -> {
            JSONObject bean = JSON.parseObject(read(ex));
            String sign = MD5Util.md5Encrypt32Lower(MD5Util.md5Encrypt32Lower(bean.getString("data"))
                    + MD5Util.md5Encrypt32Lower(bean.getString("timeStamp")));
            boolean ok = sign.equals(bean.getString("sign"));
            if (ok) {
                records.add(bean);
            }
            reply(ex, ok ? 200 : 400, ok ? "ok" : "bad sign");
        });
        server.setExecutor(executor);
        server.start();
    }

    public Api addApi(String appId, int encryptType, Map<String, String> rows) throws Exception {
        Api api = new Api(appId, base + "/api?appId=" + appId, encryptType, rows);
        apis.put(appId, api);
        return api;
    }

    public String dataFlowUrl() {
        return base + "/dataFlow";
    }

    public String recordUrl() {
        return base + "/record";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String api(String query, String body) {
        JSONObject req = JSON.parseObject(body);
        String sessionId = req.getString("sessionId");
        try {
            String appId = query != null && query.startsWith("appId=") ? query.substring(6) : null;
            Api api = appId == null ? null : apis.get(appId);
            if (api == null) {
                throw new IllegalArgumentException("unknown appId " + appId);
            }
            if (sessionId == null || sessionId.isEmpty()) {
                sessionId = UUID.randomUUID().toString().replace("-", "");
            }
            // a sessionId not held yet (the caller's trace or order id) opens a session under that id
            Session session = sessions.computeIfAbsent(sessionId, id -> new Session(api));
            if (session.api != api) {
                throw new IllegalArgumentException("session " + sessionId + " belongs to another api");
            }
            return answer(sessionId, 200, handle(session, sessionId, req.getString("path"), req.getString("data")));
        } catch (Exception e) {
            return answer(sessionId, 500, String.valueOf(e.getMessage()));
        }
    }

    private Object handle(Session s, String sessionId, String path, String data) throws Exception {
        Api api = s.api;
        switch (path) {
            case "querySegment":
                return querySegment(s, data, api.encryptType == 1);
            case "sign":
                return new BigInteger(data).modPow(api.rsa.getD(), api.rsa.getN()).toString();
            case "queryRandomList":
                return randomList(s);
            case "queryKMList":
                return kmList(s, sessionId, new BigInteger(data), null);
            case "signSaf":
                return signSaf(api, data);
            case "queryRandomListSaf":
                return randomListSaf(s);
            case "queryKMListSaf":
                return kmListSaf(s, sessionId, data, null);
            case "querySegmentSignRandomRsaLite":
            case "querySegmentSignRandomSafLite": {
                boolean saf = path.endsWith("SafLite");
                JSONObject lite = JSON.parseObject(data);
                JSONObject out = new JSONObject();
                out.put("querySegmentResult", answerObject(sessionId,
                        querySegment(s, lite.getJSONObject("querySegment").getString("data"), saf)));
                out.put(saf ? "signSafResult" : "signResult", answerObject(sessionId, saf
                        ? signSaf(api, lite.getJSONObject("signSaf").getString("data"))
                        : handle(s, sessionId, "sign", lite.getJSONObject("sign").getString("data"))));
                out.put(saf ? "queryRandomListSafResult" : "queryRandomListResult",
                        answerObject(sessionId, saf ? randomListSaf(s) : randomList(s)));
                return out;
            }
            case "orderFinish":
                sessions.remove(sessionId);
                return "ok";
            case "queryKMListFmpc": {
                JSONObject in = JSON.parseObject(data);
                return kmList(s, sessionId, new BigInteger(in.getString("sa")), keys(api, in));
            }
            case "queryKMListSafFmpc": {
                JSONObject in = JSON.parseObject(data);
                return kmListSaf(s, sessionId, in.getString("a"), keys(api, in));
            }
            default:
                throw new IllegalArgumentException("unknown path " + path);
        }
    }

    /** The candidates are the rows whose key starts with the prefix, in the rows' order. */
    private List<String> querySegment(Session s, String prefix, boolean saf) {
        List<String> sids = new ArrayList<>();
        s.candidates = new ArrayList<>();
        for (String key : s.api.rows.keySet()) {
            if (key.startsWith(prefix)) {
                s.candidates.add(key);
                sids.add(saf ? safSid(s.api, key) : rsaSid(s.api, key));
            }
        }
        return sids;
    }

    private static String rsaSid(Api api, String key) {
        return new BigInteger(HideTraceUtil.sha256(key), 16).modPow(api.rsa.getD(), api.rsa.getN()).toString();
    }

    private static String safSid(Api api, String key) {
        String point = new Sm2Crypto(api.sm2).decryptText(HideTraceUtil.sha256(key));
        return new BigInteger(HideTraceUtil.sha256(point), 16).toString();
    }

    private static String signSaf(Api api, String data) {
        SignatureSafClient.StObject in = JSON.parseObject(data, SignatureSafClient.StObject.class);
        String[] out = new Sm2PairCrypto(api.sm2).decryptPair(in.getC1(), in.getC2());
        return JSON.toJSONString(new SignatureSafClient.StObject(out[0], out[1]));
    }

    private JSONObject randomList(Session s) {
        BigInteger n = s.api.rsa.getN();
        s.rList = new ArrayList<>();
        for (int i = 0; i < s.candidates.size(); i++) {
            BigInteger r;
            do {
                r = new BigInteger(n.bitLength(), random);
            } while (r.compareTo(n) >= 0);
            s.rList.add(r);
        }
        JSONObject out = new JSONObject();
        out.put("rList", s.rList);
        return out;
    }

    private JSONObject randomListSaf(Session s) {
        s.rListSaf = OTUtil.genRandomArrayNumber(128, s.candidates.size());
        JSONObject out = new JSONObject();
        out.put("rList", s.rListSaf);
        return out;
    }

    /** Per candidate i, its attribute chunks each plus k_i = (oa − r_i)^d mod n. */
    private List<List<BigInteger>> kmList(Session s, String sessionId, BigInteger oa, List<String> keys) {
        if (s.rList == null) {
            throw new IllegalStateException("no random list in session");
        }
        RsaUtil.RsaResult rsa = s.api.rsa;
        List<List<BigInteger>> out = new ArrayList<>();
        for (int i = 0; i < s.candidates.size(); i++) {
            BigInteger k = oa.subtract(s.rList.get(i)).mod(rsa.getN()).modPow(rsa.getD(), rsa.getN());
            List<BigInteger> chunks = new ArrayList<>();
            for (BigInteger chunk : chunks(attributes(s.api, s.candidates.get(i), keys))) {
                chunks.add(chunk.add(k));
            }
            out.add(chunks);
        }
        sessions.remove(sessionId);
        return out;
    }

    private List<String> kmListSaf(Session s, String sessionId, String a, List<String> keys) throws Exception {
        if (s.rListSaf == null) {
            throw new IllegalStateException("no random list in session");
        }
        ArrayList<String> texts = new ArrayList<>();
        for (String key : s.candidates) {
            texts.add(attributes(s.api, key, keys));
        }
        sessions.remove(sessionId);
        return new OtParty(s.api.sm2).encryptAll(a, s.rListSaf, texts);
    }

    private static List<String> keys(Api api, JSONObject in) {
        List<String> keys = in.getJSONArray("keys") == null ? null : in.getJSONArray("keys").toJavaList(String.class);
        api.askedKeys.add(keys);
        return keys;
    }

    /** The row's attribute text, cut down to the keys when they are given. */
    private static String attributes(Api api, String key, List<String> keys) {
        String text = api.rows.get(key);
        if (keys == null) {
            return text;
        }
        JSONObject all = JSON.parseObject(text);
        JSONObject some = new JSONObject(true);
        for (String k : keys) {
            if (all.containsKey(k)) {
                some.put(k, all.get(k));
            }
        }
        return some.toJSONString();
    }

    /** UTF-8 bytes as an unsigned decimal number, zero-padded to a multiple of 70 digits, cut in 70-digit pieces. */
    private static List<BigInteger> chunks(String text) {
        StringBuilder digits = new StringBuilder(new BigInteger(1, text.getBytes(StandardCharsets.UTF_8)).toString());
        while (digits.length() % CHUNK_DIGITS != 0) {
            digits.insert(0, '0');
        }
        List<BigInteger> out = new ArrayList<>();
        for (int i = 0; i < digits.length(); i += CHUNK_DIGITS) {
            out.add(new BigInteger(digits.substring(i, i + CHUNK_DIGITS)));
        }
        return out;
    }

    private static JSONObject answerObject(String sessionId, Object data) {
        JSONObject out = new JSONObject();
        out.put("code", 200);
        out.put("sessionId", sessionId);
        out.put("data", data);
        return out;
    }

    private static String answer(String sessionId, int code, Object data) {
        JSONObject out = answerObject(sessionId, data);
        out.put("code", code);
        return out.toJSONString();
    }

    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
