/*
 * An archive service with no archive routes: injecting a route changes nothing, and every request
 * for route keys yields an empty list.
 */
package kd.bos.message.archive.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * Routes reads of archived workflow data. This program keeps one workflow database and moves no
 * rows to an archive store, so every row is found on the default route: there is no archive route
 * to inject and none to list.
 */
public class MessageArchiveServiceImpl implements ArchiveService {

    @Override
    public void injectArchiveRouteInfo(String busKey) {
        // The single-argument form delegates with no condition and drops the result, which is
        // always null here.
        injectArchiveRouteInfo(busKey, null);
    }

    @Override
    public String injectArchiveRouteInfo(String busKey, ArchiveRouteIndexCondition archiveCond) {
        return null;
    }

    @Override
    public List<String> getArchiveRouteKeys(String entityId, List<ArchiveRouteIndexCondition> condList) {
        // A new empty list is made on each call, so callers can add to it without touching shared
        // state.
        return new ArrayList<String>(0);
    }

    @Override
    public List<String> getArchiveRouteKeys(String entityId, Date startTime, Date endTime) {
        return new ArrayList<String>(0);
    }
}
