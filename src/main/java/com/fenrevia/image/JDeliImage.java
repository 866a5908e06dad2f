package com.fenrevia.image;

/** Base type of the library's image decoders; the decoders here need nothing from it. */
public abstract class JDeliImage {
}
