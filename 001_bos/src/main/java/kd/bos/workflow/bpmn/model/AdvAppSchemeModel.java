/*
 * Groups a node's scheme entries with the advAppSchemeWhenMatch flag. The list has no default and
 * may be null.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class AdvAppSchemeModel extends BaseElement {

    protected boolean advAppSchemeWhenMatch;

    public boolean isAdvAppSchemeWhenMatch() {
        return advAppSchemeWhenMatch;
    }

    protected List<AdvAppScheme> advAppSchemes;

    public List<AdvAppScheme> getAdvAppSchemes() {
        return advAppSchemes;
    }

}
