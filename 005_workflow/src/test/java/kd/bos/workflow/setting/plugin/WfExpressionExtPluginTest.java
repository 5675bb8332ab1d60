package kd.bos.workflow.setting.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostExample;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;

/** The extension list leaves out process and function entries; a preset entry stays, a confirmed one is deleted. */
class WfExpressionExtPluginTest {
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    private static DynamicObject ext(long id, String entity, String type, String preset) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_expressionext");
        row.set("id", id);
        row.set("number", "n" + id);
        row.set("entitynumber", entity);
        row.set("type", type);
        row.set("ispreinsdata", preset);
        return row;
    }

    @Test
    void aConfirmedExtensionIsDeletedAndAPresetOneStays() throws Exception {
        RequestContext.create().setUserId("1");
        System.setProperty(WfConfigurationUtil.ENGINESTART, "true");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bos_user");
        admin.set("id", 1L);
        admin.set("isadmin", "1");
        SaveServiceHelper.save(new DynamicObject[] {admin, ext(9501, "wf_testbill", "prop", "0"), ext(9502, "wf_testbill", "prop", "1"),
            ext(9503, "process", "prop", "0"), ext(9504, "wf_testbill", "function", "0")});
        ListView view = (ListView) host.openForm(WfExpressionExtPlugin.class.getName(), "billFormId=wf_expressionext");
        assertEquals(Arrays.asList(9501L, 9502L), view.getRowKeys());
        host.run(view, new BufferedReader(new StringReader("selectpk 9502\nitem toolbarap delete\nselectpk 9501\nitem toolbarap delete\nconfirm Yes\n")));
        assertEquals(Arrays.asList("error: 预置数据不允许删除"), view.getMessages());
        assertFalse(QueryServiceHelper.exists("wf_expressionext", 9501L));
        assertTrue(QueryServiceHelper.exists("wf_expressionext", 9502L));
        assertEquals(Arrays.asList(9502L), view.getRowKeys());
    }
}
