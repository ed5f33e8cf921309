/*
 * Mutable holder of a target URL and a request body, with Lombok accessors.
 */
package org.brivobex.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * 通用请求参数：请求地址及请求体（String原样发送，其他对象转为json）
 */
@Data
public class FMpcRequestParam implements Serializable {
    private String apiUrl;
    private Object data;
}
