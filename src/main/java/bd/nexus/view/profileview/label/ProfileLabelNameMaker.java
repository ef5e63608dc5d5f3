/*
 * Builds the Swing label that names one track in the aggregate view, choosing its look by the kind
 * of profile identifier visited. Every visit returns a new bold, left-aligned JLabel of nameStr.
 * Knowledge-base profiles also get an underlined blue label. Clicking that label builds a
 * view-only info dialog on the JavaFX thread and hands it to the shared KbProfileDialogManager.
 * The constructor's font, organism, link handler and dialog manager are reused by every label this
 * instance makes.
 */
package bd.nexus.view.profileview.label;

import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;
import bd.nexus.view.cn.drilldown.SampleEventLink;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.ProfileKbEventPane;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Builds the name component of each track in the aggregate view.
 *
 * @see ProfileIdentifier
 */
public class ProfileLabelNameMaker implements ProfileIdentifierVisitor<JComponent>
{
    private final String nameStr;
    private final Font compFont;
    private final OrganismInfo organism;
    private final SampleEventLink.Handler sampleLinkHandler;
    private final KbProfileDialogManager dialogManager;

    /**
     * Starts from the same plain label the other visits return, then makes it look like a link.
     * Only knowledge-base tracks get the underline, blue text and click listener.
     */
    @Override
    public JComponent visitKbProfile(KbProfileIdentifier profId)
    {
        JComponent trackNameComponent = createTrackNameComponent();

        Map<TextAttribute, Integer> fontAttributes = new HashMap<>();
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        // Deriving from the label's current font keeps the bold 14pt style set in
        // createTrackNameComponent and only adds the underline.
        trackNameComponent.setFont(trackNameComponent.getFont().deriveFont(fontAttributes));

        //Allows users to click on track names and open up KB profile info dialogs for them.
        trackNameComponent.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                launchKbInfoDialog(profId.getDto());
            }
        });
        trackNameComponent.setForeground(Color.BLUE);

        return trackNameComponent;
    }

    @Override
    public JComponent visitQueryAggregate(QueryAggregateIdentifier profId)
    {
        return createTrackNameComponent();
    }

    @Override
    public JComponent visitFileAggregate(FileProfileIdentifier profId)
    {
        return createTrackNameComponent();
    }

    @Override
    public JComponent visitDefault(ProfileIdentifier profId)
    {
        return createTrackNameComponent();
    }

    private void launchKbInfoDialog(OncologyProfileEntry dto)
    {
        // The click arrives on the Swing event thread, but the pane and dialog are JavaFX objects.
        // So they are built inside Platform.runLater on the FX thread. Each click builds a fresh
        // pane and dialog from the entry's DTO.
        Platform.runLater(() ->
        {
            AbstractKbPane pane = new ProfileKbEventPane(dto, false, organism, sampleLinkHandler);
            JFXViewOnlyDialog<ButtonType> infoDialog = new JFXViewOnlyDialog<>(pane.getWindowTitle(), pane.build(), pane.getAuditForm());

            // The dialog is passed with the entry's KB id, so the manager can tell which profile
            // it belongs to.
            dialogManager.requestShowDialog(dto.getKbId(), infoDialog);
        });
    }

    private JComponent createTrackNameComponent()
    {
        // The style is derived from the supplied component font, so only the weight and size
        // (bold, 14pt) change.
        Font h1 = compFont.deriveFont(Font.BOLD, 14f);

        JLabel result = new JLabel(nameStr);

        // A tooltip is set only for a non-empty name, so blank tracks show no empty tooltip.
        if( !nameStr.isEmpty() )
            result.setToolTipText(nameStr);

        result.setFont(h1);
        result.setHorizontalAlignment(SwingConstants.LEFT);

        return result;
    }

    public ProfileLabelNameMaker(String nameStr,
                                 Font compFont,
                                 OrganismInfo organism,
                                 SampleEventLink.Handler sampleLinkHandler,
                                 KbProfileDialogManager dialogManager)
    {
        this.nameStr = nameStr;
        this.compFont = compFont;
        this.organism = organism;
        this.sampleLinkHandler = sampleLinkHandler;
        this.dialogManager = dialogManager;
    }
}
