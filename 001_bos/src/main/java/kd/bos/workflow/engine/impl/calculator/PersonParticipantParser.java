/*
 * Turns the comma-separated user ids in a participant record's "value" field into a list of Long
 * ids. Both calcUserIds variants do the same and ignore the entity number, business key and
 * business model. getInstance hands out one shared instance.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.exception.WFErrorCode;

public class PersonParticipantParser implements IWorkflowPlugin{

	private static PersonParticipantParser uniqueInstance = new PersonParticipantParser();

	protected static PersonParticipantParser getInstance() {
		return uniqueInstance;
	}

	@Override
	public List<Long> calcUserIds(final DynamicObject pme ,String entityNumber,String businessKey) {
		return getUserIdsForPersonParticipant(pme);
	}
	
	@Override
	public List<Long> calcUserIds(DynamicObject pme, String entityNumber, DynamicObject businessModel) {
		return getUserIdsForPersonParticipant(pme);
	}
	
	private List<Long> getUserIdsForPersonParticipant(final DynamicObject pme){
		final List<Long> list = new ArrayList<Long>();

		try {
			// Blank entries are skipped and each id is kept once in first-seen order, e.g. "5,
			// 7,,5" gives [5, 7]; any exception here, such as a non-numeric id, is rethrown as a
			// participant-parse KDException carrying its message.
			String[] ids = pme.getString("value").split(",");
			for (int j = 0; j < ids.length; j++){
				String id = ids[j].trim();
				if (id.isEmpty()) {
					continue;
				}
				if (!list.contains(Long.valueOf(id))) {
					list.add(Long.valueOf(id));
				}
			}
		} catch (Exception e) {
			throw new KDException(
					WFErrorCode.participantParseError(),
					new Object[] { e.getMessage() });
		}

		return list;
	}
}
