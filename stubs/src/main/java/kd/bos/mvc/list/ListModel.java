/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.list.IListDataProvider;

/** A list's model: its entity and data provider. */
public class ListModel implements IListModel {
    private final String entityId;
    private IListDataProvider provider = new ListDataProvider();

    public ListModel(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public IListDataProvider getProvider() {
        return provider;
    }

    public void setProvider(IListDataProvider provider) {
        this.provider = provider;
    }
}
