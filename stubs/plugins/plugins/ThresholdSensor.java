/*
 * Stand-in for the product's sensor plugins, which can't be had here: a sensor that reads a number from a file or URL
 * and reports OK when it is at most a threshold, NOK otherwise; a scenario's runtime data may set the threshold.
 * Built into target/sensors/bn-plugins.jar.
 */
package plugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.bayes.scenario.TestResult;
import com.ai.util.resource.TestSessionContext;

public class ThresholdSensor implements BNSensorPlugin {
    private static final Log m_log = LogFactory.getLog(ThresholdSensor.class);

    public static final String SOURCE = "source";
    public static final String THRESHOLD = "threshold";

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public TestResult execute(TestSessionContext testSessionContext) {
        Object source = getProperty(SOURCE);
        Object threshold = getProperty(THRESHOLD);
        if (testSessionContext != null) {
            threshold = testSessionContext.getAttribute(THRESHOLD, threshold); // runtime data of the scenario
        }
        if (source == null || threshold == null) {
            return new Result(false, null, "missing property " + (source == null ? SOURCE : THRESHOLD));
        }
        try {
            String raw = read(source.toString().trim());
            double value = Double.parseDouble(raw);
            String state = value <= Double.parseDouble(threshold.toString().trim()) ? "OK" : "NOK";
            m_log.debug("source " + source + " = " + raw + " -> " + state);
            return new Result(true, state, raw);
        } catch (Exception e) {
            m_log.warn("cannot read " + source + ": " + e);
            return new Result(false, null, e.toString());
        }
    }

    private static String read(String source) throws Exception {
        InputStream in;
        try {
            in = new URL(source).openStream();
        } catch (MalformedURLException e) {
            in = new FileInputStream(new File(source));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
            return content.toString().trim();
        } finally {
            reader.close();
        }
    }

    public void shutdown(TestSessionContext testSessionContext) {
    }

    public String getName() {
        return "ThresholdSensor";
    }

    public String[] getSupportedStates() {
        return new String[]{"OK", "NOK"};
    }

    public String[] getRequiredProperties() {
        return new String[]{SOURCE, THRESHOLD};
    }

    public String[] getRuntimeProperties() {
        return new String[]{THRESHOLD};
    }

    public synchronized void setProperty(String name, Object object) {
        properties.put(name, object);
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public String getDescription() {
        return "Reads a number from the file or URL given by 'source': OK when it is <= 'threshold', NOK otherwise";
    }

    public String toString() {
        return getName();
    }

    private static class Result implements TestResult {
        private final boolean success;
        private final String state;
        private final String rawData;

        Result(boolean success, String state, String rawData) {
            this.success = success;
            this.state = state;
            this.rawData = rawData;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getName() {
            return "ThresholdSensor";
        }

        public String getObserverState() {
            return state;
        }

        public List<Map<String, Number>> getObserverStates() {
            return null;
        }

        public String getRawData() {
            return rawData;
        }
    }
}
