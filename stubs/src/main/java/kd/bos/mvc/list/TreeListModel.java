/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;

public class TreeListModel implements ITreeModel {
}
