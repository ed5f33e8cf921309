/*
 * Serializable pair of an API ID and one element string, with Lombok accessors and both
 * constructors.
 */
package org.brivobex.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数字全家桶请求元
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MultiElement implements Serializable {
    private String apiId;
    private String element;
}
