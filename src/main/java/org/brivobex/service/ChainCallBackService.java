package org.brivobex.service;

import org.brivobex.entity.block.chain.CompleteRequestEntity;
import org.brivobex.entity.block.chain.UploadRequestEntity;

/**
 * @Description 联盟链回调
 **/
public interface ChainCallBackService {

    /**
     * 请求回调发起链写入
     * @param uploadRequestEntity 组装好的请求信息
     */
    void requestCall(UploadRequestEntity uploadRequestEntity);

    /**
     * 请求回调
     * @param completeRequestEntity 组装返回信息
     */
    void completeCall(CompleteRequestEntity completeRequestEntity);

}
