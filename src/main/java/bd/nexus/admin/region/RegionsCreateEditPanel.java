/*
 * Builds the form for creating or editing a region list, and converts BED text into the
 * tab-separated form a region list loads. In edit mode the name is fixed and the BED file is
 * optional. The file path comes only from the chooser, because its field is read-only.
 */
package bd.nexus.admin.region;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/** The name, description and BED file of a region list to create or edit. */
public class RegionsCreateEditPanel extends JPanel {
    private final JTextField nameField = new JTextField(30);
    private final JTextField descriptionField = new JTextField(30);
    private final JTextField bedField = new JTextField(30);

    /**
     * @param name the list's name when editing it (then fixed), null when creating one
     */
    RegionsCreateEditPanel(String name, String description) {
        super(new MigLayout("", "[][grow][]"));
        // A non-null name means edit mode: the name is shown but cannot be changed.
        if (name != null) {
            nameField.setText(name);
            nameField.setEditable(false);
        }
        descriptionField.setText(description);
        bedField.setEditable(false);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> chooseBedFile());

        add(new JLabel("Name:"));
        add(nameField, "growx, span 2, wrap");
        add(new JLabel("Description:"));
        add(descriptionField, "growx, span 2, wrap");
        add(new JLabel(name == null ? "BED file:" : "New BED file (optional):"));
        add(bedField, "growx");
        add(browse);
    }

    private void chooseBedFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("BED files", "bed", "txt"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            bedField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    String getListName() {
        return nameField.getText().trim();
    }

    String getDescription() {
        return descriptionField.getText().trim();
    }

    /** The chosen BED file, or null. */
    File getBedFile() {
        // The field stays empty until a file is chosen and then gives null. Creating a list
        // rejects null; editing takes it to mean the regions are kept.
        return bedField.getText().isEmpty() ? null : new File(bedField.getText());
    }

    /**
     * Writes the BED regions (0-based, end exclusive) to a temporary file as a region list reads
     * them: a header, then chromosome, 1-based start, end and name separated by tabs. Track,
     * browser and comment lines are dropped; a line that is not a region is passed on as it is, for
     * the list to report.
     */
    public static File convertBedFile(BufferedReader bedReader) throws IOException {
        // The caller deletes this file once it has been read.
        File converted = File.createTempFile("regions", ".tsv");
        try (BufferedWriter out = Files.newBufferedWriter(converted.toPath(), StandardCharsets.UTF_8)) {
            out.write("Chromosome\tStart\tEnd\tName");
            out.newLine();
            for (String line = bedReader.readLine(); line != null; line = bedReader.readLine()) {
                if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
                    continue;
                }
                // Lines containing a tab are split on single tabs; other lines are trimmed and
                // split on runs of whitespace.
                String[] fields = line.contains("\t") ? line.split("\t") : line.trim().split("\\s+");
                // Lines with fewer than three fields, or with a start or end that is not all
                // digits, are written unchanged.
                if (fields.length < 3 || !fields[1].matches("\\d+") || !fields[2].matches("\\d+")) {
                    out.write(line);
                } else {
                    // BED starts are 0-based and ends are exclusive, so adding 1 to the start and
                    // keeping the end gives 1-based inclusive coordinates. For example "chr1 99
                    // 200" becomes chr1, 100, 200, named "chr1:100-200" because the line has no
                    // name field.
                    long start = Long.parseLong(fields[1]) + 1;
                    String name = fields.length > 3 ? fields[3] : fields[0] + ":" + start + "-" + fields[2];
                    out.write(fields[0] + "\t" + start + "\t" + fields[2] + "\t" + name);
                }
                out.newLine();
            }
        }
        return converted;
    }
}
