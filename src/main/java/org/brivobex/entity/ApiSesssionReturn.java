/*
 * Chainable holder of the candidate sid strings and the session id returned for one segment query.
 */
package org.brivobex.entity;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 分段查询返回：候选sid列表及会话ID
 */
@Data
@Accessors(chain = true)
public class ApiSesssionReturn implements Serializable {
    private List<String> sidList;
    private String sessionId;
}
