/*
 * Shows the current target node: a header with a troubleshooting checkbox, then a card area
 * holding either a "no target set" label or the node's condition panel and a bar chart of its
 * state probabilities. It observes both the controller's TargetNode and its observable Bayesian
 * network, and any change from either redraws through updateGui. The checkbox writes back into the
 * TargetNode, which notifies its observers, so that change returns through the same path.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javabayes.embayes.data.CategoricalVariable;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Component showing the target node with its condition and state probabilities, and allowing to toggle troubleshooting.
 */
public class TargetNodePanel extends JPanel
{
    /**
     * Card names used with the center panel's CardLayout.
     */
    private static final String NO_TARGET = "NOTARGET";
    private static final String TARGET    = "TARGET";
    
    private ModelController m_controller;

    /**
     * Holds series "Post" with one column per category of the target's variable and is refilled on
     * every update.
     */
    private DefaultCategoryDataset m_dataset = new DefaultCategoryDataset();

    private ConditionPanel m_conditionPanel;

    private JFreeChart m_chart;

    private ChartPanel m_chartPanel;

    private JCheckBox m_checkTroubleShooting;

    private JPanel m_centerPanel;

    private JLabel m_noTargetLabel;

    private JPanel m_targetPanel;

    public TargetNodePanel(ModelController controller)
    {
        m_controller = controller;

        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new GridLayout(1, 3));
        add(topPanel, BorderLayout.NORTH);

        JLabel labelTop = new JLabel("Target node");
        labelTop.setOpaque(true);
        labelTop.setBackground(Color.BLACK);
        labelTop.setForeground(Color.WHITE);
        topPanel.add(labelTop);

        m_checkTroubleShooting = new JCheckBox("Troubleshooting");
        topPanel.add(m_checkTroubleShooting);

        // CardLayout shows the first card added until told otherwise, so the "no target set" label
        // is visible until updateGui chooses a card.
        m_centerPanel = new JPanel(new CardLayout());
        m_centerPanel.setBackground(Color.RED);
        add(m_centerPanel, BorderLayout.CENTER);

        m_noTargetLabel = new JLabel("no target set");
        m_centerPanel.add(m_noTargetLabel, NO_TARGET);
        m_noTargetLabel.setBackground(Color.WHITE);
        m_noTargetLabel.setOpaque(true);
        m_noTargetLabel.setHorizontalAlignment(SwingConstants.CENTER);

        m_targetPanel = new JPanel(new BorderLayout());
        m_centerPanel.add(m_targetPanel, TARGET);

        // The condition panel is handed the controller's TargetNode directly.
        m_conditionPanel = new ConditionPanel(m_controller.getTargetNode());
        m_conditionPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
        m_targetPanel.add(m_conditionPanel, BorderLayout.NORTH);

        m_chart = ChartFactory.createBarChart("", "State", "Probability", m_dataset, PlotOrientation.HORIZONTAL, false, true, false);
        m_chart.setBackgroundPaint(Color.WHITE);

        CategoryPlot plot = m_chart.getCategoryPlot();
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

        // The range is fixed at 0 to 1 for probabilities.
        plot.getRangeAxis().setAutoRange(false);
        plot.getRangeAxis().setUpperBound(1.0);
        plot.getRangeAxis().setLowerBound(0.0);

        BarRenderer barRenderer = new BarRenderer();
        // Creates the Gradient Color
        GradientPaint gp0 = new GradientPaint(0, 0, new Color(72, 118, 255), 0, 0, Color.lightGray);
        barRenderer.setSeriesPaint(0, gp0);

        plot.setRenderer(barRenderer);

        JPanel targetCenterPanel = new JPanel(new FlowLayout());
        m_targetPanel.add(targetCenterPanel, BorderLayout.CENTER);
        targetCenterPanel.setBackground(Color.WHITE);

        m_chartPanel = new ChartPanel(m_chart);
        m_chartPanel.setBackground(Color.WHITE);
        // Zero minimums keep the chart drawn at the panel's actual size instead of scaled down
        // from a larger minimum.
        m_chartPanel.setMinimumDrawHeight(0);
        m_chartPanel.setMinimumDrawWidth(0);
        targetCenterPanel.add(m_chartPanel);

        Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        m_chartPanel.setBorder(border);

        m_chartPanel.setPreferredSize(new Dimension(250, 150));
        m_chartPanel.setMaximumSize(new Dimension(250, 150));

        // Both observers call updateGui, which handles being called off the event thread.
        m_controller.getTargetNode().addObserver(new Observer()
        {
            public void update(Observable o, Object arg)
            {
                updateGui();
            }
        });

        m_controller.getObservableBayesianNetwork().addObserver(new Observer()
        {
            public void update(Observable o, Object arg)
            {
                updateGui();
            }
        });

        m_checkTroubleShooting.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only a user click fires this listener, because updateGui sets the box with
                // setSelected, which fires no ActionEvent. TargetNode also notifies only when the
                // flag really changes, so no update loop forms.
                m_controller.getTargetNode().setTroubleShooting(m_checkTroubleShooting.isSelected());
            }
        });

        // Initial draw, so the panel reflects any target set before it was built.
        updateGui();
    }

    private void updateGui()
    {
        // Every widget and dataset change is wrapped here so it can run on the event dispatch
        // thread.
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                m_checkTroubleShooting.setSelected(m_controller.getTargetNode().isTroubleShooting());

                // A null name means no target, so only the card switches; the chart data is left
                // as it was.
                if(m_controller.getTargetNode().getName() == null)
                {
                    CardLayout cl = (CardLayout) m_centerPanel.getLayout();
                    cl.show(m_centerPanel, NO_TARGET);
                }
                else
                {
                    BayesianNetwork network = m_controller.getBayesianNetwork();
                    // With an empty network nothing is redrawn and the shown card stays as it was;
                    // the same holds when no variable matches the target name.
                    if (network.getAllNodes().size() > 0)
                    {
                        // cleaning dataset
                        while (m_dataset.getColumnCount() > 0)
                        {
                            // Emptied first because a new target may have different categories,
                            // and old columns would otherwise stay as extra bars.
                            m_dataset.removeColumn(0);
                        }

                        while (m_dataset.getRowCount() > 0)
                        {
                            m_dataset.removeRow(0);
                        }

                        String targetName = m_controller.getTargetNode().getName();

                        CategoricalVariable variable = network.getBayesNet().getVariable(targetName);
                        if (variable != null)
                        {
                            String[] categories = variable.getCategories();

                            for (int i = 0; i < categories.length; i++)
                            {
                                // For example, a target with categories "yes" and "no" yields two
                                // bars, each as long as the network's probability for that
                                // category.
                                m_dataset.setValue(network.queryProbabilityValue(targetName, categories[i]), "Post", categories[i]);
                            }

                            m_chart.setTitle(targetName);

                            CardLayout cl = (CardLayout) m_centerPanel.getLayout();
                            cl.show(m_centerPanel, TARGET);
                        }
                    }
                }
                
                // The fixed preferred size is reapplied on every update.
                setPreferredSize(new Dimension(250, 200));

                repaint();
                revalidate();
            }
        };
        // Runs directly when already on the event thread, so changes made through the checkbox
        // show at once; otherwise it is queued.
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
