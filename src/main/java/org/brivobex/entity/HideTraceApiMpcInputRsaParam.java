/*
 * Lombok data holder carrying an sa value, a list of key strings and a task ID.
 */
package org.brivobex.entity;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class HideTraceApiMpcInputRsaParam {
    private String sa;
    private List<String> keys;
    private String taskId;
}
