/*
 * Pairs a state code with a display name. The nested util writes a state onto a process
 * definition's enable field, and it turns a code back into its name by matching only against
 * ManagementConstants.ACTIVE and SUSPENDED.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Arrays;
import java.util.List;

/**
 * Whether an execution or a task is suspended, the code its suspension state keeps; a process
 * definition's enable field keeps "enable" or "disable" instead.
 */
public interface SuspensionState {

    String getStateCode();

    String getName();

    /**
     * Does not override equals or hashCode, so two instances with the same code are equal only if
     * they are the same object.
     */
    class SuspensionStateImpl implements SuspensionState {

        private final String stateCode;
        private final String name;

        public SuspensionStateImpl(String stateCode, String name) {
            this.stateCode = stateCode;
            this.name = name;
        }

        @Override
        public String getStateCode() {
            return stateCode;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    class SuspensionStateUtil {

        private static final List<SuspensionState> STATES = Arrays.asList(ManagementConstants.ACTIVE, ManagementConstants.SUSPENDED);

        public static void setSuspensionState(ProcessDefinitionEntity processDefinitionEntity, SuspensionState state) {
            // Only a state equal to SUSPENDED gives "disable"; ACTIVE, any other state and null
            // all give "enable".
            processDefinitionEntity.setEnable(ManagementConstants.SUSPENDED.equals(state) ? "disable" : "enable");
        }

        /**
         * The name of the state with this code; an unknown code is returned as it is.
         */
        public static String getStateCaption(String stateCode) {
            for (SuspensionState state : STATES) {
                // Matching ignores case, so a code in other letter case still finds its name; a
                // null code matches nothing, and null comes back.
                if (state.getStateCode().equalsIgnoreCase(stateCode)) {
                    return state.getName();
                }
            }
            return stateCode;
        }
    }
}
