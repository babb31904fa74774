package com.ai.util.plot;

import com.ai.bayes.model.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.DefaultXYZDataset;

/**
 * Holds a node-by-data-point grid as an XYZ dataset for a block plot: x is the data point, y is
 * the node row and z is the state code.
 */
public class BNDataSet {

	private int rowsToShow; // BN nodes size
	private int dataPoints = 100; // how many entries on x axes are shown
	private List nodes; // nodes
	private List states; // avaiable states for nodes
	private Map<Integer, Pair<Color, String>> mapOfStatesColours = new HashMap<Integer, Pair<Color, String>>();
	private Map<String, Integer> mapNodeNames; // mapping nodes names
												// to corresponding rows
	private Map<String, Integer> mapOfIntStates; // mapping every state to
												 // int
	private double[][] data;
	private DefaultXYZDataset dataset;

	public BNDataSet(List nodes, List states, int dataPoints) {
		this(nodes, states, dataPoints, null);
	}

	/**
	 * creates the data structures to maintain the plot
	 * 
	 * @param nodes
	 *            all nodes to be shown in the plot
	 * @param states
	 *            all states for the nodes
	 * @param dataPoints
	 *            how many data point should be shown (combined)
	 * @param mapOfStatesColours
	 *            colours for the states, or null for the default colours
	 */
	public BNDataSet(List nodes, List states, int dataPoints,
			Map<Integer, Pair<Color, String>> mapOfStatesColours) {

		this.nodes = nodes;
		this.states = states;
		this.dataPoints = dataPoints;
		this.rowsToShow = nodes.size();

		// A supplied map must have keys 0..size-1, because buildStateColours and the chart's paint
		// scale look colours up by index.
		if (mapOfStatesColours != null) {
			this.mapOfStatesColours = mapOfStatesColours;
		} else {
			buildDefaultColorMap();
		}
		// Order matters: buildStateColours reads mapOfStatesColours, and buildEmptyDataSet needs
		// rowsToShow and dataPoints.
		buildNodeToRowMapping(nodes);
		buildStateColours();
		buildEmptyDataSet();
	}

	private void buildNodeToRowMapping(Collection<String> allBNNodes) {
		// build the mapping of node names to dynamically assigne rows
		int i = 0;
		// Rows follow the list order. A duplicate name keeps its last index, so the earlier row is
		// never addressed by name.
		mapNodeNames = new HashMap<String, Integer>(allBNNodes.size());
		for (String node : allBNNodes) {
			mapNodeNames.put(node, new Integer(i));
			i = i + 1;
		}
	}

	private void buildStateColours() {
		// build the mapping between states and numbers
		mapOfIntStates = new HashMap<String, Integer>(mapOfStatesColours.size());

		for (int i = 0; i < mapOfStatesColours.size(); i++) {
			Pair<Color, String> pair = mapOfStatesColours.get(i);
			mapOfIntStates.put(pair.snd, i);
		}

	}

	private void buildDefaultColorMap() {
		mapOfStatesColours = new HashMap<Integer, Pair<Color, String>>(
				states.size());
		// as default every state gets a colour from the jet colour map
		ArrayList<String> tmpStates = new ArrayList<String>();
		tmpStates.addAll(states);
		int i = 0;
		// Asks for twice as many colours as there are states and takes every second one, so
		// neighbouring states differ more. For example, 5 states use entries 0, 2, 4, 6 and 8 of a
		// 10-entry table.
		Color[] colors = ColorMap.getJet(states.size() * 2).table;
		for (Object state : tmpStates) {
			mapOfStatesColours.put(i, new Pair<Color, String>(colors[i * 2],
					(String) state));
			i = i + 1;
		}
	}

	private void checkForPredifinedStates(ArrayList<String> tmpStates,
			String[] okStrings, String[] nokStrings,
			Map<Integer, Pair<Color, String>> mapOfStatesColours, int i) {

		for (String OKString : okStrings) {
			if (tmpStates.contains(OKString)) {
				mapOfStatesColours.put(i, new Pair<Color, String>(Color.GREEN,
						OKString));
				tmpStates.remove(OKString);
				i = i + 1;
			}
		}
		for (String NOKString : nokStrings) {
			if (tmpStates.contains(NOKString)) {
				mapOfStatesColours.put(i, new Pair<Color, String>(Color.RED,
						NOKString));
				tmpStates.remove(NOKString);
				i = i + 1;
			}
		}
	}

	/**
	 * Inverts mapNodeNames so that slot i holds the node drawn in row i; these are the axis
	 * labels.
	 */
	public String[] getNodesInCorrectOrder() {
		String[] nodes = new String[mapNodeNames.size()];

		for (String name : mapNodeNames.keySet()) {
			Integer i = mapNodeNames.get(name);
			nodes[i.intValue()] = name;
		}

		return nodes;
	}

	public void buildEmptyDataSet() {

		dataset = null;
		data = null;

		dataset = new DefaultXYZDataset();

		// Flattened layout: cell (c, r) is at index r * dataPoints + c. With 3 nodes and 100
		// points there are 300 entries, and cell (5, 2) is at 205.
		double[] xvalues = new double[rowsToShow * dataPoints];
		double[] yvalues = new double[rowsToShow * dataPoints];
		double[] zvalues = new double[rowsToShow * dataPoints];
		data = new double[][] { xvalues, yvalues, zvalues };
		dataset.addSeries("Series", data);
		for (int c = 0; c < dataPoints; c++) {
			for (int r = 0; r < rowsToShow; r++) {
				// Code 0 lies below every state code and stands for "no state".
				setValue(c, r, 0);
			}
		}
	}

	public void setValue(int point, String node, String state) {
		int value = getValueForState(state);
		// An unknown node name fails here with a NullPointerException.
		int row = mapNodeNames.get(node).intValue();
		// Data points wrap around, e.g. with 100 points, point 250 writes column 50.
		int tmpPoint = point % dataPoints;
		// An unknown state gives -1 and is rejected with a RuntimeException.
		if (row <= rowsToShow && value >= 0) {
			setValue(tmpPoint, row, value);
		} else {
			throw new RuntimeException("value above the boundary for " + node
					+ " " + "(" + point + "," + row + ") =" + state);
		}
	}

	public void setValue(int c, int row, String state) {
		int value = getValueForState(state);
		if (row <= rowsToShow && c <= dataPoints && value >= 0) {
			setValue(c, row, value);
		} else {
			throw new RuntimeException("value above the boundary (" + c + ","
					+ row + ")" + "=" + state);
		}
	}

	public void setValue(int c, int r, double value) {

		if (r <= rowsToShow && c <= dataPoints) {
			data[0][r * dataPoints + c] = c;
			data[1][r * dataPoints + c] = r;
			data[2][r * dataPoints + c] = value;
		} else {
			throw new RuntimeException("value above the boundary (" + c + ","
					+ r + ")");
		}
	}

	/**
	 * The code is the state's colour index plus one, so the first state is 1 and 0 stays free for
	 * empty. An unknown state gives -1.
	 */
	private int getValueForState(String state) {
		return mapOfIntStates.get(state) == null ? -1 : mapOfIntStates
				.get(state) + 1;
	}

	/**
	 * @return the rowsToShow
	 */
	public int getRowsToShow() {
		return rowsToShow;
	}

	/**
	 * @return the dataPoints
	 */
	public int getDataPoints() {
		return dataPoints;
	}

	/**
	 * @return the nodes
	 */
	public List getNodes() {
		return nodes;
	}

	/**
	 * @return the states
	 */
	public List getStates() {
		return states;
	}

	/**
	 * @return the data
	 */
	public double[][] getData() {
		return data;
	}

	/**
	 * @return the dataset
	 */
	public DefaultXYZDataset getDataset() {
		return dataset;
	}

	/**
	 * @return the mapOfStatesColours
	 */
	public Map<Integer, Pair<Color, String>> getMapOfStatesColours() {
		return mapOfStatesColours;
	}

	/**
	 * @return the mapNodeNames
	 */
	public Map<String, Integer> getMapNodeNames() {
		return mapNodeNames;
	}

	/**
	 * @return the mapOfIntStates
	 */
	public Map<String, Integer> getMapOfIntStates() {
		return mapOfIntStates;
	}

	/**
	 * Fills every cell with a random code from 1 to the number of states, e.g. 1..5 for five
	 * states.
	 */
	public void createDemoDataSet() {
		for (int c = 0; c < dataPoints; c++) {
			for (int r = 0; r < rowsToShow; r++) {
				int value = (int) Math.floor(Math.random()
						* mapOfIntStates.size()) + 1;
				setValue(c, r, value);
			}
		}
	}

}
