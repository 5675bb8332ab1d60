/*
 * Resolves the users of a business event's participant settings once per bill. The JSON settings
 * are parsed into participant models a single time. The engine's ParticipantCalculator then
 * evaluates them for each business key, inside a BusinessModelVariableScope built from that key
 * and the entity number. It needs a running engine context, since the calculator is taken from
 * Context.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * Works out the users a business event service names (its receivers or its executor): the
 * participant settings, stored as JSON, are calculated for each bill of the event.
 */
public class EventParticipantCalculatorUtil {

    private EventParticipantCalculatorUtil() {
    }

    /**
     * The users per business key, each worked out on its bill; no entry for a key without users,
     * an empty map without settings.
     */
    public static Map<String, List<Long>> participantCalculator(String participantSettings, KDBizEvent event,
            List<String> businesskeys, String entityNumber, EventDispatchContext edContext) {
        Map<String, List<Long>> participants = new HashMap<>();
        // Null business keys or empty settings return the empty map, never null, so callers can
        // always iterate the result.
        if (WfUtils.isEmpty(participantSettings) || businesskeys == null) {
            return participants;
        }
        List<ParticipantModelEntityImpl> pmes = SerializationUtils.fromJsonStringToList(participantSettings,
                ParticipantModelEntityImpl.class);
        if (pmes == null || pmes.isEmpty()) {
            return participants;
        }
        ParticipantCalculator calculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        for (String businessKey : businesskeys) {
            BusinessModelVariableScope scope = new BusinessModelVariableScope(businessKey, entityNumber);
            // Each key gets its own scope, so values read for one bill do not carry over to the
            // next. A repeated key is calculated again, and its entry is replaced when users are
            // found.
            List<Long> userIds = calculator.getUserIds(businessKey, scope, pmes);
            if (userIds != null && !userIds.isEmpty()) {
                participants.put(businessKey, userIds);
            }
        }
        return participants;
    }
}
