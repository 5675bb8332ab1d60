/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.dao;

/** Reads designed metadata; the ids are those of {@link MetadataDao}. */
public class MetadataReader {
    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }
}
