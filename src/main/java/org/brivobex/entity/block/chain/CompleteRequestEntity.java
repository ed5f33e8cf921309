/*
 * Pairs an apiId with one CompleteSingleClientChainBean. Lombok equals and hashCode compare both
 * fields, so they also rely on the nested bean's generated equality.
 */
package org.brivobex.entity.block.chain;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class CompleteRequestEntity {

    private String apiId;
    /**
     * The setter stores the given reference without copying, so later edits to that bean show
     * through here.
     */
    private CompleteSingleClientChainBean completeSingleClientChainBean;

    public String getApiId() {
        return apiId;
    }

    public CompleteSingleClientChainBean getCompleteSingleClientChainBean() {
        return completeSingleClientChainBean;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setCompleteSingleClientChainBean(CompleteSingleClientChainBean completeSingleClientChainBean) {
        this.completeSingleClientChainBean = completeSingleClientChainBean;
    }
}
