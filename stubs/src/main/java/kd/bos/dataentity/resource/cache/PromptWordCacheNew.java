/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dataentity.resource.cache;

import kd.bos.dataentity.resource.ResManager;

/** Resource texts by language; the stand-in has no translations, so a text is its source text. */
public class PromptWordCacheNew {
    public String getPromptWord(String srcText, String resourceId, String language, String projectNumber) {
        return ResManager.loadKDString(srcText, resourceId, projectNumber);
    }
}
