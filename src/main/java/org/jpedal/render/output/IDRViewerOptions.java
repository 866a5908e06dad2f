/*
 * Holds the IDR viewer settings: the UI layout and whether launch actions are enabled, on top of
 * the inherited options. Options arrive either as a map or as a string that
 * CommandLineOptionsParser turns into a map. The viewer-UI and launch-action keys are handled
 * here, and all others go to the parent. The chosen UI also changes two inherited getters: the
 * Complete layout reports thumbnails and a search file as enabled, whatever their setters were
 * given.
 */
package org.jpedal.render.output;

import java.util.Map;

public class IDRViewerOptions extends OutputModeOptions {

    /**
     * False unless set by the enableLaunchActions option or by setEnableLaunchActions; read
     * through the package-private getter.
     */
    private boolean enableLaunchActions;

    public IDRViewerOptions( Map<String, String> jvmOptions) {
        handleJvmOptions(jvmOptions);
    }

    public IDRViewerOptions() {
        // The cast selects the Map constructor, since a bare null would match both the Map and the
        // String constructors.
        this((Map<String, String>) null);
    }

    public IDRViewerOptions(String options) {
        // The string is parsed into a key/value map first, so string options go through the same
        // map handling.
        this(CommandLineOptionsParser.parseOptions(options));
    }

    @Override
    protected int getValue() {
        // Fixed constant for this options type; FormViewerOptions returns 13.
        return 12;
    }

    @Override
    protected void setValuesFromJVMProperties(Map<String, String> jvmOptions) {
        for (Map.Entry<String, String> option : jvmOptions.entrySet()) {
            String key = option.getKey();
            switch (key) {
                case "org.jpedal.pdf2html.enableLaunchActions":
                    enableLaunchActions = getBooleanValue(key, option.getValue());
                    break;
                // The command-line style name and the JVM property name both set the viewer UI.
                case "--viewer-ui":
                case "org.jpedal.pdf2html.viewerUI":
                    setJVMViewerUI(option.getValue());
                    break;
                default:
                    setValuesFromJVMProperties(key, option.getValue());
            }

        }
    }

    public enum ViewerUI {
        Complete,
        Clean,
        Simple,
        SlideShow,
        Custom
    }

    /**
     * Defaults to Complete. This initializer runs before any constructor body, so it cannot
     * overwrite a UI set from the constructor's option map.
     */
    private ViewerUI viewerUI = ViewerUI.Complete;

    public void setViewerUI(ViewerUI viewerUI) {
		this.viewerUI = viewerUI;
    }

    ViewerUI getViewerUI() {
        return viewerUI;
    }

    private void setJVMViewerUI(String value) {
        // Matching is case-insensitive, so "SlideShow" and "slideshow" both give SlideShow. Any
        // other value is reported through addError and leaves the previous UI in place.
        switch (value.toLowerCase()) {
            case "complete":
                viewerUI = ViewerUI.Complete;
                break;
            case "simple":
                viewerUI = ViewerUI.Simple;
                break;
            case "clean":
                viewerUI = ViewerUI.Clean;
                break;
            case "slideshow":
                viewerUI = ViewerUI.SlideShow;
                break;
            case "custom":
                viewerUI = ViewerUI.Custom;
                break;
            default:
			addError("Setting viewerUI failed with value: " + value + '.');
        }
    }

    public void setEnableLaunchActions(boolean value) {
        this.enableLaunchActions = value;
	}

    boolean getEnableLaunchActions() {
        return enableLaunchActions;
    }

    @Override
    public void setGenerateSearchFile(boolean value) {
        super.setGenerateSearchFile(value);
    }

    @Override
    public void setOutputThumbnails(boolean value) {
        super.setOutputThumbnails(value);
    }

    @Override
    public void setThumbnailMaxWidth(int value) {
        super.setThumbnailMaxWidth(value);
    }

    @Override
    public void setThumbnailMaxHeight(int value) {
        super.setThumbnailMaxHeight(value);
    }

    @Override
    boolean getOutputThumbnails() {
        // The Complete UI forces thumbnails on; for every other layout the parent's stored setting
        // decides.
        return viewerUI == ViewerUI.Complete || super.getOutputThumbnails();
    }

    @Override
    boolean getGenerateSearchFile() {
        // Same rule as thumbnails: Complete always reports a search file, and other layouts defer
        // to the parent.
        return viewerUI == ViewerUI.Complete || super.getGenerateSearchFile();
    }
}
