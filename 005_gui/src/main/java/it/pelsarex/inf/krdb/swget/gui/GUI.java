package it.pelsarex.inf.krdb.swget.gui;

/**
 * A window of swget that can be the parent of the path filter composer.
 */
public interface GUI {

}
