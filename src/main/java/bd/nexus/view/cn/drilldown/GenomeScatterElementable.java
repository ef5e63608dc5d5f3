package bd.nexus.view.cn.drilldown;

import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ViewElement;

/**
 * A view element drawing the probes of the whole genome, as spots or as a density.
 */
public interface GenomeScatterElementable extends ViewElement<Void> {

    /**
     * A colour ref that colours every probe alike (unless its colour is null) and hides them while
     * it is not visible.
     */
    void setSoleColorRef(ColorRef colorRef);
}
