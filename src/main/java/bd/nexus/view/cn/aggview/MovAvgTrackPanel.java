/*
 * Lays out a fixed-width column of sample names beside the moving-average plot, with both sides
 * fed by one MovAvgSamplesManager. Until setSamples runs, the name column shows a placeholder
 * label. setSamples loads the samples into the manager, builds a name list over the manager's
 * probe-sample list model and gives that list the manager's selection model. Hovering over a name
 * therefore selects that sample in the same selection object that the manager hands out to other
 * code. fitYRangeToProbes notifies the manager that probe data changed, then has the plot refit
 * its vertical range and repaints.
 */
package bd.nexus.view.cn.aggview;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SettableView;

import net.miginfocom.swing.MigLayout;

class MovAvgTrackPanel extends JPanel {
    ///////////////////////////////////////////////////////////////////////////////////////
    // data


    private final JScrollPane labelScrollPane = new JScrollPane();

    /**
     * Created here and passed to plotPanel, so the name list and the plot share one sample list
     * and one selection model.
     */
    private final MovAvgSamplesManager samplesManager = new MovAvgSamplesManager();
    private final MovAvgPlotPanel plotPanel;


    ///////////////////////////////////////////////////////////////////////////////////////
    // create/initialize


    MovAvgTrackPanel( AggViewRenderOptions renderOptions )
    {
        // The plot panel has to exist before initComponents runs, because initComponents adds it
        // to the layout.
        plotPanel = new MovAvgPlotPanel( renderOptions, samplesManager );
        initComponents();
    }


    private void initComponents()
    {
        String layoutConstraints = "insets 0,gap 0,fill"; // rows+cols insets,row+col gaps,fill panel
        // The first column is fixed at 100 pixels for the names; the second column grows to take
        // the remaining width.
        String colConstraints = "[100!,fill][grow,fill]"; // col minimum/preferred size,fill
        String rowConstraints = "[grow,fill]"; // row minimum/preferred size,fill
        setLayout( new MigLayout( layoutConstraints, colConstraints, rowConstraints ) );

        // Shown only until setSamples replaces the viewport view with the real name list.
        labelScrollPane.setViewportView( new JLabel( "Loading Samples" ) );
        add( labelScrollPane );

        add( plotPanel );
    }


    SettableView getPlotView()
    {
        return plotPanel.getView();
    }


    JScrollBar getVertScrollBar()
    {
        return plotPanel.getVertScrollBar();
    }


    /**
     * A label cell renderer for plot names showing only plot name but using
     * plot color and font for style.
     */
    private static class SampleNameRenderer extends JLabel implements ListCellRenderer< MovAvgProbeSample > {

        private final Font plainFont = UIResources.getPrefTrackAndCircosFont();
        /**
         * The bold variant marks selected names, which are the ones under the mouse.
         */
        private final Font boldFont = plainFont.deriveFont( Font.BOLD );


        SampleNameRenderer() {}


        @Override
        public Component getListCellRendererComponent( JList< ? extends MovAvgProbeSample > list, MovAvgProbeSample value, int index, boolean isSelected, boolean cellHasFocus )
        {
            setText( value.getSampleDisplayName() );
            setFont( isSelected ? boldFont : plainFont );
            setForeground( value.getSampleColor() );

            return this;
        }
    }


    void setSamples( OrganismInfo organism, List< AggViewSample > avSamples, ContinuousIntervalModel genomeZoomInterval )
    {
        // The manager has to hold the samples before its probe-sample list model is wrapped by the
        // JList below.
        samplesManager.setAllAvSamples( avSamples );

        JList< MovAvgProbeSample > sampleNameList = new JList<>( samplesManager.getProbeSamples() );
        sampleNameList.setCellRenderer( new SampleNameRenderer() );

        // Enable highlighting on hover
        SampleNameListMouseListener mouseListener = new SampleNameListMouseListener( sampleNameList );
        sampleNameList.addMouseListener( mouseListener );
        sampleNameList.addMouseMotionListener( mouseListener );
        // Installing the manager's selection model means hover selections made by the listener
        // land in the shared selection and not in a private one owned by the list.
        sampleNameList.setSelectionModel( samplesManager.getProbeSampleSelection() );

        // Use the following "wrapper" to fill the scroll pane and vertically center the sample names
        JPanel sampleNamePanel = new JPanel( new MigLayout( "", "[grow,fill]", "push[]push" ) );
        sampleNamePanel.setOpaque( true );
        sampleNamePanel.setBackground( Color.WHITE );
        sampleNamePanel.add( sampleNameList );

        labelScrollPane.setViewportView( sampleNamePanel );

        plotPanel.setSamples( organism, genomeZoomInterval );
    }


    /**
     * Selects the probe sample whose name is hovered by the mouse.
     */
    private static class SampleNameListMouseListener extends MouseAdapter implements MouseMotionListener {
        private final JList< MovAvgProbeSample > probeSamples;

        @Override
        public void mouseEntered( MouseEvent mouseEvent )
        {
            selectSampleNameUnderMouse( mouseEvent );
        }

        @Override
        public void mouseExited( MouseEvent mouseEvent )
        {
            // Clearing here leaves no sample selected once the pointer leaves the list.
            probeSamples.getSelectionModel().clearSelection();
        }

        @Override
        public void mouseMoved( MouseEvent mouseEvent )
        {
            selectSampleNameUnderMouse( mouseEvent );
        }

        private void selectSampleNameUnderMouse( MouseEvent mouseEvent )
        {
            // JList reports the closest cell, so a point below the last name still selects the
            // last sample; -1 comes back when the list is empty.
            int probeSampleIndex = probeSamples.locationToIndex( mouseEvent.getPoint() );
            if ( probeSampleIndex == -1 ) {
                probeSamples.getSelectionModel().clearSelection();

            } else {
                // A one-element interval replaces any earlier selection, so at most one sample is
                // selected at a time.
                probeSamples.getSelectionModel().setSelectionInterval( probeSampleIndex, probeSampleIndex );
            }
        }


        /**
         * @param probeSamples The list widget of sample names.
         */
        public SampleNameListMouseListener( JList< MovAvgProbeSample > probeSamples ) {
            this.probeSamples = probeSamples;
        }

    }


    void fitYRangeToProbes()
    {
        // The manager is notified before the plot refits its vertical range.
        samplesManager.sampleProbesUpdated();
        plotPanel.fitYRangeToProbes();
        repaint();
    }
}
