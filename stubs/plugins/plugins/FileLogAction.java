/*
 * Stand-in for the product's action plugins, which can't be had here: an action that appends the node, its triggered
 * state and the time to the file given by its 'file' property. Built into target/sensors/bn-plugins.jar.
 */
package plugins;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ai.bayes.model.Pair;
import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.scenario.ActionResult;
import com.ai.util.resource.NodeSessionParams;
import com.ai.util.resource.TestSessionContext;

public class FileLogAction implements BNActionPlugin {
    private static final Log m_log = LogFactory.getLog(FileLogAction.class);

    public static final String FILE = "file";

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public ActionResult action(TestSessionContext testSessionContext) {
        Object node = null;
        Object state = null;
        Object actionNode = null;
        if (testSessionContext != null) {
            node = testSessionContext.getAttribute(NodeSessionParams.NODE_NAME);
            state = testSessionContext.getAttribute(NodeSessionParams.NODE_TRIGGERED_STATE);
            actionNode = testSessionContext.getAttribute(NodeSessionParams.ACTION_NODE);
        }
        if (state instanceof Pair) {
            state = ((Pair) state).fst;
        }
        final String stateName = state == null ? null : state.toString();
        Object file = getProperty(FILE);
        if (file == null) {
            m_log.warn("property " + FILE + " is not set");
            return new Result(false, stateName);
        }
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date())
                + " node=" + node + " state=" + stateName
                + (actionNode != null ? " action_node=" + actionNode : "");
        try {
            synchronized (FileLogAction.class) {
                Writer out = new FileWriter(file.toString(), true);
                try {
                    out.write(line + System.getProperty("line.separator"));
                } finally {
                    out.close();
                }
            }
            return new Result(true, stateName);
        } catch (IOException e) {
            m_log.warn("cannot write " + file + ": " + e);
            return new Result(false, stateName);
        }
    }

    public String getName() {
        return "FileLogAction";
    }

    public String getDescription() {
        return "Appends the time, the node and its triggered state to the file given by 'file'";
    }

    public String[] getRequiredProperties() {
        return new String[]{FILE};
    }

    public synchronized void setProperty(String name, Object object) {
        properties.put(name, object);
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public String toString() {
        return getName();
    }

    private static class Result implements ActionResult {
        private final boolean success;
        private final String state;

        Result(boolean success, String state) {
            this.success = success;
            this.state = state;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getObserverState() {
            return state;
        }
    }
}
