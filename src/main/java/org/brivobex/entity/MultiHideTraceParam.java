package org.brivobex.entity;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 数字全家桶总请求实体
 *
 */
@Data
public class MultiHideTraceParam implements Serializable {
    /**
     * 隐迹平台接口实体
     */
    private List<HideTraceApiInfo> hideTraceApiInfos;
    /**
     * 商户rsa公钥
     */
    private String merchantPublicKey;
    /**
     * 商户rsa私钥
     */
    private String merchantPrivateKey;
    /**
     * 查询值
     */
    private String queryValue;

    /**
     * 数字全家桶引擎请求地址
     */
    private List<MultiMethod> multiMethod;

    /**
     * 近源地址，相应的计算节点地址
     */
    private String address;

    /**
     * 请求的计算节点是否上传
     */
    private Boolean isUpload;

    /**
     * 查询任务id
     */
    private String taskId;

    /**
     * The list is returned by reference, so callers can add or remove entries in place.
     */
    public List<HideTraceApiInfo> getHideTraceApiInfos() {
        return hideTraceApiInfos;
    }

    public String getMerchantPublicKey() {
        return merchantPublicKey;
    }

    /**
     * This private key is part of the Lombok-generated toString and equals, so printing or logging
     * this object exposes it.
     */
    public String getMerchantPrivateKey() {
        return merchantPrivateKey;
    }

    public String getQueryValue() {
        return queryValue;
    }

    /**
     * This is a list of MultiMethod entries, even though the getter name is singular.
     */
    public List<MultiMethod> getMultiMethod() {
        return multiMethod;
    }

    public String getAddress() {
        return address;
    }

    /**
     * A boxed Boolean, so null is a third state besides true and false. Unboxing it in a condition
     * throws when it was never set.
     */
    public Boolean getIsUpload() {
        return isUpload;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setHideTraceApiInfos(List<HideTraceApiInfo> hideTraceApiInfos) {
        this.hideTraceApiInfos = hideTraceApiInfos;
    }

    public void setMerchantPublicKey(String merchantPublicKey) {
        this.merchantPublicKey = merchantPublicKey;
    }

    public void setMerchantPrivateKey(String merchantPrivateKey) {
        this.merchantPrivateKey = merchantPrivateKey;
    }

    public void setQueryValue(String queryValue) {
        this.queryValue = queryValue;
    }

    public void setMultiMethod(List<MultiMethod> multiMethod) {
        this.multiMethod = multiMethod;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIsUpload(Boolean isUpload) {
        this.isUpload = isUpload;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
