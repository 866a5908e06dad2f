package com.fenrevia.image.jpeg;

/** One image component named in a JPEG scan header. */
public class Component {

    /** component selector */
    public int lsComp;

    /** DC entropy table selector */
    public int lsDC;

    /** AC entropy table selector */
    public int lsAC;
}
