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

    /**
     * Lombok skips generating any accessor that is written out here, so these hand-written getters
     * and setters are what callers actually get.
     */
    public String getApiUrl() {
        return apiUrl;
    }

    public String getApiId() {
        return apiId;
    }

    public String getHideTracePubKeyRsa() {
        return hideTracePubKeyRsa;
    }

    public String getHideTracePubKeySaf() {
        return hideTracePubKeySaf;
    }

    /**
     * Boxed Integer, so null means the type was never set and is not the same as 0.
     */
    public Integer getEncryptType() {
        return encryptType;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setHideTracePubKeyRsa(String hideTracePubKeyRsa) {
        this.hideTracePubKeyRsa = hideTracePubKeyRsa;
    }

    public void setHideTracePubKeySaf(String hideTracePubKeySaf) {
        this.hideTracePubKeySaf = hideTracePubKeySaf;
    }

    public void setEncryptType(Integer encryptType) {
        this.encryptType = encryptType;
    }
}
