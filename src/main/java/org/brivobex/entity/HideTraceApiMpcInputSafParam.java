/*
 * Holds the fields a, keys and taskId, with Lombok accessors.
 */
package org.brivobex.entity;

import java.util.List;

import lombok.Data;

@Data
public class HideTraceApiMpcInputSafParam {
    private String a;
    private List<String> keys;
    private String taskId;
}
