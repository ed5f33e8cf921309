// Example: a merchant's program using the SDK against the stand-in of the platform's server
// (stubs/). It starts the stand-in with two APIs, sets FMpcRequestConfig, runs one RSA query, one
// SAF query and one multi-party sum, prints their results, then stops the server.

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.RsaUtil;
import org.brivobex.common.config.FMpcRequestConfig;
import org.brivobex.common.util.HideTraceUtil;
import org.brivobex.entity.ApiResult;
import org.brivobex.entity.HideTraceApiInfo;
import org.brivobex.entity.MultiApiResult;
import org.brivobex.entity.MultiElement;
import org.brivobex.entity.MultiHideTraceParam;
import org.brivobex.entity.MultiMethod;
import org.brivobex.service.impl.HideTraceApiServiceImpl;
import org.brivobex.service.impl.HideTraceMultiApiServiceImpl;
import stub.PlatformServer;

public class QueryExample {

    public static void main(String[] args) throws Exception {
        // One value serves all three queries; the rows below are keyed so that it matches at both
        // APIs.
        String id = "110101199001011234";
        PlatformServer server = new PlatformServer();
        // single-party queries look rows up by md5(value), the multi-party ones by the value itself
        Map<String, String> bankRows = new LinkedHashMap<>();
        bankRows.put(HideTraceUtil.md5Encrypt32Lower(id), "{\"name\":\"张三\",\"deposit\":1200.5}");
        bankRows.put(id, "{\"deposit\":1200.5}");
        // A row the query value does not match, giving the bank a second plain-value candidate.
        bankRows.put("220101198505055678", "{\"deposit\":30}");
        Map<String, String> insurerRows = new LinkedHashMap<>();
        insurerRows.put(HideTraceUtil.md5Encrypt32Lower(id), "{\"name\":\"张三\",\"policy\":\"P-7\",\"deposit\":800}");
        insurerRows.put(id, "{\"deposit\":800}");
        // The bank (0) is queried over RSA and the insurer (1) over SM2 throughout, and the same
        // numbers come back as the last argument of each HideTraceApiInfo.
        PlatformServer.Api bank = server.addApi("bank", 0, bankRows);
        PlatformServer.Api insurer = server.addApi("insurer", 1, insurerRows);

        // A new merchant RSA pair on each run; its encodings go into the static config for the
        // single-party calls and into the multi-party parameter.
        RsaUtil.RsaResult merchant = RsaUtil.generateKeys();
        FMpcRequestConfig.pubKey = merchant.getPublicKeyEncode();
        FMpcRequestConfig.priKey = merchant.getPrivateKeyEncode();
        FMpcRequestConfig.hideTracePubKey = bank.rsaPublicKey;
        FMpcRequestConfig.hideTracePubKeySaf = insurer.sm2PublicKey;

        HideTraceApiServiceImpl single = new HideTraceApiServiceImpl();
        // null gives no caller id; the tests show that a given id becomes the data-flow record's
        // sessionId.
        ApiResult rsa = single.hideTraceInvoke(bank.url, id, null);
        System.out.println("RSA query (bank):    code=" + rsa.getCode() + " data=" + rsa.getData());
        ApiResult saf = single.hideTraceInvokeSaf(insurer.url, id, null);
        System.out.println("SAF query (insurer): code=" + saf.getCode() + " data=" + saf.getData());

        MultiHideTraceParam param = new MultiHideTraceParam();
        // Each API carries only the key of its own scheme, with the other key left null.
        param.setHideTraceApiInfos(Arrays.asList(new HideTraceApiInfo(bank.url, "bank", bank.rsaPublicKey, null, 0),
                new HideTraceApiInfo(insurer.url, "insurer", null, insurer.sm2PublicKey, 1)));
        param.setMerchantPublicKey(merchant.getPublicKeyEncode());
        param.setMerchantPrivateKey(merchant.getPrivateKeyEncode());
        param.setQueryValue(id);
        // One method named "totalDeposit" joins the two deposit fields with a single "+" between
        // them.
        param.setMultiMethod(Collections.singletonList(new MultiMethod("totalDeposit",
                Arrays.asList(new MultiElement("bank", "deposit"), new MultiElement("insurer", "deposit")),
                Collections.singletonList("+"))));
        MultiApiResult sum = new HideTraceMultiApiServiceImpl().multiHideTraceInvokeHashLite(param);
        System.out.println("multi-party sum:     code=" + sum.getCode() + " result=" + sum.getData().getResult());

        server.stop();
        // the SDK's worker pools keep non-daemon threads alive
        System.exit(0);
    }
}
