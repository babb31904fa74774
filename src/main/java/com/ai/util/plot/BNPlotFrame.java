package com.ai.util.plot;

import com.ai.bayes.model.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.RefineryUtilities;

/**
 * Frame showing a BNDataSet as a coloured block chart. Every refresh builds a new chart from the
 * current data.
 */
public class BNPlotFrame extends JFrame {

	private BNDataSet bnDataSet;
	String title;
	Dimension dimension;
	JPanel chartPanel;
	JScrollPane scrollPane;

	/**
	 * 
	 * @param title
	 *            title for the plot
	 * @param allBNNodes
	 *            all nodes to be shown in the plot
	 * @param states
	 *            all states for the nodes but without the empty state this will
	 *            be included internally
	 * @param dataPoints
	 *            how many data point should be shown (combined)
	 */

	public BNPlotFrame(String title, List allBNNodes, List states,
			int dataPoints) {
		this(title, allBNNodes, states, dataPoints, null);
	}

	public BNPlotFrame(String title, List allBNNodes, List states,
			int dataPoints, Dimension dim) {

		super(title);
		this.title = title;
		this.dimension = dim;

		// No colour map is passed, so the data set uses its default jet colours.
		bnDataSet = new BNDataSet(allBNNodes, states, dataPoints);

		if (dimension == null) {
			dimension = new Dimension(500, 270);
		}

		// The dimension must be settled before this, since the panel's preferred size comes from
		// it.
		chartPanel = new ChartPanel(createChart());
		chartPanel.setPreferredSize(dimension);

		scrollPane = new JScrollPane(chartPanel);
		add(scrollPane);
	}

	/**
	 * removes all data from the plots
	 */
	public synchronized void resetData() {
		getBnDataSet().buildEmptyDataSet();
		refreshWithNewData();
	}

	/**
	 * Replaces the whole panel instead of updating the chart, so every change made to the data set
	 * since the last call shows up here. Calls from other threads go through the Swing event
	 * thread, as in main.
	 */
	public synchronized void refreshWithNewData() {
		// create a new chart panel with the new data
		chartPanel = null;
		chartPanel = new ChartPanel(createChart());
		chartPanel.setPreferredSize(dimension);
		// and show it in the scroll pane
		scrollPane.setViewportView(chartPanel);
		// invalidate followed by validate makes the frame lay out the new viewport content.
		invalidate();
		validate();
	}

	/**
	 * sets the state of the node at the given data point; data points wrap
	 * around the number of shown data points
	 * 
	 * @param value
	 *            data point
	 * @param node
	 *            name
	 * @param state
	 */
	public synchronized void setValue(int value, String node, String state) {
		// The data point wraps modulo the shown data points; an unknown node or state throws.
		bnDataSet.setValue(value, node, state);
	}

	/**
	 * @return the bnDataSet
	 */
	private synchronized BNDataSet getBnDataSet() {
		return bnDataSet;
	}

	/**
	 * Creates a chart.
	 * 
	 * @return A chart.
	 */
	private JFreeChart createChart() {

		final NumberAxis xAxis = new NumberAxis("Data Points");
		xAxis.setLowerMargin(0.0);
		xAxis.setUpperMargin(0.0);

		ValueAxis axis;
		// With no nodes there are no labels for a SymbolAxis, so a plain number axis is used. The
		// casts below hold for both axes because SymbolAxis extends NumberAxis.
		if (bnDataSet.getNodes().size() > 0) {
			axis = new SymbolAxis("Nodes", bnDataSet.getNodesInCorrectOrder());
		} else {
			axis = new NumberAxis("Nodes");
		}

		// the node axis does not have to include zero and is shown top down
		((NumberAxis) axis).setAutoRangeIncludesZero(false);
		((NumberAxis) axis).setInverted(true);
		// remove the space between the data frame and the axes
		((NumberAxis) axis).setLowerMargin(0);
		((NumberAxis) axis).setUpperMargin(0);

		((NumberAxis) axis).setStandardTickUnits(NumberAxis
				.createIntegerTickUnits());

		final XYBlockRenderer renderer = new XYBlockRenderer();
		// Each bin is centred on a state code: colour i starts at 0.5 + i, so code i + 1 takes
		// colour i. With 5 states the range is 0.5..5.5, and code 3 is painted with colour 2.
		// Values below 0.5, such as the empty code 0, fall outside the range and take the black
		// default.
		final LookupPaintScale paintScale = new LookupPaintScale(0.5,
				bnDataSet.getMapOfStatesColours().size() + 0.5, Color.black);

		// create the xValues for the selected colours from the colour map
		for (int i = 0; i < bnDataSet.getMapOfStatesColours().size(); i++) {
			paintScale.add(0.5 + i, bnDataSet.getMapOfStatesColours().get(i).fst);
		}

		renderer.setPaintScale(paintScale);

		final XYPlot plot = new XYPlot(bnDataSet.getDataset(), xAxis, axis,
				renderer);
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);
		plot.setForegroundAlpha(0.66f);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));

		final JFreeChart chart = new JFreeChart(title, plot);
		chart.removeLegend();
		chart.setBackgroundPaint(Color.white);

		// add the lookup palette as subtitle
		ArrayList<String> states = new ArrayList<String>();
		// The empty label sits at position 0 so that legend label i lines up with code i. The
		// range 0.5..size-0.5 leaves room for the state labels only.
		states.add("");

		for (int i = 0; i < bnDataSet.getMapOfStatesColours().size(); i++) {
			states.add(bnDataSet.getMapOfStatesColours().get(i).snd);
		}

		final SymbolAxis scaleAxis = new SymbolAxis(null, states
				.toArray(new String[states.size()]));
		scaleAxis.setRange(0.5, states.size() - 0.5);
		scaleAxis.setPlot(new PiePlot());

		scaleAxis.setGridBandsVisible(false);
		final PaintScaleLegend psl = new PaintScaleLegend(paintScale, scaleAxis);
		psl.setAxisOffset(5.0);
		psl.setPosition(RectangleEdge.BOTTOM);
		psl.setMargin(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		chart.addSubtitle(psl);
		return chart;
	}

	/**
	 * Demo with three nodes, five states and two data points; the writes at point 2 wrap back to
	 * column 0.
	 */
	public static void main(final String[] args) {

		String[] nodes = { "Node1", "Node2", "Node3" };
		String[] states = { "OK", "NOK", "MEDIUM", "LOW", "HIGH" };

		final BNPlotFrame plotFrame = new BNPlotFrame("Hello",
				Arrays.asList(nodes), Arrays.asList(states), 2, null);

		plotFrame.getBnDataSet().createDemoDataSet();
		// test new data coming in
		plotFrame.setValue(0, nodes[0], states[0]);
		plotFrame.setValue(0, nodes[1], states[1]);
		plotFrame.setValue(0, nodes[2], states[2]);
		plotFrame.setValue(1, nodes[0], states[1]);
		plotFrame.setValue(1, nodes[1], states[1]);
		plotFrame.setValue(1, nodes[2], states[2]);
		plotFrame.setValue(2, nodes[0], states[2]);
		plotFrame.setValue(2, nodes[1], states[3]);
		plotFrame.setValue(2, nodes[2], states[4]);

		plotFrame.pack();
		RefineryUtilities.centerFrameOnScreen(plotFrame);
		plotFrame.setVisible(true);

		// refresh the plot with random demo data every second
		Runnable runnable = new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
						System.out.print(".");
						plotFrame.getBnDataSet().createDemoDataSet();
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								plotFrame.refreshWithNewData();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		};
		// run is called directly, so this endless loop occupies the main thread. Only the redraw
		// is handed to the Swing event thread.
		runnable.run();
	}
}
