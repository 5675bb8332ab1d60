/*
 * Builds the person pickers for a user task, for desktop and mobile. The node's UserTask is read
 * from the process model, and its participant and range settings are resolved to user ids through
 * the engine's ParticipantCalculator. setPageCacheForAllowNextPerson stores the results as JSON
 * strings in a map, each key ending in the node id. getQFilters, getFinalSelectedPersonValues and
 * the mobile builders later read that map back under the same keys. All engine access runs through
 * execute, as a command of the default process engine.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The range of persons a user task allows: its node in the process model, the persons its
 * participant settings give for a bill, and the person picker limited to them.
 */
public class ParticipantRangeUtil {

    /**
     * The entity the pickers list. getListShowParameter then replaces the picker's form id with
     * WF_TASKNODEHANDLERLISTF7.
     */
    private static final String BOS_USER = "bos_user";
    private static final String WF_TASKNODEHANDLERLISTF7 = "wf_tasknodehandlerlistf7";

    /**
     * The user task of the node in the model of the process instance (or, without one, of the
     * process definition); null when the node is not a user task.
     */
    public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String nodeId,
            VariableScope variableScope) {
        // Runs as a command so the model lookup has a command context. A missing model, or a node
        // that is absent or not a UserTask, gives null.
        return execute(commandContext -> {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
            if (bpmnModel == null) {
                return null;
            }
            FlowElement element = bpmnModel.getMainProcess().getFlowElement(nodeId);
            return element instanceof UserTask ? (UserTask) element : null;
        });
    }

    /**
     * The ids of the persons the participant settings of the user task give for the bill.
     */
    public static List<Object> getTaskDefinitionKeyPersons(UserTask userTask, String businessKey,
            VariableScope variableScope) {
        List<Object> persons = new ArrayList<>();
        // Missing participant settings give an empty list, not null, so callers can filter with
        // the result directly.
        if (userTask == null || userTask.getParticipant() == null || userTask.getParticipant().getParticipant() == null) {
            return persons;
        }
        // A null result from the calculator also ends as an empty list. The ids go into a
        // List<Object> so they can feed QFilter values and selected rows.
        List<Long> userIds = execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .getParticipantCalculator().getUserIds(businessKey, variableScope, userTask.getParticipant().getParticipant()));
        if (userIds != null) {
            persons.addAll(userIds);
        }
        return persons;
    }

    /**
     * The person picker for the node: a user list limited to the persons the node allows, with
     * the given persons selected; null when the node is not a user task.
     */
    public static ListShowParameter getListShowParameter(Long processDefinitionId, String nodeId, String businessKey,
            CloseCallBack closeCallBack, Boolean multiSelect, String nodeName, List<Object> selectedPersons,
            VariableScope variableScope, Long processInstanceId) {
        UserTask userTask = getFlowElement(processDefinitionId, processInstanceId, nodeId, variableScope);
        if (userTask == null) {
            return null;
        }
        List<Object> persons = getTaskDefinitionKeyPersons(userTask, businessKey, variableScope);
        // A null multiSelect means multiple selection here, unlike getFormParameterForNormal,
        // where null means single selection.
        boolean multi = multiSelect == null || multiSelect.booleanValue();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, multi);
        // The caption's name falls back from the given node name, to the task's name, to the node
        // id.
        String name = nodeName != null ? nodeName : (userTask.getName() == null ? nodeId : userTask.getName());
        // The localized caption template is formatted with that name.
        parameter.setCaption(String.format(
                ResManager.loadKDString("指定[%s]参与人", "WorkflowServiceImpl_55", "bos-wf-engine", new Object[0]), name));
        parameter.setShowTitle(false);
        parameter.setMultiSelect(multi);
        ListFilterParameter filter = new ListFilterParameter();
        // The list is limited to exactly the persons the settings give; when there are none, the
        // in-filter gets an empty list.
        filter.setFilter(new QFilter("id", "in", persons));
        parameter.setListFilterParameter(filter);
        if (selectedPersons != null && !selectedPersons.isEmpty()) {
            parameter.setSelectedRows(selectedPersons.toArray());
        }
        // These parameters tell the handler list form the process, instance, node and bill. The
        // mobile variant later copies them.
        parameter.setCustomParam("processdefinitionid", processDefinitionId);
        parameter.setCustomParam("processinstanceid", processInstanceId);
        parameter.setCustomParam("taskdefinitionkey", nodeId);
        parameter.setCustomParam("formid", businessKey);
        // Set after createShowListForm, so it replaces the form id that call gave.
        parameter.setFormId(WF_TASKNODEHANDLERLISTF7);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * The mobile form of a person picker: the same form, caption and parameters (the allowed and
     * selected persons among them), answering to the given callback.
     */
    public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter listParameter,
            CloseCallBack closeCallBack) {
        // A null list parameter, which getListShowParameter returns for a node that is not a user
        // task, passes through as null.
        if (listParameter == null) {
            return null;
        }
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(listParameter.getFormId());
        parameter.setCaption(listParameter.getCaption());
        parameter.setShowTitle(listParameter.isShowTitle());
        parameter.setCustomParams(listParameter.getCustomParams());
        ListFilterParameter filter = listParameter.getListFilterParameter();
        // Allowed persons come from the single filter's value when one is set; otherwise they come
        // from the filter list, as the in-filter minus the not-in filters. Example: in [1,2,3]
        // with not in [2] gives [1,3]. Without any in-filter, no allowpersons entry is put.
        if (filter != null && filter.getFilter() != null) {
            parameter.setCustomParam("allowpersons", filter.getFilter().getValue());
        } else if (filter != null && filter.getQFilters() != null) {
            List<Long> allowPersons = getAllowPersons(filter.getQFilters());
            if (allowPersons != null) {
                parameter.setCustomParam("allowpersons", allowPersons);
            }
        }
        if (listParameter.getSelectedRows() != null) {
            parameter.setCustomParam("selectedpersons", listParameter.getSelectedRows());
        }
        // The selection mode is always set, even when no persons are selected.
        parameter.setCustomParam("multiselect", listParameter.isMultiSelect());
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * The person range of a node whose persons are picked by hand, for the page cache, every key
     * ending in the node id: the persons its range allows (also as the start of the "new" allow
     * list, and whether there are any), its blacklist, whether anyone may be chosen (no allow
     * range), and the persons its own participant settings give, which must stay selected. Lists
     * are JSON arrays of user ids; a node not picked by hand allows anyone.
     */
    public static Map<String, String> setPageCacheForAllowNextPerson(UserTask userTask, VariableScope variableScope,
            String taskDefinitionKey, String businessKey) {
        Map<String, String> cacheMap = new HashMap<>();
        List<Long> allowList = new ArrayList<>();
        List<Long> blackList = new ArrayList<>();
        List<Object> requiredList = new ArrayList<>();
        boolean hasRange = false;
        // Only a node whose persons are picked by hand gets values. Every other node keeps all
        // lists empty and stores allowAnyOne as "true".
        if (userTask != null && userTask.getParticipant() != null && userTask.getParticipant().isPersonrangeformanual()) {
            if (userTask instanceof AuditTask && ((AuditTask) userTask).getParticipantRangeSetting() != null) {
                ParticipantRangeSettingModel range = ((AuditTask) userTask).getParticipantRangeSetting();
                // hasRange depends on whether allow settings are configured, while allowList
                // depends on whom they resolve to. So a range that is set up but resolves to
                // nobody stores allow_list_exist "false" and allowAnyOne "false". getQFilters then
                // limits the picker to the selected values alone.
                hasRange = range.getParticipantAllow() != null && !range.getParticipantAllow().isEmpty();
                allowList.addAll(getUserIds(businessKey, variableScope, range.getParticipantAllow()));
                blackList.addAll(getUserIds(businessKey, variableScope, range.getParticipantBlackList()));
            }
            requiredList.addAll(getTaskDefinitionKeyPersons(userTask, businessKey, variableScope));
        }
        String allow = SerializationUtils.toJsonString(allowList);
        cacheMap.put("btnAllowNextPerson_allow_list" + taskDefinitionKey, allow);
        // The "new" list starts equal to the allow list. getQFilters prefers it and falls back to
        // the plain list only when it is empty.
        cacheMap.put("btnAllowNextPerson_allow_list_new" + taskDefinitionKey, allow);
        cacheMap.put("btnAllowNextPerson_allow_list_exist" + taskDefinitionKey, String.valueOf(!allowList.isEmpty()));
        cacheMap.put("btnAllowNextPerson_allowAnyOne" + taskDefinitionKey, String.valueOf(!hasRange));
        cacheMap.put("btnAllowNextPerson_blackList_list" + taskDefinitionKey, SerializationUtils.toJsonString(blackList));
        cacheMap.put("btnAllowNextPerson_allow_required_list" + taskDefinitionKey,
                SerializationUtils.toJsonString(requiredList));
        cacheMap.put("isShowRequiredPerson" + taskDefinitionKey, String.valueOf(!requiredList.isEmpty()));
        return cacheMap;
    }

    private static List<Long> getUserIds(String businessKey, VariableScope variableScope,
            List<ParticipantModelEntityImpl> participants) {
        // With no settings, the engine call is skipped. A null result becomes an empty list, so
        // callers may add it without checking.
        if (participants == null || participants.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> userIds = execute(commandContext -> commandContext.getProcessEngineConfiguration()
                .getParticipantCalculator().getUserIds(businessKey, variableScope, participants));
        return userIds == null ? new ArrayList<>() : userIds;
    }

    /**
     * The required persons of the node that are not in the black list, as ids.
     */
    public static List<Object> getRequiredSelectedPersonValues(List blackList, String taskDefinitionKey,
            List requiredPersons) {
        List<Object> persons = new ArrayList<>();
        // A null required list gives an empty list. Both lists are turned into Longs by toIds, so
        // "5" and 5 match. The result follows the order of requiredPersons, with duplicates
        // merged.
        if (requiredPersons == null) {
            return persons;
        }
        Set<Long> black = toIds(blackList);
        for (Long person : toIds(requiredPersons)) {
            if (!black.contains(person)) {
                persons.add(person);
            }
        }
        return persons;
    }

    /**
     * The filters of the person picker of a node from its cached range: only the allowed persons
     * (with the given ones) when a range is set, never the black-listed ones.
     */
    public static List<QFilter> getQFilters(Map<String, String> cacheMap, String taskDefinitionKey,
            List<Object> selectedValues) {
        List<QFilter> filters = new ArrayList<>();
        // The allow filter applies when allowed persons exist or a range was configured
        // (allowAnyOne "false"). A missing key parses as false and is not equal to "false", so it
        // adds no allow filter.
        if (Boolean.parseBoolean(cacheMap.get("btnAllowNextPerson_allow_list_exist" + taskDefinitionKey))
                || "false".equals(cacheMap.get("btnAllowNextPerson_allowAnyOne" + taskDefinitionKey))) {
            String allow = cacheMap.get("btnAllowNextPerson_allow_list_new" + taskDefinitionKey);
            if (WfUtils.isEmpty(allow)) {
                allow = cacheMap.get("btnAllowNextPerson_allow_list" + taskDefinitionKey);
            }
            Set<Long> allowIds = toIds(fromJson(allow));
            // Selected values join the allowed ones, so persons already chosen stay visible.
            // Example: allow [1,2], selected [3] and black [2] give id in [1,2,3] and id not in
            // [2], so person 2 stays hidden.
            allowIds.addAll(toIds(selectedValues));
            filters.add(new QFilter("id", "in", new ArrayList<>(allowIds)));
        }
        Set<Long> black = toIds(fromJson(cacheMap.get("btnAllowNextPerson_blackList_list" + taskDefinitionKey)));
        if (!black.isEmpty()) {
            filters.add(new QFilter("id", "not in", new ArrayList<>(black)));
        }
        // An empty list means an unrestricted picker; getListFilterParameter turns it into null.
        return filters;
    }

    /**
     * The persons the picker of a node starts with: the given ones and the node's required ones,
     * without the black-listed ones; null when none is left.
     */
    public static Object[] getFinalSelectedPersonValues(Map<String, String> cacheMap, String taskDefinitionKey,
            List<Object> selectedValues) {
        List blackList = fromJson(cacheMap.get("btnAllowNextPerson_blackList_list" + taskDefinitionKey));
        Set<Long> black = toIds(blackList);
        // The LinkedHashSet keeps the selected values first, then the required ones, and drops
        // duplicates. Example: selected [5,7], required [5,9] and black [7] give [5,9].
        Set<Long> persons = new LinkedHashSet<>();
        for (Long person : toIds(selectedValues)) {
            if (!black.contains(person)) {
                persons.add(person);
            }
        }
        persons.addAll(toLongs(getRequiredSelectedPersonValues(blackList, taskDefinitionKey,
                fromJson(cacheMap.get("btnAllowNextPerson_allow_required_list" + taskDefinitionKey)))));
        // Returns null rather than an empty array when there is no preselection.
        return persons.isEmpty() ? null : persons.toArray();
    }

    /** The list filter of the filters; null when there is none. */
    public static ListFilterParameter getListFilterParameter(List<QFilter> qFilters) {
        if (qFilters == null || qFilters.isEmpty()) {
            return null;
        }
        ListFilterParameter filter = new ListFilterParameter();
        filter.setQFilters(qFilters);
        return filter;
    }

    /** A plain user picker with the given persons selected. */
    public static ListShowParameter getFormParameterForNormal(Boolean isMultiSelect, CloseCallBack closeCallBack,
            String caption, String[] selectedPersonValues) {
        // A null isMultiSelect means single selection here.
        boolean multi = isMultiSelect != null && isMultiSelect.booleanValue();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, multi);
        parameter.setMultiSelect(multi);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (selectedPersonValues != null && selectedPersonValues.length > 0) {
            parameter.setSelectedRows(selectedPersonValues);
        }
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * The mobile form of a person picker limited by the filters, with the given persons selected.
     */
    public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter listParameter,
            CloseCallBack closeCallBack, List<Object> selectedPersons, List<QFilter> qFilters) {
        if (listParameter == null) {
            return null;
        }
        // The filters replace the list parameter's own filter only when there is at least one. The
        // list parameter is changed in place before the mobile form copies from it.
        ListFilterParameter filter = getListFilterParameter(qFilters);
        if (filter != null) {
            listParameter.setListFilterParameter(filter);
        }
        if (selectedPersons != null && !selectedPersons.isEmpty()) {
            listParameter.setSelectedRows(selectedPersons.toArray());
        }
        return getAllowPersonParameterForMob(listParameter, closeCallBack);
    }

    private static List<Long> getAllowPersons(List<QFilter> qFilters) {
        Set<Long> allow = null;
        Set<Long> black = new LinkedHashSet<>();
        for (QFilter qFilter : qFilters) {
            // cp is trimmed and compared ignoring case. A later in-filter replaces an earlier one,
            // while all not-in values accumulate.
            String cp = qFilter.getCP() == null ? "" : qFilter.getCP().trim();
            if ("in".equalsIgnoreCase(cp)) {
                allow = toIds(toList(qFilter.getValue()));
            } else if ("not in".equalsIgnoreCase(cp)) {
                black.addAll(toIds(toList(qFilter.getValue())));
            }
        }
        // No in-filter means no limit, signalled by null, so the mobile form gets no allowpersons
        // entry.
        if (allow == null) {
            return null;
        }
        allow.removeAll(black);
        return new ArrayList<>(allow);
    }

    /**
     * Collections are copied and arrays wrapped. Any other value gives null, which toIds reads as
     * no ids.
     */
    private static List toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return null;
    }

    private static List fromJson(String json) {
        // Empty or null text gives null rather than an empty list; toIds accepts null.
        return WfUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, List.class);
    }

    private static Set<Long> toIds(List values) {
        Set<Long> ids = new LinkedHashSet<>();
        if (values != null) {
            for (Object value : values) {
                // Values go through toString, so numbers and numeric strings both become Longs.
                // Nulls and empty strings are skipped, and non-numeric text throws
                // NumberFormatException.
                if (value != null && WfUtils.isNotEmpty(value.toString())) {
                    ids.add(Long.valueOf(value.toString()));
                }
            }
        }
        return ids;
    }

    private static List<Long> toLongs(List<Object> values) {
        return new ArrayList<>(toIds(values));
    }

    private static <T> T execute(Command<T> command) {
        // Always uses the default process engine's command executor, so these helpers need that
        // engine to be running. The command's result is returned as it is.
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getCommandExecutor().execute(command);
    }
}
