/*
 * Stand-in for the PDF engine's renderer type (org.jpedal.render.DynamicVectorRenderer): the type that
 * a page's content is drawn into. It holds the calls the code makes on it.
 */
package org.jpedal.render;

public interface DynamicVectorRenderer {
}
