/*
 * Declares one callback that takes a HideTraceRecordInfo and returns nothing; implementations
 * decide the handling.
 */
package org.brivobex.service;

import org.brivobex.entity.HideTraceRecordInfo;

public interface IHideTraceRecordService {
    /**
     * 请求回调
     * @param hideTraceRecordInfo 原始数据
     */
    void uploadRecord(HideTraceRecordInfo hideTraceRecordInfo);
}
