/*
 * Adds the KB entry's id and audit to the profile properties. The base class wraps the contained
 * profile, and two bean adapters read these fields from the entry itself.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.KbId;
import bd.kb.domain.Audit;
import bd.kb.dto.OncologyProfileEntry;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.adapter.JavaBeanObjectProperty;

/**
 * Properties of a profile as the KB holds it: those of its profile, and its id and audit.
 */
public class ProfileEntryKbModelProperties extends ProfileKbModelProperties {
    private final JavaBeanObjectProperty<KbId> regionIdProperty;
    private final JavaBeanObjectProperty<Audit> auditProperty;

    public ProfileEntryKbModelProperties(OncologyProfileEntry entry) throws NoSuchMethodException {
        super(entry.getProfile());
        // The adapters are bound by bean property name, so these strings must match accessors on
        // OncologyProfileEntry. The constructor declares NoSuchMethodException.
        regionIdProperty = objectProperty(entry, "kbId");
        auditProperty = objectProperty(entry, "audit");
    }

    public ObjectProperty<KbId> getRegionIdProperty() {
        return regionIdProperty;
    }

    public ObjectProperty<Audit> getAuditProperty() {
        return auditProperty;
    }
}
