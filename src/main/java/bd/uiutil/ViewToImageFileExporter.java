/*
 * Lets the user pick an image file, then renders and writes a view into it. The save dialog comes
 * first. The renderer is called only with a chosen file, and the format follows that file's
 * extension, with alpha removed for JPEG. Reserved characters in the suggested name become
 * underscores before the dialog shows it.
 */
package bd.uiutil;

import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves a rendered view as a PNG or JPEG file chosen by the user.
 */
public class ViewToImageFileExporter {

    /**
     * These two filters decide both what the dialog offers and, through their extensions, which
     * format is written.
     */
    private static final FileNameExtensionFilter PNG_FILTER = new FileNameExtensionFilter("PNG image (*.png)", "png");
    private static final FileNameExtensionFilter JPEG_FILTER = new FileNameExtensionFilter("JPEG image (*.jpg)", "jpg", "jpeg");

    private final String dialogTitle;
    private final String defaultFileName;

    public ViewToImageFileExporter(String dialogTitle, String defaultFileName) {
        this.dialogTitle = dialogTitle;
        this.defaultFileName = defaultFileName;
    }

    /**
     * Asks for the file first (the chooser adds the extension of the chosen type, PNG by default,
     * to a name without one, and replaces an existing file only after confirmation), then has the renderer draw the image for that
     * file and writes it. Nothing is rendered when the user cancels.
     */
    public void exportImageWithDialog(Window parent, Function<File, BufferedImage> renderer) throws IOException {
        // The suggested name is cleaned first, so the dialog never proposes a name the file system
        // would refuse.
        BdAdvancedFileChooser chooser = BdAdvancedFileChooser.buildDefaultBDSaveDialog(dialogTitle, fileNameOf(defaultFileName), false);
        chooser.setMultiSelectionEnabled(false);
        // With no "all files" filter, the chosen file always matches PNG or JPEG.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(PNG_FILTER);
        chooser.addChoosableFileFilter(JPEG_FILTER);
        // PNG is preselected, so a name typed without an extension is saved as PNG.
        chooser.setFileFilter(PNG_FILTER);
        // Null when the user cancels.
        File file = chooser.selectOutputFile(parent);
        if (file == null) {
            return;
        }
        // The renderer gets the file, not just its format, and must return an image; a null image
        // fails in ImageIO.write.
        BufferedImage image = renderer.apply(file);
        // The extension decides the format, in any letter case: plot.jpeg and PLOT.JPG give jpg,
        // while plot.png or any other name gives png.
        String format = JPEG_FILTER.accept(file) ? "jpg" : "png";
        if (format.equals("jpg")) {
            image = withoutAlpha(image);
        }
        // ImageIO.write returns false instead of throwing when no writer takes this image and
        // format.
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("No image writer for " + format + " files");
        }
    }

    /**
     * Characters that file systems refuse become '_': "S1 chr1/2" gives "S1 chr1_2". The chooser
     * adds the extension.
     */
    private static String fileNameOf(String name) {
        StringBuilder result = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            // Each character is checked alone by the same rule as the name fields, so control
            // characters become '_' as well.
            result.append(RestrictedTextField.containsRestrictedCharacters(String.valueOf(c)) ? '_' : c);
        }
        return result.toString();
    }

    /**
     * JPEG has no transparency: transparent parts are laid on white.
     */
    private static BufferedImage withoutAlpha(BufferedImage image) {
        BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = opaque.createGraphics();
        g.setColor(Color.WHITE);
        // White is filled first, then the image is drawn over it, so partly transparent pixels are
        // blended onto white.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return opaque;
    }
}
