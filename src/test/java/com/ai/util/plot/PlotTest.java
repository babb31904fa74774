/*
 * Runs the plot programs' main methods and the editor's showResults, then finds the resulting
 * windows by title and checks the JFreeChart charts inside them. waitForFrame records each matched
 * frame in opened, so a frame is never matched twice and all of them are disposed after each test.
 * The tests need a display.
 */
package com.ai.util.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import com.ai.bayes.editor.EditorPanel;
import com.ai.bayes.editor.ModelController;

import java.io.FileReader;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.XYZDataset;
import org.junit.After;
import org.junit.Test;

/**
 * The plot programs (run under a display, e.g. xvfb-run).
 */
public class PlotTest {

	private List<Frame> opened = new ArrayList<Frame>();

	@After
	public void closeFrames() {
		for (Frame frame : opened) {
			frame.dispose();
		}
	}

	/**
	 * Polls all frames up to 100 times, 100 ms apart, about 10 seconds in all, before failing.
	 */
	private Frame waitForFrame(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && title.equals(frame.getTitle()) && !opened.contains(frame)) {
					opened.add(frame);
					return frame;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * Walks the component tree depth first and does not descend into a ChartPanel once found.
	 */
	private static void findCharts(Component c, List<JFreeChart> charts) {
		if (c instanceof ChartPanel) {
			charts.add(((ChartPanel) c).getChart());
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				findCharts(child, charts);
			}
		}
	}

	@Test
	public void bnPlotFrameMainShowsBlockPlotRefreshedEachSecond() throws Exception {
		// main runs on its own daemon thread, so its refresh loop cannot keep the JVM alive;
		// interrupt in finally signals the thread when the test ends.
		Thread main = new Thread(new Runnable() {
			public void run() {
				BNPlotFrame.main(new String[0]);
			}
		});
		main.setDaemon(true);
		main.start();
		try {
			BNPlotFrame frame = (BNPlotFrame) waitForFrame("Hello");
			Component before = frame.chartPanel;
			// 2.5 seconds leaves room for at least one refresh, which must replace the chart panel
			// object.
			Thread.sleep(2500);
			assertNotSame("chart refreshed", before, frame.chartPanel);

			JFreeChart chart = ((ChartPanel) frame.chartPanel).getChart();
			assertTrue(chart.getXYPlot().getRenderer() instanceof XYBlockRenderer);
			// 3 nodes x 2 data points, each a state number 0..5
			XYZDataset data = (XYZDataset) chart.getXYPlot().getDataset();
			assertEquals(6, data.getItemCount(0));
			for (int i = 0; i < 6; i++) {
				assertTrue(data.getZValue(0, i) >= 0 && data.getZValue(0, i) <= 5);
			}
		} finally {
			main.interrupt();
		}
	}

	@Test
	public void plotDataSetMainShowsTwoBarCharts() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				PlotDataSet.main(new String[0]);
			}
		});
		// PlotDataSet's window has an empty title.
		Frame frame = waitForFrame("");
		List<JFreeChart> charts = new ArrayList<JFreeChart>();
		findCharts(frame, charts);
		assertEquals(2, charts.size());
		for (JFreeChart chart : charts) {
			assertEquals("Dummy Data", chart.getTitle().getText());
			CategoryPlot plot = chart.getCategoryPlot();
			// Each chart's dataset has 100 rows.
			assertEquals(100, plot.getDataset().getRowCount());
			assertTrue(plot.getDataset().getColumnKeys().contains("OK")
					|| plot.getDataset().getColumnKeys().contains("NOK"));
		}
	}

	@Test
	public void showResultsPlotsTheObservedStates() throws Exception {
		// The network is loaded and observed on the event thread, where showResults opens the
		// Result window.
		final ModelController controller = new EditorPanel().getController();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					controller.open("bif", new FileReader("networks/sprinkler.bif"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				controller.getBayesianNetwork().setObservation("Rain", "true");
				controller.observationChanged("Rain", "true");
				controller.showResults();
			}
		});
		BNPlotFrame frame = (BNPlotFrame) waitForFrame("Result");
		XYPlot plot = ((ChartPanel) frame.chartPanel).getChart().getXYPlot();
		XYZDataset data = (XYZDataset) plot.getDataset();
		int observed = 0;
		for (int i = 0; i < data.getItemCount(0); i++) {
			// Only cells with a value above 0 count as observed; exactly one must exist, and it
			// must be on the Rain row.
			if (data.getZValue(0, i) > 0) {
				observed++;
				assertEquals("Rain", ((SymbolAxis) plot.getRangeAxis()).valueToString(data.getYValue(0, i)));
				assertEquals(1.0, data.getZValue(0, i), 0); // the first state, "true"
			}
		}
		assertEquals(1, observed);
	}
}
