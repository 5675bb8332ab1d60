/*
 * Keeps the personal setting caches in step with to-do changes, and does so only while the system
 * parameter for caching personal settings is on.
 */
package kd.bos.message.utils.personalSetting;

import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageSystemParamterUtils;

public class MessagePersonalSettingUtils {

    private static final String UPDATE_DELETE_ONE = "deleteone";

    /**
     * A to-do was added to or removed from the user: the user's cached counts and top items no
     * longer hold, so they are dropped and built again on the next read. A removal also leaves the
     * delete sign of the source type for a while.
     */
    public static void updateToHandleTaskUnreadMessageCache(PersonalSettingInfo info) {
        // Nothing happens without a user or source items, or with the cache turned off. The source
        // items themselves are not read here.
        if (info == null || info.getUserId() == null || info.getSourceData() == null
                || info.getSourceData().isEmpty() || !MessageSystemParamterUtils.isUseCacheInPersonalSetting()) {
            return;
        }
        Long userId = info.getUserId();
        MsgServiceCacheHelper.removeMsgQuantitySummaryCache(userId);
        MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCacheAll(userId);
        // Only a "deleteone" update leaves the sign; an "addone" update just drops the caches.
        if (UPDATE_DELETE_ONE.equals(info.getUpdateType())) {
            MsgServiceCacheHelper.putPsDeleteOneSign(userId, info.getSourceType(), "true");
        }
    }
}
