/*
 * Renders one PDF page as HTML by collecting markup in buffers while the page is drawn, then
 * assembling them when completeOutput runs. During drawing, writeOutTextBlock and drawText append
 * per-div CSS rules to css, store each div's markup in textDivs under a generated id, and pass
 * that id on through writeCustom(6). writeCustom sends the other type codes to topSection, the
 * form buffers, the SVG buffers or legacy CSS. completeOutput closes the SVG buffer and then takes
 * one of three layouts: forms with XFA, page turning, or the standard page. Each layout wraps the
 * page div around addPageContent, which emits the CSS, fonts, background, visible text divs, form
 * script and form markup in a fixed order. writeTextPosition must run inside each text rule before
 * its caller reads currentMatrixKey and requiresTransform, because it sets both.
 */
package org.jpedal.render.output.html;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.jpedal.external.ExternalHandlers;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PdfPageData;
import org.jpedal.render.output.FontMapper;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.OutputUtils;
import org.jpedal.render.output.SVGShapeStyleStore;
import org.jpedal.render.output.TextBlock;
import org.jpedal.render.output.html.style.HTMLStyleStore;
import org.jpedal.render.output.io.ImageFileType;
import org.jpedal.render.output.io.ImageType;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

/**
 * Extends OutputDisplay and overrides the text, image and custom-write hooks so that drawing calls
 * fill HTML, CSS and SVG buffers instead of painting.
 */
public class HTMLDisplay extends OutputDisplay {

    /**
     * Filled once by the static initializer from the buildNumber property of the version.num
     * classpath resource; it becomes the empty string when that property is absent.
     */
    public static String HTMLversion;

    /**
     * When true, writeOutTextBlock records each div width (block width times scaling times 4) in
     * divWidths. completeOutput then writes one JSON file per page listing the visible ids with
     * their widths.
     */
    public static boolean includeAllWidths;

    /**
     * writes out forms as one file, otherwise writes forms as to separate files.
     */
    public static boolean writeSingleFormFile;

    /** Style store holding the CSS classes shared by text blocks. */
    protected final HTMLStyleStore htmlStyleStore;

    /**
     * Inverse of settings.getDisableComments(); writeCommentToFile checks it, so every HTML
     * comment this class emits can be switched off in one place.
     */
    private final boolean enableComments;

    /**
     * When true, addPageContent places an empty transparent div covering the whole page at z-index
     * 1, above the background but below nothing else it writes.
     */
    protected boolean addOverlay;

    /**
     * Set once in the static initializer and true only when the experimentalSelection system
     * property equals "true", ignoring case. It moves writeTextPosition to margin-based
     * positioning and stops writeOutTextBlock dividing the y scale by 4.
     */
    private static final boolean experimentalSelection;

    /**
     * Copies the comment, JavaScript, inline-SVG and overlay flags out of the settings. It creates
     * fresh style stores so that the style, scale and matrix class numbers are counted per display
     * instance.
     */
    public HTMLDisplay(final String rootDir, final int pageNumber, final int pageCount,
            final PdfPageData pageData, final HTMLConversionOptions settings, final OutputModeOptions outputModeOptions) {

        super(4, rootDir, pageNumber, pageCount, pageData, settings, outputModeOptions);

        // Stored negated so that writeCommentToFile can test it directly.
        this.enableComments = !settings.getDisableComments();
        this.addJavaScript = settings.getAddJavaScript();
        this.inlineSVG = settings.getInlineSVG();
        this.addOverlay = settings.getOverlay();

        //create HTML style store
        this.htmlStyleStore = new HTMLStyleStore();

        //create SVG shape style store
        this.svgShapeStyleStore = new SVGShapeStyleStore();
    }

    /**
     * Used only by completeOutput in the viewMode 13 XFA case. Only page 1 writes the document
     * head and opens the body, and only the page equal to endPage writes the closing body and html
     * tags. Pages in between add just their page div, so one complete document results only when
     * every page from 1 to endPage goes through here in order to the same output.
     */
    private void completeFORMS() {

        if (outputPageNumber == 1) {

            /*
             * ****************************************************************
             * ------------------------------FORMS HEADER ---------------------
             ***************************************************************
             */

            writeCustom(0, "<!DOCTYPE html >");
            writeCustom(0, "<html lang=\"en\">");

            writeCustom(0, "<head>");

            //write IE tag and charset
            writeCustom(0, "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />");
            // The second entry of encodingType supplies the charset value.
            writeCustom(0, "<meta charset=\"" + encodingType[1] + "\" />");

            // Checked again here because this method also writes the plain head used when XFA is
            // not present.
            if (viewMode == 13 && ExternalHandlers.isXFAPresent()) {
                // Style block for the menu, the processing overlay and the hidden data holders.
                // The @font-face carries an embedded font as a data URL, and the menu and
                // processing glyph entities written below use that IDRSymbols family. The
                // display:none rule hides the form type, form, PDF name and submit URL holders.
                writeCustom(0, "<style>body{padding:0px;margin:0px;background-color:#65c59c;}\n" +
                        "#FDFXFA_Menu{text-align:center;width:100%;z-index:9999;color:white;background-color:#33966d;position:fixed;margin:0px;padding:10px; opacity:0.8;top:0px;min-width:300px;}\n" +
                        "#FDFXFA_Menu a{padding:5px ;cursor:pointer; border:groove 2px white; border-radius:5px; font-family: IDRSymbols; font-size:20px; margin:5px 10px 5px 10px;}\n" +
                        "#FDFXFA_Menu a:hover{background-color:darkgreen;}\n@media print {#FDFXFA_Menu a{display:none}}\n#FDFXFA_PageLabel{min-width:20px;display:inline-block;}\n" +
                        "#FDFXFA_Processing{width:100%; height:100%; z-index:10000; position:fixed; background-color:black; opacity:0.8; color:white; top:0px;text-align: center; font-size:300px; font-family:IDRSymbols;}" +
                        "\n#FDFXFA_Processing span{top:50%;left:50%;position:absolute;margin:-50px 0 0 -50px}\n#FDFXFA_FormType,#FDFXFA_Form,#FDFXFA_PDFName,#FDFXFA_FormSubmitURL{display:none;}\n" +
                        "@font-face {font-family:'IDRSymbols'; src: url(data:application/x-font-woff;charset=utf-8;base64,d09GRk9UVE8AABXAAAsAAAAAHqgAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAABDRkYgAAADNAAAEecAABjLaEwijEZGVE0AABVAAAAAHAAAABx9NjoUR0RFRgAAFRwAAAAiAAAAJgAnAE1PUy8yAAABaAAAAEoAAABgRXjg9mNtYXAAAALoAAAANwAAAUIADfLLaGVhZAAAAQgAAAA1AAAANgwgJhRoaGVhAAABQAAAAB4AAAAkBnAEBWhtdHgAABVcAAAAYgAAAIZxOhexbWF4cAAAAWAAAAAGAAAABgAnUABuYW1lAAABtAAAATIAAAIr0D8cW3Bvc3QAAAMgAAAAEwAAACD/hgAyeJxjYGRgYADi6EaeR/H8Nl8ZuJlfAEUYrlRGcIDpxV1nGNT/P2Hey1QO5HIwMIFEAUvIDCkAAAB4nGNgZGBgimBgYIhifgEkGZj3MjAyoAIZADoTAn4AAAAAUAAAJwAAeJxjYGF+zjiBgZWBgamLaTcDA0MPhGa8z2DIyAQUZWDlZIADAQSTISDNNYWh4QPDB1Vmhf8WDFFMEQwMDUCNcAUKQMgIAJVIDIsAAHichY/NasJAFIXP+FfcSPEJbgsFBRMm2QRcVhHsoosE3BaVNAY0IzFZ2HUfocs+Q5+rj9GTZAjdOYu531zOnHsugBF+oNCcBywtKwzxYbmDO3xZ7uIJv5Z7GKpHy33cq1fLA/YvVKrekK/n+lfFCmO8W+5w7qflLl7wbbmHsRpZ7kPUzPKA/TcsYHDGFTlSJDiggGCCPaasPjQ8BJiR19wjZI2oP6KkLiVluAALc77maXIoZLKfiq+9YCbrZSiROZZFajJKmt8R55ywqx1ARXQ97QwxRMzZJbtb5kAYJ+VxS1jVE4q65lTEdSaXqQTzNtN/16ZfZXZ4O+0GWJmsWJk8icV3tcylnU72Asdzqti3cm6YIOfGzeZC78rdrWuVCZs4v3Bh0dpztdZyw/APH2JUPwAAeJxjYGBgZoBgGQZGBhCwAfIYwXwWBgUgzQKEQP4H1f//gSTD//8CjFCVDIxsDDDmiAUAW8IGyAB4nGNgZgCD/80MRgxYAAAoRAG4AHiczViJX5RV978Pw8MMoMP6oLzigCwuaMmguFTSiEppvfpzxYXQLDVNpNcFUzMHExAHBHHXTMQFCc1McwHBETfMpbTSNjVfdxEmRb0P3oH7fi+PWe/vL3g/w+fcc88992z33HPPg0RcXYkkSR79+w4ZOid5fMpUIrkQiUSqXkTtLalxLmofndrS9auUp4PrPeUg6SevIEK8g1wifIJIm6AWcb6kg+A3EC8SQFqTcNKRRJOexEJeIwPJcJJI3iFTyL/Ih2QBySA5ZAVZTwpJMfmS7CcV5Dg5Q74nv5Br5A5xkCekQXKVPKVOUowUO2va5PioqChtMGtDtDZ00Yau2hCjDd20obs29NCGntrQWxvitKGPNvTVhn7aEN80mDV9Zk2fWdNn1vSZNX1mTZ9Z02fW9Jk1fWZNn1nTZ9b0mTV9Zk2fWdNn1vRFa/qiNX3Rmr5oTV+0pi86pk/KB3OmT5703syQ9u90CImGzk4hOK2QoSlTZ82cnDJtxvOj++sMCZEypcVSlrREsknZUo60VMqV8qRlUr60XFohrZRWSaulNdJaaZ20XvpU2iB9Jm2UCqRNUqG0WdoibZW2SUXSdqlY+lwqkXaQduKIQ8nbpEryl+aC9K1U5xLh0s3lNV17XaNrlWudLLstdO/uGdvsnWaXm+/z8vYa4vXEe5D3bh8Xn0yfAp+dPqU+532e+Mb71vjZ/Lf6n7aVq/3KpfLy+r3luvKApy3V4saWbuXO2Yrar36vs5/eWJAqqWH0c4VV0C02Z7asWulchR5jVpu6RnaOYCcU9pAtrd9nY3/QvFEJsjNcDVfUUHZLDae3ZOMTOliNVSYXpezcWVS0c2dK0eTJKSmTTW/TQKV+mHNpwzC3RLVUyXY66vfYbKpDbkhwDlKyhnOXsd3tnDdOIzZOPsu1cv5KlYWTQy7A+nQHCNVZOC8bTThJvGqVjWU1ddUOh0THPKhRw3VqO9pW6aCG1OidoTRR6aiGVuud4cBs7dTwLJtDdt5zhigdHDX6CBAjHA/07eg4xdbmQZbtsWzcQiNLaeRhGinRVBpxnLbFn66+uXpBCfFg4wJY2wCMDwJYJI2gkXq6jiWJhYegHmej/kT/YmDt6CgFeLsmPOAZJuJaU62rUe8rzvvV6n09dbJKhdayina0wkEr5YZwdkihKjvWjtod1C43HUQCBc8frLIDrawBrSFU8DxhJ9rRyget0Hgy1XtKHbOH4cAegtYQQu2Kg1V0ZHb6Bz3UxFP/VZ0OOpUHzC7ItRCVAC7qwuyMgPAIfGX0hOKsrVNrm0ylh7GuhjO7Tb0vawTsz3HeV0OFbTTqJHU5Qr1PSvTT4wIznNKpRtVbGU67HtEnHFaGs65H3FiPq8rVb07/9NM3b3TvPnBobOyAo1dNgwOYfLMrdTFxErpHnHbI13ZO3I047aB0KydeDzB1mwPMJQK0rqeRFtnVmBrOIA2eOEBr259wvv8+cmHCMYDII0iNg3XABg3BXqkBQH8QLFemCaFnIeCQhNVX52Da/iWIiugDEDgSwHzcAhNephYDlc33mAtzMXdisgkOHqVuzx3c8Xfv2NQZytXT8OoUvPrnoNjYN05qXt34u1dt/le8imryKvqZV+W04rlL9CJV/zqfN/vHxr55VvPk+t89Cf1f8aRzkyddmjwpSKWJNElCzUnUqW3VtgpLYkk0kSVS7ZcEbLQbS8xBribRkRIdrYYqbKRaS0fqjfWz8xXOi9q8z0nfI+9y0mVoMiep27Zx8i9be86/vJsKA6NhIFsBs3SjYb5zDTD9DJhavxBu1sTAh/Y9waI2B/bqZWD2Q1jg94hhcBbzoD7r3pvy3t3wrEEyJGRh+UCJcCcOstS9kPVCV8h6UmA1OLvVuyqcDPTHyqFvQNxHAJaMxZYd1WCMvyi2nAPmOhU0ulWcRgBUqdkIl9t8SPX9BiyXToJFfgjsuzARTBFCdAaGs7ZrL5aU7J7L3Khv5kEZrszG8mvDIOFiuTiJNyH1wmnIch9rNfR1zlHGvKWICP68cgFO4rEFYWnlYd81l/agL9i+vPhVYep4yxQb5+O+fp314MQ44MCU5OSUDfL8ngzxh4Iv9kCYFAIFd5dBQbuLIohlAD3drQbjE068p4L81qyjnN9qPd/B+bbXKkUA0jjpv7mcCsd5BSexxvlw48Fx2ozzNRMnInjRiG/jmkxO0i889OXkj8udwVXqwvnj974tS+RkaBcofumXHzjJCMjkPKPiICfjNoPWc85U6s0Mt1Pq/Fws9KA6AMf/8EMseJxBrB/VAmve5U8gaMTTB6B55jPAH4sFQeMPz9hNTVAjNm0WsoL9DHD49GXMPtRbIN8xAJuN4+DNg53AvBvIMyBoxDgEAr2/FmAvRD0oeEbjDh0xNUGN2LSZO96A/JAQTmJCMUsYYIf8ex7Y7CtMqBW3r8VEiwBWjUZ8/IEpj+0a4DXCJ0Hjd9ZaTQI+IzZtFrKC/awGTtZdF1f1Ryvk35oMMUqFWP0Nxv1jeRN4RiNKOKaBqyA1cDW23OstaGGQd3OqiM/NZKIRsRnLt96zB/tZXDgpDMKO+J+sSkrBrC1bCjYVFaVumm6anjorJdjPWzpNX1L8vF2TC2dsN2G6vXBzMciuxTM3TzNNmzkjObgPNSt+rq5Tij5Ad7Ftx46UbeguPphi8pO8OR9lFHndSsT+12ioMXWE+ms3QAy/an8GBI2YggTtrEUD/NoPTTQw/xpiMTVBjcivXbc2yQo2PkkpKi4pKinmpIdHLy4NmxeGqjH3iETPHKSjdx0o1akH1MFKTlr2oryFeQuXpi/PyFucn5Wbtyx/yfIlK5aszMrPWIHf0k+WGRblLVqdvuiThcutOQsMzIoeBWmz4HVOuokzrxqmctIaacJ/6yiOrFCEsBbg8X1RJjNgdMsPRM7agAVsF1k4DnwtXEUB3gjaP4bYUTBNcaJsBiwWpSNKHFIM1pt/i3W/jcA87FBQvxgLfRpAM14SquJEfLgIjSewzqIid5t9DWJiPhproK49boaH9zAzVxMNcUYpn2xM37x547Lly2cvmzFjdvonpvmX1Lepd4memU4CaQ9kCt2KujbcBGGxFgjrK5LznwJrAoLGy9bCtc+vWUwIwqVR8Oa3wzD54jpgd+wAN9aD6dEVccWuQY7rz8DODBPX4nVspOKQalpi+jgNwBEIFtkh6s5AuM/vx+H54rWiLNdPB3BIIki+IvNFLTbsFdVvKbAur2P3wxPigoou8+5CxKTVS+C7NB8skQNFRNvdJqhdQfJE5BebeQO7HCcJ/CsuA8uHL4m7uAB7b16HqGIrsEpR8XwSgN1OBzZiAbb06ges5WtguVwKMKIvVjOP21EzF7pBzPg+uHhkurA1KRkSH50DceckGHJ2H6bxjRDxf6cAevbE1NwGfKWb/4svJwerm/KBeZohe8garHauF5kDzXxXN2AnTgCcfxELcYEWPE5bhmKLT6goKdVmmNd6HOYlbwHMGW8RJluEQ1A1TORixgZxNNfAF7IFYMwEAEs5ZNcWC9fmEXwBqCPUWoW596W9WC+KH/P6geYvzmS2AVSP6jUVYkYsh/ztAGJ6jjZfyvJYjo26fwdCeywVcSyNvCQAscpUjmdZ2Ytp7gXWHNvet2uAJ6yAgUUrLPFMzqZZ0FyvV6fBj429xQH2FKc/vARmff4uTpDfEh8Pb4u7//FTGGxtC+lz3IAt+Bka22zDwrhJmA5fD495vhVbRgRC0PgK6GtdA+LHaQAfVYEn7WPQ0ntgSxJW+e8iqTjCTopFwUzwBAtfQRDdgM2YfybyeZG4bmlboWrebEhdNFoUY9FarBMlqvhbYS0X9bV4CFYK8Hzz26es1J/6yMaVB+iM/XT6fklNPqKjdervSBMvESJ1k6izaBP4dfGmeiniVqAHIEEDIfmPf4M2ao54zsQr8hT28kspVgOLnzB2N7PgMLj46Pr3T4CrInuvqgCb0L0Rj3PEkJMEB2IfYZH9ArN7LxJ154p4UjIwfSVeFA0VCo9+iQ19ZoKmF/ltES+FwZMYsg4gsU98AaUsCWyV0bDLPQ9ACsbWF33Q01lK9r9P42GIU1Spbl9AxrAt4K0WGdY6EjT3D0DzFh2NLNqt+3fFQmcsNHsEzF08PlUdxIEtwGr5HlHrRgC7FSaqS0dxr0VfFHgOQusqISrAD7T0VEydJtGNUNPJIvwktQsN1fn/rsaoHkobDxbO4sQQehNwMP1OEa2lMzxXjmJXlAkTdrvVB59X2jRMfKxHPyMlv4wm8uXGwwi7fBmYKKKteEwTJnFpz6N5nCzVrdJxl7iOFrBL4rJxUQQFK/+XE3aRngKIunxMEtcy5zsEatcpixLqwUlua9CLqrRJr4eENx6zo/jwmEWQcfwjwqU8V3u2zBtbILUa6xeR/28jHX3pv0lqIY1TjowJY67D7PI4mgU8NGx0mUzjdilHE8LCRlTILItWK7QiCxkhWtB1h6ErqoMoHr1JWMSY8g4dcONsu3aXSPXHdujqP/tR2T1hgluD0FAPDU6hYfiYOuZaaZf3QcPwMY/CDpXJDBqGJtSF2StkKjQwaCBJQq7QwL8VuqChLqKsvAYabDTPVzXQPOZ92q9AXYzUZ91O0256Pzsbxm4oNpZH87LBJDtfoQ6lJicHjf8Rm42OLs2inVh7m3NEhC2HVjpDbTZWGWaTjcW7indu3bmS2tmO3XtoUnmZL+1GTfiQiPS7bqV38DFtG0Orlthg6XFnkWKbJCa7ZHbyjGKbLPCdMquqeo77VVtZ1XeKbYKY7padVniaw+yyX52VmsS/HvxuW9XwLDHvQCOpXd+wsEYx0lIaKn11S/cV1DkrbqkV+v0sVQnzMNJDWKCtkIRicgCT+ruqmxKOyZeYPB2MADgrorBhLDaA7NhPT5ZKdFSFml2qo9lqgqJms5PObLeR9IniDFVr1VC9scyuhldIdNkBtf0+Ha2gR/Dpf/MmdaWuN81N37x415mr+Sa++pKWKCyYujCZBuHnQmUaTIMZRhaEH+gs2GS0FUt0TLGSrNYU651Hv1fGjT+zeOUqefou1KUXRMVzTEeKk86HLqCb6OfOSaeR55Dsqf05GRL/Oz78ztcaVqxiL9DIhVbkujH9DueHr1XgFfE6znnFxHC88kHfIxlaXUFTWjsFt/rVIEiUyFwrlzrdFi/mlV+I+MoRNUEUFt9AYCcSQQt+2W5gh9gGfPlF7NJRy2klArfGfEH0PZ6is72/ExaeOY15zAgAryGiUId0ALr3krhVZ6YhGTNE+94RN5OfX4OVueJT4MWfwCm5f27n0o1mkNS4rZuVN5aKz4fU2djziYzbPQoPtNTPB37xe32COOl+ajbnP/+ahEaiDKl9fPIJNGmp/Q1/t86l9ae4w82eoLcggYmiN9kh2rs3raLWioLZC9r9Y9Ch87jzIH4RKyJwW1Rr9TgU39sD56tzARqSxXSk4HwcD+OWpkNm429vgjM9SnQXwb9i/7jhEBplFdjv4G+gED91vQWxvokPAJLeAmCOHr7nZWB5xfsQbEhEVeKrqkQz1fRq+YvLuh9g01yAH8PE7g1tEP/CYhhHwtfWoZPSDcW7EbMJpT3lbc5/8JoK7Ho2Hr6WhSjjv3VH87e0ECeSH4egRB3ifM+FTINxs3pQ/Csu8Bd6T6cOUHG7nAfovWybekB2VgQ4D9JA9aDe+PQj/6deiq2ZB0302J9bV3a4rFkzWuV5hL5yrVnzINLGj7iJ/566E18STeaRY9JIFknb0ki9p20QDc2ynZQ9/6zCjfbnVdj+vAoT2ZPmsvE26g939uO14/e3Iy4XRLfQ711g0fiiaDxYh+ngFkiJCAPCskbkamY8KvQofJnzx7vtBtpS78n+FMRfP2jRBPEX2j4TxM/ii6NJEP/ijkUTRCattGiCpG0L/yYoP2Plkrz8Zfnp+YuXp69Ny81ct3hNzvK81Z/uLly7es+ygsz1aRsNaRsnZS8qSCsp2bxoB043BS42CxRClgHzvGX9GB/HjqfJeJd9niLX5OVInlq3rLkZk+fNWYMjche94z3/STgT0VnK1WvXfmhYPTd3fsbshVNSrfOT02Z9/HHuzNxZ69I2zDd4/ge3H7uHAHicY2BkYGDgAWIxBjkGJgZGIFQDYhagCBMQM0IwAAscAHUAAAAAAAEAAAAA1BlXPwAAAADUeVgIAAAAANSjisx4nGN+wWDE/IIhkfkZQwqQPg7ED4A4CYgnAvFRIE5gfsGoDcUcCMxwAoiPAfFJoN4PzM8YLYD0TCA+AcRAfYyRQLoTiuvBGKieYQGDOkM7QzNDCsNRhr9AfgsQPgIALOsuRwAA) format('woff'); font-weight:normal; font-style:normal;}\n" +
                        "</style>");

                // The head is closed in both branches. The two script tags that follow point at
                // the files completeOutput copies into rootDir/js just before calling this method.
                writeCustom(0, "</head>\n");

                //body fills the whole document for forms
                writeCustom(0, "<body style=\"margin: 0;\" onload='updateFDFXFA()'>");

                writeCustom(0, "<script type=\"text/javascript\" src=\"js/EcmaJSAPI.js\"></script>");
                writeCustom(0, "<script type=\"text/javascript\" src=\"js/EcmaParser.js\"></script>");
                // Hidden post form whose textarea named pdfdata is the only field; the action
                // starts empty.
                writeCustom(0, "<form id='FDFXFA_Form' method='post' action=''><textarea name='pdfdata' id='FDFXFA_Textarea'></textarea></form>");
                writeCustom(0, "<div id='FDFXFA_Processing'>&#xF010;</div>");
                writeCustom(0, "<div id='FDFXFA_FormType'>FDF</div>");
                // The PDF file name is HTML-escaped because it is placed as element text.
                writeCustom(0, "<div id='FDFXFA_PDFName'>" + escapeHTML(pdfFileName) + "</div>");

                // submitURL is inside a single-quoted JavaScript string that sits in a
                // double-quoted onclick attribute, so it is JavaScript-escaped first and
                // HTML-escaped second. The browser decodes the entities before the script runs.
                // For example, a'b becomes a\'b and then a\&#39;b, which the browser reads back as
                // a\'b. A null URL gives an empty argument. The page label starts at 1 and the
                // total shows pageCount.
                String toolBarStr = "<div id='FDFXFA_Menu'><a title='Submit Form'onclick=\"app.activeDocs[0].submitForm('" + ((submitURL == null) ? "" : escapeHTML(escapeJSString(submitURL))) + "')\">&#xF018;<span>Submit</span></a><a title='Go To FirstPage'onclick=\"app.execMenuItem('FirstPage')\">&#xF01C;</a>" +
                        "<a title='Go To PrevPage'onclick=\"app.execMenuItem('PrevPage')\">&#xF01D;</a><label id='FDFXFA_PageLabel'><span>1</span></label>" +
                        " / <label id='FDFXFA_PageCount'><span>" + pageCount + "</span></label><a title='Go To NextPage'onclick=\"app.execMenuItem('NextPage')\">&#xF01E;</a>" +
                        "<a title='Go To LastPage'onclick=\"app.execMenuItem('LastPage')\">&#xF01F;</a><a title='Save As Editable PDF'onclick=\"app.execMenuItem('SaveAs')\">&#xF01A;</a>" +
                        "</div>";
                writeCustom(0, toolBarStr);
            } else {
                // Without XFA the head is closed at once and the body is written with no toolbar,
                // scripts or hidden holders.
                writeCustom(0, "</head>\n");
                writeCustom(0, "<body style=\"margin: 0;\">");
            }
        }

        //write page div to main file
        if (viewMode == 13 && ExternalHandlers.isXFAPresent()) {
            // The XFA page div adds the pageArea class and centres itself with a 20px top gap.
            // Both variants use the id "p" plus the page number and size the div to the scaled
            // canvas.
            writeCustom(0, "\n<div id=\"p" + outputPageNumber + "\" class=\"pageArea\" style=\"overflow: hidden; position: relative; width: " + canvasWidthScaled + "px; height: " + canvasHeightScaled + "px; margin-top:20px; margin-left:auto; margin-right:auto; \">");
        } else {
            writeCustom(0, "\n<div id=\"p" + outputPageNumber + "\" style=\"overflow: hidden; position: relative; width: " + canvasWidthScaled + "px; height: " + canvasHeightScaled + "px;\">");
        }

        // The aform.js reference is written on every page, but the file itself is copied only for
        // page 1, so later pages rely on the copy made there.
        if (addJavaScript && hasJavascript) {
            writeCommentToFile("<!-- javascript for validation -->\n");

            //add reference to js file
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");

            //write out aform.js
            if (outputPageNumber == 1) {
                writeOutAFormJS();
            }
        }

        //write top section
        if (topSection.length() > 0) {
            // topSection holds everything routed through writeCustom types 1 and 9.
            writeCustom(0, topSection.toString());
        }

        //write image out and text out
        addPageContent();

        writeCustom(0, "\n</div>");

        // The hidden PDF dump and the closing tags go only after the last page's div.
        if (outputPageNumber == endPage) {

            // The whole source PDF is read into one array sized from the file length and written
            // out as Base64 in a hidden div. Any exception is logged, and the closing div tag is
            // still written afterwards so the markup stays balanced.
            if (viewMode == 13 && ExternalHandlers.isXFAPresent() && !pdfAbsolutePath.isEmpty()) {
                writeCustom(0, "<div id='FDFXFA_PDFDump' style='display:none;'>");

                FileInputStream fis = null;
                try {
                    File pdfFile = new File(pdfAbsolutePath);
                    fis = new FileInputStream(pdfFile);
                    byte[] data = new byte[(int) pdfFile.length()];
                    fis.read(data);
                    String result = DatatypeConverter.printBase64Binary(data);

                    writeCustom(0, result);
                    fis.close();
                } catch (Exception ex) {
                    LogWriter.writeLog(ex.toString());
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ex) {
                            LogWriter.writeLog(ex.toString());
                        }
                    }
                }

                writeCustom(0, "</div>");
            }

            writeCustom(0, "</body>");
            writeCustom(0, "</html>");
        }

        //handles SVG writes
        if (isSVGMode && !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * Used only by completeOutput when viewMode is 11. It writes a minimal complete HTML document
     * per page, with the page in an absolutely positioned div whose id is jpedal and whose size is
     * the scaled canvas. No CSS head sections are written here: addPageContent emits its style
     * blocks inside that div.
     */
    private void completePAGETURNING() {

        //write file header and close off
        writeCustom(0, "<!DOCTYPE html>");
        writeCustom(0, "<html lang=\"en\">");

        writeCustom(0, "<head>");

        //write IE tag and charset
        writeCustom(0, "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />");
        writeCustom(0, "<meta charset=\"" + encodingType[1] + "\" />");

        writeCustom(0, "</head>\n");

        writeCustom(0, "<body>");

        //write page div to main file
        writeCustom(0, "\n<div id=\"jpedal\" style=\"position:absolute;left:0px;top:0px; width: " + canvasWidthScaled + "px; height: " + canvasHeightScaled + "px; overflow: hidden; margin: 0 auto; box-shadow: 0 2px 6px rgba(100, 100, 100, 0.5);\">");

        //write image out and text out
        addPageContent();

        writeCustom(0, "\n</div>");
        writeCustom(0, "</body>");
        writeCustom(0, "</html>");

        // The page-turning script, icons and index.html are shared by all pages, so they are
        // written only while handling page 1.
        if (outputPageNumber == 1) {
            writeOutJBookJS();

            writeOutPageTurningIndexFile();

        }

        //handles SVG writes for page turning
        if (isSVGMode & !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * Finishes the SVG buffer, then picks one layout. viewMode 13 with XFA present goes to
     * completeFORMS, and viewMode 11 goes to completePAGETURNING; both return early and skip the
     * JSON and widths files. Every other case falls through to the standard page below, where
     * completeDocument decides whether full html and body tags surround the page div.
     */
    @Override
    protected void completeOutput() {
        // When isRedecode is set, drawImage adds no SVG images; the page background instead goes
        // in as one image element covering the whole canvas. A separate SVG file is itself written
        // inside the fileName folder, so "img/1" is relative to it, while inline SVG takes the
        // path relative to the HTML and needs the fileName prefix.
        if (isRedecode) {
            final ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.SVG);

            String imgSrc;
            if (embedImageAsBase64) {
                imgSrc = customIO.createBase64ImageStream(backgroundImage, imageFileType);
            } else {
                if (!inlineSVG) {
                    imgSrc = "img/1" + imageFileType.getFileExtension();
                } else {
                    imgSrc = fileName + "/img/1" + imageFileType.getFileExtension();
                }
            }
            writeCustom(22,
                    "<image x=\"0\" y=\"0\" width=\"" + canvasWidthScaled + "\" height=\"" + canvasHeightScaled + "\" xlink:href=\"" + imgSrc + "\" />");
        }
        // Runs before the font-shape defs are added, so those defs come after the group-closing
        // markup in svgInHTML.
        closeSvgGroups(22);

        // Glyphs drawn as shapes are collected in fonts_as_shapes and added to the SVG as one defs
        // block, only when there is at least one.
        if (fonts_as_shapes.length() > 0) {
            writeCustom(22, "<defs>");

            writeCustom(22, fonts_as_shapes.toString());

            writeCustom(22, "</defs>");
        }

        /*
         * SPECIAL CASES
         */

        //special case to disable new non forms code from below
        if (viewMode == 13 && ExternalHandlers.isXFAPresent()) {
            String[] jsFiles = new String[]{"EcmaParser", "EcmaJSAPI"};
            String[] jsExt = new String[]{"js", "js"};

            File jsDir = new File(rootDir + "/js");
            // mkdir creates only the last folder, so rootDir must already exist for the copies to
            // succeed.
            if (!jsDir.exists()) {
                jsDir.mkdir();
            }

            for (int z = 0; z < jsFiles.length; z++) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    // read this file into InputStream
                    inputStream = this.getClass().getResourceAsStream("/com/fenrevia/pdf/acroforms/xfa/res/js/" + jsFiles[z] + '.' + jsExt[z]);

                    // write the inputStream to a FileOutputStream
                    File dest = new File(rootDir + "/js/" + jsFiles[z] + '.' + jsExt[z]);
                    outputStream = new FileOutputStream(dest);

                    int read;
                    // Copies in 64 KiB chunks until read returns zero or less.
                    byte[] bytes = new byte[65536];

                    while ((read = inputStream.read(bytes)) > 0) {
                        outputStream.write(bytes, 0, read);
                    }
                } catch (Exception ex) {
                    LogWriter.writeLog(ex.getMessage());
                } finally {
                    // Both streams are closed here whether or not the copy failed; a failure to
                    // close is logged rather than thrown.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        LogWriter.writeLog(e.getMessage());
                    }
                }
            }//end of loop

            completeFORMS();
            return;
        }

        //special case for page turning output
        if (viewMode == 11) {
            completePAGETURNING();
            return;
        }

        //write out IDRViewer.js an other fixed files
        if (viewMode == 12 && outputPageNumber == 1) {
            writeOutIDRViewerAssets();
        }

        //write out properties JSON File
        if (viewMode == 0 && outputPageNumber == 1) {
            writeOutPropertiesJSON();
        }

        //Output Text Widths JSON File;
        if (includeAllWidths) {
            writeOutTextWidthsFile();
        }

        //this is a complete document or we will have no CSS / Fonts etc
        if (!completeDocument) {
            completeDocument = viewMode == 12;
        }

        if (completeDocument) {

            //write file header and close off
            writeCustom(0, "<!DOCTYPE html >");
            writeCustom(0, "<html lang=\"en\">");

            writeCustom(0, "<head>");

            //write IE tag and charset
            writeCustom(0, "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" />");
            writeCustom(0, "<meta charset=\"" + encodingType[1] + "\" />");

            writeCustom(0, "</head>\n");

            writeCustom(0, "<body style=\"margin: 0;\">");
        }

        // Defaults to "p" plus the page number only when no id was set. Because containerId is a
        // field, the first value sticks for later calls on the same instance.
        if (containerId == null) {
            containerId = "p" + outputPageNumber;
        }

        //write page div to main file
        writeCustom(0, "\n<div id=\"" + containerId + "\" style=\"overflow: hidden; position: relative; width: " + canvasWidthScaled + "px; height: " + canvasHeightScaled + "px;\">");

        //javascript for validation
        if (addJavaScript && hasJavascript) {
            writeCommentToFile("<!-- javascript for validation -->\n");

            //add reference to js file
            writeCustom(0, "<script type=\"text/javascript\" src=\"js/aform.js\"></script>");

            //write out aform.js
            if (outputPageNumber == 1) {
                writeOutAFormJS();
            }
        }

        //write top section
        if (topSection.length() > 0) {
            writeCustom(0, topSection.toString());
        }

        //write image out and text out
        addPageContent();

        writeCustom(0, "\n</div>");

        if (completeDocument) {//close off
            writeCustom(0, "</body>");
            writeCustom(0, "</html>");
        }
        //handles SVG writes
        if (isSVGMode & !inlineSVG) {
            writeOutSVGModeFile();
        }
    }

    /**
     * write out shared CSS to reduce file sizes
     */
    private void addSharedCSSSection() {
        writeCommentToFile("\n<!-- Begin shared CSS values -->");

        writeCustom(0, "<style class=\"shared-css\" type=\"text/css\" >");
        writeCustom(0, ".t {");

        if (!debugTextUseBottomLeftOrigin) {
            writeCustom(0, "\t-webkit-transform-origin: top left;");
            writeCustom(0, "\t-moz-transform-origin: top left;");
            writeCustom(0, "\t-o-transform-origin: top left;");
            writeCustom(0, "\t-ms-transform-origin: top left;");
        } else {
            writeCustom(0, "\t-webkit-transform-origin: bottom left;");
            writeCustom(0, "\t-moz-transform-origin: bottom left;");
            writeCustom(0, "\t-o-transform-origin: bottom left;");
            writeCustom(0, "\t-ms-transform-origin: bottom left;");
        }

        writeCustom(0, "\t-webkit-transform: scale(0.25);");
        writeCustom(0, "\t-moz-transform: scale(0.25);");
        writeCustom(0, "\t-o-transform: scale(0.25);");
        writeCustom(0, "\t-ms-transform: scale(0.25);");
        writeCustom(0, "\tz-index: 2;");
        writeCustom(0, "\tposition: absolute;");
        writeCustom(0, "\twhite-space: pre;");
        writeCustom(0, "\toverflow: visible;");
        writeCustom(0, "}");

        // When the text is not real text, writeOutTextBlock makes it transparent white. These
        // rules keep the glyphs transparent while selected and show only a blue highlight over the
        // background image.
        if (!isRealText && isTextSelectable && !debugDisableSelectionInvisibility) {
            writeCustom(0, ".t::-moz-selection {");
            writeCustom(0, "\tcolor: transparent;");
            writeCustom(0, "\tbackground: rgba(0, 106, 173, 0.4);");
            writeCustom(0, "}");

            writeCustom(0, ".t::selection {");
            writeCustom(0, "\tcolor: transparent;");
            writeCustom(0, "\tbackground: rgba(0, 106, 173, 0.4);");
            writeCustom(0, "}");
        }
        writeCustom(0, "</style>");

        writeCommentToFile("<!-- End shared CSS values -->\n");
    }

    /**
     * Builds a standalone SVG file from the same parts as generateInlineSvg (clip defs, shape CSS,
     * then svgInHTML), adding the XML prolog and DOCTYPE. It leaves out the width, height, id and
     * style that the inline version carries. It writes the file to fileName/<page>.svg, the path
     * the object tag in addPageContent points to.
     */
    private void writeOutSVGModeFile() {

        //add CSS if stored
        StringBuilder shapeStyles = SVGShapeStyleStore.getSvgCssStyles(svgShapeStyleStore);
        // Wrapping the CSS in CDATA means characters in the style text need no XML escaping.
        if (shapeStyles.length() > 0) {
            //wrap in style tags
            shapeStyles = new StringBuilder("<style type=\"text/css\"><![CDATA[").append(shapeStyles).append("\n]]></style>\n");
        }

        /*
         * CREATE AND DISPLAY PAGE COMBINING CONTENT STREAM AND EMBEDDED FONTS
         */
        final StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
        sb.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"\n");
        sb.append("\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
        sb.append("<svg viewBox=\"0 0 ").append(canvasWidthScaled).append(' ').append(canvasHeightScaled).append("\" version" +
                "=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        sb.append("<defs>\n");
        sb.append(svgClips);
        sb.append(shapeStyles);
        sb.append("</defs>\n");
        sb.append(svgInHTML);

        sb.append("</svg>");

        customIO.writePlainTextFile(rootDir, '/' + fileName + '/' + outputPageNumber + ".svg", sb);
    }

    /**
     * Writes rootDir/index.html, which loads jBook.js and calls makeAjaxPage on load with the
     * values for 'html', the page count, the canvas width and height, an empty string and the
     * thumbnail extension. For 10 pages on a 600 by 800 canvas with a .png thumbnail type, the
     * call is makeAjaxPage('html',10,600,800,'','.png').
     */
    private void writeOutPageTurningIndexFile() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html >\n");
        sb.append("<html lang=\"en\">\n");

        sb.append("\t<head>\n");

        sb.append("\t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n");

        sb.append("\t\t<script type=\"text/javascript\" src=\"js/jBook.js\"></script>\n");

        sb.append("\t\t<meta charset=\"utf-8\" />\n");

        sb.append("\t</head>\n");

        sb.append("\t<body onload=\"").append("makeAjaxPage('html',").append(pageCount).append(',').append(canvasWidthScaled).append(',').append(canvasHeightScaled)
                .append(",'").append("','").append(customIO.getImageTypeUsed(ImageType.THUMBNAIL).getFileExtension()).append("')\">\n");

        sb.append("\t\t<div id=\"main\">\n");

        // userTop, userLeft, userRight and userBottom are left empty as places for custom content
        // around the toolBar and container divs.
        sb.append("\t\t\t<div id=\"userTop\">");
        //To use as container for custom content remove content here
        sb.append("</div>\n");

        sb.append("\t\t\t<div id=\"toolBar\"></div>\n");

        sb.append("\t\t\t<div id=\"userLeft\">");
        //To use as container for custom content remove content here
        sb.append("</div>\n");

        sb.append("\t\t\t<div id=\"container\"></div>\n");

        sb.append("\t\t\t<div id=\"userRight\">");
        //To use as container for custom content remove content here
        sb.append("</div>\n");

        sb.append("\t\t\t<div id=\"userBottom\">");
        //To use as container for custom content remove content here
        sb.append("</div>\n");

        sb.append("\t\t</div>\n");
        sb.append("\t</body>\n");
        sb.append("</html>\n");

        customIO.writePlainTextFile(rootDir, "/index.html", sb);

    }

    /**
     * Write out JSON file detailing width of DIVs and ids
     */
    private void writeOutTextWidthsFile() {
        final StringBuilder ids = new StringBuilder();
        final StringBuilder widths = new StringBuilder();

        for (final Map.Entry<String, Integer> div : divWidths.entrySet()) {
            if (isDivVisible(div.getKey())) {
                ids.append('"').append(div.getKey()).append("\",");
                widths.append(div.getValue()).append(',');
            }
        }
        if (ids.length() != 0) {
            ids.setLength(ids.length() - 1);
            widths.setLength(widths.length() - 1);
        }

        final StringBuilder output = new StringBuilder();
        output.append('{')
                .append("\"ids\":[").append(ids).append("],")
                .append("\"widths\":[").append(widths).append(']')
                .append('}');

        customIO.writePlainTextFile(rootDir, "/textWidths/" + outputPageNumber + ".json", output);
    }

    /**
     * Write CSS into a single tag to make document more readable
     */
    private void addTextCSSSection() {
        writeCommentToFile("\n<!-- Begin inline CSS -->");

        writeCustom(0, "<style type=\"text/css\" >\n");

        if (css.length() > 0) {
            //write general css stored whilst building body
            writeCustom(0, css.toString());

            //loop through and write out styles defined by the HTML style store
            for (final HTMLStyleStore.Style style : htmlStyleStore.getStyles()) {
                String fontSize = style.getFontSize();
                String fontFamily = style.getFontFamily();
                int[] fontColor = style.getFontColor();
                String fontWeight = style.getFontWeight();
                String fontStyle = style.getFontStyle();
                String styleName = style.getStyleClass();

                writeCustom(0, '.' + styleName + '{');

                /*
                 * font-size in px, already scaled for high DPI
                 */
                writeCustom(0, "\tFONT-SIZE: " + fontSize + "px;");

                /*
                 * set font-family
                 */
                writeCustom(0, "\tFONT-FAMILY: " + fontFamily + ';');

                /*
                 * Set opacity and colour using CSS3 values
                 */
                if (fontColor[3] < 255) {
                    writeCustom(0, "\tcolor: rgba(" + fontColor[0] + ", " + fontColor[1] + ", " + fontColor[2] + ", " + OutputUtils.round2DP(fontColor[3] / 255.0f) + ");");

                    //write out hidden text for legacy IE
                    if (ieCompatibilityMode & (!isRealText)) {
                        writeCustom(28, '.' + styleName + '{');
                        writeCustom(28, "\tdisplay: none;");
                        writeCustom(28, "}\n");
                    }
                } else {
                    writeCustom(0, "\tcolor: rgb(" + fontColor[0] + ',' + fontColor[1] + ',' + fontColor[2] + ");");
                }

                /*
                 * Set weight and style if not normal
                 */
                if (fontWeight != null) {
                    writeCustom(0, "\tFONT-WEIGHT: " + fontWeight + ';');
                }
                if (fontStyle != null) {
                    writeCustom(0, "\tFONT-STYLE: " + fontStyle + ';');
                }
                writeCustom(0, "}\n");
            }

            /*
             * scale on the page (set high DPI scaling)
             */
            final String pageScale = "0.25";

            /*
             * Write out the Y Scale classes
             */
            for (final Map.Entry<String, Integer> entry : htmlStyleStore.getFontYScaleMap().entrySet()) {
                // The selector .t.v<key>_<page> is more specific than .t, so its transform
                // overrides the shared one. The x factor is the stored y-scale key and the y
                // factor is 0.25. For example, Trm diagonal values 12 and 10 give a ratio of 1.2,
                // which becomes 0.3 after the divide by 4 and is written as scale(0.3, 0.25).
                writeCustom(0, ".t.v" + entry.getValue() + '_' + outputPageNumber + '{');
                final String[] prefixes = new String[]{"-webkit-", "-ms-", "-moz-", "-o-"};
                for (final String prefix : prefixes) {
                    writeCustom(0, '\t' + prefix + "transform: scale(" + entry.getKey() + ", " + pageScale + ");");
                }
                writeCustom(0, "}\n");
            }

            /*
             * Write out the matrices
             */
            for (final Map.Entry<HTMLStyleStore.MatrixKey, Integer> entry : htmlStyleStore.getFontMatrixMap().entrySet()) {
                // The matrix keeps only the four Trm terms divided by the font size; the
                // translation is 0,0 because each div's left and top already place it. The
                // trailing scale(0.25) undoes the 4x sizing, as in the shared rule.
                writeCustom(0, ".t.m" + entry.getValue() + '_' + outputPageNumber + '{');
                String[] matrixArray = entry.getKey().getMatrixArray();
                final String[] prefixes = new String[]{"-webkit-", "-ms-", "-moz-", "-o-"};
                for (final String prefix : prefixes) {
                    writeCustom(0, '\t' + prefix + "transform: matrix(" + matrixArray[0] +
                            ',' + matrixArray[1] + ',' + matrixArray[2] + ',' + matrixArray[3] + ',' + 0 + ", " +
                            0 + ") scale(" + pageScale + ");");
                }
                writeCustom(0, "}\n");
            }
        }

        //global css for forms
        if (form_css.length() > 0) {
            writeCustom(0, form_css);
            // Cleared after writing so that a later call does not emit the same form CSS twice.
            form_css.setLength(0);
        }

        writeCustom(0, "</style>");

        writeCommentToFile("<!-- End inline CSS -->");
    }

    /**
     * write out legacy CSS if required by user for old versions of IE
     */
    private void addIE8LegacyCSSSection() {
        // Written only in IE compatibility mode and only when legacyCss, filled through
        // writeCustom type 28, has content. The conditional comment makes browsers other than IE
        // below 9 ignore it.
        if (ieCompatibilityMode && legacyCss.length() > 0) {
            writeCommentToFile("<!-- Legacy CSS for IE8 or lower -->");
            writeCustom(0, "<!--[if lt IE 9]><style type=\"text/css\" >\n");
            writeCustom(0, legacyCss.toString());
            writeCustom(0, "</style><![endif]-->");
            writeCommentToFile("<!-- End of Legacy CSS -->");
        }
    }

    /**
     * included legacy JavaScript function to fall back to images in older versions of IE
     *
     * @param svgOutput       string
     * @param imageOutput     string
     */
    private void addIE8LegacyJavaScriptSection(final String svgOutput, final String imageOutput) {
        /*
         * write out script to show background image of SVG if SVG supported,
         * otherwise show raster image (function only called for SVG mode)
         */
        if (isSVGMode && enableImageFallback) {
            writeCommentToFile("<!-- Begin page loading JS -->");
            writeCustom(0, "<script id=\"ld" + outputPageNumber + "\" type=\"text/javascript\">\n");
            writeCustom(0, "(function(pageNum) {");
            writeCustom(0, "// Displays SVG if supported, otherwise falls back to image");
            writeCustom(0, "var pg = document.getElementById('pg' + pageNum);");
            writeCustom(0, "if (document.implementation.hasFeature(\"http://www.w3.org/TR/SVG11/feature#Image\", \"1.1\")) {");
            writeCustom(0, "\tpg.innerHTML = '" + escapeJSString(svgOutput) + "';");
            writeCustom(0, "} else {");
            writeCustom(0, "\tpg.innerHTML = '" + imageOutput + "';");
            writeCustom(0, "}");
            writeCustom(0, "})(" + outputPageNumber + ");");
            writeCustom(0, "</script>");
            writeCommentToFile("<!-- End page loading JS -->");
        }
    }

    /**
     * Builds the inline SVG markup used as the page background
     */
    private String generateInlineSvg(final String styleInfo) {
        //add CSS if stored
        StringBuilder shapeStyles = SVGShapeStyleStore.getSvgCssStyles(svgShapeStyleStore);
        if (shapeStyles.length() > 0) {
            //wrap in style tags
            shapeStyles = new StringBuilder("<style type=\"text/css\"><![CDATA[").append(shapeStyles).append("\n]]></style>\n");
        }

        // The id pdf<N> is the same id the img and object variants use, so only one of them should
        // end up on the page.
        return "<svg id=\"pdf" + outputPageNumber + "\" width=\"" + canvasWidthScaled + "\" height=\"" + canvasHeightScaled + "\" viewBox=\"0 0 " + canvasWidthScaled + ' ' + canvasHeightScaled + '"' +
                styleInfo + " -moz-transform:scale(1); z-index: 0;\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" " +
                "xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n<defs>\n" + svgClips + shapeStyles + "</defs>\n" +
                svgInHTML + "</svg>";
    }

    /**
     * Write out main page content - SVG (if selected), image (if selected) and decoded text on top
     */
    protected void addPageContent() {

        // requiresTextGlobal is set by writeTextPosition, so the shared t rule is written only
        // after at least one text block has been positioned.
        if (isTextSelectable && requiresTextGlobal) {
            addSharedCSSSection();
        }

        /*
         * write out the inline CSS for the text
         */
        if (css.length() > 0 | form_css.length() > 0) {
            addTextCSSSection();
        }

        //write out the IE8 fallback CSS if required
        addIE8LegacyCSSSection();

        /*
         * write out generated font face rules
         */
        final ArrayList<String> fontFaces = fontHelper.getFontFaces();
        // Font faces matter only when text is selectable, because that is the only case in which
        // this code attaches font families to divs.
        if (!fontFaces.isEmpty() && isTextSelectable) {
            writeCommentToFile("\n<!-- Begin embedded font definitions -->");
            writeCustom(0, "<style id=\"fonts" + outputPageNumber + "\" type=\"text/css\" >\n");
            for (String fontFace : fontFaces) {
                writeCustom(0, fontFace);
            }
            writeCustom(0, "</style>");
            writeCommentToFile("<!-- End embedded font definitions -->");
        }

        /*
         * build the page background markup
         */
        final String styleInfo = " style=\"width:" + canvasWidthScaled + "px; height:" + canvasHeightScaled + "px; background-color:white;";

        //object or svg tags which define the SVG image used as the background
        String svgOutput;
        if (inlineSVG) {
            svgOutput = generateInlineSvg(styleInfo);
        } else {
            svgOutput = "<object width=\"" + canvasWidthScaled + "\" height=\"" + canvasHeightScaled + "\" data=\"" + fileName + '/' + outputPageNumber +
                    ".svg\" type=\"image/svg+xml\" id=\"pdf" + outputPageNumber + '"' + styleInfo + " -moz-transform:scale(1); z-index: 0;\">" + "</object>";
        }

        final ImageFileType imageFileType = customIO.getImageTypeUsed(ImageType.BACKGROUND);

        //img tags which define the raster image used as the background
        String imgSrc = fileName + '/' + outputPageNumber + imageFileType.getFileExtension();
        if (embedImageAsBase64 && !isSVGMode) {
            imgSrc = customIO.createBase64ImageStream(backgroundImage, imageFileType);
        }

        String imageOutput = "<img src=\"" + imgSrc + "\" id=\"pdf" + outputPageNumber + '"' + styleInfo + "\"/>";

        final String fallbackStyle = " style=\"width:" + canvasWidthScaled + "px; height:" + canvasHeightScaled + "px; position:absolute; left:0; ";
        // An IE-only overlay image positioned absolutely over the background at left 0. It is
        // added only for real text in IE compatibility mode when hasComplexText is set.
        final String fallback = "<!--[if lt IE 9]><img src=\"" + fileName + "/fallback" + outputPageNumber +
                customIO.getImageTypeUsed(ImageType.IEOVERLAY).getFileExtension() + "\" id=\"fallback" + outputPageNumber + '"' + fallbackStyle + "\"/><![endif]-->";

        //used for IE8 compatibility
        if (isRealText && ieCompatibilityMode && hasComplexText) {
            imageOutput = imageOutput + fallback;
        }

        //write out page content
        writeCommentToFile("\n<!-- Begin page background -->");

        if (addOverlay) {

            final String overlayStyles = "width:100%; height:100%; position:absolute; z-index:1; background-color:rgba(0,0,0,0); -webkit-user-select: none;";
            writeCustom(0, "<div id=\"pg" + outputPageNumber + "Overlay\" style=\"" + overlayStyles + "\"></div>");
        }

        if (isSVGMode) {
            //write wrapper tags and defer loading of SVG
            if (enableImageFallback) {
                writeCustom(0, "<div id=\"pg" + outputPageNumber + "\" style=\"-webkit-user-select: none;\"></div>");
            } else {
                //write out original SVG content without fallback
                writeCustom(0, "<div id=\"pg" + outputPageNumber + "\" style=\"-webkit-user-select: none;\">" + svgOutput + "</div>");
            }
        } else {
            writeCustom(0, "<div id=\"pg" + outputPageNumber + "\" style=\"-webkit-user-select: none;\">" + imageOutput + "</div>\n");
        }
        writeCommentToFile("<!-- End page background -->\n");

        /*
         * Write out all DIV Text
         */
        if (!listOfTextDivs.isEmpty()) {
            final StringBuilder finalText = new StringBuilder(10000);
            for (String rawValue : listOfTextDivs) {
                String value = textDivs.get(rawValue);
                if (value == null) {
                    finalText.append(rawValue);
                    //not a text div id, so the entry is written as it is
                    continue;
                }
                if (isDivVisible(rawValue)) {
                    finalText.append(value);
                }
            }

            String testData = finalText.toString();

            // The regex wraps bare URLs with a scheme of http, https, ftp, sftp or telnet in
            // anchors that open a new window. The lookbehind skips a URL that directly follows an
            // anchor href. The pattern needs two dots after the scheme, so a host with only one
            // dot is not linked. A match ends at the next < or space.
            if (!disableLinkGeneration) {

                //matches URLs not already inside an anchor tag
                final String regex = "(?<!\\<a\\ href=\")(https?|ftp|sftp|telnet):(//)[a-zA-Z0-9]+(\\.)[a-zA-Z0-9_-]+(\\.)[^< ]*";

                testData = testData.replaceAll(regex, "<a href=\"$0\" target=\"_blank\">$0</a>");
            }
            writeCommentToFile("\n<!-- Begin text definitions (Positioned/styled in CSS) -->");

            writeCustom(0, testData);
            writeCommentToFile("<!-- End text definitions -->\n");
        }

        /*
         * Add javascript for forms
         */
        if (addJavaScript) {
            writeCommentToFile("\n<!-- Begin form JavaScript -->");
            writeCustom(0, "<script type=\"text/javascript\">");
            //onload events
            writeCustom(0, formJSOnLoad.toString() + '\n');

            //calculation events
            writeCustom(0, "function calculateEvent() {");

            //add events to create
            writeCustom(0, formJS.toString());

            for (final String s : calculationOrder) {
                writeCustom(0, (StringUtils.makeHTMLNameSafe(s)) + "();");
            }
            writeCustom(0, "}");

            writeCustom(0, "</script>");
            writeCommentToFile("\n<!-- End form JavaScript -->");
        }

        // The form fields built through writeCustom types 3 and -3 are wrapped between formTag and
        // a closing form tag.
        if (form.length() > 0) {
            writeCommentToFile("\n<!-- Begin Form Data -->");
            writeCustom(0, formTag);
            writeCustom(0, form.toString());
            writeCustom(0, "</form>");
            writeCommentToFile("<!-- End Form Data -->");

            //add call to js code to replace radio button / check box
            if (jsImagesAdded) {
                // Emitted only after writeCustom type 9 has set jsImagesAdded.
                writeCustom(0, "\n<!-- call to setup Radio and Checkboxes as images, without this call images dont work for them -->\n<script type=\"text/javascript\">\nreplaceChecks();\n</script>");
            }
        }

        // Called last so that the pg div it fills already exists in the document.
        addIE8LegacyJavaScriptSection(svgOutput, imageOutput);
    }

    /**
     * Copies the page-turning script to rootDir/js and its toolbar icons to rootDir/assets from
     * classpath resources.
     */
    private void writeOutJBookJS() {

        customIO.writeFileFromStream(rootDir, "/js/jBook.js", this.getClass().getResourceAsStream("/org/jpedal/examples/html/jBook.js"));

        customIO.writeFileFromStream(rootDir, "assets/nav.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/nav.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgThumbs.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgThumbs.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgNext.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgNext.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgPrev.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgPrev.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgZoomIn.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgZoomIn.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgZoomOut.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgZoomOut.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgShare.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgShare.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgBegin.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgBegin.png"));
        customIO.writeFileFromStream(rootDir, "assets/pgLast.png", this.getClass().getResourceAsStream("/org/jpedal/examples/html/icons/pgLast.png"));

    }

    private void writeOutAFormJS() {
        customIO.writeFileFromStream(rootDir, "/js/aform.js", this.getClass().getResourceAsStream("/org/jpedal/examples/html/aform.js"));
    }

    /**
     * Builds the id from textID in base 36, followed by the page number. For example, textID 40 on
     * page 3 gives t14_3, because 40 = 1 × 36 + 4. Ids stay unique within a page only because
     * every caller increments textID after use.
     */
    private String getDivName() {
        return 't' + Integer.toString(textID, 36) + '_' + outputPageNumber;
    }

    //Main HTML with CSS method
    @Override
    protected void writeOutTextBlock(final TextBlock textBlock) {

        // A null block is treated as a calling error, not skipped.
        if (textBlock == null) {
            throw new RuntimeException("writeOutTextBlock() called incorrectly.  " +
                    "Attempted to write out text with empty text block use flushText().");
        }

        String divName = getDivName();
        String text = textBlock.getOutputString(true);

        float fontSize = textBlock.getFontSize();

        //skip invisible text
        if (fontSize < 1) {
            return;
        }

        if (includeAllWidths) {
            // The width is truncated to int after scaling and the 4x factor. For example, a width
            // of 100 at scaling 1.2 records 480.
            divWidths.put(divName, (int) (textBlock.getWidth() * scaling * 4));
        }

        float[][] Trm = textBlock.getTrm();

        //write top left corner
        css.append('#').append(divName).append('{');

        //write out position (top, left and any scaling / matrix values)
        writeTextPosition(textBlock);
        css.append("}\n");

        /*
         * get font family and set the appropriate style
         */
        final FontMapper fontMapper = textBlock.getFontMapper();
        final String fontWeight = fontMapper.getWeight();
        final String fontStyle = fontMapper.getStyle();
        final String fontFamily = fontHelper.getFontFamily(fontMapper);

        /*
         * set visibility / colour value
         */
        final int[] color;

        // Real text in any render type except 4 keeps its fill colour. Otherwise the text becomes
        // white with alpha 0, so it can be selected over the background image while staying
        // invisible.
        if (isRealText && textBlock.getRenderType() != 4) {
            color = OutputUtils.argbToIntArray(textBlock.getFillColor());
        } else {
            color = new int[]{255, 255, 255, 0};
        }

        //Check if the style for the Y scaling exists
        String yScaleString = "";

        // requiresTransform was just set by writeTextPosition. A y-scale class is used only when
        // no matrix class will carry the shape.
        if (!requiresTransform) {//only use if no matrix

            float yScale = Trm[0][0] / Trm[1][1];

            final float yScaleTolerance;
            // Small fonts get a looser tolerance. A ratio of 1.03 becomes 1 at font size 6
            // (tolerance 0.05) but is kept at size 12 (tolerance 0.01). An infinite or NaN ratio,
            // as when Trm[1][1] is 0, also becomes 1. The & binds tighter than |, so the range
            // test is evaluated as one term.
            if (fontSize < 8) {
                yScaleTolerance = 0.05f;
            } else {
                yScaleTolerance = 0.01f;
            }

            //Write Y scaling if not 1 or NaN
            if (Float.isInfinite(yScale) | Float.isNaN(yScale) | yScale < 1f + yScaleTolerance & yScale > 1f - yScaleTolerance) {
                yScale = 1f;
            }

            if (yScale != 1f) {
                //divide by 4 as we scale x4 for selection purposes
                if (!experimentalSelection) {
                    yScale /= 4;
                }

                // Rounded to three places before lookup, so nearly equal ratios share one class.
                final String yScaleKey = htmlStyleStore.getFontYScaleKey(OutputUtils.round3DP(yScale));

                //assign scaling
                yScaleString = "v" + yScaleKey + '_' + outputPageNumber + ' ';
            }
        }

        //Check if matrix class exists - when a matrix actually exists this variable is set appropriately in writeTextPosition();
        final String matrixClass;

        // Set by writeTextPosition. The trailing space lets the class names be joined directly.
        if (currentMatrixKey != -1) {
            matrixClass = 'm' + Integer.toString(currentMatrixKey) + '_' + outputPageNumber + ' '; //space for concatenation
        } else {
            matrixClass = "";
        }

        /*
         * handle direction
         */
        if (textBlock.isRtl()) {
            // bdo with dir ltr makes the browser lay the characters out left to right as given,
            // instead of applying its own bidirectional reordering.
            text = "<bdo dir='ltr'>" + text + "</bdo>";
        }

        /*
         * Font scaling is multiplied by 4 as we do the same in the matrix
         */
        fontSize *= scaling;

        //Scale font to ensure it's uniform between output formats
        fontSize *= 4;

        final String fontSizeAsString = OutputUtils.round1DP(fontSize);

        /*
         * Get the correct styled class, the list alters depending on the characteristics of the font.
         * The style only de-duplicates text that uses the same styles, units result in different styles.
         */
        final String styleClass = htmlStyleStore.getStyleClass(fontSizeAsString, fontFamily, color, fontWeight, fontStyle, outputPageNumber);

        // The markup is kept in textDivs under the div id. Only the id goes to writeCustom type 6,
        // which this class does not handle, so the superclass receives it, and addPageContent
        // swaps the markup back in when it writes the text.
        textDivs.put(divName, "<div id=\"" + divName + "\" class=\"t " + yScaleString + matrixClass + styleClass + "\">" + text + "</div>\n");
        writeCustom(6, divName);

        float[] textBlockBounds = textBlock.getBounds();
        // The block bounds are truncated to ints and stored as x, y, width and height.
        // isDivVisible compares this rectangle with the image and shape areas.
        textDivLocation.put(divName, new Rectangle((int) textBlockBounds[0], (int) textBlockBounds[1], (int) textBlockBounds[2], (int) textBlockBounds[3]));

        // The current object layer is recorded so that isDivVisible checks only the images and
        // shapes drawn after this text.
        textDivLocationCount.put(divName, objectLayer);

        textID++;
    }

    /**
     * method called ONLY from graphics object to plot images onto current g2
     */
    @Override
    public int drawImage(int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean alreadyCached,
                         final String name, final int previousUse) {

        // The superclass does the image handling. In SVG mode an SVG image element is added too,
        // except when isRedecode is set, because then completeOutput inserts one background image
        // instead. The method always returns -1.
        super.drawImage(pageNumber, image, gs, alreadyCached, name, previousUse);

        if (isSVGMode && !isRedecode) {
            drawSVGImage(gs, image, name);
        }

        return -1;
    }

    @Override
    public void init(final int width, final int height, final Color backgroundColor) {
        super.init(width, height, backgroundColor);
    }

    /**
     * Routes each type code to its buffer: 1 to topSection with a newline, 3 to the form markup,
     * 16 to the form script body, 17 to onload script, 21 to the calculation order, 22 to the SVG
     * body and 23 to the SVG clips (each with a newline), and 28 to legacy CSS. Every other code
     * goes to the superclass. The method is synchronized, so appends from several threads do not
     * interleave within one call.
     */
    @Override
    public synchronized void writeCustom(final int type, final Object value) {

        switch (type) {
            case 1:
                topSection.append(value);
                topSection.append('\n');
                break;

            case 3:
                form.append(value);
                break;

            // Ends the current form element with a self-closing "/>" only when the form buffer
            // does not already end with ">\n". This means a tag that was already closed does not
            // get a second close.
            case -3:
                if (!form.toString().endsWith(">\n")) {
                    form.append("/>\n");
                }
                break;

            //form JavaScript
            case 16:
                formJS.append(value);
                break;

            //Javascript onload
            case 17:
                formJSOnLoad.append(value);
                break;

            // Only the first type 9 value is forwarded to the top section. It sets jsImagesAdded,
            // which later adds the replaceChecks call, and later type 9 values are dropped.
            case 9: /*in img tag*/
                if (!jsImagesAdded) { //send back to main image block
                    writeCustom(1, value);
                    jsImagesAdded = true;
                }
                break;

            //Add fields to calculation order
            case 21:
                calculationOrder.add(value.toString());
                break;

            /*
             * SVG Instructions
             */

            //Writes instructions to the SVG not the shape output.
            case 22:
                svgInHTML.append(value);
                svgInHTML.append('\n');
                break;

            //Adds to the clips section of the SVG
            case 23:
                svgClips.append(value);
                svgClips.append('\n');
                break;

            //Adds to the optional legacy CSS for older IE
            case 28:
                legacyCss.append(value);
                break;

            default:
                super.writeCustom(type, value);
                break;
        }
    }

    /*
     * all references to currentMatrixKey setting it to something other than -1, should set requiresTransform = true
     */
    private int currentMatrixKey = -1;

    /**
     * Appends position and spacing declarations to the CSS rule already opened by the caller. It
     * also sets requiresTextGlobal, requiresTransform and currentMatrixKey for the caller to read.
     * The Trm is first converted to output coordinates using the block's y adjustment.
     */
    @Override
    protected void writeTextPosition(final TextBlock textBlock) {

        requiresTextGlobal = true;
        currentMatrixKey = -1; //reset
        final float fontScaling = textBlock.getFontSize();
        float[][] Trm = textBlock.getTrm();
        Trm = getOutputTextTrm(Trm, false, textBlock.getYAdjust());

        //position in document
        final int tx = (int) (Trm[2][0] + 0.5);
        final int ty = (int) (Trm[2][1] + 0.5);

        /*
         * Write top left corner (essential for positioning the text)
         */
        if (experimentalSelection) {
            // Experimental positioning uses margins instead of absolute offsets. The top margin is
            // the distance from the previous block's ty, held in lastTy, so the result depends on
            // the order blocks arrive in. All values are multiplied by 4 to match the scaled text.
            css.append("margin-left:").append(tx * 4).append("px;");
            css.append("margin-top: ").append((ty - lastTy) * 4).append("px;");
            css.append("width: ").append((int) (textBlock.getWidth() * scaling * 4)).append("px;");
            lastTy = ty;
        } else {
            css.append("left:").append(tx).append("px;");
            if (debugTextUseBottomLeftOrigin) {
                css.append("bottom:");
            } else {
                css.append("top:");
            }
            css.append(ty).append("px;");
        }

        /*
         * write out transform matrix where this is not a simple 1:1 and fit inside pixel grid of the output
         * in a higher def image
         *
         * trap 0 or -ve values with matrices which can occur when 0 wide text
         */
        requiresTransform = !(Trm[0][0] > 0 && Trm[1][1] > 0 && Trm[0][1] == 0 && Trm[1][0] == 0);

        if (!requiresTransform) {
            if (pageRotation != 0) { //non 0 rotations require more checks
                // On rotated pages, an otherwise plain diagonal still needs a matrix when the two
                // terms divided by the font size differ after rounding to two places. With font
                // size 10, diagonal values 10 and 12 give 1.00 and 1.20, so a matrix is used.
                requiresTransform = (float) (int) (Trm[0][0] / fontScaling * 100 + 0.5f) / 100 != (float) (int) (Trm[1][1] / fontScaling * 100 + 0.5f) / 100;
            }
        }

        if (requiresTransform) {
            // The key is built from the four Trm terms divided by the font size and rounded to two
            // places, so blocks with the same shape share one matrix class.
            currentMatrixKey = htmlStyleStore.getFontMatrixKey(OutputUtils.round2DP(Trm[0][0] / fontScaling), OutputUtils.round2DP(Trm[0][1] / fontScaling),
                    OutputUtils.round2DP(Trm[1][0] / fontScaling), OutputUtils.round2DP(Trm[1][1] / fontScaling));
        }

        /*
         * handle extra spacing of characters (these values are isolated and do not overlap with the style parameters)
         */
        float charSpacing = textBlock.getSpacing();

        charSpacing *= scaling;

        /*
         * multiplied by 4 to match the scaled text
         */
        charSpacing *= 4;

        // Spacing within ±0.04 after scaling and the 4x factor is ignored. A single-character
        // block gets none, since there is no gap to widen. For example, spacing 0.5 at scaling 1
        // becomes about 2px.
        if (charSpacing < -0.04f || charSpacing > 0.04f) {
            //work out the char spacing
            final String charSpacingAsString;
            if (textBlock.getOutputString(false).length() > 1) {
                charSpacingAsString = OutputUtils.round1DP(charSpacing);
            } else {
                charSpacingAsString = "0"; //if only one char spacing does not really matter
            }

            if (!charSpacingAsString.equals("0")) {
                css.append("letter-spacing:").append(charSpacingAsString).append("px;");
            }
        }

        float wordSpacing = textBlock.getWordSpacing();

        wordSpacing *= scaling;

        /*
         * multiplied by 4 to match the scaled text
         */
        wordSpacing *= 4;

        // Word spacing uses the same scaling and threshold as character spacing, but applies even
        // to one-character blocks.
        if (wordSpacing < -0.04f || wordSpacing > 0.04f) {
            //work out the word spacing
            final String wordSpacingAsString = OutputUtils.round1DP(wordSpacing);

            if (!wordSpacingAsString.equals("0")) {
                css.append("word-spacing:").append(wordSpacingAsString).append("px;");
            }
        }
    }

    static {

        // Loads version.num through the class loader of ExternalHandlers. An IOException is logged
        // and leaves the properties empty, so HTMLversion becomes the empty string.
        final InputStream is = ExternalHandlers.class.getClassLoader().getResourceAsStream("version.num");
        final Properties props = new Properties();
        try {
            props.load(is);
        } catch (final IOException ex) {
            LogWriter.writeLog("Exception: " + ex.getMessage());
        }
        final String versionSet = props.getProperty("buildNumber");
        if (versionSet != null) {
            HTMLversion = versionSet;
        } else {
            HTMLversion = "";
        }
        // The property is read twice. A missing property gives false, and only "true" in any
        // letter case gives true.
        experimentalSelection = System.getProperty("experimentalSelection") != null && System.getProperty("experimentalSelection").equalsIgnoreCase("true");
    }

    /**
     * The previous block's ty, read only by the experimental margin positioning; it starts at 0
     * for each instance.
     */
    private int lastTy;

    /**
     * method called from OutputDisplay to plot text onto current g2
     */
    @Override
    public void drawText(final float[][] Trm, final String text,
                         final GraphicsState currentGraphicsState, final float x, final float y, final Font javaFont) {

        final String divName = getDivName();

        css.append('#').append(divName).append('{');
        css.append("color:yellow; ");
        css.append("position:absolute; ");
        css.append("left:").append(x).append("pt; ");
        css.append("font-size:").append(javaFont.getSize()).append("pt; ");
        css.append("font-family:").append(javaFont.getFamily()).append("; ");
        css.append("top:").append(cropBox.getHeight() + y).append("pt; ");

        css.append("}\n");

        textDivs.put(divName, "<span id=\"" + divName + "\">" + escapeHTML(text) + "</span>\n");
        writeCustom(6, divName);

        textID++;
    }

    /**
     * Hides a text div when an image or shape drawn on a later layer fully covers it. Each area is
     * grown by 1px on every side before the containment test. For example, text on layer 2 with
     * five recorded areas checks layers 3 and 4, and an area (10,10,50,20) is tested as
     * (9,9,52,22). When imageAndShapeAreas is null, every div counts as visible.
     */
    protected boolean isDivVisible(final String divID) {

        if (imageAndShapeAreas != null) {
            // Ids with no layer recorded by writeOutTextBlock, such as drawText spans, are
            // treated as visible.
            final Integer textLayer = textDivLocationCount.get(divID);
            if (textLayer == null) {
                return true;
            }
            final Rectangle textArea = textDivLocation.get(divID);
            final int numLayers = imageAndShapeAreas.size() - 1;
            for (int layer = textLayer + 1; layer <= numLayers; layer++) {
                final int[] element = imageAndShapeAreas.elementAt(layer);
                final Rectangle current = new Rectangle(element[0] - 1, element[1] - 1, element[2] + 2, element[3] + 2);
                if (current.contains(textArea)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * encode characters with special meaning in HTML text and attribute values
     */
    private static String escapeHTML(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * encode characters with special meaning inside a quoted JavaScript string
     */
    private static String escapeJSString(final String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Write a comment to file
     */
    protected void writeCommentToFile(final String comment) {
        if (enableComments) {
            writeCustom(0, comment);
        }
    }
}
