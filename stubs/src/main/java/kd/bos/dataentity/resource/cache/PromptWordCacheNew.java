/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.resource.cache;

import kd.bos.dataentity.resource.ResManager;

/** Translated prompt words; the stand-in carries no translation packs, so it gives what ResManager gives. */
public class PromptWordCacheNew {
    public String getPromptWord(String srcTran, String resId, String language, String projectNum) {
        return ResManager.loadKDString(srcTran, resId, projectNum);
    }
}
