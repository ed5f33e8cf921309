package org.brivobex.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 隐迹平台接口实体-请求实体
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HideTraceApiInfo implements Serializable {
    /**
     * api服务地址
     */
    private String apiUrl;
    /**
     * api服务ID
     */
    private String apiId;
    /**
     * 隐迹平台rsa公钥
     */
    private String hideTracePubKeyRsa;

    /**
     * 隐迹平台砂粒公钥
     */
    private String hideTracePubKeySaf;
    /**
     * 加密类型
     */
    private Integer encryptType;
}
