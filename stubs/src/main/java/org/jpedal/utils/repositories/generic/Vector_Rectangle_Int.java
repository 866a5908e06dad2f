/*
 * Stand-in for the PDF engine's growable list of int rectangles
 * (org.jpedal.utils.repositories.generic.Vector_Rectangle_Int): each entry is {x, y, w, h}.
 */
package org.jpedal.utils.repositories.generic;

import java.util.Arrays;

public class Vector_Rectangle_Int {

    private int[][] items;
    private int size;

    public Vector_Rectangle_Int(final int initialSize) {
        items = new int[Math.max(1, initialSize)][];
    }

    public void addElement(final int[] rectangle) {
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2);
        }
        items[size++] = rectangle;
    }

    public int[] elementAt(final int index) {
        return index >= 0 && index < size ? items[index] : null;
    }

    public int size() {
        return size;
    }

    /** the entries added so far, in order, without empty slots */
    public int[][] get() {
        return Arrays.copyOf(items, size);
    }
}
