/*
 * Builds, once at construction, a label naming the template and a scrolling list of its tags in
 * alphabetical order; later changes to the model are not shown.
 */
package bd.nexus.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Shows one Word template of a sample type: its name and the tags found in it.
 */
class TemplateReportDetails extends JPanel {

    TemplateReportDetails(TemplateReportModel model) {
        setLayout(new MigLayout("fill", "[grow]", "[][grow]"));
        // A null tag set shows an empty list; the copy lets sorting leave the model's set
        // untouched.
        List<String> tags = new ArrayList<>(model.getTags() == null ? Collections.emptySet() : model.getTags());
        Collections.sort(tags);
        add(new JLabel("Tags in " + model.getName() + ":"), "wrap");
        add(new JScrollPane(new JList<>(tags.toArray(new String[0]))), "grow");
    }
}
