/*
 * Builds cache keys for the participant data picked on a page and passes participant text building
 * on to ParticipantHelper.
 */
package kd.bos.workflow.design.util;

import java.util.Map;

import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * 参与人配置的公共方法
 */
public class ParticipantConfigureHelper {

	private ParticipantConfigureHelper() {
	}

	/** The page cache key under which the participant data picked for an entry is kept. */
	public static String getDatasCacheKey(String entryKey) {
		// For example, entryKey "entryentity" gives "entryentity_participant_datas", so each entry
		// has its own key.
		return String.format("%s_participant_datas", entryKey);
	}

	/** The text shown for one participant. */
	public static String getTextFromParams(Map<String, Object> params) {
		return ParticipantHelper.getTextFromParams(params);
	}
}
