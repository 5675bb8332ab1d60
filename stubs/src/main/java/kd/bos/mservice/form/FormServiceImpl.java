/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mservice.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.mvc.form.FormView;

/**
 * Runs an operation on an open page as the page runs it (its plugins hear it); answers the operation's result
 * ("operationResult", serialized) and the client actions the page gave while it ran ("actionResult").
 */
public class FormServiceImpl implements FormService {
    @Override
    public Object invokeOperationFromService(String pageId, String operationKey, Map<String, Object> variables) {
        FormView page = FormView.findPage(pageId);
        List<String> actions = page.getClientProxy().getActions();
        int before = actions.size();
        Map<String, Object> answer = new HashMap<>();
        answer.put("operationResult", DataEntitySerializer.serializerToString(page.invokeOperation(operationKey), null));
        answer.put("actionResult", List.copyOf(actions.subList(before, actions.size())));
        return answer;
    }
}
