/*
 * Shows the About dialog: the logo on the left and, beside it, an HTML label with the program
 * title, a version line when one is known, and a one-line description. The dialog is sized to fit
 * its content and centred over the owner frame.
 */
package com.ai.bayes.editor;

import com.ai.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The About box of the Belief Network Designer.
 */
public class AboutDialog extends CustomDialog {

    public AboutDialog(Frame owner) {
        super(owner, "About");
        JPanel body = getBody();
        body.setLayout(new BorderLayout(10, 10));
        body.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        body.add(new JLabel(SwingUtils.createImageIcon("bnlogo.png")), BorderLayout.WEST);
        // Package.getImplementationVersion returns null when the manifest has no
        // Implementation-Version, for example when running from unpacked classes, so the version
        // line is left out rather than showing "Version null".
        String version = AboutDialog.class.getPackage().getImplementationVersion();
        JLabel text = new JLabel("<html><h2>Belief Network Designer</h2>"
                + (version == null ? "" : "Version " + version + "<br>")
                + "Editing, troubleshooting and diagnosis with Bayesian networks</html>");
        text.setHorizontalAlignment(SwingConstants.LEFT);
        body.add(text, BorderLayout.CENTER);
        // pack runs after both labels are added, so the dialog size follows the logo and the HTML
        // text.
        pack();
        setLocationRelativeTo(owner);
    }

    protected void buttonOkPressed(ActionEvent event) {
        // Disposing releases the dialog's window resources; nothing from the dialog is read
        // afterwards.
        dispose();
    }
}
