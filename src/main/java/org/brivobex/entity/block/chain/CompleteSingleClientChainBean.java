/*
 * Mutable record of one completed request: hit, elapsed and errcode as nullable Integers, and
 * requestId, metadata and completedTime as strings. Lombok supplies toString, equals and hashCode
 * over all six fields.
 */
package org.brivobex.entity.block.chain;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class CompleteSingleClientChainBean {

    private String requestId;
    /**
     * Boxed Integer, so hit, elapsed and errcode start as null, and unboxing them into int without
     * a check throws NullPointerException.
     */
    private Integer hit;
    private Integer elapsed;
    private Integer errcode;
    /**
     * Starts as the empty string rather than null, though setMetadata still accepts and stores
     * null.
     */
    private String metadata ="";
    private String completedTime;

    public String getRequestId() {
        return requestId;
    }

    public Integer getHit() {
        return hit;
    }

    public Integer getElapsed() {
        return elapsed;
    }

    public Integer getErrcode() {
        return errcode;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setHit(Integer hit) {
        this.hit = hit;
    }

    public void setElapsed(Integer elapsed) {
        this.elapsed = elapsed;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }
}
