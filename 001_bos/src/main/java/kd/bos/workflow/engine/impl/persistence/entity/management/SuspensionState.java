package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Arrays;
import java.util.List;

/**
 * Whether a process definition can start instances; the code is what its enable field keeps.
 */
public interface SuspensionState {

    String getStateCode();

    String getName();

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
            processDefinitionEntity.setEnable(state.getStateCode());
        }

        /**
         * The name of the state with this code; an unknown code is returned as it is.
         */
        public static String getStateCaption(String stateCode) {
            for (SuspensionState state : STATES) {
                if (state.getStateCode().equalsIgnoreCase(stateCode)) {
                    return state.getName();
                }
            }
            return stateCode;
        }
    }
}
