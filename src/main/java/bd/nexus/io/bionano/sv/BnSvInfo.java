/*
 * Holds the vendor-specific facts of one SV event and hands itself to an SvInfoVisitor, so callers
 * such as the region and length visitors can branch on the vendor's own type.
 */
package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.sv.SvInfoVisitor;

import org.jetbrains.annotations.Nullable;

/**
 * What optical genome mapping reports about an SV event: its id in the SV map, its type, the
 * number of molecules supporting it and how often it occurs in the control database.
 */
public class BnSvInfo {

    private final String smapId;
    private final BngType bngType;
    /**
     * Null when the source gave no molecule count.
     */
    private final @Nullable Integer molCount;
    private final @Nullable Double pcntBng;

    public BnSvInfo(String smapId, BngType bngType, @Nullable Integer molCount, @Nullable Double pcntBng) {
        this.smapId = smapId;
        this.bngType = bngType;
        this.molCount = molCount;
        this.pcntBng = pcntBng;
    }

    /**
     * Double dispatch: the visitor's visit method receives this object, and its result is returned
     * unchanged.
     */
    public <T> T accept(SvInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public String getSmapId() {
        return smapId;
    }

    public BngType getBngType() {
        return bngType;
    }

    public @Nullable Integer getMolCount() {
        return molCount;
    }

    /** The percentage (0 to 100) of control samples that have the event; null when unknown. */
    public @Nullable Double getPcntBng() {
        return pcntBng;
    }
}
