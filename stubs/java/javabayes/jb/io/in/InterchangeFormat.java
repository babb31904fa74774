/*
 * Stand-in for the javabayes library (javabayes.jb.io.in.InterchangeFormat),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.io.in;

import javabayes.jb.graph.Graph;

/** A reader of one network format: parse() reads the input, getGraph() returns the network. */
public interface InterchangeFormat {
    void parse() throws ParseException;

    Graph getGraph() throws ParseException;
}
