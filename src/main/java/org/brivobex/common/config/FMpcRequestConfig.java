package org.brivobex.common.config;

/**
 * Settings of the SDK, read by the services. The caller assigns them before the first query; the
 * multi-party services assign pubKey and priKey from their parameter.
 */
public class FMpcRequestConfig {
    /**
     * 隐匿平台rsa公钥（Base64 X.509）
     */
    public static String hideTracePubKey;
    /**
     * 隐匿平台国密公钥（128位十六进制 x‖y）
     */
    public static String hideTracePubKeySaf;
    /**
     * 商户私钥
     */
    public static String priKey;
    /**
     * 商户公钥
     */
    public static String pubKey;
    /**
     * 数据流接收地址
     */
    public static String dataFlowUrl;
    /**
     * 是否发送数据流
     */
    public static Boolean dataFlowEnable = false;
    /**
     * 数据流发送线程数，至少为1
     */
    public static int dataFlowThreadNum = 1;
    /**
     * 调用记录上报的AES密钥（十六进制，如OTUtil.genS(128)所得）
     */
    public static String recordAesKey;
}
