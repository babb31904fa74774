package com.ai.util.plot;

import java.awt.Color;

/**
 * A colour map: a table of colours running along a colour scale.
 */
public class ColorMap {

	/**
	 * Index 0 is the low end of the scale and index n-1 the high end.
	 */
	public Color[] table;

	private ColorMap(Color[] table) {
		this.table = table;
	}

	/**
	 * @param n
	 *            number of colours
	 * @return the jet colour map of n colours: dark blue, blue, cyan, yellow,
	 *         red, dark red
	 */
	public static ColorMap getJet(int n) {
		Color[] table = new Color[n];
		for (int i = 0; i < table.length; i++) {
			// x runs from 0 to 4 along the table. For n=5: x=0 gives (0,0,0.5) dark blue, x=2
			// gives (0.5,1,0.5), and x=4 gives (0.5,0,0) dark red. n=1 gives only dark blue, and
			// n=0 gives an empty table.
			float x = n > 1 ? 4f * i / (n - 1) : 0f;
			table[i] = new Color(ramp(x - 3), ramp(x - 2), ramp(x - 1));
		}
		return new ColorMap(table);
	}

	// 1 at distance 0.5 and less, falling linearly to 0 at distance 1.5
	private static float ramp(float distance) {
		return Math.max(0f, Math.min(1f, 1.5f - Math.abs(distance)));
	}
}
