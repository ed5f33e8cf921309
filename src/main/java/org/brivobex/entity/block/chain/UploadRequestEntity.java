/*
 * Wraps an apiId and one ClientServiceChainBean, with the same shape as CompleteRequestEntity.
 * Lombok equality compares both fields.
 */
package org.brivobex.entity.block.chain;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class UploadRequestEntity {

    private String apiId;
    /**
     * Stored by reference without copying; null is accepted.
     */
    private ClientServiceChainBean clientServiceChainBean;

    public String getApiId() {
        return apiId;
    }

    public ClientServiceChainBean getClientServiceChainBean() {
        return clientServiceChainBean;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setClientServiceChainBean(ClientServiceChainBean clientServiceChainBean) {
        this.clientServiceChainBean = clientServiceChainBean;
    }
}
