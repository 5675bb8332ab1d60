/*
 * Every method starts from getArchiveRouteKey, which walks from the view up through its parent
 * views and takes the first non-empty key. Injecting hands that key to ArchiveService for the
 * current queries, while setArchiveRouteInfo copies it onto a child page's parameters. When no
 * view in the chain has a key, the methods do nothing or return false.
 */
package kd.bos.workflow.service.archive;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.WfUtils;

public class ArchiveFormServiceImpl implements ArchiveFormService {

    @Override
    public void injectArchiveRouteInfo(IFormView view) {
        String routeKey = getArchiveRouteKey(view);
        // Without a route key, nothing is handed to ArchiveService.
        if (WfUtils.isNotEmpty(routeKey)) {
            ArchiveService.create().injectArchiveRouteInfo(routeKey);
        }
    }

    @Override
    public void injectArchiveRouteInfo(IFormView view, QueryBuilder queryBuilder) {
        // The list's queries follow the same route key the view resolves to.
        injectArchiveRouteInfo(view);
    }

    @Override
    public boolean isArchiveDBInView(IFormView view) {
        return WfUtils.isNotEmpty(getArchiveRouteKey(view));
    }

    @Override
    public void setArchiveRouteInfo(IFormView view, FormShowParameter parameter) {
        String routeKey = getArchiveRouteKey(view);
        // A null parameter is ignored rather than failing.
        if (WfUtils.isNotEmpty(routeKey) && parameter != null) {
            parameter.setCustomParam(ArchiveService.ARCHIVEROUTEKEY, routeKey);
        }
    }

    /** The archive route key the view was opened with, from its own or its parent's parameters. */
    private String getArchiveRouteKey(IFormView view) {
        // The nearest view wins: a key on the view itself shadows one on its parent.
        for (IFormView v = view; v != null; v = v.getParentView()) {
            Object routeKey = v.getFormShowParameter().getCustomParam(ArchiveService.ARCHIVEROUTEKEY);
            // Non-string values go through String.valueOf, and an empty key is skipped so the
            // search continues upward.
            if (routeKey != null && WfUtils.isNotEmpty(String.valueOf(routeKey))) {
                return String.valueOf(routeKey);
            }
        }
        return null;
    }
}
