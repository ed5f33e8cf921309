/*
 * Serializable carrier for a session id plus four request and response body strings, each stored
 * exactly as given. Callers fill it through the plain setters and read it back through the
 * getters; nothing checks or links the fields. Lombok builds toString, equals and hashCode over
 * all five fields, so two beans are equal only when every string matches, nulls included.
 */
package org.brivobex.entity.block.chain;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class ClientServiceChainBean implements Serializable{
    /**
     * Only the no-argument constructor exists, so this and every other field stays null until its
     * setter is called.
     */
    private String sessionId ;
    /**
     * Bodies are kept as raw strings; the setters do no parsing, trimming or validation.
     */
    private String querySegSignRandomLiteRequestBodyStr;
    private String querySegSignRandomLiteResponseBodyStr;
    private String queryKmListRequestBodyStr;
    private String queryKmListResponseBodyStr;

    public String getSessionId() {
        return sessionId;
    }

    public String getQuerySegSignRandomLiteRequestBodyStr() {
        return querySegSignRandomLiteRequestBodyStr;
    }

    public String getQuerySegSignRandomLiteResponseBodyStr() {
        return querySegSignRandomLiteResponseBodyStr;
    }

    public String getQueryKmListRequestBodyStr() {
        return queryKmListRequestBodyStr;
    }

    public String getQueryKmListResponseBodyStr() {
        return queryKmListResponseBodyStr;
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setQuerySegSignRandomLiteRequestBodyStr(String querySegSignRandomLiteRequestBodyStr) {
        this.querySegSignRandomLiteRequestBodyStr = querySegSignRandomLiteRequestBodyStr;
    }

    public void setQuerySegSignRandomLiteResponseBodyStr(String querySegSignRandomLiteResponseBodyStr) {
        this.querySegSignRandomLiteResponseBodyStr = querySegSignRandomLiteResponseBodyStr;
    }

    public void setQueryKmListRequestBodyStr(String queryKmListRequestBodyStr) {
        this.queryKmListRequestBodyStr = queryKmListRequestBodyStr;
    }

    public void setQueryKmListResponseBodyStr(String queryKmListResponseBodyStr) {
        this.queryKmListResponseBodyStr = queryKmListResponseBodyStr;
    }
}
