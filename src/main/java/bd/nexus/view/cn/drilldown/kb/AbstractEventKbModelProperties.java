/*
 * Wraps a KB event dto in JavaFX JavaBean adapter properties so the event forms can edit its
 * position, event, region id and audit in place. The common label, classification, note and
 * interpretation come from the superclass and are bound to the data bean it is given. The fields
 * here are bound to the dto itself.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.KbId;
import bd.kb.domain.Audit;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.adapter.JavaBeanIntegerProperty;
import javafx.beans.property.adapter.JavaBeanObjectProperty;
import javafx.beans.property.adapter.JavaBeanStringProperty;

/**
 * Properties of a KB event dto: besides the common ones, its region, event, id and audit.
 *
 * @param <T> the dto type
 */
public abstract class AbstractEventKbModelProperties<T> extends AbstractKbModelProperties<T> {
    private final JavaBeanStringProperty chrProperty;
    private final JavaBeanIntegerProperty startProperty;
    private final JavaBeanIntegerProperty endProperty;
    private final JavaBeanStringProperty eventProperty;
    private final JavaBeanObjectProperty<KbId> regionIdProperty;
    private final JavaBeanObjectProperty<Audit> auditProperty;

    /**
     * Each name needs a public getter and setter of that name on the dto. If one is missing, the
     * adapter builder throws NoSuchMethodException and no properties object is made.
     */
    AbstractEventKbModelProperties(T dto, Object data) throws NoSuchMethodException {
        super(dto, data);
        chrProperty = stringProperty(dto, "chr");
        startProperty = integerProperty(dto, "start");
        endProperty = integerProperty(dto, "end");
        eventProperty = stringProperty(dto, "event");
        // A change made straight on the dto reaches listeners of these adapters only if the dto
        // fires PropertyChangeEvents. Reading a value always goes through the dto's getter.
        regionIdProperty = objectProperty(dto, "regionId");
        auditProperty = objectProperty(dto, "audit");
    }

    public StringProperty getChrProperty() {
        return chrProperty;
    }

    public IntegerProperty getStartProperty() {
        return startProperty;
    }

    public IntegerProperty getEndProperty() {
        return endProperty;
    }

    public StringProperty getEventProperty() {
        return eventProperty;
    }

    /**
     * Holds null for an entry the KB has not stored yet.
     */
    public ObjectProperty<KbId> getRegionIdProperty() {
        return regionIdProperty;
    }

    public ObjectProperty<Audit> getAuditProperty() {
        return auditProperty;
    }
}
