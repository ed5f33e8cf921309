package org.brivobex.entity;

import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * Unlike its sibling entities this class does not implement Serializable.
 */
@ToString
@Data
public class HideTraceApiMpcInputRsaParam {
    private String sa;
    /**
     * The list is stored and returned as the same reference, so callers share and can mutate it.
     */
    private List<String> keys;
    private String taskId;

    public String getSa() {
        return sa;
    }

    public List<String> getKeys() {
        return keys;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setSa(String sa) {
        this.sa = sa;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
