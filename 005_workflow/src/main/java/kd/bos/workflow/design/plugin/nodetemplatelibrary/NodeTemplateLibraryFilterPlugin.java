/*
 * Search panel of the node template library, bound to the fields of wf_nodetemplate. On each
 * search click, it converts the common, scheme and fast filter sections into QFilters and
 * serializes them. The list is stored as JSON in the page cache under searchQFilter, and a custom
 * "search" event is then fired through the view's plugin proxy. Handlers of that event can read
 * the filters from the cache.
 */
package kd.bos.workflow.design.plugin.nodetemplatelibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;

/**
 * 节点模板库筛选面板插件
 */
public class NodeTemplateLibraryFilterPlugin extends AbstractWorkflowPlugin {
	
	@Override
	public void initialize() {

		// When the form has no filtercontainerap control, no listeners are registered and
		// searching does nothing here.
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		if (filterContainer != null) {
			// Setting the bill form id makes the container build its conditions against
			// wf_nodetemplate fields.
			filterContainer.setBillFormId("wf_nodetemplate");
			filterContainer.addFilterContainerInitListener(event -> {
			});
			filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
		}
	}

	private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
		// 获取所有点击查询事件的筛选条件
		Map<String, List<Map<String, List<Object>>>> conditionMap = searchClickEvent.getFilterValues();
		// 收集过滤条件
		List<QFilter> qFilterList = new ArrayList<>();
		List<String> qFilterStrList = this.collectSearchQFilter(searchClickEvent, conditionMap, qFilterList);
		// The cache is written before the event fires, so any handler of "search" already finds
		// the current filters.
		this.getPageCache().put("searchQFilter", SerializationUtils.toJsonString(qFilterStrList));

		// 触发自定义事件
		CustomEventArgs customEvent = new CustomEventArgs(this.getView(), "search", "search", null);
		// The proxy dispatches the custom event to the plugins of this same view.
		FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(customEvent);
	}
	
	/**
	 * Returns serialized filters in the order common, scheme, fast; it also adds the nested
	 * filters of scheme conditions to qFilterList.
	 */
	private List<String> collectSearchQFilter(SearchClickEvent searchClickEvent,
			Map<String, List<Map<String, List<Object>>>> conditionMap, List<QFilter> qFilterList) {
		List<String> qFilterStrList = new ArrayList<>();
		// 获取所有优选条件
		List<Map<String, List<Object>>> customlist = conditionMap.get("customfilter");
		// The customfilter section is turned into QFilters by the filter model's common-filter
		// conversion.
		FilterParameter commonFilterParameter = searchClickEvent.getFilterModel()
				.getCommonFilterParameter(customlist);
		List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
		if (commonQFilterList != null && !commonQFilterList.isEmpty()) {
			for (QFilter qFilter : commonQFilterList) {
				qFilterStrList.add(qFilter.toSerializedString());
			}
		}
		// 方案筛选
		List<Map<String, List<Object>>> schemelist = conditionMap.get("schemefilter");
		FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel()
				.getSchemeFilterParameter(schemelist);
		List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
		if (schemaQFilterList != null && !schemaQFilterList.isEmpty()) {
			for (QFilter qFilter : schemaQFilterList) {
				Object value = qFilter.getValue();
				// A QEmptyValue marks a condition without a value: creator or modifier name
				// conditions become "creator.name is null", and any other property gets the value
				// " ".
				if (value instanceof QEmptyValue) {
					String propertyName = qFilter.getProperty();
					if ("creator.name".equals(propertyName) || "modifier.name".equals(propertyName)) {
						qFilter = new QFilter("creator.name", "is null", null);
					} else {
						qFilter.__setValue(" ");
					}
				}
				// getNests(true) yields the nested filters of the possibly replaced condition;
				// each is collected into qFilterList.
				List<QFilter.QFilterNest> nests = qFilter.getNests(true);
				if (nests != null && !nests.isEmpty()) {
					for (QFilter.QFilterNest qFilterNest : nests) {
						qFilterList.add(qFilterNest.getFilter());
					}
				}
				// The replaced filter, not the original, is what gets serialized.
				qFilterStrList.add(qFilter.toSerializedString());
			}
		}
		// 获取所有智能条件
		List<Map<String, List<Object>>> fastlist = conditionMap.get("fastfilter");
		FilterParameter fastFilterParameter = searchClickEvent.getFilterModel()
				.getFastFilterParameter(fastlist);
		List<QFilter> fastQFilterlist = fastFilterParameter.getQFilters();
		if (fastQFilterlist != null && !fastQFilterlist.isEmpty()) {
			for (QFilter qFilter : fastQFilterlist) {
				qFilterStrList.add(qFilter.toSerializedString());
			}
		}
		// The final serialized list is logged on each search.
		logger.info("NodeTemplateLibraryFilterPlugin,qFilterStrList:" + qFilterStrList.toString());
		return qFilterStrList;
	}
	
}
