/*
 * Computes participant user ids by running the extension interface named in the participant
 * record's value, passing the variable scope through. When the scope is an execution, its event
 * name is swapped for a participant-calculation name for the duration of the call. The finally
 * block puts the caller's name back even when the call fails. The extension's result is then
 * normalized into a list of Long ids. The class is a singleton with a private constructor.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class PluginParticipantParser {

	private static PluginParticipantParser uniqueInstance = new PluginParticipantParser();

	private PluginParticipantParser() {}

	protected static PluginParticipantParser getInstance() {
		return uniqueInstance;
	}

	/**
	 * 根据设定的参与者扩展类型获取用户
	 */
	@SuppressWarnings("unchecked")
	protected List<Long> getUsers(VariableScope variableScope, ParticipantModelEntity pme) {

		ExecutionEntity entity = null;
		String eventName = null;
		try {
			if (variableScope instanceof ExecutionEntity) {
				entity = (ExecutionEntity) variableScope;
				eventName = entity.getEventName();
				entity.setEventName(getEventName(entity));
			}

			// Engine and KD exceptions propagate unchanged; any other exception is wrapped as a
			// participant-parse error with its message.
			Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PARTICIPANT, pme.getValue(),
					variableScope);
			return getIdsFromResult(result);
		} catch (WFEngineException we) {
			throw we;
		} catch (KDException ke) {
			throw ke;
		} catch (Exception e) {
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });

		} finally {
			if (entity != null) {
				entity.setEventName(eventName);
			}
		}

	}

	private String getEventName(ExecutionEntity entity) {
		if (entity instanceof PreComputatorExecutionEntityImpl) {
			// Yields "precomputation_calculateParticipants" for precomputation executions, so
			// extensions can tell that run apart from a real one.
			return String.format("%s_%s", "precomputation", "calculateParticipants");
		} else {
			return "calculateParticipants";
		}
	}

	@SuppressWarnings("unchecked")
	private List<Long> getIdsFromResult(Object result) {
		List<Long> ids = new ArrayList<Long>();
		// A List result is returned as is, without checking its elements. Object[] elements become
		// Longs: Numbers through longValue and Strings through Long.valueOf, with other types
		// skipped. For example, {1, "2", 3.7} gives [1, 2, 3]. Any other result, including null,
		// gives an empty list.
		if (result instanceof List) {
			return (List<Long>) result;

		} else if (result instanceof Object[]) {
			Object[] idArr = (Object[]) result;
			for (Object obj : idArr) {
				if (obj instanceof Number) {
					ids.add(Long.valueOf(((Number) obj).longValue()));
				} else if (obj instanceof String) {
					ids.add(Long.valueOf(obj.toString()));
				}
			}

		}
		return ids;
	}

}
