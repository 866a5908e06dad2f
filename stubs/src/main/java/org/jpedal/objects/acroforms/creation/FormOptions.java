/*
 * Stand-in for the PDF engine's form factory settings (org.jpedal.objects.acroforms.creation.FormOptions),
 * handed to FormFactory.setOptions.
 */
package org.jpedal.objects.acroforms.creation;

public enum FormOptions {
    DO_NOT_USE_IMAGES_FOR_CHECKBOXES_OR_RADIO_BUTTONS,
    DISABLE_CACHING_ON_SAME_SIZE_BUTTON_IMAGES
}
