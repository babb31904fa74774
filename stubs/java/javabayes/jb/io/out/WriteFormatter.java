/*
 * Stand-in for the javabayes library (javabayes.jb.io.out.WriteFormatter),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.io.out;

import java.io.IOException;
import java.io.Writer;

import javabayes.jb.graph.Graph;

public interface WriteFormatter {
    void write(Writer writer, Graph graph) throws IOException;
}
