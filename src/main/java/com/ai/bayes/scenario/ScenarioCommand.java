/*
 * Reports which commands a caller may issue next for a given scenario status, as a newly built
 * list each time.
 */
package com.ai.bayes.scenario;

import java.util.ArrayList;
import java.util.List;

public enum  ScenarioCommand {
    START, STOP, REMOVE;
    static public List<ScenarioCommand> getPossibleCommands(ScenarioStatus scenarioStatus){
        ArrayList<ScenarioCommand> list = new ArrayList<ScenarioCommand>();
        // CREATED, INITIALIZED and STOPPED allow START and REMOVE; INVALID, FAILED and FINISHED
        // allow only REMOVE; RUNNING allows only STOP; any other status, such as STOPPING, gives
        // an empty list, and a null status throws from equals.
        if (scenarioStatus.equals(ScenarioStatus.CREATED) || scenarioStatus.equals(ScenarioStatus.INITIALIZED) || scenarioStatus.equals(ScenarioStatus.STOPPED)) {
                list.add(ScenarioCommand.START);
                list.add(ScenarioCommand.REMOVE);
        } else if (scenarioStatus.equals(ScenarioStatus.INVALID) || scenarioStatus.equals(ScenarioStatus.FAILED))
                list.add(ScenarioCommand.REMOVE);
          else if (scenarioStatus.equals(ScenarioStatus.RUNNING))
                list.add(ScenarioCommand.STOP);
         else if (scenarioStatus.equals(ScenarioStatus.FINISHED))
                list.add(ScenarioCommand.REMOVE);

        return list;
    }
}
