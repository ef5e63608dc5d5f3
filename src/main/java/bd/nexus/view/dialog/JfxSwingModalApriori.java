/*
 * Wraps a pane that was built beforehand; createContent hands back the same instance on every
 * call.
 */
package bd.nexus.view.dialog;

import java.awt.Window;

import javafx.scene.Parent;

/**
 * A JfxSwingModal whose content exists before the dialog is shown.
 */
public class JfxSwingModalApriori extends JfxSwingModal {

    private final Parent content;

    public JfxSwingModalApriori(Window owner, String title, Parent content) {
        super(owner, title);
        this.content = content;
    }

    @Override
    protected Parent createContent() {
        // The pane was built on whatever thread called the constructor; it is only put into a
        // Scene on the JavaFX thread.
        return content;
    }
}
