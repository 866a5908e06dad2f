/*
 * Turns a form widget's appearance streams into image files or inline image strings for HTML
 * output, then attaches them to the element as CSS backgrounds or, for checkboxes, as attributes
 * read by a generated script. init must run first, because it supplies the output, object reader
 * and page data that every other method uses, and it clears the image cache. setAPImages decodes
 * the normal, down and rollover appearances through FormStream and names and writes each one
 * through drawImage. It then sends the results to formElement CSS, to the hover and active
 * buffers, or to writeOutJSForImages. The hover and active buffers keep growing across calls until
 * writeotherCSS wraps them in a selector and empties them.
 */
package org.jpedal.examples.html;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.io.CustomIO;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;

/**
 * handle APimages for form widgets
 */
public class APImageHandler {

    /**
     * Destination for CSS, attributes and scripts, and source of the scaling, page number, output
     * paths and inline flag; set by init and dereferenced without a null check everywhere else.
     */
    OutputDisplay output;
    /**
     * Used to resolve appearance dictionaries and to read the normal, down and rollover key
     * values; passed to FormStream for decoding.
     */
    PdfObjectReader currentPdfFile;
    /**
     * Read only by drawImage, for the rotation of the current page.
     */
    PdfPageData pageData;

    /**
     * While true, nothing is put in either cache, so each appearance is decoded and written again
     * on every call; init sets it false only when OutputDisplay.isEposBuild is set.
     */
    protected boolean disableCachingOnSameSizeButtonImages = true;

    /**
     * Decoded images by cache key; a hit skips both decoding and file writing. A key is a state
     * name plus either the object reference or two BBox values, e.g. "RollOff" with BBox values
     * 20.0 and 15.0 gives "RollOff20.0-15.0".
     */
    final Map<String, BufferedImage> cachedImages = new HashMap<String, BufferedImage>();
    /**
     * Image name or inline string for each key of cachedImages; every put into one map is paired
     * with a put into the other under the same key, so a hit in cachedImages has a path here.
     */
    final Map<String, String> cachedImagePath = new HashMap<String, String>();

    /**
     * CSS fragments for the hover and active states of the widget being processed, created lazily
     * and set back to null by writeotherCSS after each flush.
     */
    private StringBuilder cssHover, cssActive;

    /**
     * Binds the collaborators for later calls and empties the decoded-image map, so images cached
     * before this call are decoded again; must run before setAPImages or drawImage.
     */
    void init(final OutputDisplay output, final PdfObjectReader currentPdfFile, final PdfPageData pageData) {
        this.output = output;
        this.currentPdfFile = currentPdfFile;
        this.pageData = pageData;

        cachedImages.clear();

        // The switch is one-way: init never sets the flag back to true, so caching stays on once
        // enabled.
        if (OutputDisplay.isEposBuild) {
            disableCachingOnSameSizeButtonImages = false;
        }
    }

    /**
     * write out the appearance stream images of a form object and add them as CSS or JS images
     */
    public void setAPImages(final FormObject form, final int textPosition,
                            final boolean doNotUseImagesForCheckBoxesOrRadioButtons, HTMLFormElement formElement) {

        // Stay 0 unless textPosition is not -1 and an image is handled, so the padding written
        // near the end can be 0px.
        int imageHeight = 0;
        int imageWidth = 0;

        // Each holds a file name or inline string, or null when that state has no image; the six
        // are passed to writeOutJSForImages in a fixed order.
        String imgOn =null, imgOff=null, imgDownOn=null, imgDownOff=null, imgRollOn=null, imgRollOff=null;
        BufferedImage image;
        // Passed to every FormStream.decode call so appearance images are rendered at the output
        // scale.
        float scaling = output.getScaling();
        // When true, images are not attached as CSS or hover/active rules; they are handed to the
        // checkbox script instead.
        boolean setupJSimages = false;

        // Passed unchanged to every decode call and used to pick the fallback image when no
        // appearance exists.
        final int subtype=form.getParameterConstant(1147962727);
        final int formType = form.getNameAsConstant(5668);

        //IMP Any code you change here, MUST be reflected in replaceChecks
        if (formType == 1197118) { //its a checkbox or radio button
            // Radio buttons keep setupJSimages false and use CSS backgrounds; other checkboxes
            // either get no images at all or switch to the script path.
            if (form.getFieldFlags()[17]) {
                //radio;

            } else if (doNotUseImagesForCheckBoxesOrRadioButtons) {
                // Returns before anything is written for this widget, including the checked
                // attribute at the end.
                return;
            } else {
                setupJSimages = true;
            }

        }

        // Set when any appearance dictionary is found and drawn; if it stays false the default
        // image handling below runs.
        boolean appearancesUsed = false;
        // The three state sub-dictionaries are read up front; a null result means that state has
        // no appearance of its own.
        PdfObject APobjN = form.getDictionary(4384).getDictionary(30);
        PdfObject APobjD = form.getDictionary(4384).getDictionary(20);
        PdfObject APobjR = form.getDictionary(4384).getDictionary(34);

        PdfObject normalOffDic = null, normalOnDic=null;
        PdfObject downOffDic = null, downOnDic = null;
        Object[] values;

        // Only whether this is non-zero is tested below; it decides whether normal appearances are
        // reused as down appearances.
        int offsetDownImage=0; //0 none, 1 offset, 2 invert


        //normal
        if (APobjN != null || form.getDictionary(7451).getDictionary(25) != null) {

            // Index 0 is the on-state name, 1 the on appearance and 2 the off appearance; the
            // on-state name is stored on the form for the checked test at the end.
            values = FormStream.getNormalKeyValues(form, currentPdfFile.getObjectReader());
            form.setNormalOnState((String) values[0]);
            normalOnDic = ((PdfObject) values[1]);
            normalOffDic = ((PdfObject) values[2]);

            if (normalOffDic != null) {
                appearancesUsed = true;

                // Run on the dictionary before it is read or decoded, as in every other branch
                // that decodes an appearance.
                currentPdfFile.checkResolved(normalOffDic);

                // Off images are keyed by the object reference alone, so a cache hit here only
                // comes from an earlier call for the same object.
                String cacheKey="Off"+form.getObjectRefAsString();
                image = cachedImages.get(cacheKey);
                if(image== null) {
                    image = FormStream.decode(form, currentPdfFile, normalOffDic, subtype, 0, 0, 0, scaling);
                    // The name is the object reference plus "Off", the same suffix
                    // writeOutJSForImages strips when it builds the shared prefix.
                    imgOff=drawImage(image, form.getObjectRefAsString()+"Off");
                    if(!disableCachingOnSameSizeButtonImages){
                        cachedImages.put(cacheKey, image);
                        cachedImagePath.put(cacheKey,imgOff);
                    }
                }else{
                    // A hit reuses the stored name, so no new file is written for this state.
                    imgOff=cachedImagePath.get(cacheKey);
                }

                // On the CSS path the Off declaration is added first and the On declaration after
                // it, so when both exist the element gets two background-image entries.
                if(!setupJSimages){
                    formElement.addCSS("background-image: url(\""+imgOff+"\");");
                    formElement.addCSS("background-repeat: no-repeat;");
                }

                // Width and height come from the normal image handled last (On over Off) and are
                // only used by the padding switch below.
                if (textPosition != -1) {
                    imageHeight = image.getHeight();
                    imageWidth = image.getWidth();
                }
            }

            if (normalOnDic != null) {
                appearancesUsed = true;
                currentPdfFile.checkResolved(normalOnDic);

                String cacheKey;
                // On images are keyed by elements 2 and 3 of BBox when present, so widgets whose
                // arrays share those two values reuse one decoded image and one file; without BBox
                // the object reference is used.
                float[] BBox = normalOnDic.getFloatArray(303185736);
                if (BBox != null){
                    cacheKey="On"+BBox[2]+ '-' +BBox[3];
                } else{
                    cacheKey="On"+form.getObjectRefAsString();
                }

                image = cachedImages.get(cacheKey);
                if (image == null) {
                    //decode and write out image
                    image = FormStream.decode(form, currentPdfFile, normalOnDic, subtype, 0, 0, 0, scaling);
                    imgOn=drawImage(image, form.getObjectRefAsString()+"On");
                    if(!disableCachingOnSameSizeButtonImages){
                        cachedImages.put(cacheKey, image);
                        cachedImagePath.put(cacheKey, imgOn);
                    }
                }else{
                    imgOn=cachedImagePath.get(cacheKey);
                }

                if(!setupJSimages){
                    formElement.addCSS("background-image: url(\""+imgOn+"\");");
                    formElement.addCSS("background-repeat: no-repeat;");
                }

                if (textPosition != -1) {
                    imageHeight = image.getHeight();
                    imageWidth = image.getWidth();
                }

            }
        }

        /**
         * down images, from the D appearance or reused normal images
         */
        if (!form.hasNoDownIcon()) {

        	/**
             * reuse the normal images as down images if offset or invert down icon is set
             */
            if (form.hasOffsetDownIcon()) {
                // Offset wins over invert when both are set; either way only the reuse below
                // depends on it.
                offsetDownImage=1;
            }else if (form.hasInvertDownIcon()) {
                offsetDownImage=2;
            }

            if (offsetDownImage!=0) {

                // Reuse rules: with both normal appearances, Off becomes down off and On becomes
                // down on; with only Off, it becomes down off; with only On, it also becomes down
                // off.
                if (normalOffDic != null) {
                    if(normalOnDic!=null){
                        downOffDic=normalOffDic;
                        downOnDic=normalOnDic;
                    }else{
                        downOffDic = normalOffDic;
                    }

                }else if (normalOnDic != null){
                    downOffDic=normalOnDic;
                }
            }

            // An explicit down dictionary replaces whatever was reused above, including replacing
            // it with null.
            if (APobjD != null) {
                values = FormStream.getDownKeyValues(APobjD, currentPdfFile.getObjectReader());

                // Same layout as the normal values: index 1 is the on appearance and 2 the off
                // appearance.
                downOnDic = (PdfObject)values[1];
                downOffDic = (PdfObject)values[2];

            }

            // When both down appearances exist only the off image is drawn and attached, so
            // imgDownOn stays null; Off alone does the same, and On is drawn only when Off is
            // missing.
            if(downOffDic!=null && downOnDic!=null){
               appearancesUsed = true;
               imgDownOff=getImageForButton(form,scaling,subtype,downOffDic,currentPdfFile,"DownOff");
                if(!setupJSimages) {
                    // Goes to the active buffer rather than the element, so it only takes effect
                    // once writeotherCSS wraps it in an :active rule.
                    addToCssActive("\tbackground-image: url(\"" + imgDownOff + "\");\n\tbackground-repeat: no-repeat;\n");
                }
            }else if (downOffDic != null) {
                appearancesUsed = true;
                imgDownOff=getImageForButton(form,scaling,subtype,downOffDic,currentPdfFile,"DownOff");

                if(!setupJSimages) {
                    addToCssActive("\tbackground-image: url(\"" + imgDownOff + "\");\n\tbackground-repeat: no-repeat;\n");
                }
            }else if (downOnDic != null) {
                appearancesUsed = true;
                imgDownOn=getImageForButton(form,scaling,subtype,downOnDic,currentPdfFile,"DownOn");
                if(!setupJSimages){
                    addToCssActive("\tbackground-image: url(\"" + imgDownOn + "\");\n\tbackground-repeat: no-repeat;\n");
                }
            }
        }

        //rollover
        if (APobjR!=null) {

            // Same layout again: index 1 is the rollover on appearance and 2 the rollover off
            // appearance.
            values = FormStream.getRolloverKeyValues(APobjR, currentPdfFile.getObjectReader());

            PdfObject rollOffDic = (PdfObject)values[2];
            PdfObject rollOnDic = (PdfObject)values[1];

            if (rollOffDic!=null) {
                appearancesUsed = true;
                imgRollOff=getImageForButton(form,scaling,subtype,rollOffDic,currentPdfFile,"RollOff");

                if(!setupJSimages){
                    addToCssHover("\tbackground-image: url(\"" + imgRollOff + "\");\n\tbackground-repeat: no-repeat;\n");
                }
            }

            // Both rollover images can be drawn; each appends its own declaration to the hover
            // buffer, Off first.
            if (rollOnDic!=null) {
                appearancesUsed = true;
                imgRollOn=getImageForButton(form,scaling,subtype,rollOnDic,currentPdfFile,"RollOn");

                if(!setupJSimages){
                    addToCssHover("\tbackground-image: url(\"" + imgRollOn + "\");\n\tbackground-repeat: no-repeat;\n");
                }
            }

        }

        // Recorded before the fallback below, so a widget that only gets the default comment image
        // still reports false.
        form.setAppreancesUsed(appearancesUsed);

        //object has no appearance stream which can be drawn, so just create defaults
        if (!appearancesUsed) {

            // Only one subtype has a fallback, and only when its name value equals "Comment"; the
            // image is the comment.png resource on the classpath.
            switch (subtype) {
                case 607471684: {

                    String name =form.getName(506543413);

                    if ((name != null) && (name.equals("Comment"))) {

                        try {
                            // Any failure to read or write the resource is printed and the widget
                            // is left without a background.
                            image = ImageIO.read(getClass().getResource("/org/jpedal/objects/acroforms/res/comment.png"));

                            // Written under the same "Off" name a decoded off appearance would
                            // use, so the script path treats it as the off image.
                            imgOff=drawImage(image, form.getObjectRefAsString()+"Off");
                            if(!setupJSimages){
                                formElement.addCSS("background-image: url(\"" + imgOff + "\");");
                                formElement.addCSS("background-repeat: no-repeat;");
                            }
                            if (textPosition != -1) {
                                imageHeight = image.getHeight();
                                imageWidth = image.getWidth();
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                }
            }

        }

        // The script needs both normal images, so a missing one is filled with
        // FormObject.getOpaqueImage(); if neither exists both stay null.
        if(setupJSimages){
            //handle when we have down/rollover images but not standard images
            if(imgOff==null && imgOn!=null){
                imgOff=drawImage(FormObject.getOpaqueImage(), form.getObjectRefAsString()+"Off");
            }
            if(imgOn==null && imgOff!=null){
                imgOn=drawImage(FormObject.getOpaqueImage(), form.getObjectRefAsString()+"On");
            }
            writeOutJSForImages(imgOn,imgOff, imgDownOn,imgDownOff, imgRollOn, imgRollOff);
        }

        /**
         * check if form object needs pushing to align with text
         */
        switch (textPosition) {
            // textPosition 2 to 5 pad the element by the image size on the top, bottom, left or
            // right, e.g. a 16-pixel-high image with 2 gives "padding-top: 16px;"; -1 and other
            // values add nothing.
            case 2:
                formElement.addCSS("padding-top: " + imageHeight + "px;");
                break;

            case 3:
                formElement.addCSS("padding-bottom: " + imageHeight + "px;");
                break;

            case 4:
                formElement.addCSS("padding-left: " + imageWidth + "px;");
                break;

            case 5:
                formElement.addCSS("padding-right: " + imageWidth + "px;");
                break;
        }

        // Writes checked when the default state name matches the on-state name taken from the
        // normal appearances; a null default never matches.
        String defaultState = form.getName(4387);
        if ((defaultState != null) && (defaultState.equals(form.getNormalOnState()))) {
            output.writeCustom(3, " checked=\"checked\"");
        }
    }

    /**
     * Writes per-widget image attributes and the full checkbox script; the six arguments fill a
     * six-character flag string in the order On, Off, DownOn, DownOff, RollOn, RollOff.
     */
    void writeOutJSForImages(String imgOn, String imgOff, String imgDownOn, String imgDownOff, String imgRollOn, String imgRollOff) {

        //inline images
        if (output.getBooleanValue(58)) {
            // One character per state, '1' when that image exists; e.g. only on and off images
            // give "110000", which the script reads by position with charAt.
            String validImageStr = "";

            if (imgOn != null) {
                validImageStr += "1";
                // In inline mode each attribute carries the whole image string, so the script
                // takes each source straight from these attributes.
                output.writeCustom(3, " imageOn=\"" + imgOn + "\" ");
            } else {
                validImageStr += "0";
            }
            if (imgOff != null) {
                validImageStr += "1";
                output.writeCustom(3, " imageOff=\"" + imgOff + "\" ");
            } else {
                validImageStr += "0";
            }
            if (imgDownOn != null) {
                validImageStr += "1";
                output.writeCustom(3, " imageDownOn=\"" + imgDownOn + "\" ");
            } else {
                validImageStr += "0";
            }
            if (imgDownOff != null) {
                validImageStr += "1";
                output.writeCustom(3, " imageDownOff=\"" + imgDownOff + "\" ");
            } else {
                validImageStr += "0";
            }
            if (imgRollOn != null) {
                validImageStr += "1";
                output.writeCustom(3, " imageRollOn=\"" + imgRollOn + "\" ");
            } else {
                validImageStr += "0";
            }
            if (imgRollOff != null) {
                validImageStr += "1";
                output.writeCustom(3, " imageRollOff=\"" + imgRollOff + "\" ");
            } else {
                validImageStr += "0";
            }
            // Written even when all six are null, giving "000000".
            output.writeCustom(3, " images=\"" + validImageStr + '"');

            // The script replaces each visible checkbox or radio input that has an images
            // attribute with an img of the same id, marks the input with data-imageAdded so a
            // second pass skips it, and routes click, press, hover and release to functions that
            // choose the image from the checked state and the flag positions.
            String jsImageScript =
                            "<script type=\"text/javascript\">\n" +
                                    "//global variables that can be used by ALL the function son this page.\n" +
                                    "var inputs;\n" +
                                    "var imgOff = 'imageOff';\n" +
                                    "var imgOn = 'imageOn';\n" +
                                    "var imgDownOff = 'imageDownOff';\n" +
                                    "var imgDownOn = 'imageDownOn';\n" +
                                    "var imgRollOff = 'imageRollOff';\n" +
                                    "var imgRollOn = 'imageRollOn';\n" +
                                    "\n" +
                                    "function replaceChecks() {\n" +
                                    "\n" +
                                    "\t//get all the input fields on the page\n" +
                                    "\tinputs = document.getElementsByTagName('input');\n" +
                                    "\n" +
                                    "\t//cycle trough the input fields\n" +
                                    "\tfor(var i=0; i<inputs.length; i++) {\n" +
                                    "\t\tif(inputs[i].hasAttribute('images'))\n" +
                                    "\n" +
                                    "\t\t\t//check if the input is a checkbox\n" +
                                    "\t\t\tif(inputs[i].getAttribute('class') != 'idr-hidden' && inputs[i].getAttribute('data-imageAdded') !== 'true' &&\t\t\t\t(inputs[i].getAttribute('type') == 'checkbox' || inputs[i].getAttribute('type') == 'radio')) {\n" +
                                    "\n" +
                                    "\t\t\t\t//create a new image\n" +
                                    "\t\t\t\tvar img = document.createElement('img');\n" +
                                    "\n" +
                                    "\t\t\t\t//check if the checkbox is checked\n" +
                                    "\t\t\t\tif(inputs[i].checked) {\n" +
                                    "\t\t\t\t\tif(inputs[i].getAttribute('images').charAt(0) == '1')\n" +
                                    "\t\t\t\t\t\timg.src = inputs[i].getAttribute(imgOn);\n" +
                                    "\t\t\t\t} else {\n" +
                                    "\t\t\t\t\tif(inputs[i].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\t\t\t\timg.src = inputs[i].getAttribute(imgOff);\n" +
                                    "\t\t\t\t}\n" +
                                    "\n" +
                                    "\t\t\t\t//set image ID\n" +
                                    "\t\t\t\timg.id = inputs[i].getAttribute('id') ;\n" +
                                    "\n" +
                                    "\t\t\t\t//set action associations\n" +
                                    "\t\t\t\timg.onclick = new Function('checkClick('+i+')');\n" +
                                    "\t\t\t\timg.onmousedown = new Function('checkDown('+i+')');\n" +
                                    "\t\t\t\timg.onmouseover = new Function('checkOver('+i+')');\n" +
                                    "\t\t\t\timg.onmouseup = new Function('checkRelease('+i+')');\n" +
                                    "\t\t\t\timg.onmouseout = new Function('checkRelease('+i+')');\n" +
                                    "\n" +
                                    "\t\t\t\t//place image in front of the checkbox\n" +
                                    "\t\t\t\tinputs[i].parentNode.insertBefore(img, inputs[i]);\n" +
                                    "\n" +
                                    "\t\t\t\t//hide the checkbox\n" +
                                    "\t\t\t\tinputs[i].style.display='none';\n" +
                                    "                           inputs[i].setAttribute('data-imageAdded','true');\n" +
                                    "\t\t\t}\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "//change the checkbox status and the replacement image\n" +
                                    "function checkClick(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "\tif(inputs[i].checked) {\n" +
                                    "\t\tinputs[i].checked = '';\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgOff);\n" +
                                    "\t} else {\n" +
                                    "\t\tinputs[i].checked = 'checked';\n" +
                                    "\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(0) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgOn);\n" +
                                    "\n" +
                                    "\t\tif(inputs[i].getAttribute('name') != null){\n" +
                                    "\t\t\tfor(var index=0; index<inputs.length; index++) {\n" +
                                    "\t\t\t\tif(index!=i && inputs[index].getAttribute('name') == inputs[i].getAttribute('name')){\n" +
                                    "\t\t\t\t\tinputs[index].checked = '';\n" +
                                    "\t\t\t\t\tif(inputs[index].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\t\t\t\tdocument.getElementById(inputs[index].getAttribute('id')).src=inputs[index].getAttribute(imgOff);\n" +
                                    "\t\t\t\t}\n" +
                                    "\t\t\t}\n" +
                                    "\t\t}\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "function checkRelease(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "   if(inputs[i].checked) {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(0) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgOn);\n" +
                                    "\t} else {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgOff);\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "function checkDown(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "\tif(inputs[i].checked) {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(2) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgDownOn);\n" +
                                    "\t} else {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(3) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgDownOff);\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "function checkOver(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "\tif(inputs[i].checked) {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(4) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgRollOn);\n" +
                                    "\t} else {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(5) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute(imgRollOff);\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" + "</script>";

            // The whole script is written again for every widget that reaches this method.
            output.writeCustom(9,jsImageScript) ;

        } else {

            // Shared file prefix: the first non-null name with its state suffix cut off, e.g.
            // "doc/form/AOn.png" gives "doc/form/A"; the script appends each suffix to rebuild the
            // paths.
            String imgRef=null;

            String validImageStr = "";

            if (imgOn != null) {
                validImageStr += "1";
                // Each cut requires the name to contain its suffix with ".png"; otherwise indexOf
                // returns -1 and substring throws.
                imgRef=imgOn.substring(0,imgOn.indexOf("On.png"));
            } else {
                validImageStr += "0";
            }
            if (imgOff != null) {
                validImageStr += "1";
                // Later names are only used when every earlier state was null, so the prefix
                // always comes from the first state present in flag order.
                if(imgRef==null) {
                    imgRef = imgOff.substring(0, imgOff.indexOf("Off.png"));
                }
            } else {
                validImageStr += "0";
            }
            if (imgDownOn != null) {
                validImageStr += "1";
                if(imgRef==null) {
                    imgRef = imgDownOn.substring(0, imgDownOn.indexOf("DownOn.png"));
                }
            } else {
                validImageStr += "0";
            }
            if (imgDownOff != null) {
                validImageStr += "1";
                if(imgRef==null) {
                    imgRef = imgDownOff.substring(0, imgDownOff.indexOf("DownOff.png"));
                }
            } else {
                validImageStr += "0";
            }
            if (imgRollOn != null) {
                validImageStr += "1";
                if(imgRef==null) {
                    imgRef = imgRollOn.substring(0, imgRollOn.indexOf("RollOn.png"));
                }
            } else {
                validImageStr += "0";
            }
            if (imgRollOff != null) {
                validImageStr += "1";
                if(imgRef==null) {
                    imgRef = imgRollOff.substring(0, imgRollOff.indexOf("RollOff.png"));
                }
            } else {
                validImageStr += "0";
            }

            // With no image at all, neither the script nor any attribute is written in this mode.
            if(imgRef==null){ //no images at all
                return;
            }

            // Same behaviour as the inline script, but each source is the imageName attribute plus
            // a fixed suffix instead of a per-state attribute.
            String jsImageScript =
                            "<script type=\"text/javascript\">\n" +
                                    "//global variables that can be used by ALL the function son this page.\n" +
                                    "var inputs;\n" +
                                    "var imgOff = 'Off.png';\n" +
                                    "var imgOn = 'On.png';\n" +
                                    "var imgDownOff = 'DownOff.png';\n" +
                                    "var imgDownOn = 'DownOn.png';\n" +
                                    "var imgRollOff = 'RollOff.png';\n" +
                                    "var imgRollOn = 'RollOn.png';\n" +
                                    "\n" +
                                    "function replaceChecks() {\n" +
                                    "\n" +
                                    "\t//get all the input fields on the page\n" +
                                    "\tinputs = document.getElementsByTagName('input');\n" +
                                    "\n" +
                                    "\t//cycle trough the input fields\n" +
                                    "\tfor(var i=0; i<inputs.length; i++) {\n" +
                                    "\t\tif(inputs[i].hasAttribute('images'))\n" +
                                    "\n" +
                                    "\t\t\t//check if the input is a checkbox\n" +
                                    "\t\t\tif(inputs[i].getAttribute('class') != 'idr-hidden' && inputs[i].getAttribute('data-imageAdded') !== 'true' &&\t\t\t\t(inputs[i].getAttribute('type') == 'checkbox' || inputs[i].getAttribute('type') == 'radio')) {\n" +
                                    "\n" +
                                    "\t\t\t\t//create a new image\n" +
                                    "\t\t\t\tvar img = document.createElement('img');\n" +
                                    "\n" +
                                    "\t\t\t\t//check if the checkbox is checked\n" +
                                    "\t\t\t\tif(inputs[i].checked) {\n" +
                                    "\t\t\t\t\tif(inputs[i].getAttribute('images').charAt(0) == '1')\n" +
                                    "\t\t\t\t\t\timg.src = inputs[i].getAttribute('imageName')+imgOn;\n" +
                                    "\t\t\t\t} else {\n" +
                                    "\t\t\t\t\tif(inputs[i].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\t\t\t\timg.src = inputs[i].getAttribute('imageName')+imgOff;\n" +
                                    "\t\t\t\t}\n" +
                                    "\n" +
                                    "\t\t\t\t//set image ID\n" +
                                    "\t\t\t\timg.id = inputs[i].getAttribute('id') ;\n" +
                                    "\n" +
                                    "\t\t\t\t//set action associations\n" +
                                    "\t\t\t\timg.onclick = new Function('checkClick('+i+')');\n" +
                                    "\t\t\t\timg.onmousedown = new Function('checkDown('+i+')');\n" +
                                    "\t\t\t\timg.onmouseover = new Function('checkOver('+i+')');\n" +
                                    "\t\t\t\timg.onmouseup = new Function('checkRelease('+i+')');\n" +
                                    "\t\t\t\timg.onmouseout = new Function('checkRelease('+i+')');\n" +
                                    "\n" +
                                    "\t\t\t\t//place image in front of the checkbox\n" +
                                    "\t\t\t\tinputs[i].parentNode.insertBefore(img, inputs[i]);\n" +
                                    "                           inputs[i].setAttribute('data-imageAdded','true');\n" +
                                    "\n" +
                                    "\t\t\t\t//hide the checkbox\n" +
                                    "\t\t\t\tinputs[i].style.display='none';\n" +
                                    "\t\t\t}\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "//change the checkbox status and the replacement image\n" +
                                    "function checkClick(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "\tif(inputs[i].checked) {\n" +
                                    "\t\tinputs[i].checked = '';\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgOff;\n" +
                                    "\t} else {\n" +
                                    "\t\tinputs[i].checked = 'checked';\n" +
                                    "\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(0) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgOn;\n" +
                                    "\n" +
                                    "\t\tif(inputs[i].getAttribute('name') != null){\n" +
                                    "\t\t\tfor(var index=0; index<inputs.length; index++) {\n" +
                                    "\t\t\t\tif(index!=i && inputs[index].getAttribute('name') == inputs[i].getAttribute('name')){\n" +
                                    "\t\t\t\t\tinputs[index].checked = '';\n" +
                                    "\t\t\t\t\tif(inputs[index].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\t\t\t\tdocument.getElementById(inputs[index].getAttribute('id')).src=inputs[index].getAttribute('imageName')+imgOff;\n" +
                                    "\t\t\t\t}\n" +
                                    "\t\t\t}\n" +
                                    "\t\t}\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "function checkRelease(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "\tif(inputs[i].checked) {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(0) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgOn;\n" +
                                    "\t} else {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(1) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgOff;\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "function checkDown(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "\tif(inputs[i].checked) {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(2) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgDownOn;\n" +
                                    "\t} else {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(3) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgDownOff;\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" +
                                    "function checkOver(i) {\n" +
                                    "\tif(!inputs[i].hasAttribute('images')) return;\n" +
                                    "\tif(inputs[i].checked) {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(4) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgRollOn;\n" +
                                    "\t} else {\n" +
                                    "\t\tif(inputs[i].getAttribute('images').charAt(5) == '1')\n" +
                                    "\t\t\tdocument.getElementById(inputs[i].getAttribute('id')).src=inputs[i].getAttribute('imageName')+imgRollOff;\n" +
                                    "\t}\n" +
                                    "}\n" +
                                    "\n" + "</script>";

            output.writeCustom(9,jsImageScript) ;

            // Only the prefix and flags go on the element, so the script's paths resolve only if
            // every state file shares that prefix.
            output.writeCustom(3," imageName=\""+imgRef+"\" images=\""+validImageStr+'"');
        }
    }

    /**
     * Appends to the hover buffer, creating it on first use; fragments from several calls pile up
     * until writeotherCSS runs.
     */
    void addToCssHover(String css) {

        if (cssHover == null) {
            cssHover = new StringBuilder();
        }

        cssHover.append(css);
    }

    /**
     * Same as addToCssHover, but for the active buffer.
     */
    void addToCssActive(String css) {

        if (cssActive == null) {
            cssActive = new StringBuilder();
        }

        cssActive.append(css);
    }

    /**
     * write out css added for Hover and active images
     */
    void writeotherCSS(String name){

        // Wraps the buffer in an id selector, e.g. name "f1" gives "#f1:hover\n{...}\n", writes
        // it, then drops it so the next widget starts empty; the rule applies to whichever element
        // carries that id.
        if(cssHover!=null){
            cssHover.insert(0,'#'+name+":hover\n{");
            cssHover.append("}\n");
            output.writeCustom(5, cssHover.toString());
            cssHover=null;
        }

        if(cssActive!=null){
            cssActive.insert(0,'#'+name+":active\n{");
            cssActive.append("}\n");
            output.writeCustom(5, cssActive.toString());
            cssActive=null;
        }
    }

    /**
     * Rotates the image to match the page, then either writes it as a form image file or turns it
     * into an inline string, and returns what the CSS url or the script uses; null input gives
     * null.
     */
    public final String drawImage(BufferedImage image, String imagename) {

        if (image == null) {
            return null;
        }

        // Rotation in degrees for the page being output.
        int rot = pageData.getRotation(output.rawPageNumber);

        // move image if rotated
        if (rot > 0) {

            // Turns degrees into quarter turns, so 90, 180 and 270 give 1, 2 and 3; 0 and any
            // other value leave the image as it is, because no case matches.
            rot /= 90;

            // The rotation is about the origin, so each case adds a translate to bring the result
            // back onto the new canvas.
            AffineTransform af = AffineTransform.getRotateInstance((double) rot * Math.PI / 2);

            switch (rot) {
                case 1:
                    // The translate is applied before the rotation, so source point (x, y) lands
                    // at (h - y, x + 1); the canvas has width and height swapped.
                    af.translate(1.0, -image.getHeight());//rotate 90
                    BufferedImage im90 = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
                    ((Graphics2D) im90.getGraphics()).drawImage(image, af, null);
                    image = im90;
                    break;
                case 2:
                    // Source point (x, y) lands at (w - x, h - y); e.g. in a 20x10 image the
                    // corner (0, 0) moves to (20, 10).
                    af.translate(-image.getWidth(), -image.getHeight());//rotate 180
                    BufferedImage im180 = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
                    Graphics2D g = (Graphics2D) im180.getGraphics();
                    g.drawImage(image, af, null);
                    image = im180;
                    break;
                case 3:
                    // Source point (x, y) lands at (y + 1, w - x), again on a canvas with width
                    // and height swapped.
                    af.translate(-image.getWidth(), 1.0);//rotate 270
                    BufferedImage im270 = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
                    ((Graphics2D) im270.getGraphics()).drawImage(image, af, null);
                    image = im270;
                    break;
            }
        }

        // The IO object must be a CustomIO, or the cast throws.
        CustomIO customIO = ((CustomIO) output.getIO());
        ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.FORM);

        // Path under the output file name with the extension of the configured form image type;
        // this is the value returned in the file case.
        String name=output.fileName + "/form/" + imagename + imageFileType.getFileExtension();

        if(output.getBooleanValue(58)){ //inline
            // In inline mode the string from createBase64ImageStream replaces the path and no file
            // is written.
            name=customIO.createBase64ImageStream(image,imageFileType);
        }else {

            //write non-inline
            customIO.writeImage(output.rootDir, output.fileName + "/form/" + imagename, image, ImageType.FORM);
        }
        return name;
    }

    /**
     * Shared decode, name, write and cache step for down and rollover images; key is both the
     * cache-key prefix and the file-name suffix, e.g. "DownOff" names the file as the object
     * reference followed by DownOff.
     */
    private String getImageForButton(final FormObject form,final float scaling,final int subtype,
                                     final PdfObject imageDic,
                                     final PdfObjectReader objectReader,final String key) {

        objectReader.checkResolved(imageDic);

        String cacheKey;
        float[] BBox = imageDic.getFloatArray(303185736);
        // Same keying as the normal On image: BBox elements 2 and 3 when present, otherwise the
        // object reference.
        if (BBox != null){
            cacheKey=key+BBox[2]+ '-' +BBox[3];
        } else{
            cacheKey=key+form.getObjectRefAsString();
        }

        String imageName;
        BufferedImage image = cachedImages.get(cacheKey);
        if (image == null) {
            image = FormStream.decode(form, objectReader, imageDic, subtype, 0, 0, 0, scaling);
            imageName=drawImage(image, form.getObjectRefAsString()+key);
            // Cached only when caching is on, so with the default setting every call decodes and
            // writes again.
            if(!disableCachingOnSameSizeButtonImages){
                cachedImages.put(cacheKey, image);
                cachedImagePath.put(cacheKey, imageName);
            }
        }else{
            // A hit returns the name written for whichever widget filled the entry first, so
            // matching widgets share one file.
            imageName=cachedImagePath.get(cacheKey);
        }
        return imageName;
    }

}
