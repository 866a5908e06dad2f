/*
 * References conversion and forms API classes and members (renderer, form factory, HTML and SVG
 * conversion options, sampling factory) without using any result. None of these static methods is
 * called inside the class, and every object created is discarded when its method returns.
 * otherClasses also assigns the static SwingData.JVMBugRightAlignFix and calls the static
 * SamplingFactory.setDownsampleMode, so running it would change those values for the whole JVM
 * rather than only locally.
 */
package org.jpedal.examples.api;

import javax.print.attribute.standard.PageRanges;

import org.jpedal.examples.html.HTMLFormFactory;
import org.jpedal.images.SamplingFactory;
import org.jpedal.objects.acroforms.AcroRenderer;
import org.jpedal.objects.acroforms.SwingData;
import org.jpedal.render.output.ConversionOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.svg.SVGConversionOptions;

public class APIForJPDF2HTML5 {

    /**
     * Includes in the project some classes commonly used
     */
    static void ensureUsed() {

        AcroRenderer acroRenderer = new AcroRenderer();
        acroRenderer.getPDFformType();
    }

    /**
     * Includes other classes commonly used to be included in the project.
     */
    static void otherClasses(){
        // A static assignment, so unlike the local objects below it lasts beyond this method.
        SwingData.JVMBugRightAlignFix = true;

        HTMLFormFactory htmlFormFactory = new HTMLFormFactory();
        htmlFormFactory.doNotUseImagesForCheckBoxesOrRadioButtons = true;

        HTMLConversionOptions options = new HTMLConversionOptions();
        options.setTextMode(HTMLConversionOptions.TextMode.SVG_REALTEXT);
        SVGConversionOptions svg_options = new SVGConversionOptions();
        svg_options.setTextMode(SVGConversionOptions.TextMode.SVG_REALTEXT);

        SamplingFactory.setDownsampleMode(3);
    }

    /**
     * Tests the used methods and fields of the class SVGConversionOptions
     * This test must never be called as it only includes the methods and fields used
     * within JPDF2HTML5 project
     */
    static void SVGConversionOptionsTest(){
        SVGConversionOptions instance = new SVGConversionOptions();

        instance.setTextMode(SVGConversionOptions.TextMode.IMAGE_REALTEXT);
        instance.setAddBorder(true);
        instance.setConvertPDFExternalFileToOutputType(true);
        instance.setConvertSpacesToNbsp(true);
        instance.setEmbedImagesAsBase64Stream(true);
        instance.setEncoding("utf8", "UTF-8");
        instance.setFontsToRasterizeInTextMode("");
        instance.setFormTag("");
        instance.setIncludedFonts(new ConversionOptions.Font[]{ConversionOptions.Font.WOFF});
        instance.setKeepGlyfsSeparate(true);
        // PageRanges(1,5) covers pages 1 to 5 inclusive; the real and logical ranges are given the
        // same value.
        instance.setLogicalPageRange(new PageRanges(1,5));
        instance.setRealPageRange(new PageRanges(1,5));
        instance.setScaling(0.0f);
        instance.setScalingFitWidth(0);
        instance.setScalingFitWidthHeight(100,100);
        instance.setSeparateToWords(true);
    }

    /**
     * Tests the used methods and fields of the class ConversionOptions
     * This test must never be called as it only includes the methods and fields used
     * within JPDF2HTML5 project
     */
    static void ConversionOptionsTest(){
        HTMLConversionOptions instance = new HTMLConversionOptions();

        instance.notSet("string");
        // PageRanges(5) is the single page 5, used for both the real and the logical range.
        instance.setRealPageRange(new PageRanges(5));
        instance.setLogicalPageRange(new PageRanges(5));
        instance.setScaling(0.0f);
        instance.setScalingFitWidth(0);
        instance.setScalingFitHeight(0);
        instance.setScalingFitWidthHeight(100,100);
        instance.setEmbedImagesAsBase64Stream(true);
        instance.setConvertSpacesToNbsp(true);
        instance.setConvertPDFExternalFileToOutputType(true);
        instance.setFormTag("");
        instance.setIncludedFonts(new ConversionOptions.Font[]{ConversionOptions.Font.WOFF});
        instance.setKeepGlyfsSeparate(true);
        instance.setSeparateToWords(true);
        instance.setEncoding("utf8", "UTF-8");
        instance.setUseLegacyImageFileType(true);

        // The getter results are thrown away; only the calls themselves matter here.
        instance.getRealPageRange();
        instance.getLogicalPageRange();
        instance.getPassword();
        instance.setFontsToRasterizeInTextMode("");
        instance.getUseLegacyImageFileType();
        instance.getErrors();
    }
}
