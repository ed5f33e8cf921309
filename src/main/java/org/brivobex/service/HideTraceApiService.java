package org.brivobex.service;

import org.brivobex.entity.ApiResult;

/**
 * 目前包含的接口
 * <li1>sign:闭馆状态返回值为char数组</li1>
 * <li2>signSaf:闭馆及SAF状态返回值为char数组</li2>
 */
public interface HideTraceApiService {

    /**
     * 碰撞接口，目前场景为闭馆状态匿踪查询
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为匿踪查询结果
     */
    ApiResult hideTraceInvoke(String aid, String idInput, String env);

    /**
     * 碰撞接口，目前场景为闭馆状态匿踪查询
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvoke(String aid, String idInput);
    /**
     * 碰撞接口，目前场景为闭馆状态匿踪查询,值数据简化模式
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeLite(String aid, String idInput);
    /**
     * 碰撞接口，目前场景为闭馆状态匿踪查询,值数据简化模式
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeLite(String aid, String idInput, String env);
    /**
     * 碰撞接口，数据经过hash,目前场景为闭馆状态匿踪查询
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为匿踪查询结果
     */
    ApiResult hideTraceInvokeHash(String aid, String idInput);

    /**
     * 碰撞接口，数据经过hash,目前场景为闭馆状态匿踪查询
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为匿踪查询结果
     */
    ApiResult hideTraceInvokeHash(String aid, String idInput, String env);

    /**
     * 碰撞接口，数据经过hash,目前场景为闭馆状态匿踪查询,值数据简化简化模式
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为匿踪查询结果
     */
    ApiResult hideTraceInvokeHashLite(String aid, String idInput);

    /**
     * 碰撞接口，数据经过hash,目前场景为闭馆状态匿踪查询,值数据简化简化模式
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为匿踪查询结果
     */
    ApiResult hideTraceInvokeHashLite(String aid, String idInput, String env);
    /**
     * 调用saf时，调用接口
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeSaf(String aid, String idInput);

    /**
     * 调用saf时，调用接口
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeSaf(String aid, String idInput, String env);
    /**
     * 调用saf时，调用接口,值数据简化模式
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeSafLite(String aid, String idInput);

    /**
     * 调用saf时，调用接口simple Data
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeSafLite(String aid, String idInput, String env);

    /**
     * 调用saf时，调用接口
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */

    ApiResult hideTraceInvokeSafHash(String aid, String idInput);

    /**
     * 调用saf时，调用接口
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeSafHash(String aid, String idInput, String env);

    /**
     * 调用saf时，调用接口,值数据简化模式
     * @param aid 接口Id
     * @param idInput ID值
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */

    ApiResult hideTraceInvokeSafHashLite(String aid, String idInput);
    /**
     * 调用saf时，调用接口simple data
     * @param aid 接口Id
     * @param idInput ID值
     * @param env 除aid和ID值外的其他参数组成的json串值，用于传递入参数信息
     * @return 返回信息，包含code，msg，data值，data为碰撞结果
     */
    ApiResult hideTraceInvokeSafHashLite(String aid, String idInput, String env);

}
