package bd.nexus;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The uploads of this session that are still storing samples, so the samples they create are not
 * deleted or changed meanwhile.
 */
public class UploadManager {

    public final List<UploadInfo> uploadsInProgress = new CopyOnWriteArrayList<>();

    public UploadInfo started(Collection<String> sampleNames) {
        UploadInfo info = new UploadInfo(sampleNames);
        uploadsInProgress.add(info);
        return info;
    }

    public void finished(UploadInfo info) {
        uploadsInProgress.remove(info);
    }

    public static final class UploadInfo {

        private final Set<String> sampleNames;

        private UploadInfo(Collection<String> sampleNames) {
            this.sampleNames = Collections.unmodifiableSet(new LinkedHashSet<>(sampleNames));
        }

        public Set<String> getSampleNames() {
            return sampleNames;
        }
    }
}
