/*
 * Turns the appearance streams of form fields into images, writes each image through the output's
 * CustomIO as a file or as a base64 stream, and attaches it to the current HTMLFormElement. The
 * image goes on as CSS background, hover or active styles, or, in script mode, as properties that
 * an image script reads. init sets up the output, reader and page data and clears the caches;
 * setAPImages then sets the per-field element and mode before the overridden hooks run for that
 * field. All image writing goes through writeImageAndGetPath, which first rotates the image by the
 * page rotation. Decoded images and written paths can be shared between fields whose state name
 * and bounding box corner match, but only when caching is switched on.
 */
package org.jpedal.examples.html;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.acroforms.creation.APImageHandler;
import org.jpedal.objects.acroforms.creation.AnnotationFactory;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;

class HTMLAPImageHandler extends APImageHandler {

    private OutputDisplay output;
    private PdfPageData pageData;
    private HTMLFormFactory htmlFormFactory;

    /**
     * Reset to zero by init and incremented once for each field whose image names
     * writeOutJSForImages turns into script properties.
     */
    int apImageCount;

    /**
     * When true, decoded images and written image paths are not reused between fields of the same size
     **/
    boolean disableCachingOnSameSizeButtonImages = true;

    /**
     * Both maps are keyed by getCacheKey, filled only when caching is enabled, and emptied by
     * init.
     */
    private final Map<String, BufferedImage> cachedImages = new HashMap<String, BufferedImage>();
    private final Map<String, String> cachedImagePath = new HashMap<String, String>();

    /**
     * Taken from the output in init and passed to FormStream.decode, so images are rendered at the
     * output scale.
     */
    private float scaling;

    /**
     * A BooleanValue to track if we're using JavaScript to write out images for button-like fields
     **/
    private boolean setupJSimages;

    /**
     * Target of every style and property write; replaced by setAPImages for each field, so the
     * hooks must not run before it.
     */
    private HTMLFormElement formElement;

    /**
     * init only ever clears disableCachingOnSameSizeButtonImages and never sets it back, so
     * caching stays on once isEposBuild has enabled it.
     */
    void init(OutputDisplay output, PdfObjectReader currentPdfFile, PdfPageData pageData, HTMLFormFactory htmlFormFactory) {
        this.output = output;
        this.currentPdfFile = currentPdfFile;
        this.pageData = pageData;
        this.htmlFormFactory = htmlFormFactory;

        apImageCount = 0;

        scaling = output.getScaling();

        // Clearing here keeps paths written under one output fileName from being reused for
        // another.
        cachedImages.clear();
        cachedImagePath.clear();

        if (OutputDisplay.isEposBuild) {
            disableCachingOnSameSizeButtonImages = false;
        }
    }

    /**
     * Prepares per-field state and hands over to the superclass. When the field qualifies for
     * script images and doNotUseImagesForCheckBoxesOrRadioButtons is set, it returns before any
     * image work, so no appearance is rendered for that field.
     */
    public void setAPImages(final FormObject form, final int textPosition, boolean doNotUseImagesForCheckBoxesOrRadioButtons, HTMLFormElement formElement, boolean isNonFormsAnnotation) {

        // Reset first because the handler is reused across fields and a stale true would suppress
        // the CSS styles of the next field.
        setupJSimages = false;

        this.formElement = formElement;

        int formType = form.getNameAsConstant(5668);
        // button fields which are not push buttons
        if (formType == 1197118 && (!form.getFieldFlags()[17]) && !isNonFormsAnnotation) {
            if (doNotUseImagesForCheckBoxesOrRadioButtons) {
                return;
            }
            setupJSimages = true;
        }

        // Cleared so that it reports only this field; setRolloverImage and setDownImage set it
        // again when they produce an image.
        super.appearancesUsed = false;

        super.setAPImages(form, textPosition);
    }

    @Override
    public String setRolloverImage(FormObject form, int subtype, PdfObject dic, String key) {
        appearancesUsed = true;

        String cacheKey = getCacheKey(form, dic, key);
        BufferedImage image = getImage(cacheKey, form, dic, subtype);
        String name = getImagePathAndWriteIfNecessary(cacheKey, image, form, key);

        // In script mode the path is only returned so that completeAPImages can collect it;
        // otherwise it becomes the hover background.
        if (!setupJSimages) {
            formElement.setStyle("background-size", "100% 100%");
            formElement.setStyleHover("background-image", "url(\"" + name + "\")");
            formElement.setStyleHover("background-repeat", "no-repeat");
        }

        return name;
    }

    @Override
    public String setUpImageToFallbackAppearance(FormObject form, int textPosition) {
        // Falls back to the annotation icon and throws rather than return null when there is none.
        // The image is written under the "Off" suffix and bypasses the caches.
        BufferedImage fallbackAppearance = AnnotationFactory.getIcon(form);
        if (fallbackAppearance == null) {
            throw new IllegalStateException("Invalid FormObject");
        }
        String name = writeImageAndGetPath(fallbackAppearance, form.getObjectRefAsString() + "Off");
        if (!setupJSimages) {
            formElement.setStyle("background-size", "100% 100%");
            formElement.setStyle("background-image", "url(\"" + name + "\")");
            formElement.setStyle("background-repeat", "no-repeat");
        }
        // A textPosition of -1 means no padding is added around the text.
        if (textPosition != -1) {
            addPadding(textPosition, formElement, fallbackAppearance.getHeight(), fallbackAppearance.getWidth());
        }
        return name;
    }

    @Override
    public void setNoDownIcon() {

    }

    @Override
    public void completeAPImages(FormObject form, String offName, String onName, String downOffName, String downOnName, String rollOffName, String rollOnName) {

        if (setupJSimages) {
            if (offName == null && onName != null) {
                offName = writeImageAndGetPath(FormObject.getOpaqueImage(), form.getObjectRefAsString() + "Off");
            }

            if (onName == null && offName != null) {
                onName = writeImageAndGetPath(FormObject.getOpaqueImage(), form.getObjectRefAsString() + "On");
            }

            writeOutJSForImages(onName, offName, downOnName, downOffName, rollOnName, rollOffName, formElement);
        }

        String defaultState = form.getName(4387);
        if (defaultState != null && defaultState.equals(form.getNormalOnState())) {
            formElement.setProperty("checked", "checked");
        }
    }

    @Override
    protected String setDownImage(final FormObject form, final int subtype, final PdfObject dic, final int downStyle, String key) {

        appearancesUsed = true;

        String cacheKey = getCacheKey(form, dic, key);
        BufferedImage image = getImage(cacheKey, form, dic, subtype);
        String name = getImagePathAndWriteIfNecessary(cacheKey, image, form, key);

        if (!setupJSimages) {
            formElement.setStyle("background-size", "100% 100%");
            formElement.setStyleActive("background-image", "url(\"" + name + "\")");
            formElement.setStyleActive("background-repeat", "no-repeat");
        }

        return name;
    }

    /**
     * set Down off image to be down image
     */
    @Override
    public String setDownImageForNoOff(final FormObject form, final int subtype, final PdfObject dic, final int downStyle) {
        return setDownImage(form, subtype, dic, downStyle, "DownOff");
    }

    @Override
    public String setUpImage(final FormObject form, final PdfObject dic, final int textPosition, final int subtype, String onOffState) {

        String cacheKey = getCacheKey(form, dic, onOffState);
        BufferedImage image = getImage(cacheKey, form, dic, subtype);
        String imagePath = getImagePathAndWriteIfNecessary(cacheKey, image, form, onOffState);

        if (!setupJSimages) {
            formElement.setStyle("background-size", "100% 100%");
            formElement.setStyle("background-image", "url(\"" + imagePath + "\")");
            formElement.setStyle("background-repeat", "no-repeat");
        }

        // Padding is skipped when decoding gave no image, since there is no size to pad by.
        if (textPosition != -1 && image != null) {
            addPadding(textPosition, formElement, image.getHeight(), image.getWidth());
        }
        return imagePath;
    }

    /**
     * The dictionary is resolved before its float array is read. With an array of [0, 0, 20, 15]
     * and key "On", the key becomes "On20.0-15.0", built from the third and fourth entries only,
     * so fields matching on those share an entry. Without the array, the object reference is used,
     * which keeps each field's key unique.
     */
    private String getCacheKey(final FormObject form, final PdfObject imageDic, String key) {

        currentPdfFile.checkResolved(imageDic);
        final float[] BBox = imageDic.getFloatArray(303185736);

        String cacheKey;
        if (BBox != null) {
            cacheKey = key + BBox[2] + '-' + BBox[3];
        } else {
            cacheKey = key + form.getObjectRefAsString();
        }
        return cacheKey;
    }


    /**
     * Positions 2 and 3 pad the top or bottom by the image height, and 4 and 5 pad the left or
     * right by the image width. For example, position 4 with a 30-pixel-wide image gives
     * padding-left: 30px. Other values add no padding.
     */
    private static void addPadding(int textPosition, HTMLFormElement formElement, int imageHeight, int imageWidth) {
        switch (textPosition) {
            case 2:
                formElement.setStyle("padding-top", imageHeight + "px");
                break;
            case 3:
                formElement.setStyle("padding-bottom", imageHeight + "px");
                break;
            case 4:
                formElement.setStyle("padding-left", imageWidth + "px");
                break;
            case 5:
                formElement.setStyle("padding-right", imageWidth + "px");
                break;
        }
    }

    /**
     * Builds a six-character mask in the order on, off, downOn, downOff, rollOn, rollOff, where 1
     * marks a present image; on, off and downOn alone give "111000". In file mode, imgRef is the
     * shared path prefix cut from the first present name before its state suffix and ".png". In
     * base64 mode each stream is stored in its own property and imgRef stays null.
     */
    private void writeOutJSForImages(String onName, String offName, String downOnName, String downOffName,
                                     String rollOnName, String rollOffName, HTMLFormElement formElement) {
        // This is the same flag that makes writeImageAndGetPath return base64 streams instead of
        // file paths.
        boolean isBase64 = output.getBooleanValue(58);
        String imgRef = null;
        String validImageStr = "";
        if (onName != null) {
            validImageStr += "1";
            if (isBase64) {
                formElement.setProperty("imageOn", onName);
            } else {
                imgRef = onName.substring(0, onName.indexOf("On.png"));
            }
        } else {
            validImageStr += "0";
        }

        if (offName != null) {
            validImageStr += "1";
            if (isBase64) {
                formElement.setProperty("imageOff", offName);
            } else if (imgRef == null) {
                imgRef = offName.substring(0, offName.indexOf("Off.png"));
            }
        } else {
            validImageStr += "0";
        }

        if (downOnName != null) {
            validImageStr += "1";
            if (isBase64) {
                formElement.setProperty("imageDownOn", downOnName);
            } else if (imgRef == null) {
                imgRef = downOnName.substring(0, downOnName.indexOf("DownOn.png"));
            }
        } else {
            validImageStr += "0";
        }

        if (downOffName != null) {
            validImageStr += "1";
            if (isBase64) {
                formElement.setProperty("imageDownOff", downOffName);
            } else if (imgRef == null) {
                imgRef = downOffName.substring(0, downOffName.indexOf("DownOff.png"));
            }
        } else {
            validImageStr += "0";
        }

        if (rollOnName != null) {
            validImageStr += "1";
            if (isBase64) {
                formElement.setProperty("imageRollOn", rollOnName);
            } else if (imgRef == null) {
                imgRef = rollOnName.substring(0, rollOnName.indexOf("RollOn.png"));
            }
        } else {
            validImageStr += "0";
        }

        if (rollOffName != null) {
            validImageStr += "1";
            if (isBase64) {
                formElement.setProperty("imageRollOff", rollOffName);
            } else if (imgRef == null) {
                imgRef = rollOffName.substring(0, rollOffName.indexOf("RollOff.png"));
            }
        } else {
            validImageStr += "0";
        }

        // The image script is enabled and counted only when there is something for it to use.
        if (isBase64 || imgRef != null) {
            htmlFormFactory.enableImageScript();
            apImageCount++;
            formElement.setProperty("imageName", imgRef);
            formElement.setProperty("images", validImageStr);
        }
    }

    /**
     * A null image gives a null path. The rotation is divided by 90 and only quotients 1 to 3
     * rotate the image; 90 and 270 swap the canvas width and height. The returned path carries the
     * form image type's extension, while writeImage receives the path without it.
     */
    public final String writeImageAndGetPath(BufferedImage image, String imageName) {

        if (image == null) {
            return null;
        }

        int rot = pageData.getRotation(output.rawPageNumber);
        if (rot > 0) {
            rot = rot / 90;
            AffineTransform transform = AffineTransform.getRotateInstance(rot * Math.PI / 2);

            switch (rot) {
                case 1: {
                    // Each translation after the rotation moves the drawn image back onto the new
                    // canvas, which starts at its origin.
                    transform.translate(1, -image.getHeight());
                    BufferedImage im90 = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
                    ((Graphics2D) im90.getGraphics()).drawImage(image, transform, null);
                    image = im90;
                    break;
                }
                case 2: {
                    transform.translate(-image.getWidth(), -image.getHeight());
                    BufferedImage im180 = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
                    ((Graphics2D) im180.getGraphics()).drawImage(image, transform, null);
                    image = im180;
                    break;
                }
                case 3: {
                    transform.translate(-image.getWidth(), 1);
                    BufferedImage im270 = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
                    ((Graphics2D) im270.getGraphics()).drawImage(image, transform, null);
                    image = im270;
                    break;
                }
            }
        }

        final CustomIO customIO = output.getIO();
        final ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.FORM);

        String name = output.fileName + "/form/" + imageName + imageFileType.getFileExtension();
        // With the base64 flag set, the relative path is replaced by the encoded stream and no
        // file is written.
        if (output.getBooleanValue(58)) {
            name = customIO.createBase64ImageStream(image, imageFileType);
        } else {
            customIO.writeImage(output.rootDir, output.fileName + "/form/" + imageName, image, ImageType.FORM);
        }

        return name;
    }

    /**
     * With caching off, every call decodes again. A null decode result is stored but reads back as
     * a miss, so it is decoded again on the next call.
     */
    private BufferedImage getImage(String cacheKey, FormObject form, PdfObject dic, int subtype) {
        BufferedImage image = disableCachingOnSameSizeButtonImages ? null : cachedImages.get(cacheKey);

        if (image == null) {
            image = FormStream.decode(form, currentPdfFile, dic, subtype, 0, 0, 0, scaling);

            if (!disableCachingOnSameSizeButtonImages) {
                cachedImages.put(cacheKey, image);
            }
        }

        return image;
    }

    /**
     * Mirrors getImage: the first write for a key stores the path, so later fields with the same
     * key point to that one file instead of writing their own.
     */
    private String getImagePathAndWriteIfNecessary(String cacheKey, BufferedImage image, FormObject form, String onOffState) {
        String imagePath = disableCachingOnSameSizeButtonImages ? null : cachedImagePath.get(cacheKey);

        if (imagePath == null) {
            imagePath = writeImageAndGetPath(image, form.getObjectRefAsString() + onOffState);

            if (!disableCachingOnSameSizeButtonImages) {
                cachedImagePath.put(cacheKey, imagePath);
            }
        }
        return imagePath;
    }
}
