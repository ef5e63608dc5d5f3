/*
 * Keeps two Swing tabbed panes tied to enum-keyed tab registries. The top pane is filled once in
 * the constructor from a map built for the supplied views, while bottom tabs are added later
 * through addAndRegisterBotTab. Bottom-tab lookups go from the enum to the stored title and then
 * to the pane's current index via indexOfTab, so a tab removed from the pane but still registered
 * reports -1 and is skipped. The tracks view and the optional Circos panel get a back-reference to
 * this object while it is being constructed.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.circos.CircosTopPanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;
import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypeTopPanel;
import bd.nexus.view.cn.drilldown.variantdetails.VariantDetailsPanel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.track.Trax;

import java.awt.Component;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

import lombok.Value;
import org.jetbrains.annotations.Nullable;

public class SampleReviewTabs {
    private final JTabbedPane topTabbedPane;
    /**
     * Holds only the top tabs actually created, so CIRCOS and HRD_KARYOTYPE keys are absent when
     * their panels were null.
     */
    private final EnumMap<PrefTree.TabSelection, TabContent> topTabContentMap;

    private final JTabbedPane botTabbedPane;
    /**
     * Entries are never removed, even when removeWholeGenomeTab drops the pane tab, so a key here
     * does not mean the tab is shown.
     */
    private final EnumMap<PrefTree.BotTabSelection, TabContent> botTabContentMap;

    /**
     * Set only when an HRD top panel was supplied; getHrdPanel exposes it as an Optional.
     */
    @Nullable
    private HrdKaryotypePanel hrdKaryotypePanel;

    @Value
    private static class TabContent {
        String title;
        Component component;
    }

    /**
     * Walking the enum values and filtering by the map gives the created tabs in enum declaration
     * order, which fixes the order they are added to the top pane.
     */
    private List<TabContent> getTopTabContentList() {
        return Arrays.stream(PrefTree.TabSelection.values())
                .filter(topTabContentMap::containsKey)
                .map(topTabContentMap::get)
                .collect(Collectors.toList());
    }

    boolean containsTab(final PrefTree.TabSelection tabSelection) {
        return topTabContentMap.containsKey(tabSelection);
    }

    Component getTopTabComponent(final PrefTree.TabSelection tabSelection) {
        final TabContent topTabContent = topTabContentMap.get(tabSelection);
        // Returns null for a tab that was not created, for example CIRCOS when no Circos panel was
        // given.
        return topTabContent == null ? null : topTabContent.getComponent();
    }

    Optional<HrdKaryotypePanel> getHrdPanel() { return Optional.ofNullable(hrdKaryotypePanel); }

    // Finds the top tab whose component matches the given one
    Optional<PrefTree.TabSelection> findTopTabSelection(final Component selectedComponent) {
        // Components are compared with equals and the first match in enum order wins; the result
        // is empty when the component belongs to no registered top tab.
        PrefTree.TabSelection tabSelection = null;
        for (Map.Entry<PrefTree.TabSelection, TabContent> entry : topTabContentMap.entrySet()) {
            if (entry.getValue().getComponent().equals(selectedComponent)) {
                tabSelection = entry.getKey();
                break;
            }
        }
        return Optional.ofNullable(tabSelection);
    }

    SampleReviewTabs(final JTabbedPane topTabbedPane,
                     final Trax tracksView,
                     final VariantDetailsPanel variantDetailsPanelView,
                     @Nullable final CircosTopPanel circosTopPanel,
                     @Nullable final HrdKaryotypeTopPanel hrdKaryotypeTopPanel,
                     final JTabbedPane botTabbedPane) {
        this.topTabbedPane = topTabbedPane;
        // The map is built before the bottom-pane fields are assigned, so the tracks and Circos
        // views receive this object while botTabbedPane and botTabContentMap are still null.
        this.topTabContentMap = createTopTabContentMap(tracksView,
                variantDetailsPanelView,
                circosTopPanel,
                hrdKaryotypeTopPanel);

        if (hrdKaryotypeTopPanel != null) {
            this.hrdKaryotypePanel = hrdKaryotypeTopPanel.getHrdKaryotypePanel();
        }

        for (final TabContent topTabContent : this.getTopTabContentList()) {
            this.topTabbedPane.addTab(topTabContent.getTitle(), topTabContent.getComponent());
        }

        this.botTabbedPane = botTabbedPane;
        // Starts empty; bottom tabs exist only after addAndRegisterBotTab calls.
        this.botTabContentMap = new EnumMap<>(PrefTree.BotTabSelection.class);
    }

    private EnumMap<PrefTree.TabSelection, TabContent> createTopTabContentMap(
            final Trax tracksView,
            final VariantDetailsPanel variantDetailsPanelView,
            @Nullable final CircosTopPanel circosTopPanel,
            @Nullable final HrdKaryotypeTopPanel hrdKaryotypeTopPanel) {
        final EnumMap<PrefTree.TabSelection, TabContent> map = new EnumMap<>(PrefTree.TabSelection.class);
        map.put(PrefTree.TabSelection.TRACKS, new TabContent("Tracks", tracksView));
        tracksView.setSampleReviewTabs(this);
        map.put(PrefTree.TabSelection.VARIANT_DETAILS, new TabContent("Variant Details", variantDetailsPanelView));
        if (circosTopPanel != null) {
            map.put(PrefTree.TabSelection.CIRCOS, new TabContent("Circos Plot", circosTopPanel));
            circosTopPanel.setSampleReviewTabs(this);
        }
        if (hrdKaryotypeTopPanel != null) {
            // Unlike the tracks and Circos views, the HRD panel is not given a back-reference
            // here.
            map.put(PrefTree.TabSelection.HRD_KARYOTYPE, new TabContent("Genomic Scars", hrdKaryotypeTopPanel));
        }
        return map;
    }

    public void setTopViewSelectedTab(final PrefTree.TabSelection tabSelection) {
        final TabContent topTabContent = topTabContentMap.get(tabSelection);
        if (topTabContent != null) {
            // The index is looked up in the pane rather than assumed, and -1 for a component not
            // in the pane leaves the selection unchanged.
            final int indexToSelect = topTabbedPane.indexOfComponent(topTabContent.getComponent());
            if (indexToSelect != -1) {
                topTabbedPane.setSelectedIndex(indexToSelect);
            }
        }
    }

    void addAndRegisterBotTab(final String title, final Icon icon,
                              final PrefTree.BotTabSelection internalId,
                              final Component tabContent) {
        // The title is both the label and the tooltip, and it is also the key findIdx and
        // getCurrentTab match on, so with duplicate titles indexOfTab returns the first tab with
        // that title.
        botTabbedPane.addTab(title, icon, tabContent, title);
        registerBotTab(title, internalId, tabContent);
    }

    private void registerBotTab(final String title,
                                final PrefTree.BotTabSelection internalId,
                                final Component tabContent) {
        this.botTabContentMap.put(internalId, new TabContent(title, tabContent));
    }

    void removeWholeGenomeTab() {
        final int tabIndexToRemove = findIdx(PrefTree.BotTabSelection.WHOLE_GENOME);
        if (tabIndexToRemove >= 0) {
            // The selection is read before removal because removing a tab shifts indices; if the
            // removed tab was selected, EVENTS_TABLE is selected instead when it is present.
            final int selectedTabIndex = botTabbedPane.getSelectedIndex();
            this.botTabbedPane.removeTabAt(tabIndexToRemove);
            if (selectedTabIndex == tabIndexToRemove) {
                setBotViewSelectedTab(PrefTree.BotTabSelection.EVENTS_TABLE);
            }
        }
    }

    void updateTabMetadata(final PrefTree.BotTabSelection tab, final Icon icon, final String tooltip) {
        // A tab that is unregistered or no longer in the pane is silently ignored.
        final int idx = findIdx(tab);
        if (idx >= 0) {
            this.botTabbedPane.setIconAt(idx, icon);
            this.botTabbedPane.setToolTipTextAt(idx, tooltip);
        }
    }

    Optional<PrefTree.BotTabSelection> getCurrentTab() {
        int idx = 0;
        // An index of -1 means nothing is selected; otherwise the selected title is mapped back to
        // its enum by scanning registered titles in enum order.
        if ((idx = botTabbedPane.getSelectedIndex()) >= 0) {
            final String tabTitle = botTabbedPane.getTitleAt(idx);

            for (Map.Entry<PrefTree.BotTabSelection, TabContent> entry : botTabContentMap.entrySet()) {
                if (entry.getValue().title.equals(tabTitle)) {
                    return Optional.of(entry.getKey());
                }
            }
        }
        return Optional.empty();
    }

    void setBotViewSelectedTabOrDefault(PrefTree.BotTabSelection tabSelection) {
        // Null falls back to WHOLE_GENOME; if that tab is not in the pane, for example after
        // removeWholeGenomeTab, EVENTS_TABLE is tried, and if neither is found the selection stays
        // as it was.
        if (tabSelection == null) {
            tabSelection = PrefTree.BotTabSelection.WHOLE_GENOME;
        }

        int tabIdx = findIdx(tabSelection);
        if (tabIdx < 0) {
            tabSelection = PrefTree.BotTabSelection.EVENTS_TABLE;
            tabIdx = findIdx(tabSelection);
        }

        if (tabIdx >= 0) {
            this.botTabbedPane.setSelectedIndex(tabIdx);
        }
    }

    public void setBotViewSelectedTab(final PrefTree.BotTabSelection tabSelection) {
        final int idx = findIdx(tabSelection);
        if (idx >= 0) {
            this.botTabbedPane.setSelectedIndex(idx);
        }
    }

    private int findIdx(final PrefTree.BotTabSelection tabSelection) {
        // Returns -1 both for an unregistered enum value and for a registered title that
        // indexOfTab no longer finds in the pane.
        if (this.botTabContentMap.containsKey(tabSelection)) {
            final String title = this.botTabContentMap.get(tabSelection).title;
            return this.botTabbedPane.indexOfTab(title);
        }
        return -1;
    }
}
