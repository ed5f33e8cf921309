/*
 * Record upload body with chainable Lombok setters, so each setter returns this and calls can be
 * strung together.
 */
package org.brivobex.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 调用记录上报体：sign = md5(md5(data) + md5(timeStamp))
 */
@Data
@Accessors(chain = true)
public class ApiInvokeSendBean implements Serializable {
    private Long timeStamp;
    private String sign;
    private String data;
}
