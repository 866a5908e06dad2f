package org.jpedal.examples.api;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.examples.html.HTMLFormFactory;
import org.jpedal.images.SamplingFactory;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.SwingData;
import org.jpedal.render.output.ConversionOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.svg.SVGConversionOptions;

/**
 *
 * <p>To use the API functions do the following:
 *
 * <p>Include the JPDFforms jar in your project
 *
 */
public class APIForJPDF2HTML5 {

    static void ensureUsed(){
        // The renderer is created only to call one method. Its result is discarded.
        AcroRenderer acroRend = new AcroRenderer();
        acroRend.getPDFformType();

    }

    static void otherClasses(){

        // Static field, so this setting applies across the whole JVM, not to a single conversion.
        SwingData.JVMBugRightAlignFix = true;

        //to stop images for radio/checkboxes
        new HTMLFormFactory().doNotUseImagesForCheckBoxesOrRadioButtons=true; //will make them individual drawjects using svg

        //user other options
        new HTMLConversionOptions().setTextMode(HTMLConversionOptions.TextMode.SVG_REALTEXT);
        // Each object in this method is created and dropped at once. These calls only show the
        // syntax and change no later conversion.
        new SVGConversionOptions().setTextMode(SVGConversionOptions.TextMode.SVG_REALTEXT);

        /*Sets the image downsampling mode*/
        SamplingFactory.setDownsampleMode(3);
    }
    
    /**
     * Sets a range of options on one SVG options object. The object is not passed anywhere after
     * this method.
     */
    static void SVGConversionOptionsTest() {
        
        /* Refer to the ConversionOptions to see more methods*/
        SVGConversionOptions options = new SVGConversionOptions();
        
        options.setTextMode(SVGConversionOptions.TextMode.IMAGE_REALTEXT); //Real Text Mode embeds text inside the output and tries to match its style to the original PDF.
        options.setAddBorder(true); //Used to show the separate page breaks between pages, useful if a continuous page is selected in the output options.
        options.setConvertPDFExternalFileToOutputType(true); //PDF files that are linked inside the PDF will be converted to the selected output type.
                                                                 // If false the new conversion will link to the original PDF file.           
        options.setConvertSpacesToNbsp(true);   //Converts spaces to &nbsp;            
        options.setEmbedImagesAsBase64Stream(true); //Instead of creating image files on the drive images will be embedded in the HTML code. Rendering will be slower.
        // Both arguments name the same charset, in two spellings.
        options.setEncoding("utf8", "UTF-8");  //set non-standard encoding
        options.setFontsToRasterizeInTextMode(""); //List of comma separated fonts (e.g. Arial,Tahoma,Courier New), which will be rasterised.
        options.setFormTag(""); //Adds a Custom html tag at the beginning of the outputted html document
        // Two font formats are requested together, so each included font can be written in both.
        options.setIncludedFonts(new ConversionOptions.Font[]{ConversionOptions.Font.WOFF, ConversionOptions.Font.EOT}); 
                
        /* If true then each glyph will be in its own tag. This is useful because 
            it simplifies construction as it's one tag per object, but increases 
            the file size.
         */
        options.setKeepGlyfsSeparate(true);
        // javax.print PageRanges(1, 5) covers pages 1 to 5 inclusive.
        options.setLogicalPageRange(new PageRanges(1, 5)); //Can be used to choose the values for printed page numbers e.g. use this to label the first page as 1 to print as described (real page range will be unchanged)
        // Uses the same 1 to 5 range as the logical range above. The two ranges are set
        // independently.
        options.setRealPageRange(new PageRanges(1, 5)); // Used to help improve performance if you have a large document and want only a certain number of pages.
        options.setScaling( 0f );          //Default 0 - no scaling, scales based on content e.g: 1.5 would multiply default scaling by 1.5
        options.setScalingFitWidth( 0 );   //Default 0 - no scaling, will scale to specified fit width (Note: will scale both the width and height)
        // Width and height are given separately, so the aspect ratio may change. 100,100 asks for
        // a square target.
        options.setScalingFitWidthHeight( 100,100); //Will scale to specified width and height if you want to scale the width and the height separately.
        options.setSeparateToWords(true);           //If true, each word will be in its own tag. Setting it to true increases filesize, but limits the appearance of text selection artifacts in some cases
    }

    /**
     * Mirrors the SVG example on an HTML options object, then reads several values back through
     * getters.
     */
    static void ConversionOptionsTest(){

        /* Refer to the ConversionOptions to see more methods*/
        HTMLConversionOptions options = new HTMLConversionOptions();

        /* additional options*/
        options.notSet("string");
        // The single-argument PageRanges(5) selects page 5 only, not pages 1 to 5.
        options.setRealPageRange(new PageRanges(5)); // Used to help improve performance if you have a large document and want only a certain number of pages.

        // Also page 5 only. It is independent of the real range set above.
        options.setLogicalPageRange(new PageRanges(5)); //Can be used to choose the values for printed page numbers e.g. use this to label the first page as 1 to print as described (real page range will be unchanged)

        options.setScaling( 0f );//Default 0 - no scaling, scales based on content e.g: 1.5 would multiply default scaling by 1.5

        options.setScalingFitWidth( 0 );//Default 0 - no scaling, will scale to specified fit width (Note: will scale both the width and height)

        options.setScalingFitHeight(0);//Default 0 - no scaling, will scale to specified fit height (Note: will scale both the width and height)

        // Called after the fit-width and fit-height setters above, with both sides set to 100.
        options.setScalingFitWidthHeight( 100,100);

        options.setEmbedImagesAsBase64Stream(true);//Instead of creating image files on the drive images will be embedded in the HTML code. Rendering will be slower.

        options.setConvertSpacesToNbsp(true);

        options.setConvertPDFExternalFileToOutputType(true); //PDF files that are linked inside the PDF will be converted to the selected output type.
                                                             // If false the new conversion will link to the original PDF file.

        options.setFormTag("");//Adds a Custom html tag at the beginning of the outputted html document

        options.setIncludedFonts(new ConversionOptions.Font[]{ConversionOptions.Font.WOFF, ConversionOptions.Font.EOT});

        options.setKeepGlyfsSeparate(true); // If true then each glyph will be in its own tag. This is useful because it simplifies construction as it's one tag per object, but increases the file size.

        options.setSeparateToWords(true); // If true, each word will be in its own tag. Setting it to true increases filesize, but limits the appearance of text selection artifacts in some cases

        //set non-standard encoding
        options.setEncoding("utf8", "UTF-8");

        // Switch between legacy image types and new image types for HTML output
        options.setUseLegacyImageFileType(true);

        /* getters*/

        options.getRealPageRange();

        // Returns the page-5 logical range set earlier in this method.
        options.getLogicalPageRange();

        // No password is set in this method before this read.
        options.getPassword();

        options.setFontsToRasterizeInTextMode("");//List of comma separated fonts (e.g. Arial,Tahoma,Courier New), which will be rasterised.

        // Reads back the legacy image flag set to true above.
        options.getUseLegacyImageFileType();

        //get a list of all errors which were found during the conversion process
        options.getErrors();
    }

}
