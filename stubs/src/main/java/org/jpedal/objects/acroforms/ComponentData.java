/*
 * Stand-in for the PDF engine's per-page list of form objects (what AcroRenderer.getCompData() gives): the
 * form objects made for each page, kept until the page's list is set again.
 */
package org.jpedal.objects.acroforms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jpedal.objects.raw.FormObject;

public class ComponentData {

    private final Map<Integer, List<FormObject>> lists = new HashMap<>();

    /** sets the page's list; null drops it, so the page's form objects are made anew */
    public void setListForPage(final int page, final List<FormObject> list, final boolean replace) {
        if (list == null) {
            lists.remove(page);
        } else if (replace || !lists.containsKey(page)) {
            lists.put(page, list);
        }
    }

    List<FormObject> getListForPage(final int page) {
        return lists.get(page);
    }
}
