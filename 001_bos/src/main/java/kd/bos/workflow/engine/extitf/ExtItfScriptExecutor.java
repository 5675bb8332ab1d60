/*
 * Runs a workflow plugin written as a script stored in ide_pluginscript. value is a map whose id
 * selects the script record. The script text is executed in a ScriptExecutor loaded with the
 * workflow script module, and then plugin.<method> is called with the converted arguments. begin
 * and end bracket each run, and end is called in finally even when the script fails.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

import org.mozilla.javascript.JavaScriptException;

public class ExtItfScriptExecutor extends AbstractExtItfExecutor {
	
	@Override
	public Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
		@SuppressWarnings("unchecked")
		Map<String,Object> data = (Map<String,Object>) value;
		String id = (String) data.get("id");
		
		String content = getScriptContent(id);
		
		ScriptExecutor executor = ScriptExecutor.getOrCreate();
		executor.init(sc -> sc.require(new String[] { "/WorkflowScriptModule.conf" }));
		Object result = null;
		try {
			executor.begin();
			executor.exec(content);
			result = executor.call("plugin." + ExternalInterfaceUtil.getMethodName(type),this.getMicroServiceInvokeParams(args));
		} catch (Exception e) {
			log.error(String.format("外部接口(脚本)执行出错！ %s ", WfUtils.getExceptionStacktrace(e)));
			
			// A script error can arrive wrapped as UndeclaredThrowableException around
			// InvocationTargetException, so it is unwrapped to reach the JavaScriptException.
			Throwable t = e;
			if(t instanceof UndeclaredThrowableException) {
				UndeclaredThrowableException ute = (UndeclaredThrowableException)t;
				if(ute.getUndeclaredThrowable() instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException)ute.getUndeclaredThrowable();
					t = ite.getTargetException();
				}
			}
			
			if(t instanceof JavaScriptException) {
				String message = ((JavaScriptException)t).getMessage();
				
				if(message!=null) {
					// This strips the "Error:" prefix and the trailing script location. For
					// example, "Error: bad input (script#3)" becomes "bad input ". Exceptions that
					// are not JavaScriptException are rethrown as they are.
					message = message.replaceFirst("Error:\\s*(.+)\\(script.+?\\)", "$1");
				}
				
				throw new KDBizException(message);
			}
			
			throw e;
		} finally {
			executor.end();
		}

		return result;
	}
	
	private String getScriptContent(String scriptId) {
		QFilter[] filters = { new QFilter("id", "=", scriptId) };
		// The script text is read from the txt_scriptcontext_tag column of the record whose id
		// matches.
		DynamicObject dynObj = QueryServiceHelper.queryOne("ide_pluginscript", "id,txt_scriptcontext_tag", filters);
		return dynObj.getString("txt_scriptcontext_tag");
	}
}
