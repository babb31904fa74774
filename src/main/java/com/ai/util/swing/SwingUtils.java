package com.ai.util.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Small Swing helpers.
 */
public final class SwingUtils {
    private static final Log m_log = LogFactory.getLog(SwingUtils.class);

    private SwingUtils() {
    }

    /**
     * Returns the frame holding the given component, following popup menus back
     * to the component that opened them.
     * 
     * @param component
     *            the component
     * @return the frame, or null if the component is not in a frame
     */
    public static JFrame getFrame(JComponent component) {
        Component c = component;
        while (c != null) {
            if (c instanceof JFrame) {
                return (JFrame) c;
            }
            // A popup menu is not a child of the component that opened it. getParent would stop at
            // the popup, while getInvoker leads back into the frame.
            c = (c instanceof JPopupMenu) ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        // Reached when the chain ends without a JFrame. A component inside a dialog, or a null
        // component, gives null.
        Window window = component == null ? null : SwingUtilities.getWindowAncestor(component);
        return (window instanceof JFrame) ? (JFrame) window : null;
    }

    /**
     * Loads an icon from the class path; a blank icon if it is missing.
     * 
     * @param path
     *            the resource name, relative to the class path root
     * @return the icon, never null
     */
    public static ImageIcon createImageIcon(String path) {
        // Resolved by the class loader, so the path has no leading slash.
        URL url = SwingUtils.class.getClassLoader().getResource(path);
        if (url == null) {
            m_log.warn("image " + path + " not found");
            // A transparent 16 x 16 image, so callers never need a null check.
            return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        }
        return new ImageIcon(url);
    }
}
