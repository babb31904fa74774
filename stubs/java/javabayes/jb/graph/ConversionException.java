/*
 * Stand-in for the javabayes library (javabayes.jb.graph.ConversionException),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.graph;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}
