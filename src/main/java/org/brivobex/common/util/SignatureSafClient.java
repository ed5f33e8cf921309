package org.brivobex.common.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import seldaNix.OTUtil;
import seldaNix.OtParty;
import sm2.facade.Sm2PairCrypto;
import sm2.factory.Sm2Factory;

/**
 * Client half of the SM2 ("SAF") blind signature and oblivious transfer, for one platform public
 * key given as 128 hex chars x‖y.
 */
public class SignatureSafClient {
    private final Sm2PairCrypto pairCrypto;
    private final OtParty otParty;

    /**
     * pubKeyHex is x‖y without the 04 prefix, which is added here to form an uncompressed point.
     */
    public SignatureSafClient(String pubKeyHex) {
        // decodePoint rejects a key that is not a point of the curve
        Sm2Factory.getDefault().decodePoint("04" + pubKeyHex);
        this.otParty = new OtParty(pubKeyHex);
        // A fresh client key pair per instance, so only the instance that called addMask can
        // remove that mask.
        this.pairCrypto = new Sm2PairCrypto(Sm2Factory.generateKeyPair());
    }

    /**
     * 盲化：sha映射到曲线点后用客户端密钥加密
     */
    public StObject addMask(String sha) {
        String[] pair = pairCrypto.encryptPair(sha);
        return new StObject(pair[0], pair[1]);
    }

    /**
     * 去盲：得到平台私钥作用于该点的编码
     */
    public String removeMask(StObject signed) {
        return pairCrypto.decryptSum(signed.getC1(), signed.getC2());
    }

    public SaObject calResult(List<BigInteger> rList, int match) throws Exception {
        // s is returned with the result and must be passed back to calAttr with the same match
        // index.
        String s = OTUtil.genS(128);
        return new SaObject(otParty.encryptItem(new ArrayList<>(rList), match, s), s);
    }

    public String calAttr(List<String> attrs, String s, int match) throws Exception {
        return otParty.decryptItem(new ArrayList<>(attrs), match, s);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StObject {
        private String c1;
        private String c2;
    }

    @Data
    @AllArgsConstructor
    public static class SaObject {
        private String a;
        private String s;
    }
}
