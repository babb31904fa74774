package com.ai.util.resource;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a temporary directory. The factory methods create the
 * directory upon object construction.
 */
public class TempDir {
    private static final Log m_log = LogFactory.getLog(TempDir.class);

    private static final String LOCAL_DIRECTORY = System.getProperty("java.io.tmpdir");

    private static String m_host = null;

    private static Integer m_port = null;

    /**
     * Relative path, so directories resolve against the process working directory.
     */
    private String m_basicPath = "bn_temp" + File.separator;

    private String m_suffix = "";

    static {
        try {
            m_host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            m_log.error(e);
            // Falls back to the loopback address when the local host cannot be resolved.
            m_host = "127.0.0.1";
        }
        // The port is always 8080 here, independent of Config's server_port.
        m_port = 8080;
    }

    /**
     * Constructs a TempDir object without creating any directory.
     */
    public TempDir() {
    }

    /**
     * 
     * @param pathSuffix
     *            null or empty string are allowed.
     */
    private TempDir(String pathSuffix, boolean appendHost, boolean appendPort, boolean shared) {
        String methodWithParams = "TempDir(" + pathSuffix + ", " + appendHost + ", " + appendPort + ", "
                + shared + ")";
        m_log.debug(methodWithParams);

        if (!m_basicPath.endsWith(File.separator)) {
            m_basicPath += File.separator;
        }
        // The port goes into m_basicPath and the host into m_suffix, giving
        // bn_temp/port/suffix/host; getRelativeFileName therefore includes suffix and host but not
        // the port.
        if (appendPort) {
            m_basicPath = m_basicPath + m_port + File.separator;
        }
        
        // A blank or whitespace-only suffix is treated like null; a non-empty one is trimmed and
        // ends with a separator.
        m_suffix = (pathSuffix != null && !"".equals(pathSuffix.trim())) ? (pathSuffix.trim() + File.separator) : "";
        if (appendHost) {
            m_suffix = m_suffix + m_host + File.separator;
        }
        String path = getPath();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Also catches a failed mkdirs and an existing plain file at the path.
        if (!file.isDirectory()) {
            throw new RuntimeException("Unable to create temporary directory: " + file);
        }
        m_log.debug(methodWithParams + ": Constructed temporary directory : " + path);
    }

    /**
     * Creates a default temp dir, without host name or port.
     */
    public static TempDir createDefaultTempdir() {
        return new TempDir(null, false, false, false);
    }

    /**
     * Creates a temp dir under
     * 
     * <pre>
     * &lt;code&gt;
     *     bn_temp + File.separator + pathSuffix
     * &lt;/code&gt;
     * </pre>
     * 
     * @param pathSuffix
     *            this could be null
     * @return a new TempDir object
     */
    public static TempDir createTempDir(String pathSuffix) {
        return new TempDir(pathSuffix, false, false, true);
    }

    /**
     * Creates a temp dir under
     * 
     * <pre>
     * &lt;code&gt;
     *     bn_temp + File.separator + pathSuffix + File.separator + [host]
     * &lt;/code&gt;
     * </pre>
     * 
     * @param pathSuffix
     *            this could be null
     * @param appendHost
     *            whether to append the local host address
     * @return a new TempDir object
     */
    public static TempDir createTempDir(String pathSuffix, boolean appendHost) {
        return new TempDir(pathSuffix, appendHost, false, true);
    }

    /**
     * Creates a temp dir under
     * 
     * <pre>
     * &lt;code&gt;
     *     bn_temp + File.separator + [port] + File.separator + pathSuffix + File.separator + [host]
     * &lt;/code&gt;
     * </pre>
     * 
     * @param pathSuffix
     *            this could be null
     * @param appendPort
     *            whether to append the port number
     * @return a new TempDir object
     */
    public static TempDir createTempDir(String pathSuffix, boolean appendHost, boolean appendPort) {
        return new TempDir(pathSuffix, appendHost, appendPort, true);
    }

    public static TempDir createTempDir(String pathSuffix, boolean appendHost, boolean appendPort, boolean shared) {
        return new TempDir(pathSuffix, appendHost, appendPort, shared);
    }

    public static TempDir createPortAwareTempDir() {
        return new TempDir(null, false, true, true);
    }

    public static TempDir createPortAwareTempDir(String pathSuffix) {
        return new TempDir(pathSuffix, false, true, true);
    }

    public static TempDir createPortAwareTempDir(String pathSuffix, boolean appendHost) {
        return new TempDir(pathSuffix, appendHost, true, true);
    }

    public static TempDir createPortAwareTempDir(String pathSuffix, boolean appendHost, boolean shared) {
        return new TempDir(pathSuffix, appendHost, true, shared);
    }

    /**
     * Gets a relative file name under the current temporary directory.
     */
    public String getRelativeFileName(String filename) {
        return m_suffix + filename;
    }

    /**
     * Gets a file under the current temporary directory, creating its parent
     * directories.
     */
    public File getFile(String filename) {
        // filename may contain subdirectories; all its parent directories are created.
        File file = new File(getPath() + filename);
        file.getParentFile().mkdirs();
        return file;
    }

    public File getFileWithFullPath(String filename) {
        File file = new File(filename);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Returns null when the directory does not exist.
     */
    public File[] getAllFiles() {
        File file = new File(getPath());
        return file.listFiles();
    }

    /**
     * 
     * @return the full path of the current temporary directory.
     */
    public String getPath() {
        m_log.debug("Returning path : " + m_basicPath);
        // Each part either ends with a separator or is empty, so a file name can be appended
        // directly.
        return m_basicPath + m_suffix;
    }

    /**
     * 
     * @return the current temporary directory as a java File object.
     */
    public File getDir() {
        return new File(getPath());
    }

    public void cleanUp() {
        String methodWithParams = "cleanUp()";
        File file = new File(getPath());
        m_log.debug(methodWithParams + ": deleting dir " + file);
        deleteFile(file);
    }

    public void deleteFile(File file) {
        // Children are deleted first, because File.delete fails on a non-empty directory; failures
        // are logged at debug level only.
        if (file.isDirectory()) {
            File[] subFile = file.listFiles();
            for (File inside : subFile) {
                deleteFile(inside);
            }
        }
        boolean success = file.delete();
        if (!success) {
            m_log.debug("Unable to delete " + file);
        }

    }

}
