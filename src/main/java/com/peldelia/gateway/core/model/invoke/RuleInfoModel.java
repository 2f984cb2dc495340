/*
 * Carries one rule's inputs: an origins string, a list of application codes and a list of
 * PositionAndKeyModel entries. They can be set together through the three-argument constructor, or
 * one at a time after the no-argument constructor.
 */
package com.peldelia.gateway.core.model.invoke;

import java.util.List;

public class RuleInfoModel {

    private String origins;
    private List<String> applicationCode;
    private List<PositionAndKeyModel> positionAndKeyModelList;

    public RuleInfoModel() {
    }

    /**
     * Keeps the list references exactly as passed, so later changes the caller makes to those
     * lists show through the getters.
     */
    public RuleInfoModel(String origins, List<String> applicationCode, List<PositionAndKeyModel> positionAndKeyModelList) {
        this.origins = origins;
        this.applicationCode = applicationCode;
        this.positionAndKeyModelList = positionAndKeyModelList;
    }

    public String getOrigins() {
        return origins;
    }

    public void setOrigins(String origins) {
        this.origins = origins;
    }

    public List<String> getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(List<String> applicationCode) {
        this.applicationCode = applicationCode;
    }

    public List<PositionAndKeyModel> getPositionAndKeyModelList() {
        return positionAndKeyModelList;
    }

    public void setPositionAndKeyModelList(List<PositionAndKeyModel> positionAndKeyModelList) {
        this.positionAndKeyModelList = positionAndKeyModelList;
    }
}
