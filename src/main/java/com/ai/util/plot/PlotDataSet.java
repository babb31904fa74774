/*
 * Draws a DataSet as a bar chart inside one reusable Swing chart panel, in the manner of a list
 * cell renderer. The chart and panel are built once, in the constructor. Each
 * getListCellRendererComponent call clears the shared category dataset, refills it from the given
 * data, resets title and border, and returns that same panel. main shows two instances side by
 * side with random demo data.
 */
package com.ai.util.plot;

import com.ai.bayes.model.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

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

public class PlotDataSet {

	/**
	 * Must stay declared above m_chart, whose initializer reads it; the chart redraws from this
	 * dataset whenever it is refilled.
	 */
	private DefaultCategoryDataset m_dataset = new DefaultCategoryDataset();
	private JFreeChart m_chart = ChartFactory.createBarChart("Data Plot", "states", null, m_dataset,
			PlotOrientation.VERTICAL, true, true, false);
	private ChartPanel m_panel;

	public PlotDataSet() {
		m_chart.setBorderPaint(Color.BLACK);
		m_chart.setBorderVisible(true);
		CategoryPlot plot = m_chart.getCategoryPlot();
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
	    plot.getRangeAxis().setAutoRange(true);
	    plot.getRangeAxis().setUpperBound(1);
	    plot.getRangeAxis().setLowerBound(0);
		BarRenderer barRenderer = new BarRenderer();
		barRenderer.setItemMargin(0);
		barRenderer.setItemLabelsVisible(true);
		barRenderer.setToolTipGenerator(null);
		// Item labels are switched on, but this generator returns an empty label for every bar, so
		// no text is drawn.
		barRenderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator() {

			public String generateLabel(CategoryDataset dataset, int row, int column) {
				return "";
			}

			public Object clone() throws CloneNotSupportedException {
				throw new CloneNotSupportedException();
			}
		});
		GradientPaint gp0 = new GradientPaint(0.0f, 0.0f, new Color(72,118,255), 0.0f, 0.0f, Color.lightGray);
		barRenderer.setSeriesPaint(0, gp0);
		plot.setRenderer(barRenderer);
		
		m_panel = new ChartPanel(m_chart);
		m_panel.setBackground(Color.WHITE);
		m_panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// With both minimums at 0, ChartPanel draws the chart at the panel's real size instead of
		// drawing larger and scaling down.
		m_panel.setMinimumDrawHeight(0);
		m_panel.setMinimumDrawWidth(0);

	}

	public Component getListCellRendererComponent(DataSet data, boolean isSelected) {

		// Columns and then rows are removed from index 0 until none are left, so nothing from the
		// previous DataSet carries into this one.
		while (m_dataset.getColumnCount() > 0) {
			m_dataset.removeColumn(0);
		}
		while (m_dataset.getRowCount() > 0) {
			m_dataset.removeRow(0);
		}
		m_panel.setPreferredSize(new Dimension(900, 400));
		m_panel.setMaximumSize(new Dimension(900, 400));
		for (int i = 0; i < data.getData().size(); i++) {
			Pair<Long, String> point = data.getData().get(i);
			// The value is the Long, the row key is "d" plus the index, and the column key is the
			// state string. Points (0,"OK") and (1,"NOK") become rows d0 and d1 under categories
			// OK and NOK. Every point gets its own row key, so points that share a state stack up
			// as separate bars in one category.
			m_dataset.addValue(point.fst, "d" + new Long(i), point.snd);
		}
		m_chart.setTitle(new TextTitle(data.getSeriesName(), m_panel.getFont().deriveFont(8f)));
		// Both branches set the border colour, because the single panel keeps whatever colour the
		// previous call left.
		if (isSelected) {
			m_chart.setBorderPaint(Color.RED);
		} else {
			m_chart.setBorderPaint(Color.BLACK);
		}
		m_chart.setBackgroundPaint(Color.WHITE);
		// The same panel object comes back on every call, so a caller holding an earlier result
		// sees it change.
		return m_panel;
	}
	
	

	public static void main(String[] args) {
		PlotDataSet plotDataSet = new PlotDataSet();
		PlotDataSet plotDataSet2 = new PlotDataSet();
		DataSet data1 = populateDataSet();
		DataSet data2 = populateDataSet();
		JFrame frame = new JFrame();
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new FlowLayout());
		JPanel panel1 = new JPanel();
		JPanel panel2 = new JPanel();
		// Each panel needs its own PlotDataSet, because one instance hands out only one panel and
		// refills it on every call.
		panel1.add(plotDataSet.getListCellRendererComponent(data1, false));
		panel2.add(plotDataSet2.getListCellRendererComponent(data2, false));
		contentPanel.add(panel1,BorderLayout.NORTH);
		contentPanel.add(panel2,BorderLayout.CENTER);
		frame.add(contentPanel);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Builds 100 pairs of (i, i) and maps each one through a mapping that ignores the number. That
	 * mapping picks OK or NOK at random and prints its choice.
	 */
	private static DataSet populateDataSet() {
		
		
		DataSet data= new DataSet();
		data.setSeriesName("Dummy Data");
		ArrayList set =  new ArrayList(10);
		for (int i = 0; i < 100; i++) {
			set.add(new Pair((long) i,i));
		}
		data.createDataSetFromNumberSeries(set, new DataStateMapping() {
			
			public String mapData(Number data) {
				String str =  Math.random()>0.5 ?"OK":"NOK";	
				System.out.println(str);
				return  str;
			}
		});
		return data;
		
	}

}
