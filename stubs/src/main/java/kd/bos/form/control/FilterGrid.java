/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

/** A grid where the user writes conditions on the fields of an entity. */
public class FilterGrid extends Control {
    /** What the grid holds now. */
    public static class FilterGridState {
        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    private final FilterGridState state = new FilterGridState();
    private String entityNumber;

    /** The entity whose fields the conditions are on. */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        view.setCaption(key + ".entity", entityNumber);
    }

    /** Shows these conditions in the grid. */
    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }
}
