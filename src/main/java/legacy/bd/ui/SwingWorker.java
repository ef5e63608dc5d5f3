package legacy.bd.ui;

/**
 * The program's background worker: doInBackground runs on a worker thread, and process and done
 * on the event thread, as javax.swing.SwingWorker does them.
 */
public abstract class SwingWorker<T, V> extends javax.swing.SwingWorker<T, V> {
}
