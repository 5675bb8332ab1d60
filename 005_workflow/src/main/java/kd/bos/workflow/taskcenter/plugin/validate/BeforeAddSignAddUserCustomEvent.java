/*
 * Gives listeners the filter list for add-sign candidates. They can edit it in place or replace
 * it, and getQFilters returns whichever list is current afterwards.
 */
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * Event arguments for the "addSignselectUser" custom event: plugins on the page change
 * the filters that limit the people offered as add-sign approvers,
 * in the list or by setting a new one.
 */
public class BeforeAddSignAddUserCustomEvent extends CustomEventArgs {

	private static final long serialVersionUID = 1L;

	private List<QFilter> qFilters;

	/**
	 * Kept by reference, not copied.
	 */
	public BeforeAddSignAddUserCustomEvent(Object source, String key, String eventName, String text, List<QFilter> qFilters) {
		super(source, key, eventName, text);
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}
}
