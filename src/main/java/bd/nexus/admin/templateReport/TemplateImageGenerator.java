/*
 * Puts one of four plot images from TemplateImages into a Word run, chosen by the template tag.
 * The image is first encoded as PNG in memory, the run's first text is cleared, and the picture is
 * added. Its pixel size is used as points, shrunk proportionally when wider than 6.5 inches. A
 * missing genomic scars or whole genome image throws CompletionException with an explanation. I/O
 * and format errors are rethrown as CompletionException too.
 */
package bd.nexus.admin.templateReport;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import legacy.bd.util.CompletionException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFRun;

class TemplateImageGenerator {

    /**
     * Compared against widths in points at 72 per inch, so the limit is 468.
     */
    private static final double MAX_WIDTH_IN_INCHES = 6.5;

    private final TemplateImages templateImages;

    TemplateImageGenerator(TemplateImages templateImages) {
        this.templateImages = templateImages;
    }

    void insertImage(String tag, XWPFRun r) {
        // These literals match the TemplateImageTags constants, so a change to a tag name has to
        // be made in both classes.
        if (tag.equals("Circos")) {
            insertCircos(r);
        } else if (tag.equals("Genomic Scars")) {
            insertGenomicScars(r);
        } else if (tag.equals("Ideogram")) {
            insertIdeogram(r);
        } else if (tag.equals("Whole Genome")) {
            insertWholeGenome(r);
        } else {
            throw new CompletionException("Error: " + tag + " is not a valid image tag.");
        }
    }

    private void insertCircos(XWPFRun r) {
        BufferedImage circosImage = templateImages.getCircosImage();
        addImageToRun(circosImage, r, "Circos");
    }

    private void insertGenomicScars(XWPFRun r) {
        BufferedImage genomicScarsImage = templateImages.getGenomicScarsImage();
        if (genomicScarsImage == null) {
            throw new CompletionException("Error: The report template selected includes a Genomic Scar Plot. However, the Genomic Scar calculation "
                    + "has not been performed for this sample.");
        } else {
            addImageToRun(genomicScarsImage, r, "Genomic Scars");
        }
    }

    private void insertIdeogram(XWPFRun r) {
        BufferedImage ideogramImage = templateImages.getIdeogramImage();
        addImageToRun(ideogramImage, r, "Ideogram");
    }

    private void insertWholeGenome(XWPFRun r) {
        BufferedImage wholeGenomeImage = templateImages.getWholeGenomeImage();
        if (wholeGenomeImage == null) {
            throw new CompletionException("Error: Whole Genome tag is present in template, but probe data is missing in Whole Genome Plot.");
        } else {
            addImageToRun(wholeGenomeImage, r, "Whole Genome");
        }
    }

    private void addImageToRun(BufferedImage bufferedImage, XWPFRun r, String imgString) {
        try {
            byte[] imageBytes;
            // The image is encoded into a byte array first, because addPicture reads the picture
            // from a stream.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                ImageIO.write(bufferedImage, "png", os);
                imageBytes = os.toByteArray();
            }
            try (InputStream in = new ByteArrayInputStream(imageBytes)) {
                // The size comes from the BufferedImage in pixels and is passed to Units.toEMU as
                // points, one point per pixel before scaling.
                Dimension dim = getImageDimension(bufferedImage);
                double width = dim.getWidth();
                double height = dim.getHeight();
                double scaling = getImageScaling(width);
                r.setText("", 0); //remove running empty string
                // Width and height share one scaling factor, so the aspect ratio is kept.
                r.addPicture(in, Document.PICTURE_TYPE_PNG, imgString, Units.toEMU(width * scaling), Units.toEMU(height * scaling));
            }
        } catch (IOException | InvalidFormatException ex) {
            // Both checked exceptions become an unchecked CompletionException with a fixed
            // message.
            throw new CompletionException("Error inserting image to the report.");
        }
    }

    private Dimension getImageDimension(BufferedImage img) {
        return new Dimension(img.getWidth(), img.getHeight());
    }

    /**
     * Example: a 936 × 600 image gives 468 / 936 = 0.5 and is placed at 468 × 300 points. Widths
     * up to 468 keep a factor of 1, so small images are never enlarged.
     */
    private double getImageScaling(double width) {
        double scaling = 1;
        if (width > (72 * MAX_WIDTH_IN_INCHES)) {
            scaling = (72 * MAX_WIDTH_IN_INCHES) / width;
        }
        return scaling;
    }

}
