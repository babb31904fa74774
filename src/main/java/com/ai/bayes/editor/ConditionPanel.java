/*
 * Keeps a one-line label in step with the shared TargetNode. An Observer registered on the target
 * node rebuilds the text on every notification, and the constructor fills it once at start-up. The
 * text is rebuilt only on the Swing event thread, so notifications from worker threads are safe
 * for the label.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.Condition;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the condition of the target node, e.g. "P(Fault = NOK) > 0.99".
 */
public class ConditionPanel extends JPanel {
    private final TargetNode m_targetNode;
    private final JLabel m_label = new JLabel();

    public ConditionPanel(TargetNode targetNode) {
        super(new BorderLayout());
        m_targetNode = targetNode;
        add(m_label, BorderLayout.CENTER);
        // Observable may notify on any thread, but Swing components may only be touched on the
        // event dispatch thread. Calls already on that thread update at once; calls from other
        // threads are queued with invokeLater.
        targetNode.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                if (SwingUtilities.isEventDispatchThread()) {
                    updateLabel();
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateLabel();
                        }
                    });
                }
            }
        });
        updateLabel();
    }

    private void updateLabel() {
        Condition condition = m_targetNode.getCondition();
        // A missing name or a missing condition both show the placeholder, so a half-set target
        // never prints "null".
        if (m_targetNode.getName() == null || condition == null) {
            m_label.setText(" no condition");
        } else {
            // Any operator other than GREATER is shown as "<". For name Pump, stop state OFF,
            // SMALLER and threshold 0.05 the label reads " P(Pump = OFF) < 0.05".
            m_label.setText(" P(" + m_targetNode.getName() + " = " + condition.getStopState() + ") "
                    + (condition.getOperator() == Condition.GREATER ? ">" : "<") + " " + condition.getThreshold());
        }
    }
}
