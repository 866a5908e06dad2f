/*
 * Turns PDF form fields and annotations into absolutely positioned HTML elements, CSS rules and
 * JavaScript for HTML page output. setDVR must run first: it reads the conversion options, picks
 * the action factory, resets the element counter and registers the page listener. Each field
 * method builds an HTMLFormElement through createFormElement. setupUniversalFeatures then styles
 * that element and appends its CSS, markup and optional JSON data to per-page buffers. When a page
 * finishes, the listener writes those buffers into the page, writes JSON files on the last page,
 * and clears the buffers for the next page.
 */
package org.jpedal.examples.html;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jpedal.fonts.FontSource;
import org.jpedal.fonts.PdfFont;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.Javascript;
import org.jpedal.objects.acroforms.actions.ActionHandler;
import org.jpedal.objects.acroforms.actions.DestHandler;
import org.jpedal.objects.acroforms.actions.HTMLActionHandler;
import org.jpedal.objects.acroforms.creation.AnnotationFactory;
import org.jpedal.objects.acroforms.creation.FormFactory;
import org.jpedal.objects.acroforms.creation.FormOptions;
import org.jpedal.objects.acroforms.overridingImplementations.ReadOnlyTextIcon;
import org.jpedal.objects.acroforms.utils.FormUtils;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.FormStream;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfKeyPairsIterator;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.parser.FontResolver;
import org.jpedal.parser.PdfFontFactory;
import org.jpedal.parser.PdfObjectCache;
import org.jpedal.parser.PdfStreamDecoder;
import org.jpedal.render.DynamicVectorRenderer;
import org.jpedal.render.output.FontHelper;
import org.jpedal.render.output.OutputDisplay;
import org.jpedal.render.output.OutputFormFactory;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.render.output.html.HTMLConversionOptions;
import org.jpedal.render.output.html.HTMLDisplay;
import org.jpedal.render.output.json.JsonArray;
import org.jpedal.render.output.json.JsonObject;
import org.jpedal.utils.LogWriter;
import org.jpedal.utils.StringUtils;

/**
 * Every field method returns null. Its output is written into the shared StringBuilders and maps
 * below, which the page listener flushes once per page.
 */
public class HTMLFormFactory extends OutputFormFactory {
	/**
	 * Option keys are read from OutputModeOptions in setDVR. Each one turns on a behaviour that
	 * defaults to off unless noted there.
	 */
	public static final String SETTING_DUMP_ACROFORM_JS = "SETTING_DUMP_ACROFORM_JS";
	public static final String SETTING_NO_CHECKBOX_OR_RADIO_BUTTON_IMAGES = "SETTING_NO_CHECKBOX_OR_RADIO_BUTTON_IMAGES";
	/**
	 * The key string actually looked up is SETTING_INCLUDE_DR_FONTS_FOR_FORM_FIELDS, not the
	 * constant's own name, so callers must use this constant rather than a typed literal.
	 */
	public static final String SETTING_USE_DR_FONTS_FOR_FORM_FIELDS = "SETTING_INCLUDE_DR_FONTS_FOR_FORM_FIELDS";
	public static final String SETTING_FORM_FIELD_BORDER_HIGHLIGHT = "SETTING_FORM_FIELD_BORDER_HIGHLIGHT";
	public static final String SETTING_FORM_FIELD_BACKGROUND_HIGHLIGHT = "SETTING_FORM_FIELD_BACKGROUND_HIGHLIGHT";
	public static final String SETTING_DECOUPLE_FORM_DATA = "SETTING_DECOUPLE_FORM_DATA";
	public static final String SETTING_DECOUPLE_EMPTY_FIELDS = "SETTING_DECOUPLE_EMPTY_FIELDS";
	/**
	 * Private key. When unset, its default is true if acroform JS is enabled or form data is
	 * decoupled (see setDVR).
	 */
	private static final String SETTING_NO_TEXTFIELD_AP_IMAGES = "SETTING_NO_TEXTFIELD_AP_IMAGES";
	/**
	 * Accepts an optional leading '#' followed by 3 to 6 hex digits; matches() must cover the
	 * whole string. For example "#FF0000" yields group "FF0000", while "red" fails.
	 */
	private static final Pattern hexColorPattern = Pattern.compile("#?([0-9a-fA-F]{3,6})");
	/**
	 * The buffers from here to popupAnnotationScript hold one page's output and are emptied by
	 * clearPageData. formImagesScript is not emptied, so it survives across pages.
	 */
	private final StringBuilder formJS = new StringBuilder();
	private final StringBuilder formViewerFormJS = new StringBuilder();
	/**
	 * Holds one "ref();" call per field found in the calculation order; these calls run inside
	 * calculateEvent after the functions in formJS are defined.
	 */
	private final StringBuilder calculationOrder = new StringBuilder();
	private final StringBuilder formCSS = new StringBuilder();
	private final StringBuilder form = new StringBuilder();
	private final StringBuilder popupAnnotationScript = new StringBuilder();
	private final StringBuilder formImagesScript = new StringBuilder();
	/**
	 * Maps a raw DR font base name to the HTML font name given to it by FontHelper.
	 * setupUniversalFeatures looks it up by the field's font name.
	 */
	private final Map<String, String> embeddedFontNameMappings = new HashMap<>();
	/**
	 * Keyed by the HTML-safe parent reference. Each list holds the radio or checkbox kids of that
	 * parent in the order they were decoded, without duplicate object refs.
	 */
	private final Map<String, ArrayList<FormObject>> groupedForms = new HashMap<>();
	private final HTMLAPImageHandler apImageHandler = new HTMLAPImageHandler();
	private final HTMLActionHandler actionHandler = new HTMLActionHandler();
	/**
	 * TreeMap keeps the keys sorted, so js-output.json lists scripts in key order.
	 */
	private final Map<String, String> acroFormJSMap = new TreeMap<>();
	/**
	 * Page number to the element ids emitted on that page. indexAllKids uses it to give z-indexes
	 * only to grouped kids on the current page.
	 */
	private final Map<Integer, List<String>> formsOnPagesMap = new HashMap<>();
	/**
	 * Page number to decoupled JSON values. Keying by page lets pageDecodingCancelled drop a
	 * cancelled page's values before formdata.json is written.
	 */
	private final Map<Integer, List<JsonObject>> formValues = new HashMap<>();
	private final OutputDisplay.PageDecodingListener pageDecodingListener = new OutputDisplay.PageDecodingListener() {
		private void clearPageData() {
			// Clears everything written for one page. The StringBuilders are set to length 0 and
			// trimmed so their grown capacity is released between pages.
			if (dumpAcroformJS && output.outputPageNumber == output.getEndPage()) { // acroFormJsMap needs to survive until page decoding is done
				acroFormJSMap.clear();
			}
			formJS.setLength(0);
			formJS.trimToSize();

			formViewerFormJS.setLength(0);
			formViewerFormJS.trimToSize();

			calculationOrder.setLength(0);
			calculationOrder.trimToSize();

			formCSS.setLength(0);
			formCSS.trimToSize();

			form.setLength(0);
			form.trimToSize();

			popupAnnotationScript.setLength(0);
			popupAnnotationScript.trimToSize();
		}

		@Override
		public void pageDecodingFinished() {
			// Finishes one page: it assembles the pre- and post-page content from the buffers,
			// hands it to the output, writes JSON files on the last page and then clears the page
			// state.
			final boolean isLastPage = output.outputPageNumber == output.getEndPage();

			// Script for checkbox and radio images is written only when it was loaded. In view
			// mode 0 it also needs at least one AP image; in other modes it is written only on the
			// last page.
			final boolean shouldWriteImageScript = formImagesScript.length() > 0 && (viewMode == 0 ? apImageHandler.apImageCount > 0 : isLastPage);
			final StringBuilder prePageContent = new StringBuilder();
			if (popupAnnotationScript.length() > 0) {
				prePageContent.append(popupAnnotationScript).append('\n');
			}
			if (shouldWriteImageScript) {
				prePageContent.append(formImagesScript).append('\n');
			}

			//Write out our javascript
			final StringBuilder pageJavaScript = new StringBuilder();
			// The document-level script goes first. The field C2 functions in formJS are then
			// wrapped inside calculateEvent, followed by the calls in calculation order, so the
			// calls can see those functions.
			if (addJavaScript) {
				pageJavaScript.append("<script type=\"text/javascript\">\n");
				pageJavaScript.append(javascript.getJavaScript(null)).append("\n\n");
				pageJavaScript.append("function calculateEvent() {\n");
				pageJavaScript.append(formJS).append('\n');
				pageJavaScript.append(calculationOrder);
				pageJavaScript.append("}\n");
				pageJavaScript.append("</script>");
			}

			final StringBuilder postPageContent = new StringBuilder();
			if (pageJavaScript.length() > 0) {
				postPageContent.append(comment("\n<!-- Begin form JavaScript -->\n"));
				postPageContent.append(pageJavaScript).append('\n');
				postPageContent.append(comment("\n<!-- End form JavaScript -->\n"));
			}
			if (form.length() > 0) {

				postPageContent.append(comment("\n<!-- Begin Form Data -->\n"));
				// In view mode 13 the field markup is written without a surrounding form element.
				if (viewMode != 13) {
					postPageContent.append(formTag).append('\n');
				}
				postPageContent.append(form).append('\n');
				if (viewMode != 13) { //dont even close tag as we didn't write it
					postPageContent.append("</form>\n");
				}
				postPageContent.append(comment("<!-- End Form Data -->\n"));
			}
			if (shouldWriteImageScript) {
				// replaceChecks receives output boolean 58 as its argument; the call is written
				// after the form markup so that the elements it targets already exist.
				postPageContent.append("\n<!-- call to setup Radio and Checkboxes as images, without this call images dont work for them -->\n" +
						"<script type=\"text/javascript\">replaceChecks(").append(output.getBooleanValue(58)).append(");</script>\n");
			}

			// The AcroForm scripts collected across all pages are written once, on the last page,
			// and only when at least one was gathered.
			if (dumpAcroformJS && isLastPage) {
				final JsonObject jsonObject = new JsonObject();
				acroFormJSMap.forEach(jsonObject::add);
				if (!acroFormJSMap.isEmpty()) {
					output.getIO().writePlainTextFile(output.rootDir, "js-output.json", new StringBuilder(jsonObject.toString()));
				}
			}

			// Each buffer goes to its own HTMLDisplay slot. Empty builders are passed as well, and
			// the output decides what to do with them.
			output.writeCustom(HTMLDisplay.FORMVIEWER_FORMJS, formViewerFormJS);
			output.writeCustom(HTMLDisplay.ADDITIONAL_PAGE_CSS, formCSS);
			output.writeCustom(HTMLDisplay.PRE_PAGE_CONTENT, prePageContent);
			output.writeCustom(HTMLDisplay.POST_PAGE_CONTENT, postPageContent);

			// formdata.json is written once, on the last page, and covers every page still held in
			// formValues.
			if (decoupleData && isLastPage) {
				writeOutFormData();
			}

			//clear out page to be ready for another
			clearPageData();
		}

		@Override
		public void pageDecodingCancelled() {
			// Stepping lastPage back makes the popup script and CSS be written again when this
			// page number is decoded later.
			if (lastPage == output.outputPageNumber) {
				lastPage--;
			}
			// Removes the cancelled page's element ids and JSON values so they leave no trace in
			// z-indexes or formdata.json.
			formsOnPagesMap.remove(output.outputPageNumber);
			formValues.remove(output.outputPageNumber);
			clearPageData();
		}

		private String comment(String comment) {
			// Returns the HTML comment text only when comments are enabled in the output;
			// otherwise it returns an empty string.
			return enableComments ? comment : "";
		}

		private void writeOutFormData() {
			final JsonArray jsonArray = new JsonArray();
			// Joins every page's list into one flat list by adding to the identity ArrayList, then
			// writes it as a single JSON array.
			formValues.values().stream().reduce(new ArrayList<JsonObject>(), (jsonObjects, jsonObjects2) -> {
				jsonObjects.addAll(jsonObjects2);
				return jsonObjects;
			}).forEach(jsonArray::add);
			output.getIO().writePlainTextFile(output.rootDir, "formdata.json", new StringBuilder(jsonArray.toString()));
		}
	};
	/**
	 * Counter for element ids. It is incremented before each element is made, so the first id is
	 * form1_<page>. Only setDVR resets it, so ids stay unique across pages within one run.
	 */
	public int id;
	/**
	 * Takes the static default when the instance is built. setDVR and setOptions may later turn it
	 * on.
	 */
	public boolean doNotUseImagesForCheckBoxesOrRadioButtons = doNotUseImagesForCheckBoxesOrRadioButtonsDefault;
	/**
	 * Default answer - used if field not set by user
	 */
	public static boolean doNotUseImagesForCheckBoxesOrRadioButtonsDefault;
	private boolean disabledCSSAdded;
	private Javascript javascript;
	private HTMLActionFactory actionFactory;
	private int viewMode;
	private Map<String, Object> formOverrideValues;
	/**
	 * Last raw page that received the popup script and CSS; -1 means none yet, so the first popup
	 * always writes them.
	 */
	private int lastPage = -1;
	/**
	 * Object ref to tab index string, used for tabindex attributes and to share one index across a
	 * radio group.
	 */
	private Map<String, String> annotOrder = new HashMap<>();
	private boolean dumpAcroformJS;
	boolean addJavaScript;
	private String formTag;
	boolean convertPDFExternalFileToOutputType;
	private boolean enableComments;
	private String outlineHighlightFormFields;
	private String backgroundHighlightFormFields;
	private boolean noTextFieldAPImages;
	private boolean decoupleData;
	private boolean exportEmptyValues;

	@Override
	public void setDVR(final DynamicVectorRenderer HTMLoutput, final Javascript javascript) {

		// Inherited state such as currentPdfFile, pageData, AcroRes and CO must already be set
		// when this runs, because the action factory, the image handler and the DR font setup read
		// them here.
		this.javascript = javascript;

		output = (OutputDisplay) HTMLoutput;

		final HTMLConversionOptions htmlConversionOptions = (HTMLConversionOptions) output.getConversionOptions();
		addJavaScript = htmlConversionOptions.getAddJavaScript();
		formTag = htmlConversionOptions.getFormTag();
		convertPDFExternalFileToOutputType = htmlConversionOptions.getConvertPDFExternalFileToOutputType();

		final OutputModeOptions outputModeOptions = output.getOutputModeOptions();

		dumpAcroformJS = outputModeOptions.getBooleanValue(SETTING_DUMP_ACROFORM_JS, false);
		decoupleData = outputModeOptions.getBooleanValue(SETTING_DECOUPLE_FORM_DATA, false);
		exportEmptyValues = outputModeOptions.getBooleanValue(SETTING_DECOUPLE_EMPTY_FIELDS, false);
		// An explicit value for the private key wins. Otherwise text fields skip AP images
		// whenever acroform JS is enabled or data is decoupled.
		noTextFieldAPImages = outputModeOptions.getBooleanValue(SETTING_NO_TEXTFIELD_AP_IMAGES,
				outputModeOptions.getBooleanValue("SETTING_ENABLE_ACROFORM_JS", false) || decoupleData);
		outlineHighlightFormFields = outputModeOptions.getStringValue(SETTING_FORM_FIELD_BORDER_HIGHLIGHT); //eg #FF0000 for red
		backgroundHighlightFormFields = outputModeOptions.getStringValue(SETTING_FORM_FIELD_BACKGROUND_HIGHLIGHT); //eg #FF0000 for red
		// Output value 63 is kept as viewMode. Mode 13 changes how scripts are emitted, which
		// action factory is used, and whether a form element wraps the markup.
		viewMode = output.getValue(63);

		if (dumpAcroformJS) {
			// With dumping on, each named document script is recorded under "global_" plus its
			// name.
			javascript.getJavaScriptNameEntries().forEach(s -> acroFormJSMap.put("global_" + s, javascript.getJavaScript(s)));
		}
		if (viewMode == 13) {
			final String documentJS = javascript.getJavaScript(null) + '\n';
			// In mode 13 the document script is Base64-encoded (from String.getBytes, the platform
			// default charset) into a quoted JS string, so quotes and newlines in it cannot break
			// the string.
			formViewerFormJS.append("\nidrscript.documentscript = \"").append(Base64.getEncoder().encodeToString(documentJS.getBytes())).append("\";");
			actionFactory = new FormVuActionFactory(output, currentPdfFile, this);
		} else {
			actionFactory = new HTMLActionFactory(output, currentPdfFile, this);
		}

		// When the static default is already true the option is not read, so the instance stays
		// true.
		if (!doNotUseImagesForCheckBoxesOrRadioButtonsDefault) {
			doNotUseImagesForCheckBoxesOrRadioButtons = outputModeOptions.getBooleanValue(SETTING_NO_CHECKBOX_OR_RADIO_BUTTON_IMAGES, false);
		}

		enableComments = output.getBooleanValue(HTMLDisplay.EnableComments);

		apImageHandler.init(output, currentPdfFile, pageData, this);
		actionHandler.init(this);

		// Per-run state is reset here; repeated setDVR calls restart element numbering at form1.
		id = 0;
		disabledCSSAdded = false;

		// DR fonts are loaded only when the form has resources and the option asks for it.
		if (AcroRes != null) {
			if (outputModeOptions.getBooleanValue(SETTING_USE_DR_FONTS_FOR_FORM_FIELDS, false)) {
				setupDRFonts();
			}
		}

		// Registered last, once every field the listener reads has been set.
		output.setPageDecodingListener(pageDecodingListener);
	}

	@Override
	public Object listField(final FormObject formObject) {
		// A field with no items gives no element at all.
		final String[] Opt = formObject.getItemsList();
		if (Opt == null) {
			return null;
		}

		final String fieldName = getFieldName(formObject);

		final HTMLFormElement formElement = createFormElement(formObject, "select", "", false, fieldName);
		addChoice(formObject, formElement, decoupleData);
		final int[] formPosition = getFormPosition(formObject, false, output.rawPageNumber);
		// List boxes are not treated as buttons but do get a border. Their markup reaches the page
		// through setupUniversalFeatures, not through the return value.
		setupUniversalFeatures(formObject, formElement, false, false, formPosition, false, true, false);

		return null;
	}

	@Override
	public void setupDRFonts() {
		// Cleared first so a second call cannot keep names from an earlier document.
		embeddedFontNameMappings.clear();
		final PdfObject fontList = AcroRes.getDictionary(373243460);
		if (fontList != null) {
			final PdfObjectCache cache = new PdfObjectCache();
			final boolean isBase64Fonts = output.getBooleanValue(47);
			final PdfKeyPairsIterator keyPairs = fontList.getKeyPairsIterator();
			final PdfStreamDecoder streamDecoder = new PdfStreamDecoder(currentPdfFile);
			// The decoder only needs to resolve fonts here; it renders into the same output so
			// font names line up with the page text.
			streamDecoder.setParameters(true, true, 15, 15, false);
			streamDecoder.setRenderer(output);
			final PdfFontFactory pdfFontFactory = new PdfFontFactory(currentPdfFile);
			pdfFontFactory.setSource(FontSource.DR);
			final GraphicsState gs = new GraphicsState();
			while (keyPairs.hasMorePairs()) {
				final String fontId = keyPairs.getNextKeyAsString();
				// add font here
				final byte[] data = keyPairs.getNextValueAsBytes();
				// The raw font entry is placed in the cache under its id so that FontResolver can
				// resolve it by that id.
				cache.unresolvedFonts.put(fontId, data);
				// resolve the font data.
				final PdfFont font = FontResolver.resolveFont(gs, streamDecoder, fontId, pdfFontFactory, cache);
				// convert the subtype to html
				if (font.isFontEmbedded && font.getFallbackFont() == null) {
					// save original name
					final String rawFontName = font.getBaseFontName();
					FontHelper.setHTMLName(font, isBase64Fonts, false, 0);
					embeddedFontNameMappings.put(rawFontName, font.getBaseFontName());
				}
				// Advances the iterator; it must come after both getNext calls for the current
				// pair.
				keyPairs.nextPair();
			}
		}
	}

	private void addJavaScript(final FormObject formObject, final HTMLFormElement formElement) {

		// Runs only when scripts are output at all, either in view mode 13 or when the conversion
		// options ask for JavaScript.
		if (viewMode == 13 || addJavaScript) {
			final int formType = formObject.getNameAsConstant(5668);
			if (CO != null) {
				// Entries in the calculation order that are byte arrays and equal this field's
				// object ref add one call to it. A ref listed twice adds two calls.
				for (final Object aCO : CO) {
					if (aCO instanceof byte[]) {
						final String formRef = StringUtils.getTextString((byte[]) aCO, false);
						if (formObject.getObjectRefAsString().equals(formRef)) {
							calculationOrder.append(FormUtils.makeNameHtmlSafe(formRef)).append("();\n");
						}
					}
				}
			}

			// Scripts are looked up by field name, falling back to the object ref when the field
			// has no name.
			String name = formObject.getTextStreamValue(36);
			if (name == null) {
				name = formObject.getObjectRefAsString();
			}
			if (viewMode == 13) {
				if (dumpAcroformJS) {
					// Passing acroFormJSMap::put as the tracker records each script under
					// "<elementId>_<key>" while it is encoded.
					formViewerFormJS.append(getJSCommandsAsScript(formElement.getProperty("id"), name, javascript, acroFormJSMap::put));
				} else {
					formViewerFormJS.append(getJSCommandsAsScript(formElement.getProperty("id"), name, javascript, null));
				}
			} else {
				handleActionKeysToJSCommands(formObject, formElement, formType, name);
			}
		}
	}

	private void handleActionKeysToJSCommands(final FormObject formObject, final HTMLFormElement formElement, final int formType, String name) {
		// Builds the browser event handlers from the field's scripts. The name is made HTML-safe
		// after lookup, because getJSCommands needs the raw name to find the scripts and to
		// rewrite them.
		final Map<Integer, String> keysToCommands = getJSCommands(name, javascript);

		name = FormUtils.makeNameHtmlSafe(name);

		if (keysToCommands.containsKey(27)) {
			setKAction(formElement, name, keysToCommands);
		}
		if (keysToCommands.containsKey(4866)) {
			formJS.append(getC2Action(formObject, name, keysToCommands));
		}

		String onblur = "";
		boolean hasFormatorValidate = false;

		if (keysToCommands.containsKey(38)) {
			// Script under key 38 runs on blur with PDFevent pointed at the field and its current
			// value.
			onblur += "\nPDFevent.target = getField('" + name + "');";
			onblur += "\nPDFevent.value = getField('" + name + "').value;";
			onblur += '\n' + keysToCommands.get(38);
			hasFormatorValidate = true;
		}

		// Set the field value before running the format script
		if (keysToCommands.containsKey(22)) {
			// Before the key 22 script runs, the typed text is copied from the element into the
			// field value. Afterwards the element shows the script's result.
			onblur += "\ngetField('" + name + "').value = getField('" + name + "').target.value;";
			onblur += "\nPDFevent.target = getField('" + name + "');";
			onblur += "\nPDFevent.value = getField('" + name + "').value;";
			onblur += '\n' + keysToCommands.get(22);
			// A null PDFevent.value after the key 22 script raises an alert and clears the field.
			onblur += "\nif(PDFevent.value == null) {\n" +
					"\talert('The value entered does not match the format of the field [" + name + "]');\n" +
					"\tgetField('" + name + "').value = '';\n" +
					'}';
			onblur += "\ngetField('" + name + "').target.value = PDFevent.value;";
			hasFormatorValidate = true;
		}

		// Reset PDFevent
		if (hasFormatorValidate) {
			onblur += "\nPDFevent.reset();";
		}

		// Every blur recalculates. The name is joined with no separator, which works because the
		// previous part ends with ';'.
		onblur += "calculateEvent();";

		// If Value wasn't set, merely keep value as whatever was typed in exactly
		if (!keysToCommands.containsKey(38) && !keysToCommands.containsKey(22)) {
			onblur += "\ngetField('" + name + "').value = getField('" + name + "').target.value;";
		}

		formElement.setProperty("onBlur", onblur);

		if (keysToCommands.containsKey(20)) {
			setMouseAction(formElement, name, keysToCommands, 20, "onmousedown");
		}

		// Keys 20 and 37 both write onmousedown. When both exist, the key 37 script replaces the
		// key 20 one.
		if (keysToCommands.containsKey(37)) {
			setMouseAction(formElement, name, keysToCommands, 37, "onmousedown");
		}

		if (keysToCommands.containsKey(21)) {
			setMouseAction(formElement, name, keysToCommands, 21, "onmouseover");
		}

		if (keysToCommands.containsKey(40)) {
			setMouseAction(formElement, name, keysToCommands, 40, "onmouseout");
		}

		// Copy the field value into the target on focus
		if (formType == -1) {
			final String value = "\ngetField('" + name + "').target.value = getField('" + name + "').value;";
			formElement.setProperty("onFocus", value);
		}

	}

	private static StringBuilder getJSCommandsAsScript(String id, final String name, final Javascript javascript, final JSTracker jsTracker) {
		final StringBuilder sb = new StringBuilder();
		// Walks every id in FormStream.id and emits one Base64 assignment per script found. For
		// element form4_2 and key 27 this gives idrscript.form4_2_K = "<base64>". Ids not listed
		// in the switch get the suffix _unknown.
		for (final int jsCommand : FormStream.id) {
			final String command = javascript.getJavascriptCommand(name, jsCommand);
			if (command != null) {
				if (jsTracker != null) {
					// The tracker sees the raw script before it is encoded.
					jsTracker.consumeJSCommand(id + '_' + dictKeyAsString(jsCommand), command);
				}
				sb.append("\nidrscript.");
				sb.append(id);
				switch (jsCommand) {
					case 27: sb.append("_K"); break;
					case 4866: sb.append("_C"); break;
					case 38: sb.append("_V"); break;
					case 22: sb.append("_F"); break;
					case 5695: sb.append("_Fo"); break;
					case 20: sb.append("_D"); break;
					case 37: sb.append("_U"); break;
					case 21: sb.append("_E"); break;
					case 40: sb.append("_X"); break;
					case 4668: sb.append("_Bl"); break;
					case 17: sb.append("_A"); break;
					default: sb.append("_unknown"); break;
				}
				sb.append(" = \"");
				sb.append(Base64.getEncoder().encodeToString(command.getBytes()));
				sb.append("\";");
			}
		}
		return sb;
	}

	private static Map<Integer, String> getJSCommands(String name, final Javascript javascript) {
		final Map<Integer, String> keysToCommands = new HashMap<>();
		// The ten keys read. Keys 27, 4866, 38, 22, 20, 37, 21 and 40 are used by
		// handleActionKeysToJSCommands; 5695 and 4668 are fetched but not used there.
		final int[] javascriptCommands = new int[]{27, 4866, 38, 22, 5695, 20, 37, 21, 40, 4668};
		for (final int javascriptCommand : javascriptCommands) {
			String command = javascript.getJavascriptCommand(name, javascriptCommand);
			if (command != null) {
				// Double quotes become single quotes so the script can sit inside a double-quoted
				// HTML attribute.
				command = command.replaceAll("\"", "'");
				// Every "event" substring is rewritten to "PDFevent", the name of the JS object
				// the handlers set up, and "this." is dropped so calls resolve globally.
				command = command.replaceAll("event", "PDFevent");
				command = command.replaceAll("console.println\\(", "console.log(");
				// References to the raw field name become the HTML-safe name used by getField in
				// the generated handlers.
				command = command.replace(name, FormUtils.makeNameHtmlSafe(name));
				command = command.replace("this.", "");
				keysToCommands.put(javascriptCommand, command);
			}
		}
		return keysToCommands;
	}

	/**
	 * Add Mouse (eg Open) Actions to onX properties
	 *
	 * @param formElement The form element
	 * @param name The name of the form
	 * @param keysToCommands Commands to add
	 * @param keyName The on x to look under
	 * @param eventName The on? part to add to
	 */
	private static void setMouseAction(final HTMLFormElement formElement, final String name, final Map<Integer, String> keysToCommands, final int keyName, final String eventName) {
		// The handler sets target and value, runs the script, then resets PDFevent so state does
		// not leak into the next event.
		String value = "\nPDFevent.target = getField('" + name + "');";
		value += "\nPDFevent.value = getField('" + name + "').value;";
		value += '\n' + keysToCommands.get(keyName);
		value += "\nPDFevent.reset();";
		formElement.setProperty(eventName, value);
	}

	private static String getC2Action(final FormObject formObject, final String name, final Map<Integer, String> keysToCommands) {
		// The C2 script becomes a function named after the HTML-safe object ref, matching the
		// calls that addJavaScript adds to calculationOrder. When PDFevent.rc is truthy, the
		// result is written back to the element.
		return "function " + FormUtils.makeNameHtmlSafe(formObject.getObjectRefAsString()) + "() {\n" +
				"PDFevent.target = getField('" + name + "');\n" +
				keysToCommands.get(4866) + '\n' +
				"if(PDFevent.rc) {\n" +
				"\tgetField('" + name + "').target.value = PDFevent.value;" +
				'}' + '\n' +
				"\nPDFevent.reset();\n" +
				'}' + '\n';
	}

	private static void setKAction(final HTMLFormElement formElement, final String name, final Map<Integer, String> keysToCommands) {
		String value = "PDFevent.reset();\n";
		value += "PDFevent.target = getField('" + name + "');\n";
		// Enter (13) blurs the field when it has an onBlur handler, recalculates and returns
		// false. Key codes 37–40 and 8–9 return true before the script runs, so they are never
		// filtered.
		value += "var key = event.keyCode || event.charCode;\n";
		value += "if(key===13){\n";
		value += "\tif(getField('" + name + "').target.getAttribute('onBlur') !== null){\n";
		value += "\t\tgetField('" + name + "').target.blur();\n";
		value += "\t}\n";
		value += "\tcalculateEvent();\n";
		value += "\treturn false;\n";
		value += "}\n";
		value += "if((key >= 37 && key <= 40) || (key >= 8 && key <= 9)) return true;\n";
		// Each other key is tested as a single character; returning PDFevent.rc lets the script
		// cancel the keypress.
		value += "PDFevent.value=String.fromCharCode(key);\n";
		value += keysToCommands.get(27);
		value += "return PDFevent.rc\n;";
		formElement.setProperty("onkeyPress", value);
	}

	@Override
	public Object comboBox(final FormObject formObject) {
		final String fieldName = getFieldName(formObject);
		// Flag 19 makes the combo editable unless the JVM system property
		// org.jpedal.pdf2html.disableEditableComboboxes is set to true.
		final boolean isEditable = formObject.getFieldFlags()[19] && !Boolean.getBoolean("org.jpedal.pdf2html.disableEditableComboboxes");
		final int[] formPosition = getFormPosition(formObject, false, output.rawPageNumber);
		if (isEditable) {
			final boolean disableSpellcheck = formObject.getFieldFlags()[23];
			// An editable combo is a wrapper div holding a select and a text input. Only the input
			// carries the field name, so the select is used only to pick a value.
			final HTMLFormElement wrapperElement = createFormElement(formObject, "div", "", false, null);
			final HTMLFormElement inputElement = createFormElement(formObject, "input", "text", false, fieldName);
			final HTMLFormElement choiceElement = createFormElement(formObject, "select", "", true, null);

			wrapperElement.addCssClass("editable_combo");
			wrapperElement.setProperty("data-editable-combo", "wrapper");
			inputElement.setProperty("data-editable-combo", "input");
			choiceElement.setProperty("data-editable-combo", "select");
			addChoice(formObject, choiceElement, decoupleData);
			if (!decoupleData) {
				final int index = formObject.getSelectedIndex();
				// getChoiceOptions rows hold [export, display]. With no selected index, the row is
				// built from the selected item and its flipped counterpart. For example, a
				// selected export "A" whose display text is "Apple" shows "Apple" and keeps "A" in
				// data-real-value.
				final String[] value = index != -1 ? formObject.getChoiceOptions()[index] :
						new String[]{formObject.getSelectedItem(), formObject.flipChoiceOption(formObject.getSelectedItem(), false)};
				inputElement.setProperty("value", value[1] != null ? value[1] : "");
				inputElement.setProperty("data-real-value", value[0] != null ? value[0] : "");
			}
			if (disableSpellcheck) {
				inputElement.setProperty("spellcheck", "false");
			}

			// Remove tabindex from outer
			final Map<String, String> properties = wrapperElement.getProperties();
			// The wrapper's tabindex is removed so only its child controls take part in tab order.
			properties.remove("tabindex");
			// The select is added before the input, and both are serialised now, so later changes
			// to the child elements would not show.
			wrapperElement.appendChild(choiceElement.toString());
			wrapperElement.appendChild(inputElement.toString());
			setupUniversalFeatures(formObject, wrapperElement, false, false, formPosition, false, true, false);
		} else {
			final HTMLFormElement formElement = createFormElement(formObject, "select", "", true, fieldName);
			addChoice(formObject, formElement, decoupleData);
			setupUniversalFeatures(formObject, formElement, false, false, formPosition, false, true, false);
		}
		return null;
	}

	@Override
	public Object singleLineText(final FormObject formObject) {

		final String apText = readAPimagesForText(formObject);
		String htmlType = "text";
		boolean readonly = false;
		final boolean[] flags = formObject.getFieldFlags();
		final boolean[] characteristics = formObject.getCharacteristics();
		// Flag 1 or characteristic 9 makes the field read-only. addDisabledAndHidden marks the
		// same condition as disabled.
		if ((flags != null && flags[1]) || (characteristics != null && characteristics[9])) {
			// Read-only AcroForm fields become buttons so their appearance image or caption can be
			// drawn; XFA fields and runs with text AP images turned off stay text inputs.
			if (!formObject.isXFAObject() && !noTextFieldAPImages) {
				htmlType = "button";
			}
			readonly = true;
		}
		boolean isButton = false;
		boolean hasBorder = false;
		final String fieldName = getFieldName(formObject);
		final HTMLFormElement formElement = createFormElement(formObject, "input", htmlType, readonly, fieldName);
		if (readonly) {
			// With AP images off, the field stays a readonly text input and shows its V value,
			// unless data is decoupled.
			if (noTextFieldAPImages) {
				formElement.setProperty("readonly", "readonly");

				if (!decoupleData) {
					final String V = formObject.getTextStreamValue(38);
					if (V != null) {
						formElement.setProperty("value", FormUtils.htmlEncodeTextForProperty(V));
					}
				}
			} else {
				// When AP text exists the element is handled as a button, so setupButton draws the
				// AP images or the caption.
				if (apText != null) {
					isButton = true;
				} else {
					// Draw the text into a custom background image
					createCustomIconForTextField(formObject, formElement);
				}
			}

			// Read-only fields never get a border; only editable ones reach setBorder.
			formElement.setStyle("border-style", "none");
		} else {
			hasBorder = true;
		}
		// Editable fields are positioned with the second argument true and read-only ones with
		// false.
		final int[] formPosition = getFormPosition(formObject, !readonly, output.rawPageNumber);
		setupUniversalFeatures(formObject, formElement, false, false, formPosition, isButton, hasBorder, false);

		return null;
	}

	/**
	 * Draws the text of the field into an image and uses it as the
	 * background of the HTML element
	 *
	 * @param formObject The form
	 * @param formElement The parent element
	 */
	private void createCustomIconForTextField(final FormObject formObject, final HTMLFormElement formElement) {
		// XFA fields are skipped. Otherwise the V value is drawn into an image written under
		// "<ref>Off" and stretched over the whole element as its background.
		if (!formObject.isXFAObject()) {
			final ReadOnlyTextIcon textIcon = new ReadOnlyTextIcon(formObject, 0, currentPdfFile, AcroRes);
			textIcon.setAlignment(formObject.getAlignment());
			textIcon.decipherAppObject(formObject);
			final String V = formObject.getTextStreamValue(38);
			if (V != null){
				textIcon.setText(V);
			}
			final BufferedImage img = textIcon.drawToBufferedImage();
			final String imgName = apImageHandler.writeImageAndGetPath(img, formObject.getObjectRefAsString() + "Off");
			formElement.setStyle("background-size", "100% 100%");
			formElement.setStyle("background-image", "url(\"" + imgName + "\")");
			formElement.setStyle("background-repeat", "no-repeat");
		}
	}

	public static String generateFormElementId(final FormObject formObject, final int elementCount) {
		// For example, count 5 for a form on page 3 gives "form5_3".
		return "form" + elementCount + '_' + formObject.getPageNumber();
	}

	/**
	 * Create the basic form element with properties, CSS, etc.
	 *
	 * @param formObject The form
	 * @param tagName The HTML tag
	 * @param htmlType The button type
	 * @param readonly Is this read only
	 * @param fieldName The name of the field
	 */
	private HTMLFormElement createFormElement(final FormObject formObject, final String tagName, final String htmlType, final boolean readonly, final String fieldName) {

		// The counter is incremented before use, so every element in a run gets a new id and the
		// first one is form1_<page>.
		final HTMLFormElement formElement = new HTMLFormElement(tagName, generateFormElementId(formObject, ++id));
		if ("input".equals(tagName)) {
			formElement.setProperty("type", htmlType);
		}
		formElement.setStyle("z-index", "2");
		addRequired(formObject, formElement);
		// Must come after the id exists, because the mode 13 script names use the element id.
		addJavaScript(formObject, formElement);
		addTabOrderAndMaxLen(formObject, formElement);
		final String value = FormUtils.htmlEncodeTextForProperty(formObject.getTextString());
		// The value is skipped when data is decoupled, and for read-only non-XFA fields. An empty
		// value is written only for text inputs, so an empty button gets no value attribute.
		if (!decoupleData && (!readonly || formObject.isXFAObject()) && (!value.isEmpty() || "text".equals(htmlType))) {
			formElement.setProperty("value", value);
		}
		addDisabledAndHidden(formObject, formElement);
		final String objref = formObject.getObjectRefAsString();
		// data-objref is set only when the ref looks like an indirect reference ending in " R".
		if (objref.endsWith(" R")) {
			formElement.setProperty("data-objref", formObject.getObjectRefAsString());
		}
		final String title = getToolTip(formObject);
		if (title != null) {
			formElement.setProperty("title", FormUtils.htmlEncodeTextForProperty(title));
		}
		if (fieldName != null) {
			if (OutputDisplay.isEposBuild) {
				formElement.setProperty("pdfFieldName", fieldName);
			} else {
				// Double quotes are stripped from the name so it cannot close the attribute.
				formElement.setProperty("data-field-name", fieldName.replace("\"",""));
			}
		}
		return formElement;
	}

	private static void addRequired(final FormObject formObject, final HTMLFormElement formElement) {
		// Field flag 2 maps to the HTML required attribute.
		if (formObject.getFieldFlags()[2]) {
			formElement.setProperty("required", "required");
		}
	}

	private static void addChoice(final FormObject formObject, final HTMLFormElement formElement, final boolean decoupleData) {
		boolean isCombo = false;
		final boolean[] flags = formObject.getFieldFlags();
		if (flags != null) {
			// Flag 18 sends the field to combo handling; otherwise it is treated as a list.
			isCombo = flags[18];
		}

		if (isCombo) {
			handleCombo(formObject, formElement, decoupleData);
		} else {
			handleList(formObject, formElement, decoupleData);
		}
	}

	private static void handleList(final FormObject formObject, final HTMLFormElement formElement, final boolean decoupleData) {
		final String[][] options = formObject.getChoiceOptions();
		int[] optionIndices;
		// Sort if necessary
		if (formObject.getFieldFlags()[20]) {
			optionIndices = IntStream.range(0, options.length)
					.boxed()
					.sorted(Comparator.comparing(a -> options[a][1]))
					.mapToInt(num -> num)
					.toArray();
		} else {
			optionIndices = IntStream.range(0, options.length).toArray();
		}

		// Can make select only allow multi selection
		if (formObject.getFieldFlags()[22]) {
			formElement.setProperty("multiple", "multiple");
		}
		// Use a size of at least 2
		formElement.setProperty("size", String.valueOf(options.length > 1 ? options.length : 2));

		final StringBuilder input = new StringBuilder();
		final int[] selectionIndices = formObject.getSelectionIndices();
		final String[] selectedItems = formObject.getSelectedItems();
		for (final int i : optionIndices) {
			final String[] option = options[i];
			final String exportValue = FormUtils.htmlEncodeTextForProperty(option[0]);
			final String displayValue = FormUtils.htmlEncodeTextForProperty(option[1]);
			input.append("\n\t<option value=\"").append(exportValue).append('"');
			// Selection indices take precedence and are compared with the original index. Without
			// them, an option is selected when its HTML-encoded export value is among the selected
			// items. Decoupled output never marks a selection.
			if (!decoupleData && (selectionIndices != null ? Arrays.stream(selectionIndices).anyMatch(obj -> i == obj) : selectedItems != null && Arrays.asList(selectedItems).contains(exportValue))) {
				input.append(" selected");
			}
			input.append('>').append(displayValue).append("</option>");
		}
		input.append('\n');
		formElement.appendChild(input.toString());
	}

	private static void handleCombo(final FormObject formObject, final HTMLFormElement formElement, final boolean decoupleData) {
		final String[][] options = formObject.getChoiceOptions();

		int[] optionIndices;
		// Sort if necessary
		if (formObject.getFieldFlags()[20]) {
			optionIndices = IntStream.range(0, options.length)
					.boxed()
					.sorted(Comparator.comparing(a -> options[a][1]))
					.mapToInt(num -> num)
					.toArray();
		} else {
			optionIndices = IntStream.range(0, options.length).toArray();
		}

		final StringBuilder input = new StringBuilder();
		final boolean isEditable = formObject.getFieldFlags()[19] && !Boolean.getBoolean("org.jpedal.pdf2html.disableEditableComboboxes");

		final int selectedIndex = formObject.getSelectedIndex();
		final String selectedValue = FormUtils.htmlEncodeTextForProperty(formObject.getSelectedItem());
		boolean selectedFound = false;
		for (final int i : optionIndices) {
			final String[] option = options[i];
			final String exportValue = FormUtils.htmlEncodeTextForProperty(option[0]);
			final String displayValue = FormUtils.htmlEncodeTextForProperty(option[1]);
			input.append("\n\t<option value=\"").append(exportValue).append('"');
			// Editable and decoupled combos never mark an option as selected. Otherwise the
			// selected index wins, and the encoded selected value is compared with each export
			// value only when no index exists.
			if (!isEditable && !decoupleData && (selectedIndex != -1 ? selectedIndex == i : (selectedValue != null && selectedValue.equals(exportValue)))) {
				input.append(" selected");
				selectedFound = true;
			}
			input.append('>').append(displayValue).append("</option>");
		}
		// When nothing matched, a hidden selected option is added so the select shows that value
		// instead of the first real option. The value is the selected one when allowed, and empty
		// otherwise.
		if (!selectedFound) {
			// Add a hidden selected option
			final boolean shouldCustomValue = selectedValue != null && !decoupleData && !isEditable;
			input.append("\n\t<option value=\"");
			if (shouldCustomValue) {
				input.append(selectedValue);
			}
			input.append("\" selected style=\"display:none\">");
			if (shouldCustomValue) {
				input.append(selectedValue);
			}
			input.append("</option>");
		}
		input.append('\n');

		formElement.appendChild(input.toString());
	}

	private void addTabOrderAndMaxLen(final FormObject formObject, final HTMLFormElement formElement) {
		// Set tab order according to annotations definition
		final String ref = formObject.getObjectRefAsString();
		// Tab order comes from the annotation order map; fields missing from it get no tabindex.
		final String tabIndex = annotOrder.get(ref);
		if (tabIndex != null) {
			formElement.setProperty("tabindex", tabIndex);
		}

		// Set maximum character length
		final int maxLength = formObject.getInt(1209815663);
		// Only positive lengths are written, so 0 or an absent entry leaves the field unlimited.
		if (maxLength > 0) {
			formElement.setProperty("maxlength", String.valueOf(maxLength));
		}
	}

	private void addDisabledAndHidden(final FormObject formObject, final HTMLFormElement formElement) {
		final boolean[] flags = formObject.getFieldFlags();
		final boolean[] characteristics = formObject.getCharacteristics();
		if ((flags != null && flags[1]) || (characteristics != null && characteristics[9])) {
			formElement.setProperty("disabled", "disabled");
		}

		if (characteristics != null) {
			// Fields are hidden when characteristic 0, 1 or 5 is set, or when they have the
			// subtype that annotationButton sends to handlePopup and boolean 524301630 is false.
			if ((!formObject.getBoolean(524301630) && formObject.getNameAsConstant(1147962727) == 1061176672) ||
					characteristics[0] || characteristics[1] || characteristics[5]) {
				formElement.setProperty("class", "idr-hidden");
				// The idr-hidden rule is appended only once, guarded by disabledCSSAdded, which
				// only setDVR resets.
				if (!disabledCSSAdded) {
					formCSS.append(".idr-hidden {\n" +
							"\tvisibility:hidden;\n" +
							"}\n");
					disabledCSSAdded = true;
				}
			}
		}
	}

	private static String getToolTip(final FormObject formObject) {
		return formObject.getTextStreamValue(9253);
	}

	private void setupButton(final FormObject form, final HTMLFormElement formElement, final boolean isNonFormsAnnotation) {
		boolean drawIcons = true;
		boolean drawCaptions = true;
		final int textPosition = form.getTextPosition();
		if (textPosition != -1) {
			// Position 0 turns off icons and 1 turns off captions. Positions 2 to 5 place the
			// background image at top, bottom, left or right; other values change nothing.
			switch (textPosition) {
				case 0:
					drawIcons = false;
					break;
				case 1:
					drawCaptions = false;
					break;
				case 2:
					formElement.setStyle("background-position", "top");
					break;
				case 3:
					formElement.setStyle("background-position", "bottom");
					break;
				case 4:
					formElement.setStyle("background-position", "left");
					break;
				case 5:
					formElement.setStyle("background-position", "right");
					break;
				default:
					break;
			}
		}

		// Icons come from the appearance when it is used or when name 4387 is present. Otherwise a
		// caption is used for non-checkbox and non-radio buttons: the text stored under 4881 in
		// dictionary 7451 first, then the AP text.
		if (drawIcons && (form.isAppearanceUsed() || form.getName(4387) != null)) {
			apImageHandler.setAPImages(form, textPosition, doNotUseImagesForCheckBoxesOrRadioButtons, formElement, isNonFormsAnnotation);
		} else if (drawCaptions && form.getFormType() != FormFactory.CHECKBOXBUTTON && form.getFormType() != FormFactory.RADIOBUTTON) {
			String aptext;
			aptext = form.getDictionary(7451).getTextStreamValue(4881);
			if (aptext != null) {
				aptext = FormUtils.htmlEncodeTextForProperty(aptext);
				formElement.setProperty("value", aptext);
			} else {
				aptext = readAPimagesForText(form);
				if (aptext != null) {
					aptext = FormUtils.htmlEncodeTextForProperty(aptext);
					formElement.setProperty("value", aptext);
				}
			}
		}
	}

	private void setupUniversalFeatures(
			final FormObject formObject, final HTMLFormElement formElement, final boolean area,
			final boolean isMultiLine, final int[] formPosition, final boolean isButton,
			final boolean hasBorder, final boolean isNonFormsAnnotation
	) {
		// Styles go in a fixed order. handleHighlighting runs after setBackgroundColor, so a
		// highlight background replaces the field colour.
		setFormPositionWithCSS(formPosition, formElement);
		setTextColor(formObject, formElement);
		setTextAlignment(formObject, formElement);
		setBackgroundColor(formObject, formElement);
		if (isButton) {
			setupButton(formObject, formElement, isNonFormsAnnotation);
		}
		if (hasBorder) {
			setBorder(formObject, formElement);
		}
		handleHighlighting(formElement, isButton);
		formElement.setStyle("font", FormUtils.addFont(formObject, embeddedFontNameMappings.get(formObject.getFontName()), area, isMultiLine, pageData, output.rawPageNumber, output.getScaling()));
		// The CSS is appended before the markup is serialised, and both pass through the
		// postProcess hooks so subclasses can change them.
		formCSS.append(postProcessCss(formElement, formElement.getCss()));
		// Data is decoupled before toString, so properties removed there, such as checked, are
		// absent from the markup.
		if (decoupleData) {
			decoupleDataFromElement(formObject, formElement);
		}
		form.append(postProcessHtml(formElement, formElement.toString()));
		// Add to Map
		final List<String> formsOnPage = formsOnPagesMap.computeIfAbsent(output.outputPageNumber, integer -> new ArrayList<>());
		formsOnPage.add(formElement.getProperty("id"));
	}

	private void decoupleDataFromElement(final FormObject formObject, final HTMLFormElement formElement) {
		final boolean[] flags = formObject.getFieldFlags();
		final String fieldName = getFieldName(formObject);
		// Each type writes one JSON entry with objref, fieldName, value and inputType. Types not
		// listed write nothing.
		switch (formObject.getFormType()) {
			case FormFactory.LIST:
			case 2: {
				decoupleChoiceFieldData(formObject, fieldName, flags);
				break;
			}
			case 3: {
				// Type 3 is written as inputType text, and only when getValue is not null; an
				// empty string counts as empty.
				final String formValue = formObject.getValue();
				if (formValue != null) {
					final JsonObject jsonObject = new JsonObject();
					jsonObject.add("objref", formObject.getObjectRefAsString());
					jsonObject.add("fieldName", fieldName);
					jsonObject.add("value", formValue);
					jsonObject.add("inputType", "text");
					addToFormValues(jsonObject, flags, formValue.isEmpty());
				}
				break;
			}
			case 5: {
				final String textString = formObject.getTextString();
				final JsonObject txtJsonObject = new JsonObject();
				txtJsonObject.add("objref", formObject.getObjectRefAsString());
				txtJsonObject.add("fieldName", fieldName);
				txtJsonObject.add("inputType", "multiline text");
				// The multiline text is HTML-encoded, and the emptiness test uses the raw text.
				txtJsonObject.add("value", FormUtils.htmlEncodeTextForProperty(textString));
				addToFormValues(txtJsonObject, formObject.getFieldFlags(), textString.isEmpty());
				break;
			}
			case FormFactory.CHECKBOXBUTTON: {
				decoupleCheckboxButtonData(formObject, formElement, fieldName, flags);
				break;
			}
			case FormFactory.RADIOBUTTON: {
				decoupleRadioButtonData(formObject, formElement, fieldName, flags);
				break;
			}
		}
	}

	private void decoupleRadioButtonData(final FormObject formObject, final HTMLFormElement formElement, final String fieldName, final boolean[] flags) {
		// checked is removed so the page shows no initial state; the state is carried in the JSON
		// instead.
		final String rbChecked = formElement.getProperties().remove("checked");
		GroupedFormField groupValue = isFieldLastInItsGroup(formObject);
		if (groupValue.isGroup()) {
			// In a group only the last kid writes an entry, carrying the on-state of whichever kid
			// is on, or "Off" when none is. Earlier kids write nothing.
			if (groupValue.isLastInGroup()) {
				final JsonObject rbJsonObject = new JsonObject();
				rbJsonObject.add("objref", groupValue.getObjref());
				rbJsonObject.add("fieldName", fieldName);
				rbJsonObject.add("inputType", "radio button");
				if (groupValue.hasValue()) {
					rbJsonObject.add("value", groupValue.getValue());
				} else {
					rbJsonObject.add("value", "Off");
				}
				addToFormValues(rbJsonObject, flags, !groupValue.hasValue());
			}
		} else {
			// A lone radio writes its value property, which radioBut set to the on-state, and
			// counts as empty unless it was marked checked.
			final String formValue = formElement.getProperty("value");
			final JsonObject rbJsonObject = new JsonObject();
			rbJsonObject.add("objref", formObject.getObjectRefAsString());
			rbJsonObject.add("fieldName", fieldName);
			rbJsonObject.add("value", formValue);
			rbJsonObject.add("inputType", "radio button");
			addToFormValues(rbJsonObject, flags, !"checked".equals(rbChecked));
		}
	}

	private void decoupleCheckboxButtonData(final FormObject formObject, final HTMLFormElement formElement, final String fieldName, final boolean[] flags) {
		final String ds;
		formElement.getProperties().remove("checked");
		GroupedFormField groupValue = isFieldLastInItsGroup(formObject);
		if (groupValue.isGroup()) {
			// Group entries carry the on kid's state, or false when none is on. A lone checkbox
			// carries its on-state when name 4387 equals it, and false otherwise.
			if (groupValue.isLastInGroup()) {
				final JsonObject cbbJsonObject = new JsonObject();
				cbbJsonObject.add("objref", groupValue.getObjref());
				cbbJsonObject.add("fieldName", fieldName);
				cbbJsonObject.add("inputType", "checkbox group");
				if (groupValue.hasValue()) {
					cbbJsonObject.add("value", groupValue.getValue());
				} else {
					cbbJsonObject.add("value", false);
				}
				addToFormValues(cbbJsonObject, flags, !groupValue.hasValue());
			}
		} else {
			ds = formObject.getName(4387);
			final JsonObject cbbJsonObject = new JsonObject();
			cbbJsonObject.add("objref", formObject.getObjectRefAsString());
			cbbJsonObject.add("fieldName", fieldName);
			cbbJsonObject.add("inputType", "checkbox");
			if (ds != null && ds.equals(formObject.getNormalOnState())) {
				cbbJsonObject.add("value", ds);
				addToFormValues(cbbJsonObject, flags, false);
			} else {
				cbbJsonObject.add("value", false);
				addToFormValues(cbbJsonObject, flags, true);
			}
		}
	}

	private void decoupleChoiceFieldData(final FormObject formObject, final String fieldName, final boolean[] flags) {
		final int[] selectedIndices = formObject.getSelectionIndices();
		final String[] selectedItems = formObject.getSelectedItems();
		final JsonObject cbJsonObject = new JsonObject();
		cbJsonObject.add("objref", formObject.getObjectRefAsString());
		cbJsonObject.add("fieldName", fieldName);
		if (formObject.getFormType() == FormFactory.LIST) {
			cbJsonObject.add("inputType", formObject.getFieldFlags()[22] ? "listbox multi" : "listbox");
		} else if (formObject.getFormType() == 2) {
			cbJsonObject.add("inputType", "combobox");
		}

		String[] jsonVal;
		// Selection indices are turned into option rows and their export values (column 0).
		// Without them the selected items are used: empties are dropped, and list boxes also drop
		// items missing from the export list.
		if (selectedIndices != null) {
			jsonVal = Arrays.stream(formObject.choiceIndicesToOptions(selectedIndices)).map(value -> value[0]).toArray(String[]::new);
		} else {
			final List<String> exportOptions = Arrays.stream(formObject.getExportList()).collect(Collectors.toList());
			final boolean isComboBox = formObject.getFormType() != FormFactory.LIST;
			jsonVal = selectedItems != null ? Arrays.stream(selectedItems).filter(option -> !option.isEmpty() && (isComboBox || exportOptions.contains(option))).toArray(String[]::new) : new String[0];
		}
		if (jsonVal.length == 0) {
			cbJsonObject.add("value", "");
			addToFormValues(cbJsonObject, flags, true);
		} else {
			final boolean isEmpty;
			// Combos always write only the first value. Lists write one string for one value, or
			// an array for several. For example, a multi list with "a" and "b" selected writes
			// ["a","b"].
			if (jsonVal.length == 1 || formObject.getFormType() == 2) {
				cbJsonObject.add("value", jsonVal[0]);
				isEmpty = jsonVal[0].isEmpty();
			} else {
				cbJsonObject.add("value", jsonVal);
				isEmpty = false;
			}
			addToFormValues(cbJsonObject, flags, isEmpty);
		}
	}

	private void addToFormValues(final JsonObject jsonObject, final boolean[] flags, final boolean isEmpty) {
		// Flag 3 suppresses the entry entirely. Empty entries are kept only when empty-field
		// export is on.
		if (!flags[3] && (exportEmptyValues || !isEmpty)) {
			final List<JsonObject> pageValues = formValues.computeIfAbsent(output.outputPageNumber, integer -> new ArrayList<>());
			pageValues.add(jsonObject);
		}
	}

	private GroupedFormField isFieldLastInItsGroup(final FormObject formObject) {
		final PdfObject parentObj = formObject.getParentPdfObj();

		// Returns (false, true) and the caller treats the field as standalone when there is no
		// parent, no kids, a different field type on the parent, or no recorded group.
		if (parentObj == null) {
			return new GroupedFormField(false, true);
		}

		final int ft = parentObj.getNameAsConstant(5668);
		final byte[][] kids = parentObj.getKeyArray(456733763);
		if (kids == null || ft != formObject.getNameAsConstant(5668)) {
			return new GroupedFormField(false, true);
		}

		final int siblingFieldCount = kids.length;
		final String parentRef = FormUtils.makeNameHtmlSafe(formObject.getParentRef());
		final ArrayList<FormObject> formGroup = groupedForms.get(parentRef);

		if (formGroup == null) {
			return new GroupedFormField(false, true);
		}

		final int decodedSiblingCount = formGroup.size();
		// The group is complete when the recorded kids equal the parent's Kids count and this
		// field was recorded last. With 3 kids, the third kid's call returns isLastInGroup true,
		// and the first two return (true, false).
		if (siblingFieldCount == decodedSiblingCount &&
				formObject.getObjectRefAsString().equals(formGroup.get(decodedSiblingCount - 1).getObjectRefAsString())) {
			// The first recorded kid whose name 4387 equals its on-state supplies the value and
			// objref. With none on, the value is null and the objref is this field's.
			for (final FormObject fo : formGroup) {
				final String ds = fo.getName(4387);
				if (ds != null && ds.equals(fo.getNormalOnState())) {
					return new GroupedFormField(true, true, ds, fo.getObjectRefAsString());
				}
			}
			return new GroupedFormField(true, true, null, formObject.getObjectRefAsString());
		} else {
			return new GroupedFormField(true, false);
		}
	}

	private void handleHighlighting(final HTMLFormElement formElement, final boolean isButton) {
		// Disabled elements get no highlight, and buttons never get the background highlight. A
		// colour that fails the pattern is only logged.
		if (formElement.getProperty("disabled") == null) {
			if (outlineHighlightFormFields != null) {
				final Matcher colorMatcher = hexColorPattern.matcher(outlineHighlightFormFields);
				if (colorMatcher.matches()) {
					// The captured digits are re-prefixed with '#', so "00FF00" and "#00FF00" both
					// give "2px solid #00FF00".
					formElement.setStyle("outline", "2px solid #" + colorMatcher.group(1));
				} else {
					LogWriter.writeLog("Malformed outline highlight color: " + outlineHighlightFormFields);
				}
			}

			if (backgroundHighlightFormFields != null && !isButton) {
				final Matcher colorMatcher = hexColorPattern.matcher(backgroundHighlightFormFields);
				if (colorMatcher.matches()) {
					formElement.setStyle("background", '#' + colorMatcher.group(1));
				} else {
					LogWriter.writeLog("Malformed background highlight color: " + backgroundHighlightFormFields);
				}
			}
		}
	}

	/**
	 * Used to allow customisation for advanced users by outputting custom CSS
	 * into the output.
	 *
	 * @param formElement The form that we are writing CSS for
	 * @param string current CSS
	 * @return CSS to write
	 */
	protected String postProcessCss(final HTMLFormElement formElement, final String string) {
		return string;
	}

	/**
	 * Used to allow customisation for advanced users by outputting custom HTML
	 * into output.
	 *
	 * @param formElement The form that we are writing HTML for
	 * @param string current HTML
	 * @return HTML to write
	 */
	protected String postProcessHtml(final HTMLFormElement formElement, final String string) {
		return string;
	}

	private static void setBackgroundColor(final FormObject formObject, final HTMLFormElement formElement) {
		// The field colour comes from array 4631 in dictionary 7451. If absent, the global
		// highlight colour is used with its alpha scaled to 0–1 (128 gives about 0.502); if that
		// is absent too, the background is transparent.
		final Color backgroundColor = FormObject.generateColor(formObject.getDictionary(7451).getFloatArray(4631));
		if (backgroundColor != null) {
			final int col = backgroundColor.getRGB();
			// Unpacks the ARGB int: 0xFF336699 gives r=51, g=102, b=153.
			final int r = (col >> 16) & 0xff;
			final int g = (col >> 8) & 0xff;
			final int b = col & 0xff;
			formElement.setStyle("background-color", "rgb(" + r + ',' + g + ',' + b + ')');
		} else if (FormObject.FieldsHightlightColor != null) {
			final Color cc = FormObject.FieldsHightlightColor;
			formElement.setStyle("background-color", "rgba(" + cc.getRed() + ',' + cc.getGreen() + ',' + cc.getBlue() + ',' + cc.getAlpha() / 255F + ')');
		} else {
			formElement.setStyle("background", "transparent");
		}
	}

	private static void setTextAlignment(final FormObject formObject, final HTMLFormElement formElement) {
		final int align = formObject.getAlignment();
		// -1 leaves alignment unset. 0 maps to center, 2 to left, 4 to right, and any other value
		// to justify.
		if (align != -1) {
			final String alignment;
			switch (align) {
				case 0:
					alignment = "center";
					break;
				case 2:
					alignment = "left";
					break;
				case 4:
					alignment = "right";
					break;
				default:
					alignment = "justify";
					break;
			}
			formElement.setStyle("text-align", alignment);
		}
	}

	private static void setTextColor(final FormObject formObject, final HTMLFormElement formElement) {
		final Color textCol = formObject.getTextColor();
		if (textCol != null) {
			final int col = textCol.getRGB();
			final int r = (col >> 16) & 0xff;
			final int g = (col >> 8) & 0xff;
			final int b = col & 0xff;
			formElement.setStyle("color", "rgb(" + r + ',' + g + ',' + b + ')');
		}
	}

	/**
	 * The array is read as left, top, width, height in pixels. For example {10, 20, 100, 15}
	 * places a 100×15 box at 10,20.
	 */
	private static void setFormPositionWithCSS(final int[] xywh, final HTMLFormElement formElement) {
		formElement.setStyle("padding", "0px");
		formElement.setStyle("position", "absolute");
		formElement.setStyle("left", xywh[0] + "px");
		formElement.setStyle("top", xywh[1] + "px");
		formElement.setStyle("width", xywh[2] + "px");
		formElement.setStyle("height", xywh[3] + "px");
	}

	private static void setBorder(final FormObject formObject, final HTMLFormElement formElement) {
		// Opaque white, used for the light sides of styles 18 and 25.
		final int[] borderBackgroundColor = new int[]{255, 255, 255, 255};
		int[] borderColor = FormUtils.getBorderColor(formObject);
		// Without a border colour there is no border. XFA fields continue with opaque black so the
		// hover border can still show.
		if (borderColor == null) {
			formElement.setStyle("border", "none");
			if (!formObject.isXFAObject()) { // For XFA, want a transparent border so it still has an ID
				return;
			}
			borderColor = new int[]{0, 0, 0, 255}; // hover color needs non transparent
		}

		final PdfObject BS = formObject.getDictionary(4643);

		final int w = FormUtils.getBorderWidth(formObject);
		formElement.setStyle("border-width", w + "px");

		// Style comes from name 35 of the BS dictionary, and falls back to 35 when there is no
		// dictionary or the name is missing.
		int style = 35; // Default to solid if cannot detect
		if (BS != null) {
			style = BS.getNameAsConstant(35);
			if (style == -1) {
				style = 35;
			}
		}

		if (formObject.isXFAObject()) {
			setXFAFormBorder(formObject, formElement, borderColor);
		} else {
			setAcroFormBorder(formElement, borderColor, borderBackgroundColor, style);
		}
	}

	private static void setAcroFormBorder(final HTMLFormElement formElement, final int[] borderColor, final int[] borderBackgroundColor, final int style) {
		// Style 18 puts white on top and left and the border colour on right and bottom; style 25
		// is the reverse. Unlisted styles set only the width already written by setBorder.
		switch (style) {
			case 35: // Solid
				formElement.setStyle("border-style", "solid");
				formElement.setStyle("border-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
				break;
			case 37: // Underline
				formElement.setStyle("border-bottom-style", "solid");
				formElement.setStyle("border-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
				break;
			case 18:
				formElement.setStyle("border-style", "solid");
				formElement.setStyle("border-top-color", "rgb(" + borderBackgroundColor[0] + ',' + borderBackgroundColor[1] + ',' + borderBackgroundColor[2] + ')');
				formElement.setStyle("border-left-color", "rgb(" + borderBackgroundColor[0] + ',' + borderBackgroundColor[1] + ',' + borderBackgroundColor[2] + ')');
				formElement.setStyle("border-right-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
				formElement.setStyle("border-bottom-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
				break;
			case 25:
				formElement.setStyle("border-style", "solid");
				formElement.setStyle("border-top-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
				formElement.setStyle("border-left-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
				formElement.setStyle("border-right-color", "rgb(" + borderBackgroundColor[0] + ',' + borderBackgroundColor[1] + ',' + borderBackgroundColor[2] + ')');
				formElement.setStyle("border-bottom-color", "rgb(" + borderBackgroundColor[0] + ',' + borderBackgroundColor[1] + ',' + borderBackgroundColor[2] + ')');
				break;
			case 20: // Dashed
				formElement.setStyle("border-style", "dashed");
				formElement.setStyle("border-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
				break;
		}
	}

	private static void setXFAFormBorder(final FormObject formObject, final HTMLFormElement formElement, final int[] borderColor) {
		// XFA fields get a fixed hover border. The matte array is read as top, right, bottom, left
		// widths, and entries past index 3 are ignored.
		formElement.setStyleHover("border", "1px solid #d00");
		final int[] t = formObject.getMatteBorderDetails();
		for (int i = 0; i < t.length; i++) {
			final int xw = t[i];
			switch (i) {
				case 0:
					formElement.setStyle("border-top-style", "solid");
					formElement.setStyle("border-top-width", xw + "px");
					break;
				case 1:
					formElement.setStyle("border-right-style", "solid");
					formElement.setStyle("border-right-width", xw + "px");
					break;
				case 2:
					formElement.setStyle("border-bottom-style", "solid");
					formElement.setStyle("border-bottom-width", xw + "px");
					break;
				case 3:
					formElement.setStyle("border-left-style", "solid");
					formElement.setStyle("border-left-width", xw + "px");
					break;
			}
		}
		formElement.setStyle("border-color", "rgb(" + borderColor[0] + ',' + borderColor[1] + ',' + borderColor[2] + ')');
	}

	@Override
	public Object singleLinePassword(final FormObject formObject) {
		final String fieldName = getFieldName(formObject);
		final HTMLFormElement formElement = createFormElement(formObject, "input", "password", false, fieldName);
		final int[] formPosition = getFormPosition(formObject, true, output.rawPageNumber);
		setupUniversalFeatures(formObject, formElement, false, false, formPosition, false, true, false);
		return null;
	}

	@Override
	public Object multiLineText(final FormObject formObject) {

		final String fieldName = getFieldName(formObject);
		final HTMLFormElement formElement = createFormElement(formObject, "textarea", "", false, fieldName);
		if (!decoupleData) {
			// The text is the textarea's content, not a value attribute, and is left out when data
			// is decoupled.
			formElement.appendChild(FormUtils.htmlEncodeTextForProperty(formObject.getTextString()));
		}
		formElement.setStyle("resize", "none");
		final int[] formPosition = getFormPosition(formObject, true, output.rawPageNumber);
		// Unlike the single-line version, this passes area and multi-line as true when the font
		// style is built.
		setupUniversalFeatures(formObject, formElement, true, true, formPosition, false, true, false);
		return null;
	}

	@Override
	public Object multiLinePassword(final FormObject formObject) {

		final String fieldName = getFieldName(formObject);
		final HTMLFormElement formElement = createFormElement(formObject, "input", "password", false, fieldName);
		final int[] formPosition = getFormPosition(formObject, true, output.rawPageNumber);
		setupUniversalFeatures(formObject, formElement, true, true, formPosition, false, true, false);
		return null;
	}

	@Override
	public Object pushBut(final FormObject formObject) {

		final String fieldName = getFieldName(formObject);
		final HTMLFormElement formElement = createFormElement(formObject, "input", "button", false, fieldName);
		final int[] formPosition = getFormPosition(formObject, false, output.rawPageNumber);

		// The action dictionary is 17, falling back to entry 20 of dictionary 4369. With neither,
		// the button gets no action.
		PdfObject aData = formObject.getDictionary(17);
		if (aData == null) {
			final PdfObject aaData = formObject.getDictionary(4369);
			if (aaData != null) {
				aData = aaData.getDictionary(20);
			}
		}

		if (aData != null) {
			final int actionSubType = aData.getNameAsConstant(35);
			actionFactory.processActionDictionary(formElement, aData, actionSubType, formPosition);
		}
		formElement.setStyle("border-style", "none");
		// Push buttons never get a border and are styled as buttons, so setupButton draws their
		// images or caption.
		setupUniversalFeatures(formObject, formElement, false, false, formPosition, true, false, false);
		return null;
	}

	@Override
	public Object radioBut(final FormObject formObject) {

		final String fieldName = getFieldName(formObject);

		final HTMLFormElement formElement = createFormElement(formObject, "input", "radio", false, fieldName);

		final String parentRef = FormUtils.makeNameHtmlSafe(formObject.getParentRef());

		// Kids are grouped by HTML-safe parent ref and kept unique by object ref, so decoding the
		// same field again does not grow the group.
		final ArrayList<FormObject> kidForms = groupedForms.computeIfAbsent(parentRef, k -> new ArrayList<>());
		if (parentRef != null) {
			// The element id is stored on the form object so indexAllKids can find it.
			formObject.setHTMLElementId(formElement.getProperty("id"));
			if (kidForms.stream().noneMatch(fo -> formObject.getObjectRefAsString().equals(fo.getObjectRefAsString()))) {
				kidForms.add(formObject);
			}
		}

		// Handle hide actions in the action chain
		final PdfObject aData = formObject.getDictionary(17);

		// Walks the whole action chain and turns hide actions into data-hide and data-show
		// attributes.
		recursiveActionHandle(aData, formElement);

		// Use the tab order of the first form in the group
		if (kidForms.size() > 1) {
			// Kids after the first share the first kid's tab index, so the group acts as one tab
			// stop.
			formElement.setProperty("tabindex", annotOrder.get(kidForms.get(0).getObjectRefAsString()));
		}

		if (output.getValue(63) != 0) {
			// Outside view mode 0, flag 26 gives kids with the same on-state a shared name. The
			// count starts at -1 and adds one per recorded kid with a matching on-state. For
			// example, the second "A" kid gives -1+2=1, so its name is "<field>-A-radiounion1".
			if (formObject.getFieldFlags()[26] && parentRef != null) {
				final int siblings = kidForms.stream().reduce(-1, (acc, otherFormObject) -> acc + (formObject.getNormalOnState().equals(otherFormObject.getNormalOnState()) ? 1 : 0), Integer::sum);
				if (siblings > 0) {
					formElement.setProperty("name", fieldName + '-' + formObject.getNormalOnState() + "-radiounion" + siblings); // gives each union group a unique name
				} else {
					formElement.setProperty("name", fieldName);
				}
			} else {
				formElement.setProperty("name", fieldName);
			}
		} else {
			formElement.setProperty("name", fieldName);
		}
		// checked is written only when images are off; otherwise the image script shows the state.
		if (doNotUseImagesForCheckBoxesOrRadioButtons) {
			final String ds = formObject.getName(4387);
			if (ds != null && ds.equals(formObject.getNormalOnState())) {
				formElement.setProperty("checked", "checked");
			}
		}

		formElement.setProperty("value", formObject.getNormalOnState());

		if (formObject.getFieldFlags()[15]) {
			formElement.setProperty("data-flag-notoggletooff", "true");
		}

		if (formObject.getFieldFlags()[26]) {
			formElement.setProperty("data-flag-radiosinunison", "true");
		}

		formElement.setStyle("border-style", "none");
		final int rot = pageData.getRotation(formObject.getPageNumber());
		// Rotation is applied through CSS only when images are used, since the images would not
		// follow the page rotation otherwise.
		if (rot != 0 && !doNotUseImagesForCheckBoxesOrRadioButtons) { // Rotate via CSS
			addRotationCss(formElement, rot);
		}
		final int[] formPosition = getFormPosition(formObject, false, output.rawPageNumber);
		setupUniversalFeatures(formObject, formElement, false, false, formPosition, true, false, false);
		return null;
	}

	@Override
	public Object checkBoxBut(final FormObject formObject) {

		final String fieldName = getFieldName(formObject);
		final HTMLFormElement formElement = createFormElement(formObject, "input", "checkbox", false, fieldName);

		final String parentRef = FormUtils.makeNameHtmlSafe(formObject.getParentRef());
		if (parentRef != null) {
			formObject.setHTMLElementId(formElement.getProperty("id"));
			final ArrayList<FormObject> kidForms = groupedForms.computeIfAbsent(parentRef, k -> new ArrayList<>());
			if (kidForms.stream().noneMatch(fo -> formObject.getObjectRefAsString().equals(fo.getObjectRefAsString()))) {
				kidForms.add(formObject);
			}
		}
		// As with radios, checked is written only when images are off.
		if (doNotUseImagesForCheckBoxesOrRadioButtons) {
			final String ds = formObject.getName(4387);
			if (ds != null && ds.equals(formObject.getNormalOnState())) {
				formElement.setProperty("checked", "checked");
			}
		}
		formElement.setProperty("value", formObject.getNormalOnState());
		formElement.setStyle("border-style", "none");

		final int rot = pageData.getRotation(formObject.getPageNumber());
		if (rot != 0 && !doNotUseImagesForCheckBoxesOrRadioButtons) { // Rotate via CSS
			addRotationCss(formElement, rot);
		}

		final int[] formPosition = getFormPosition(formObject, false, output.rawPageNumber);
		setupUniversalFeatures(formObject, formElement, false, false, formPosition, true, false, false);
		return null;
	}

	private static void addRotationCss(final HTMLFormElement formElement, final int rotation) {
		// Prefixed and standard forms are all written; 90 gives rotate(90deg).
		formElement.setStyle("-webkit-transform", "rotate(" + rotation + "deg)");
		formElement.setStyle("-ms-transform", "rotate(" + rotation + "deg)");
		formElement.setStyle("transform", "rotate(" + rotation + "deg)");
	}

	private static String getFieldName(final FormObject formObject) {
		return formObject.getTextStreamValue(36);
	}

	@Override
	public Object annotationButton(final FormObject formObject) {

		final int subtype = formObject.getNameAsConstant(1147962727);
		// Subtype 876043389 is skipped unless the inherited check allows it, and such a skip does
		// not mark the object as added.
		if (subtype == 876043389 && !allowWidgetAsNonFormsAnnotation(formObject)) {
			return null;
		}

		// Subtype 1061176672 goes to handlePopup, which writes its own markup and CSS instead of
		// going through setupUniversalFeatures.
		if (subtype == 1061176672) {
			handlePopup(formObject);
		} else {
			final int[] formPosition = getFormPosition(formObject, false, output.rawPageNumber);
			final HTMLFormElement formElement;
			switch (subtype) {
				case 1160865142: {
					formElement = createFormElement(formObject, "input", "button", false, null);
					final byte[] bContents = formObject.getTextStreamValueAsByte(1216184967);
					final String contents;
					if (bContents != null) {
						contents = StringUtils.getTextString(bContents, true, true);
					} else {
						contents = "";
					}
					final String t = formObject.getTextStreamValue(36);

					// The tooltip joins name 36 and the contents with a newline.
					formElement.setProperty("title", FormUtils.htmlEncodeTextForProperty(t + '\n' + contents));
					break;
				}
				case 473513531: // Link
					formElement = linkAnnotationButton(formObject, formPosition);
					break;
				case 1852273008: { //AnnotRichMedia
					formElement = createFormElement(formObject, "video", "", true, null);
					formElement.setProperty("controls", "controls");
					// Each media file becomes a source element in document order; the fallback
					// text shows when video is not supported.
					formElement.setStyle("object-fit", "fill"); // Don't sustain it's aspect ratio when resized

					final Map<String, String> media = writeOutRichMedia(formObject);
					for (final Map.Entry<String, String> file : media.entrySet()) {
						formElement.appendChild("\t<source src=\"" + file.getKey() + "\" type=\"video/" + file.getValue() + "\" />\n");
					}
					formElement.appendChild("\tYour browser does not support the video tag.\n");
					break;
				}
				case 876043389: { // Widget
					final PdfObject aData = formObject.getDictionary(17);
					if (aData != null) {
						formElement = handleAction(aData, formObject, formPosition);
					} else {
						formElement = createFormElement(formObject, "input", "button", false, null);
					}
					break;
				}
				case -1113876231:
					// The icon is written as "<ref>Off" and used as the image source.
					formElement = createFormElement(formObject, "input", "image", false, null);
					formElement.setStyle("cursor", "pointer");
					final BufferedImage img = AnnotationFactory.getIcon(formObject);
					final String imgName = apImageHandler.writeImageAndGetPath(img, formObject.getObjectRefAsString() + "Off");
					formElement.setProperty("src", imgName);
					break;
				default:
					formElement = createFormElement(formObject, "input", "button", false, null);
					break;
			}

			// An annotation with a popup dictionary toggles the element "popup_<ref>", built from
			// the same ref and HTML-safe name as the id in handlePopup, so both must keep that
			// format.
			if (formObject.getDictionary(1061176672) != null) {
				final String popupRef = FormUtils.findPopupRef(formObject, currentPdfFile);
				formElement.setProperty("onclick", "toggleAnnotation('" + FormUtils.makeNameHtmlSafe("popup_" + popupRef) + "');");
			}
			formElement.setStyle("border-style", "none");

			setupUniversalFeatures(formObject, formElement, false, false, formPosition, true, false, true);
		}
		// Marked as added even on the popup path.
		formObject.setAddedToHTML(true);
		return null;
	}

	private HTMLFormElement linkAnnotationButton(final FormObject formObject, final int[] formPosition) {
		final PdfArrayIterator Dest = DestHandler.resolveIfIndirect(formObject, formObject.getMixedArray(339034948), currentPdfFile);
		final HTMLFormElement formElement;

		// A destination link is used only outside view mode 13 and when the destination has
		// tokens; otherwise the action dictionary or a plain button is used.
		if (viewMode != 13 && Dest != null && Dest.getTokenCount() > 0) {
			formElement = createFormElement(formObject, "input", "button", false, null);
			actionFactory.createDestination_link(formElement, Dest, formPosition);
			formElement.setStyle("cursor", "pointer");
		} else {
			final PdfObject aData = formObject.getDictionary(17);
			if (aData != null) {
				formElement = handleAction(aData, formObject, formPosition);
			} else {
				formElement = createFormElement(formObject, "input", "button", false, null);
			}
		}
		return formElement;
	}

	private Map<String, String> writeOutRichMedia(final FormObject formObject) {
		final LinkedHashMap<String, String> media = new LinkedHashMap<>();
		final PdfArrayIterator names = getRichMediaNames(formObject);
		if (names == null) {
			return media;
		}
		// Files go under "<fileName>/video/". Names come in pairs, a file name followed by an
		// object ref, and both are read on every pass.
		final String location = output.fileName + "/video/";
		while (names.hasMoreTokens()) {
			final String fileTarget = location + StringUtils.getTextString(names.getNextValueAsByte(true), false);
			final String objRef = names.getNextValueAsString(true);
			// Names that resolve outside the video folder are logged and skipped, and get no
			// source element.
			if (!isInsideFolder(location, fileTarget)) {
				LogWriter.writeLog("Rich media file name outside output folder: " + fileTarget);
				continue;
			}
			final int ptr = fileTarget.lastIndexOf('.');
			String type;
			if (ptr == -1) {
				type = "unknown";
			} else {
				// The extension is lowercased, so "clip.MOV" gives type mp4; a name with no dot
				// gives type unknown.
				type = fileTarget.substring(ptr + 1).toLowerCase();
				if ("m4v".equals(type) || "mov".equals(type)) {
					// treat mov and m4v as mp4
					type = "mp4";
				}
			}
			final PdfObject file = getRichMediaFile(objRef);
			if (file != null) {
				writeFileCheckingCache(file, fileTarget, file);
			}
			// The source entry is added even when no file object was found for the ref.
			media.put(fileTarget, type);
		}
		return media;
	}

	private static boolean isInsideFolder(final String folder, final String target) {
		try {
			// normalize collapses "..". For example "out/video/" with "out/video/../x.mp4" becomes
			// "out/x.mp4", which is outside the base and so returns false. The base itself, as
			// with an empty name, also returns false.
			final Path base = Paths.get(folder).normalize();
			final Path resolved = Paths.get(target).normalize();
			return resolved.startsWith(base) && !resolved.equals(base);
		} catch (final InvalidPathException e) {
			return false;
		}
	}

	private void handlePopup(final FormObject formObject) { // formObject is the Popup PDF not the text
		final PdfObject parentObj = formObject.getParentPdfObj();
		if (parentObj == null) {
			return;
		}

		// Content comes from the parent annotation, and the id must match the toggle id built in
		// annotationButton.
		String id = "popup_" + parentObj.getObjectRefAsString();
		id = FormUtils.makeNameHtmlSafe(id);
		final String subj = parentObj.getTextStreamValue(591737402);
		String contents = null;
		final byte[] bContents = parentObj.getTextStreamValueAsByte(1216184967);
		if (bContents != null) {
			contents = StringUtils.getTextString(bContents, true, true);
		}
		if (contents == null) contents = "";
		final String mDate = FormUtils.convertMDateToString(parentObj.getTextStreamValue(29));
		final String t = parentObj.getTextStreamValue(36);
		// Boolean 524301630 on the popup decides whether it starts visible.
		final String visibility = formObject.getBoolean(524301630) ? "visible" : "hidden";

		// Header fields and contents are HTML-encoded, and carriage returns in the contents become
		// line breaks after encoding.
		final String input = (
				"<div style='visibility:" + visibility + ";' id=\"" + id + "\" class='annotPopup'>\n" +
						"  <div class=\"annotDragbar\" onmousemove=\"new Draggable(this);\" ontouchstart=\"new Draggable(this);\" title=\"Press to minimise\"></div>" +
						"    <div class='annotHeader'>\n" +
						"        " + (t == null ? "" : FormUtils.htmlEncodeTextForProperty(t)) + "<br/>\n" +
						"        " + (subj == null ? "" : FormUtils.htmlEncodeTextForProperty(subj)) + "<br/>\n" +
						"        " + mDate + "<br/>\n" +
						"    </div>\n" +
						"    <div class='annotContent'>" + FormUtils.htmlEncodeTextForProperty(contents).replace("\r", "<br/>") + "</div>\n" +
						"</div>\n"
		);
		final float[] Rect = parentObj.getFloatArray(573911876);

		// PDF y runs from the bottom and CSS top from the top. With a crop box height of 792 and
		// Rect[1] of 700, top is 92px.
		final int yPos = (int) (pageData.getCropBoxHeight(formObject.getPageNumber()) - Rect[1]);

		formCSS.append('#').append(id).append('{');
		formCSS.append("top: ").append(yPos).append("px;");
		formCSS.append("left: ").append(Rect[0]).append("px;");
		formCSS.append("}\n");
		form.append(input);
		// The shared popup script and CSS are added once per raw page. pageDecodingCancelled steps
		// lastPage back so a retried page gets them again.
		if (lastPage != output.rawPageNumber) {
			writeGenericAnnotationCode();
			lastPage = output.rawPageNumber;
		}
	}

	private HTMLFormElement handleAction(final PdfObject aData, final FormObject formObject, final int[] formPosition) {
		final HTMLFormElement formElement;
		final int actionSubType = aData.getNameAsConstant(35);
		// The sound action subtype gets an audio element with controls; every other subtype
		// becomes a button. Both go through the action factory.
		if (actionSubType == 1061502534) { // Sound Action
			formElement = createFormElement(formObject, "audio", "", true, null);
			formElement.setProperty("controls", "controls");
		} else {
			formElement = createFormElement(formObject, "input", "button", false, null);
		}
		actionFactory.processActionDictionary(formElement, aData, actionSubType, formPosition);
		return formElement;
	}

	@Override
	public Object signature(final FormObject formObject) {

		final String fieldName = getFieldName(formObject);
		final HTMLFormElement formElement = createFormElement(formObject, "input", "button", false, fieldName);
		// Hook for subclasses; it does nothing here.
		addCustomAttributes(formObject, formElement);
		formElement.setStyle("border-style", "none");
		final int[] formPosition = getFormPosition(formObject, false, output.rawPageNumber);
		setupUniversalFeatures(formObject, formElement, false, false, formPosition, true, false, false);
		return null;
	}

	/**
	 * Allows users to add custom JavaScript into onclick and other targets,
	 * like an extended version of the onclick that is in formTag
	 *
	 * @param formObject The current form object
	 * @param formElement An HTML element for the form
	 */
	public void addCustomAttributes(final FormObject formObject, final HTMLFormElement formElement) {
	}


	@Override
	public int getType() {
		return 3;
	}

	@Override
	public void indexAllKids() {
		// Kids that come earlier in a group get higher z-indexes: a group of 3 gives 4, 3 and 2.
		// Only kids recorded on the current output page are written.
		for (final Collection<FormObject> forms : groupedForms.values()) {
			int index = 0;
			for (final FormObject form : forms) {
				final String elementId = form.getHTMLElementId();
				// Deal with overlapping forms by adding in z indexes
				final Collection<String> formsOnPage = formsOnPagesMap.get(output.outputPageNumber);
				if (formsOnPage != null && formsOnPage.contains(elementId)) {
					formCSS.append('#').append(elementId).append(" { z-index:").append(forms.size() - index + 1).append("; }\n");
				}
				index++;
			}
		}
	}

	@Override
	public void setAnnotOrder(final Map<String, String> annotOrder) {
		// The map is kept by reference, so appendAnnotOrder later writes into the map passed here.
		this.annotOrder = annotOrder;
	}

	@Override
	public void appendAnnotOrder(final Map<String, String> annotOrder) {
		this.annotOrder.putAll(annotOrder);
	}

	@Override
	public void setOptions(final EnumSet<FormOptions> formSettings) {
		// Options only turn behaviour on; an option missing from the set never turns it off.
		if (formSettings != null) {
			final Iterator<FormOptions> it = formSettings.iterator();
			while (it.hasNext()) {
				final FormOptions key = it.next();
				if (key == FormOptions.DO_NOT_USE_IMAGES_FOR_CHECKBOXES_OR_RADIO_BUTTONS) {
					doNotUseImagesForCheckBoxesOrRadioButtons = true;
				} else if (key == FormOptions.DISABLE_CACHING_ON_SAME_SIZE_BUTTON_IMAGES) {
					apImageHandler.disableCachingOnSameSizeButtonImages = true;
				}
			}
		}
	}

	@Override
	public void setFormValues(final Map<String, Object> inputValues) {
		formOverrideValues = inputValues;
	}

	@Override
	public Object getReplacementValue(final String name) {
		Object val = null;

		// Returns null when the name is null or no override map was set.
		if (name != null && formOverrideValues != null) {
			val = formOverrideValues.get(name);
		}

		return val;
	}

	@Override
	public void addPageScript(final int pageNumber, final int key, final String script) {

		// Only view mode 13 uses page scripts. Dumping records every key as "page<N>_<key>", while
		// only key 31 is emitted as the page script; a later call appends another assignment.
		if (viewMode == 13) {
			if (dumpAcroformJS) {
				acroFormJSMap.put("page" + pageNumber + '_' + dictKeyAsString(key), script);
			}
			if (key == 31) {
				formViewerFormJS.append("\nidrscript.pagescript = \"").append(Base64.getEncoder().encodeToString(script.getBytes())).append("\";");
			}
		}
	}

	private static String dictKeyAsString(final int key) {
		String value;
		// Strips the "PdfDictionary." prefix. For key 4866, "C2" is shortened to "C", which
		// matches the _C suffix in getJSCommandsAsScript. Keys with no known constant give
		// "unknown".
		value = PdfDictionary.showAsConstant(key);
		if (value == null) {
			return "unknown";
		} else {
			value = value.replace("PdfDictionary.", "");
			return key == 4866 ? value.replace("C2", "C") : value;
		}
	}

	private static void recursiveActionHandle(final PdfObject aData, final HTMLFormElement formElement) {
		if (aData == null) {
			return;
		}
		final int actionSubType = aData.getNameAsConstant(35);
		if (actionSubType == 406402101) {
			handleHideAction(aData, formElement);
		}

		// Follows the chain through dictionary 506808388 and stops when it is missing or equals
		// the current action.
		final PdfObject next = aData.getDictionary(506808388);
		if (next != null && !next.equals(aData)) {
			recursiveActionHandle(next, formElement);
		}
	}

	private static void handleHideAction(final PdfObject aData, final HTMLFormElement formElement) {
		// Boolean 24 chooses data-hide over data-show. Targets build up space-separated, so hide
		// actions for "a" then "b" give data-hide="a b".
		final boolean hide = aData.getBoolean(24);
		final String targetedAnnotation = aData.getTextStreamValue(36);
		if (hide) {
			final String dataHide = formElement.getProperty("data-hide");
			if (dataHide == null) {
				formElement.setProperty("data-hide", targetedAnnotation);
			} else {
				formElement.setProperty("data-hide", dataHide + ' ' + targetedAnnotation);
			}
		} else {
			final String dataShow = formElement.getProperty("data-show");
			if (dataShow == null) {
				formElement.setProperty("data-show", targetedAnnotation);
			} else {
				formElement.setProperty("data-show", dataShow + ' ' + targetedAnnotation);
			}
		}
	}

	@Override
	public ActionHandler getActionHandler() {
		return actionHandler;
	}

	private void writeGenericAnnotationCode() {
		// Adds the popup toggle and drag script and the popup CSS. handlePopup calls this once per
		// page.
		popupAnnotationScript.append(POPUP_ANNOTATION_SCRIPT);
		formCSS.append(".annotPopup{position: absolute;background-color:#FFFF99;border: 2px solid black;font-family:sans-serif;font-size:14px;z-index:2;width:200px;}\n");
		formCSS.append(".annotDragbar{overflow:auto; border-bottom:1px solid black; background-color:#aaa659; height:20px; cursor:move;}\n");
		formCSS.append(".annotHeader{border-bottom:1px solid black;}\n");
	}

	void setFormImagesScript(final String script) {
		// Replaces any earlier script rather than appending.
		formImagesScript.setLength(0);
		formImagesScript.trimToSize();
		formImagesScript.append(script);
	}

	void enableImageScript() {
		// if imageScript already exists, don't bother making it again. (The following,
		// while redundant, makes it so we don't load the image script from a file every
		// single time)
		if (formImagesScript.length() != 0) {
			return;
		}

		//Open up the imagescript.js resource
		try (InputStream is = HTMLAPImageHandler.class.getResourceAsStream("/org/jpedal/examples/html/imagescript.js");
			 InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(is));
			 BufferedReader reader = new BufferedReader(inputStreamReader)) {
			final String imageScript = "<script>\n" + reader.lines().collect(Collectors.joining("\n")) + "\n</script>";
			setFormImagesScript(imageScript);
		} catch (final IOException e) {
			LogWriter.writeLog(e);
		}
	}

	/**
	 * Receives each script with its key while getJSCommandsAsScript encodes it; acroFormJSMap::put
	 * is the only implementation passed.
	 */
	private interface JSTracker {
		void consumeJSCommand(String key, String value);
	}

	/**
	 * Stores grouped form field values
	 */
	private static final class GroupedFormField {
		/**
		 * Form belongs to a group of fields
		 */
		private final boolean isGroup;

		/**
		 * The outputted field is the last field in its group
		 */
		private final boolean isLastInGroup;

		/**
		 * The selected state of the group
		 */
		private final String value;

		/**
		 * Object ref of the field holding the value
		 */
		private final String objref;

		/**
		 * Create new grouped field
		 *
		 * @param isGroup Form belongs to a group
		 * @param isLastInGroup Form is the last in its group
		 */
		private GroupedFormField(boolean isGroup, boolean isLastInGroup) {
			this.isGroup = isGroup;
			this.isLastInGroup = isLastInGroup;
			this.value = null;
			objref = null;
		}

		/**
		 * Create new grouped field
		 *
		 * @param isGroup Form belongs to a group
		 * @param isLastInGroup Form is the last in its group
		 * @param value The AS value to show in group
		 * @param objref Object ref of the field holding the value
		 */
		private GroupedFormField(boolean isGroup, boolean isLastInGroup, String value, String objref) {
			this.isGroup = isGroup;
			this.isLastInGroup = isLastInGroup;
			this.value = value;
			this.objref = objref;
		}

		/**
		 * AS value of the selected field
		 *
		 * @return The value
		 */
		private String getValue() {
			return value;
		}


		/**
		 * Is there an initial value
		 *
		 * @return True if has a value
		 */
		private boolean hasValue() {
			return value != null;
		}

		/**
		 * Is it the last in a group
		 *
		 * @return Is last in group
		 */
		private boolean isLastInGroup() {
			return isLastInGroup;
		}

		/**
		 * Is a group
		 *
		 * @return True if is a group
		 */
		private boolean isGroup() {
			return isGroup;
		}

		/**
		 * Object ref of the field holding the value
		 *
		 * @return Obj ref e.g. 13 0 R
		 */
		private String getObjref() {
			return objref;
		}

	}

	/**
	 * toggleAnnotation flips a popup's visibility. Draggable clears the drag bar's onmousemove so
	 * it sets itself up only once, then moves the parent popup with mouse or touch. A click
	 * toggles the popup only when the drag did not move it.
	 */
	private static final String POPUP_ANNOTATION_SCRIPT = ("<script type=text/javascript>\n" +
			"    function toggleAnnotation(id){\n" +
			"       var annotation = document.getElementById(id).style;\n" +
			"       annotation.visibility = annotation.visibility === 'hidden' ? 'visible' : 'hidden';\n" +
			"    }\n" +
			"    var lastDragged;\n" +
			"    function Draggable(element){\n" +
			"        this.element=element;\n" +
			"        this.offsets={};\n" +
			"        this.mousePos={};\n" +
			"        this.isMoving=false;\n" +
			"        this.newPos={};\n" +
			"        this.html=document.getElementsByTagName(\"html\").item(0);\n" +
			"        this.isTouch='ontouchstart' in window;\n" +
			"        var self=this;\n" +
			"        this.element.onmousemove=null;\n" +
			"        if(this.html.addEventListener){\n" +
			"            if(this.isTouch){\n" +
			"                this.element.addEventListener(\"touchstart\", moveStart);\n" +
			"                this.html.addEventListener(\"touchmove\", movePopup);\n" +
			"                this.html.addEventListener(\"touchend\", releaseAnnot);\n" +
			"                try{moveStart(event);}catch(ex){}\n" +
			"            }else{\n" +
			"                this.element.addEventListener(\"mousedown\", moveStart);\n" +
			"                this.html.addEventListener(\"mousemove\", movePopup);\n" +
			"                this.html.addEventListener(\"mouseup\", releaseAnnot);\n" +
			"            }\n" +
			"        }else if(this.html.attachEvent){\n" +
			"            this.html.attachEvent(\"onmousedown\", moveStart);\n" +
			"            this.html.attachEvent(\"onmousemove\", movePopup);\n" +
			"            this.html.attachEvent(\"onmouseup\", releaseAnnot);\n" +
			"        }\n" +
			"\n" +
			"        function moveStart(event){\n" +
			"            event = event || window.event;\n" +
			"            self.isMoving = true;\n" +
			"            self.mousePos.x=event.clientX || event.touches[0].pageX;\n" +
			"            self.mousePos.y=event.clientY || event.touches[0].pageY;\n" +
			"            self.offsets.left=self.element.parentNode.offsetLeft;\n" +
			"            self.offsets.top=self.element.parentNode.offsetTop;\n" +
			"            self.newPos.left=self.offsets.left;\n" +
			"            self.newPos.top=self.offsets.top;\n" +
			"            self.element.parentNode.style.zIndex=5;\n" +
			"            if(lastDragged)\n" +
			"                lastDragged.style.zIndex=4;\n" +
			"        }\n" +
			"\n" +
			"        function releaseAnnot(event){\n" +
			"            self.isMoving=false;\n" +
			"            lastDragged=self.element.parentNode;\n" +
			"        }\n" +
			"\n" +
			"        function movePopup(event){\n" +
			"            if(self.isMoving === false)\n" +
			"                return;\n" +
			"            (event.preventDefault) ? event.preventDefault() : event.returnValue = false;\n" +
			"            event = event || window.event;            \n" +
			"            self.newPos.left=(event.clientX || event.touches[0].pageX) - self.mousePos.x + self.offsets.left;\n" +
			"            self.newPos.top =(event.clientY || event.touches[0].pageY) - self.mousePos.y + self.offsets.top;\n" +
			"            self.element.parentNode.style.top = self.newPos.top+\"px\";\n" +
			"            self.element.parentNode.style.left = self.newPos.left+\"px\";\n" +
			"        }\n" +
			"\n" +
			"        element.onclick =function(event){\n" +
			"            if(self.offsets.left === self.newPos.left && self.newPos.top === self.offsets.top){\n" +
			"                toggleAnnotation(self.element.parentNode.id);\n" +
			"                self.isMoving=false;\n" +
			"            }\n" +
			"        }\n" +
			"    }\n" +
			"</script>\n");
}
