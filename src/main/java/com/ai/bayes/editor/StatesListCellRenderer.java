/*
 * Draws every list row as a small horizontal bar chart of the probability of each state of that
 * row's node. One dataset, one chart and one chart panel are built once and reused. Each call
 * empties the dataset, refills it from the network held by the list's NodesListModel, retitles the
 * chart and returns the same panel, which the list paints for that row.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.text.NumberFormat;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The class responsible to drawing single cells that shows next action with a simple bar chart.
 */
public class StatesListCellRenderer implements ListCellRenderer
{
    /**
     * Holds a single series "Post" with one column per state and is rebuilt for every cell
     * painted.
     */
    private DefaultCategoryDataset m_dataset;
    private JFreeChart             m_chart;
    private ChartPanel             m_panel;

    public StatesListCellRenderer()
    {
        m_dataset = new DefaultCategoryDataset();
        m_chart = ChartFactory.createBarChart("", null, null, m_dataset, PlotOrientation.HORIZONTAL, false, true, false);
        m_chart.setBorderPaint(Color.BLACK);
        m_chart.setBorderVisible(true);

        CategoryPlot plot = m_chart.getCategoryPlot();
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

        // The range is fixed at 0 to 1, so bars from different rows share one scale for
        // probabilities.
        plot.getRangeAxis().setAutoRange(false);
        plot.getRangeAxis().setUpperBound(1.0);
        plot.getRangeAxis().setLowerBound(0.0);

        BarRenderer barRenderer = new BarRenderer();
        // no margin between the bars

        barRenderer.setItemMargin(0);
        barRenderer.setItemLabelsVisible(true);
        barRenderer.setToolTipGenerator(null);

        barRenderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator()
        {
            // Labels use the default locale with at most two fraction digits, e.g. 0.3456 is shown
            // as 0.35 in an English locale.
            public String generateLabel(CategoryDataset dataset, int row, int column)
            {
                Double value = (Double) dataset.getValue(row, column);
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);

                return nf.format(value.doubleValue());
            }

            @Override
            public Object clone() throws CloneNotSupportedException
            {
                throw new CloneNotSupportedException();
            }
        });

        // Creates the Gradient Color
        GradientPaint gp0 = new GradientPaint(0, 0, new Color(72, 118, 255), 0, 0, Color.lightGray);
        barRenderer.setSeriesPaint(0, gp0);

        plot.setRenderer(barRenderer);

        m_panel = new ChartPanel(m_chart);
        m_panel.setBackground(Color.WHITE);
        Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        m_panel.setBorder(border);
        // Zero minimums make the chart lay out at the panel's real size rather than at a larger
        // minimum that is then scaled down.
        m_panel.setMinimumDrawHeight(0);
        m_panel.setMinimumDrawWidth(0);
    }

    /** @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean) */
    @Override
    public Component getListCellRendererComponent(JList jlst, Object oValue, int index, boolean isSelected, boolean hasFocus)
    {
        Node node = (Node) oValue;

        // The list's model must be a NodesListModel, because it supplies the network queried for
        // probabilities.
        NodesListModel listModel = (NodesListModel) jlst.getModel();
        BayesianNetwork network = listModel.getBayesianNetwork();

        if (node == null)
        {
            return new JLabel("unknown node");
        }

        // Sets the size the list reads from the renderer, giving every row 250 by 100 pixels.
        m_panel.setPreferredSize(new Dimension(250, 100));
        m_panel.setMaximumSize(new Dimension(250, 100));

        // cleaning dataset
        while (m_dataset.getColumnCount() > 0)
        {
            // Removing index 0 until nothing is left empties the dataset. This comes first because
            // nodes differ in state names, and stale columns would stay as extra bars.
            m_dataset.removeColumn(0);
        }

        while (m_dataset.getRowCount() > 0)
        {
            m_dataset.removeRow(0);
        }

        ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
        String[] states = chn.getVariable().getCategories();

        for (int i = 0; i < states.length; i++)
        {
            // Each state's value comes from the network query for the node name and that state.
            m_dataset.setValue(network.queryProbabilityValue(node.getName(), states[i]), "Post", states[i]);
        }

        String title = node.getName();

        m_chart.setTitle(new TextTitle(title, m_panel.getFont().deriveFont(8f)));

        // The shared chart's border marks the selected row in red. It is set back to black for
        // other rows because the same chart serves every row.
        if (isSelected)
        {
            m_chart.setBorderPaint(Color.RED);
        }
        else
        {
            m_chart.setBorderPaint(Color.BLACK);
        }
        m_chart.setBackgroundPaint(Color.WHITE);
        return m_panel;
    }
}
