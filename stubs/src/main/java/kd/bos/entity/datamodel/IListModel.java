/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.IListDataProvider;

/** The model of a list: its entity and the provider that reads its rows. */
public interface IListModel {
    String getEntityId();

    MainEntityType getDataEntityType();

    IListDataProvider getProvider();
}
