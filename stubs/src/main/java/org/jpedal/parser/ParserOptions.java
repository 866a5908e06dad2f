/*
 * Stand-in for the PDF engine's decoding options (org.jpedal.parser.ParserOptions): only what the
 * converter asks. The engine stand-in draws through Java2D (SwingDisplay), never through JavaFX.
 */
package org.jpedal.parser;

public class ParserOptions {

    public boolean useJavaFX() {
        return false;
    }
}
