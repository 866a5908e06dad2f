package org.jpedal.examples.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTMLFormElement is a class used to
 * represent an HTML element and is only
 * intended to be used for a single HTML element.
 */
public class HTMLFormElement{

    /**
     * The style of the element
     */
    private final HashMap<String, String> cssStyles = new LinkedHashMap<>();

    /**
     * The css hover styles of the element
     */
    private final HashMap<String, String> cssStylesHover = new LinkedHashMap<>();
    
    /**
     * The css active styles of the element
     */
    private final HashMap<String, String> cssStylesActive = new LinkedHashMap<>();

    /**
     * The css classes of the element
     */
    private final List<String> cssClasses = new ArrayList<>();

    /**
     * The contents of the element
     */
    private final List<String> children = new ArrayList<>();

    /**
     *
     * @return the styles of the element
     */
    public HashMap<String, String> getCssStyles() {
        // The live map is returned, not a copy, so callers add styles through it; entries keep
        // insertion order in getCss output.
        return cssStyles;
    }
    
    /**
    *
    * @return the hover styles of the element
    */
   public HashMap<String, String> getCssStylesHover() {
       return cssStylesHover;
   }
   
   /**
    *
    * @return the active styles of the element
    */
   public HashMap<String, String> getCssStylesActive() {
       return cssStylesActive;
   }

    /**
     *
     * @return the style classes as a list
     */
    public List<String> getCssClasses() {
        // Live list: classes added here appear in toString output, in order, duplicates included.
        return cssClasses;
    }

    /**
     *
     * @return the children as a list
     */
    public List<String> getChildren() {
        // Live list: entries are written in order by toString and null entries are skipped.
        return children;
    }

    /**
     *
     * @return the properties of the element
     */
    public HashMap<String, String> getProperties() {
        // Live map: "id" is always present from the constructor, and getCss uses its value as the
        // selector.
        return properties;
    }

    /**
     *
     * @return the tag name
     */
    public String getTagName() {
        return tagName;
    }

    /**
     *
     * @return whether this element is self closing or not
     */
    public boolean isSelfClosing() {
        return isSelfClosing;
    }

    /**
     * The properties of an element
     */
    private final HashMap<String, String> properties = new LinkedHashMap<>();

    /**
     * The name of the tag
     */
    private final String tagName;

    /**
     * Is this element self closing?
     */
    private boolean isSelfClosing;

    /**
     * A list of html void elements
     */
    private final static Set<String> voidElements = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("area", "base", "br", "col", "command", "embed", "hr", "img", "input", "keygen", "link", "meta", "param", "source", "track", "wbr")));

    /**
     * Creates a representation of an HTML element.
     *
     * @param tagName The name of the element
     * @param id The ID of the element
     */
    public HTMLFormElement(final String tagName, final String id) {
        // Stored first, so "id" is printed before any later property; a null id prints as the text
        // "null".
        this.properties.put("id", id);
        this.tagName = tagName;

        // set self closing if we are a void element
        if (voidElements.contains(tagName)) {
            // Only the initial value: appendChild clears it, so a void tag given children gets a
            // closing tag.
            this.isSelfClosing = true;
        }
    }

    @Override
    public String toString() {

        StringBuilder output = new StringBuilder();
        output.append('<').append(this.tagName);

        // Add css classes
        if (!this.cssClasses.isEmpty()) {
            // Classes are written before all properties, joined by single spaces, e.g. ["a","b"]
            // gives class="a b".
            output.append(" class=\"").append(String.join(" ", this.cssClasses)).append('"');
        }

        // set properties
        for (Map.Entry<String, String> property : this.properties.entrySet()) {
            // Keys and values are written as given, in insertion order.
            output.append(' ').append(property.getKey()).append("=\"").append(property.getValue()).append('"');
        }

        // set children
        if (!this.isSelfClosing) {
            output.append('>');
            for (String elementValue : this.children) {
                // Null children add nothing; other strings are inserted as raw markup.
                if (elementValue != null) {
                    output.append(elementValue);
                }
            }
            output.append("</").append(this.tagName).append(">\n");
        }else {
            // For example, an "input" with id "x" gives <input id="x"/> and a newline.
            output.append("/>\n");
        }

        return output.toString();
    }

    /**
     * Generates and return the CSS object as a string
     *
     * @return the generated CSS object
     */
    public String getCss() {
        String elementId = this.properties.get("id");
        StringBuilder output = new StringBuilder();

        // The base rule is always written, even with no styles, e.g. "#x{}" and a newline.
        output.append('#').append(elementId).append('{');
        for (Map.Entry<String, String> css : this.cssStyles.entrySet()) {
            output.append('\t').append(css.getKey()).append(": ").append(css.getValue()).append(';');
        }

        output.append("}\n");

        // hover
        if (!this.cssStylesHover.isEmpty()) {
            // Hover and active rules are written only when they hold at least one directive.
            output.append('#').append(elementId).append(":hover{");
            for (Map.Entry<String, String> css : this.cssStylesHover.entrySet()) {
                output.append('\t').append(css.getKey()).append(": ").append(css.getValue()).append(';');
            }
            output.append("}\n");
        }
        
        // active
        if (!this.cssStylesActive.isEmpty()) {
            output.append('#').append(elementId).append(":active{");
            for (Map.Entry<String, String> css : this.cssStylesActive.entrySet()) {
                output.append('\t').append(css.getKey()).append(": ").append(css.getValue()).append(';');
            }
            output.append("}\n");
        }


        return output.toString();
    }

    /**
     * Sets a CSS directive to apply to the element on hover
     */
    public void setStyleHover( String key, String value) {
        this.cssStylesHover.put(key, value);
    }

    /**
     * Sets a CSS directive to apply to the element when active
     */
    public void setStyleActive( String key, String value) {
        this.cssStylesActive.put(key, value);
    }

    /**
     * Appends an arbitrary string to the contents of the element
     * and marks it as not self closing.
     *
     * @param customTag the content to append
     */
    public void appendChild(String customTag) {
        // Cleared before adding, so even a void element is rendered with children and a closing
        // tag.
        this.isSelfClosing = false;
        this.children.add(customTag);
    }

    /**
     * Sets a property of an element.
     *
     * @param key The property's key
     * @param value The property's value
     */
    public void setProperty(String key, String value) {
        // Replacing "id" keeps its first position but changes the selector used by getCss.
        this.properties.put(key, value);
    }

    /**
     * Returns the value of a property.
     *
     * @param key the property to return
     * @return The value of that property is it exists
     */
    public String getProperty(String key) {
        return this.properties.get(key);
    }

    /**
     * Sets a CSS directive to apply to the given element.
     * @param key the style directive.
     * @param value value to apply to that style directive.
     */
    public void setStyle(String key, String value) {
        this.cssStyles.put(key, value);
    }

    /**
     *
     * Adds a CSS class to the element
     *
     * @param cssClass The CSS class to add
     */
    public void addCssClass(String cssClass) {
        // Duplicates are kept and written twice.
        this.cssClasses.add(cssClass);
    }

}
