package org.brivobex.service;

import org.brivobex.entity.ApiMultiCostResult;
import org.brivobex.entity.HideTraceApiInfo;
import org.brivobex.entity.MultiApiResult;
import org.brivobex.entity.MultiHideTraceParam;

/**
 * Multi-party hashLite collision. The overloads differ only in whether a chain callback is passed;
 * isExistedError carries whether an earlier party has already failed.
 */
public interface IHideTraceMultiApiService {

    /**
     * Same as the overload below, and also reports through the given chain callback.
     */
    ApiMultiCostResult hideTraceInvokeHashLite(HideTraceApiInfo hideTraceApiInfo, String aid, String idInputStr, String additionalInfo, Boolean isExistedError,
                                               ChainCallBackService chainCallBackService);
    /**
     * 多方碰撞，目前为hashLite模式
     * @param hideTraceApiInfo 请求信息
     * @param aid api款项
     * @param idInputStr ID值数组随机打散的list
     * @param additionalInfo 打印 定位信息
     * @param isExistedError 返回信息定位是否出错，超过阈值则停止
     * @return 返回多方返回集合
     */
    ApiMultiCostResult hideTraceInvokeHashLite(HideTraceApiInfo hideTraceApiInfo, String aid, String idInputStr, String additionalInfo, Boolean isExistedError);

    /**
     * 多方碰撞，目前为hashLite模式
     * @param multiHideTraceParamInfo 多方参数
     * @param chainCallBackService 联盟链回调函数
     * @return 返回多方返回集合
     */
    MultiApiResult multiHideTraceInvokeHashLite(MultiHideTraceParam multiHideTraceParamInfo, ChainCallBackService chainCallBackService);

    /**
     * 多方碰撞，目前为hashLite模式
     * @param multiHideTraceParamInfo 多方参数
     * @return 返回多方返回集合
     */
    MultiApiResult multiHideTraceInvokeHashLite(MultiHideTraceParam multiHideTraceParamInfo);
}
