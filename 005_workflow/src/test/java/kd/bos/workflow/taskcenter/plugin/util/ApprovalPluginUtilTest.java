/*
 * Checks where ApprovalPluginUtil.getTypeFromParams reads the page type. An empty map gives "". A
 * "type" entry gives its value. A "WFApprovalPageTestPlugin_Type" entry wins over "type" when both
 * are present.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApprovalPluginUtilTest {

    @Test
    void typeComesFromTheTestOverrideFirstThenTheParamsElseEmpty() {
        Map<String, Object> params = new HashMap<>();
        assertEquals("", ApprovalPluginUtil.getTypeFromParams(params));
        params.put("type", "toHandle");
        assertEquals("toHandle", ApprovalPluginUtil.getTypeFromParams(params));
        // "type" is still "toHandle" here, so the expected "handled" shows the test key takes
        // precedence.
        params.put("WFApprovalPageTestPlugin_Type", "handled");
        assertEquals("handled", ApprovalPluginUtil.getTypeFromParams(params));
    }
}
