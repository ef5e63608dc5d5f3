/*
 * Supplies the settings component placed inside a filter's row, built on demand.
 */
package bd.nexus.view.preferences.filterui;

import java.awt.Container;

/**
 * Makes the settings content shown inside a filter's row.
 */
public interface ContentCreator {

    Container makeContent();
}
