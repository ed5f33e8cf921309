/*
 * Generic holder that pairs an upload flag and an address with a record of any type T.
 */
package org.brivobex.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 调用记录：是否上报、上报地址及记录本身
 */
@Data
public class HideTraceRecordInfo<T> implements Serializable {
    private Boolean isUpload;
    private String address;
    private T record;
}
