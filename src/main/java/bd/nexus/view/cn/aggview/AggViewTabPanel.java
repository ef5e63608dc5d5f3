/*
 * Shows one tab's content: first a loading panel with a progress bar, then either the view of the
 * loaded samples or a read-only message. incrementProgress moves the bar on by a batch count and
 * rewrites its text as value / maximum. setSamples and setMessage both replace the whole centre
 * through showContent. These are Swing components, so by Swing's rule the calls belong on the
 * event thread.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.NewHomePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import legacy.bd.cgh.model.OrganismInfo;

import net.miginfocom.swing.MigLayout;

/**
 * The multi-sample view tab. It shows a progress bar while the samples load, then the view, or a
 * message when the samples cannot be shown together.
 */
public class AggViewTabPanel extends JPanel {

    private final NewHomePanel homePanel;
    private final JProgressBar progressBar;

    /** Set when the tab is closed, so a load still running stops and its result is dropped. */
    public volatile boolean isAlreadyClosed = false;

    public AggViewTabPanel(NewHomePanel homePanel, int nSamples) {
        super(new BorderLayout());
        this.homePanel = homePanel;
        progressBar = new JProgressBar(0, nSamples);
        progressBar.setStringPainted(true);
        progressBar.setString("0 / " + nSamples);

        // The push on both sides centres a 300-pixel column holding the label and the bar.
        JPanel loading = new JPanel(new MigLayout("", "push[300!]push", "push[][]push"));
        loading.add(new JLabel("Loading samples"), "wrap");
        loading.add(progressBar, "growx");
        add(loading, BorderLayout.CENTER);
    }

    void incrementProgress(int nLoaded) {
        // The bar's model keeps the value within 0..nSamples, and the text reads the kept value.
        // For example, with 10 samples, 8 loaded and 5 more added, the bar shows "10 / 10".
        progressBar.setValue(progressBar.getValue() + nLoaded);
        progressBar.setString(progressBar.getValue() + " / " + progressBar.getMaximum());
    }

    void setSamples(OrganismInfo organismInfo, List<AggViewSample> avSamples) {
        AggViewMasterPanel masterPanel = new AggViewMasterPanel(homePanel);
        showContent(masterPanel);
        masterPanel.setSamples(organismInfo, avSamples);
    }

    void setMessage(String contentType, String message) {
        JEditorPane pane = new JEditorPane(contentType, message);
        pane.setEditable(false);
        showContent(new JScrollPane(pane));
    }

    private void showContent(Component content) {
        // removeAll drops the earlier content. revalidate and repaint are needed because the
        // hierarchy changed after the panel was shown.
        removeAll();
        add(content, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
