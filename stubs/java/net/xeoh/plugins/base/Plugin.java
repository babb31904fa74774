/*
 * Stand-in for the JSPF plugin framework's marker interface (net.xeoh jspf.core), which no registry serves.
 */
package net.xeoh.plugins.base;

public interface Plugin {
}
