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
}
