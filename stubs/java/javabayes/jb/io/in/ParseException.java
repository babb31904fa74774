/*
 * Stand-in for the javabayes library (javabayes.jb.io.in.ParseException),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.io.in;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
