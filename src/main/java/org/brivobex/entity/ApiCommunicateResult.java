/*
 * Plain value holder that HttpUtil fills through the Lombok builder; data is typed Object, though
 * HttpUtil stores the body text or null in it.
 */
package org.brivobex.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通讯结果：code "0"为请求成功，data为返回内容
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiCommunicateResult implements Serializable {
    private String code;
    private String message;
    private Object data;
}
