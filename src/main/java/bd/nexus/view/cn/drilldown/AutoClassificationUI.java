/*
 * Asks the user to confirm auto-classification, then shows an indeterminate progress dialog while
 * a background worker runs a named script. startDtScriptHandler builds a handler that starts the
 * worker and a 60 ms Swing timer that polls the dialog's cancel state; a cancel stops the worker
 * and closes the dialog. releaseDtScriptHandler ends and drops the current handler. It calls end
 * without a null check, so it must follow a start.
 */
package bd.nexus.view.cn.drilldown;

import bd.common.util.StringUtil;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import legacy.bd.nexus.ui.ProgressMonitor;

public class AutoClassificationUI {
    private final Component dialogParent;
    private DtScriptHandler currentDtScriptHandler;

    AutoClassificationUI(Component dialogParent) {
        this.dialogParent = dialogParent;
    }

    /**
     * Ties one worker to its progress dialog and its cancel-polling timer, from start until end.
     */
    private class DtScriptHandler {
        DtScriptHandler(String dtScriptName, BdProgresslessWorker<?> dtScriptWorker) {
            this.dtScriptName = dtScriptName;
            this.dtScriptWorker = dtScriptWorker;
        }

        void cancel() {
            dtScriptWorker.cancel(true);
            end();
        }

        void start() {
            dtScriptProgress = new ProgressMonitor(dialogParent, "Running auto-classification: ", dtScriptName, 1, 1);
            dtScriptWorker.start();

            cancelMonitor.setRepeats(true);
            cancelMonitor.start();

            dtScriptProgress.setIndeterminate(true);
        }

        /**
         * The ended flag makes this run only once, so a cancel from the timer followed by
         * releaseDtScriptHandler does not close the dialog or stop the timer a second time.
         */
        void end() {
            if (!ended) {
                ended = true;
                if (dtScriptProgress != null) { dtScriptProgress.close(); }
                cancelMonitor.stop();
            }
        }

        private final String dtScriptName;
        private final BdProgresslessWorker<?> dtScriptWorker;
        private ProgressMonitor dtScriptProgress;
        private boolean ended = false;

        /**
         * The dialog is created in start before this timer starts, so dtScriptProgress is set
         * whenever it fires.
         */
        private final Timer cancelMonitor = new Timer(60, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (dtScriptProgress.isCanceled()) { cancel(); }
            }
        });
    }

    /**
     * With one event the prompt says "this event"; with any other count, including zero, it says
     * "affected events". More than one script name pluralises the wording. The method returns true
     * only for Yes, so No or closing the dialog both give false.
     */
    public boolean shouldRunAutoClassification(Set<String> dtScriptNames, int eventCount) {
        String these = eventCount == 1 ? "this event" : "affected events";

        StringBuilder msgBuilder = new StringBuilder("Should run auto-classification");
        if (dtScriptNames.size() > 1) {
            msgBuilder.append("s");
        }
        msgBuilder.append(" ").append(StringUtil.separate(dtScriptNames, ",")).append("\n")
                .append(" on ").append(these).append("?");

        int result = JOptionPane.showConfirmDialog(dialogParent, msgBuilder.toString(), "Confirm", JOptionPane.YES_NO_OPTION);
        return result == JOptionPane.YES_OPTION;
    }

    public void startDtScriptHandler(String dtScriptName, BdProgresslessWorker<?> dtScriptWorker) {
        currentDtScriptHandler = new DtScriptHandler(dtScriptName, dtScriptWorker);
        currentDtScriptHandler.start();
    }

    public void releaseDtScriptHandler() {
        currentDtScriptHandler.end();
        currentDtScriptHandler = null;
    }
}
