/*
 * Declares one method mapping a MultiHideTraceParam to a MultiApiResult; querying the parties is
 * left to implementations.
 */
package org.brivobex.service;

import org.brivobex.entity.MultiApiResult;
import org.brivobex.entity.MultiHideTraceParam;

public interface IMpcTraceMultiApiService {
    /**
     * 多方碰撞，目前为hashLite模式
     * @param multiHideTraceParamInfo 多方参数
     * @return 返回多方返回集合
     */
    MultiApiResult multiHideTraceMpcInvokeHashLite(MultiHideTraceParam multiHideTraceParamInfo);
}
