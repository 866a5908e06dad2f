/*
 * Shared command-line driver: convert(String[]) picks either the positional form (input, output,
 * optional password) or the "--" option form parsed by CommandLineOptionsParser, then resolves the
 * paths and walks a directory or a single file. When the executable-path system property is set,
 * each file may first be turned into a PDF by an external converter. Each file then gets an
 * OutputModeOptions chosen by the viewMode property and is passed to the subclass's abstract
 * convert. The subclass's main must set the static HTMLversion before convert is called. Usage
 * errors print help and exit with status 0, and conversion failures exit with status 1.
 */
package org.jpedal.examples.html;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.exception.PdfException;
import org.jpedal.render.output.CommandLineOptionsParser;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.utils.InputStreamUtils;
import org.jpedal.utils.LogWriter;

public abstract class BuildVuShared {

    private static final String SUPPORT_URL = "https://docs.converter.example/tutorials/run-from-the-command-line";
    private static final String MESSAGE = "BuildVu needs to be run from the command line see: \n ";

    /**
     * Static and written by the launching main; if it is never assigned it stays null and prints
     * as "null".
     */
    public static String HTMLversion;

    /**
     * Any PdfException from either form, including the single aggregate one raised after a
     * directory run, is logged, printed to stderr and ends the JVM with status 1.
     */
    public void convert(final String[] args) {
        try {
            if (isCurrentAPI(args)) {
                handleCurrentAPI(args);
            } else {
                handleExperimentalAPI(args);
            }
        } catch (PdfException e) {
            LogWriter.writeLog(e);
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * With zero arguments this prints the version and support text and shows a dialog if a display
     * exists. It still falls through to the usage branch below, because 0 is neither 2 nor 3, so
     * the run ends through System.exit(0).
     */
    private void handleCurrentAPI(final String[] args) throws PdfException {
        final int count = args.length;

        if (args.length == 0) {
            System.out.println("Software version is " + HTMLversion);
            System.out.println(MESSAGE + SUPPORT_URL);
            if (!GraphicsEnvironment.isHeadless()) {
                showErrorInSwing();
            }
        }

        // Exactly two or three values are accepted; for example, a single path fails and echoes
        // what was entered, one value per line, before the usage text.
        final boolean failed = (count != 2 && count != 3);
        if (failed) {
            PdfDecoderServer.showExpiry();

            System.out.println('\n');
            if (count != 0) {
                System.out.println("wrong number of arguments entered");

                final StringBuilder arguments = new StringBuilder();
                for (final String arg : args) {
                    arguments.append(arg).append('\n');
                }
                System.out.println("you entered:\n" + arguments + "as the arguments");
            }

            showCommandLineValues();

            System.exit(0);
        } else {
            // The third value is the password, and the options map is null in this form, so every
            // option-based class downstream receives null.
            final String password = args.length > 2 ? args[2] : null;
            this.convert(args[0], args[1], password, null);
        }
    }

    /**
     * Flags are checked in order: --version wins over --help, and both exit before any conversion
     * starts. A missing --input or --output defaults to the JVM working directory, so with neither
     * flag the working directory is both scanned and written to; the password stays null unless
     * --password is given.
     */
    private void handleExperimentalAPI(String[] args) throws PdfException {
        final Map<String, String> options = CommandLineOptionsParser.parseOptions(args);
        if (options.containsKey("--version")) {
            System.out.println(HTMLversion);
            System.exit(0);
        }

        if (options.containsKey("--help")) {
            // help.txt is read from the root of the classpath.
            final String helpFile = InputStreamUtils.readInputStreamToString(BuildVuShared.class.getResourceAsStream("/help.txt"));
            System.out.println(helpFile);
            System.exit(0);
        }

        final String workingDirectory = System.getProperty("user.dir");

        final String input = options.getOrDefault("--input", workingDirectory);
        final String output = options.getOrDefault("--output", workingDirectory);
        final String password = options.getOrDefault("--password", null);

        this.convert(input, output, password, options);
    }

    /**
     * The positional form is chosen when there are no arguments, when the first argument does not
     * start with "--", or when it names an existing file even though it starts with "--". For
     * example, {"--input", "a.pdf"} goes to the option parser unless a file literally named
     * --input exists in the working directory.
     */
    private static boolean isCurrentAPI(String[] args) {
        return args.length == 0 || !args[0].startsWith("--") || new File(args[0]).exists();
    }

    /**
     * A directory is scanned one level deep with no recursion, and every matching file is written
     * to the same output directory. A null listing converts nothing and raises no error; any other
     * input, even a path that does not exist, goes straight to the per-file step.
     */
    private void convert(final String input, final String output, final String password, final Map<String, String> options) throws PdfException {

        final File pdfFile = new File(input);
        final File outputDir = new File(output);
        if (pdfFile.isDirectory()) {
            File[] list = pdfFile.listFiles();
            if (list != null) {
                boolean hasFailed = false;
                for (File file : list) {
                    String fileName = file.getName();
                    // A file qualifies if its name ends in .pdf (ignoring case) and does not start
                    // with a dot. When the executable-path property is set, it also qualifies if
                    // DocumentToPDFConverter accepts its type, and that branch has no dot-name
                    // rule.
                    if ((fileName.toLowerCase().endsWith(".pdf") && !fileName.startsWith(".")) || (System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath") != null && DocumentToPDFConverter.hasConvertibleFileType(file))) {
                        // Failures are collected rather than stopping the loop, so one bad file
                        // does not block the others, and one aggregate exception is thrown after
                        // every file has been tried.
                        try {
                            this.convert(file, outputDir, password, options);
                        } catch (PdfException e) {
                            hasFailed = true;
                            LogWriter.writeLog("File " + file.getAbsolutePath() + " encountered a problem that prevented conversion. " + e.getMessage());
                        }
                    }
                }
                if (hasFailed) {
                    throw new PdfException("One or more documents encountered a problem that prevented conversion. Please see logs for details.");
                }
            }
        } else {
            this.convert(pdfFile, outputDir, password, options);
        }
    }

    /**
     * When the executable-path property is set, non-PDF input is first converted to a PDF next to
     * the source and input is replaced by that PDF. The view-mode property then chooses
     * content-only or viewer options for the subclass call.
     */
    private void convert(File input, final File output, final String password, final Map<String, String> options) throws PdfException {
        final String libreOfficeExecutablePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
        if (libreOfficeExecutablePath != null) {
            // idx > 0 skips paths without a dot, and the suffix from the last dot is compared. For
            // example, /docs/report.docx yields .docx, so it is converted and then
            // /docs/report.pdf is used as the input.
            int idx = input.getAbsolutePath().lastIndexOf('.');
            if (idx > 0 && !".pdf".equalsIgnoreCase(input.getAbsolutePath().substring(idx))) {
                // Overwriting an existing PDF is allowed only when the overwrite property equals
                // "true", ignoring case; unset or any other value means false.
                boolean allowOverwrite = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.allowLibreOfficeOverwrite"));
                try {
                    DocumentToPDFConverter.convert(input, libreOfficeExecutablePath, allowOverwrite);
                    input = new File(input.getAbsolutePath().substring(0, idx) + ".pdf");
                    // This check catches the external step returning without producing the file.
                    // Both IOException and InterruptedException are rewrapped as PdfException, so
                    // directory runs count them as failures.
                    if (!input.exists()) {
                        throw new IOException("PDF file was not generated.");
                    }
                } catch (IOException | InterruptedException e) {
                    throw new PdfException("Document conversion to PDF failed. " + e.getMessage());
                }
            }
        }
        final OutputModeOptions outputModeOptions;
        // Any value other than "content" (ignoring case), including an unset property, selects
        // IDRViewerOptions, and options may be null here in positional mode.
        if ("content".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.viewMode"))) {
            outputModeOptions = new ContentOptions(options);
        } else {
            outputModeOptions = new IDRViewerOptions(options);
        }

        this.convert(input, output, outputModeOptions, password, options);
    }

    /**
     * Subclass hook called once per file after any conversion to PDF; input is never a directory
     * here.
     */
    protected abstract void convert(File input, File output, OutputModeOptions outputModeOptions, String password, Map<String, String> options) throws PdfException;

    private static void showCommandLineValues() {
        System.out.println("Example takes 2 or 3 parameters");
        System.out.println("Value 1 is the file name or directory of PDF files to process");
        System.out.println("Value 2 is the path to write out the converted document and must end with / or \\ character)");
        System.out.println("Value 3 (optional) password for PDF file");
    }

    /**
     * Shown only for a zero-argument launch when a display exists. It blocks in the modal message
     * dialog until the user dismisses it, then disposes the undecorated owner frame.
     */
    private static void showErrorInSwing() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // OK if we cannot change look and feel, just use default
            LogWriter.writeLog("Look and feel not changed: " + e.getMessage());
        }

        final ImageIcon img = new ImageIcon(BuildVuShared.class.getResource("/buildvu.png"));
        final JFrame rootFrame = new JFrame("BuildVu");
        rootFrame.setIconImage(img.getImage());
        // The undecorated frame only owns the dialog and supplies the window icon;
        // setLocationRelativeTo(null) centres it on screen, and the dialog is placed relative to
        // it.
        rootFrame.setUndecorated(true);
        rootFrame.setVisible(true);
        rootFrame.setLocationRelativeTo(null);
        String htmlMessage = "<html><a href=\"" + SUPPORT_URL + "\">Run BuildVu from the command line</a></html>";
        // The plain message sits in a read-only, borderless text field with a null background, so
        // it looks like a label but its text can still be selected.
        JTextField userMessage = new JTextField(MESSAGE);
        userMessage.setEditable(false);
        userMessage.setBackground(null);
        userMessage.setBorder(null);
        final JLabel webLink = new JLabel(htmlMessage);

        final JPanel jpanel = new JPanel();
        jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.Y_AXIS));
        jpanel.add(userMessage);
        jpanel.add(webLink);


        // Hovering shows a hand cursor. The right button (BUTTON3) opens a copy menu, any other
        // button opens the support page in the default browser, and a URI or IO failure is
        // reported in a dialog over rootFrame.
        webLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent me) {
                webLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseClicked(final MouseEvent me) {

                if (me.getButton() == MouseEvent.BUTTON3) {
                    createContextMenu(me);
                } else {
                    try {
                        Desktop.getDesktop().browse(new URI(SUPPORT_URL));
                    } catch (final URISyntaxException ue) {
                        JOptionPane.showMessageDialog(rootFrame, "Invalid URL: " + ue.getMessage());
                    } catch (final IOException ex) {
                        JOptionPane.showMessageDialog(rootFrame, "IO Error: " + ex.getMessage());
                    }
                }
            }
        });

        JOptionPane.showMessageDialog(rootFrame, jpanel, "BuildVu (Version " + HTMLversion + ')', JOptionPane.INFORMATION_MESSAGE);
        rootFrame.dispose();
    }

    /**
     * The popup appears at the click position inside the clicked component, and its single item
     * puts the support address on the system clipboard with no clipboard owner.
     */
    private static void createContextMenu(final MouseEvent e) {

        final JPopupMenu contextMenu = new JPopupMenu();

        final JMenuItem copyAction = new JMenuItem("Copy URL");
        copyAction
                .addActionListener((final ActionEvent event) ->
                        Toolkit.getDefaultToolkit()
                               .getSystemClipboard()
                               .setContents(new StringSelection(SUPPORT_URL), null)
                                  );

        contextMenu.add(copyAction);
        contextMenu.show(e.getComponent(), e.getX(), e.getY());
    }
}
