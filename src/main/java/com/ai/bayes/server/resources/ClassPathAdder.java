package com.ai.bayes.server.resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes folders visible to the context class loader of the current thread, and of the threads it starts later:
 * one shared class loader gets the folders and becomes the thread's context class loader.
 */
public class ClassPathAdder {
    private static final Log m_log = LogFactory.getLog(ClassPathAdder.class);

    /**
     * One loader is shared by all calls, so added folders accumulate. Its parent is this class's
     * loader, so classes already visible stay visible.
     */
    private static final FolderClassLoader loader = new FolderClassLoader(ClassPathAdder.class.getClassLoader());

    public static void addFile(File file) throws IOException {
        String url = file.getAbsoluteFile().toURI().toURL().toString();
        // URLClassLoader takes a URL ending in "/" as a folder and any other URL as a jar. A path
        // that is not a file, existing or not, gets the slash.
        if (!file.isFile() && !url.endsWith("/")) {
            url += "/";
        }
        loader.addFolder(new URL(url));
        // Only the calling thread changes. Threads it starts afterwards inherit this loader.
        if (Thread.currentThread().getContextClassLoader() != loader) {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    private static class FolderClassLoader extends URLClassLoader {
        FolderClassLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        synchronized void addFolder(URL url) {
            // Adding a folder that is already present is skipped.
            if (!Arrays.asList(getURLs()).contains(url)) {
                m_log.debug("add " + url);
                addURL(url);
            }
        }
    }
}
