/*
 * Carries one to-do change, built once and read by MessagePersonalSettingUtils. The fields are
 * final and have getters only. The source data map is kept as passed in, so later changes to that
 * map by its owner show through getSourceData.
 */
package kd.bos.message.utils.personalSetting;

import java.util.Date;
import java.util.Map;

/**
 * One change to a user's personal message counts: the source items (id to create date) of a
 * source type ("task") that are added ("addone") or removed ("deleteone").
 */
public class PersonalSettingInfo {

    private final Long userId;
    private final Map<Long, Date> sourceData;
    private final String sourceType;
    private final String updateType;

    public PersonalSettingInfo(Long userId, Map<Long, Date> sourceData, String sourceType, String updateType) {
        this.userId = userId;
        this.sourceData = sourceData;
        this.sourceType = sourceType;
        this.updateType = updateType;
    }

    public Long getUserId() {
        return userId;
    }

    public Map<Long, Date> getSourceData() {
        return sourceData;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getUpdateType() {
        return updateType;
    }
}
