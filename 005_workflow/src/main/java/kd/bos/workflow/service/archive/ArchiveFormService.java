/*
 * A service interface resolved through ServiceFactory, so create() returns whatever implementation
 * is registered for it. Callers inject the route before running queries and check
 * isArchiveDBInView to tell archive views apart. They also set the route on the parameters of any
 * page they open.
 */
package kd.bos.workflow.service.archive;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Archived workflow data seen from the screens: a page opened on archived data carries the archive
 * route key, its queries read from that route and the pages it opens carry the key on.
 */
public interface ArchiveFormService {

    static ArchiveFormService create() {
        return ServiceFactory.getService(ArchiveFormService.class);
    }

    /** Routes the queries of the current request to the archive of the view, if it shows one. */
    void injectArchiveRouteInfo(IFormView view);

    /** The same for the queries of a list of the view. */
    void injectArchiveRouteInfo(IFormView view, QueryBuilder queryBuilder);

    /**
     * Whether the view shows archived data.
     */
    boolean isArchiveDBInView(IFormView view);

    /** A page opened from the view reads from the same archive. */
    void setArchiveRouteInfo(IFormView view, FormShowParameter parameter);
}
