package bd.nexus.view.sv.callmodel;

import bd.nexus.io.sv.SvFusion;
import bd.nexus.view.cn.drilldown.ClassificationRef;
import bd.nexus.view.cn.drilldown.Notes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Model for an {@link SvFusion} to keep track of its matched breakends.
 */
public class FusionDetails
{
    private final SvFusion fusion;
    
    /** {@code null} if we don't have an event matched to this fusion breakend. */
    private final @Nullable SvBreakEndDetails breakEnd1;
    /** {@code null} if we don't have an event matched to this fusion breakend. */
    private final @Nullable SvBreakEndDetails breakEnd2;
    
    /** Collection of not-null breakends (it has at most 2 elements). */
    private final List<SvBreakEndDetails> breakEndList;
    
    private Notes notes;
    private Notes audit;
    private ClassificationRef classificationRef;
    
    /**
     * Breakend details are built only for breakends the fusion actually has; a missing one stays
     * null.
     */
    public FusionDetails(SvFusion fusion, OrganismInfo organism)
    {
        this.fusion = fusion;
        this.breakEnd1 = ((fusion.getBreakEnd1() != null) ?
                            new SvBreakEndDetails(fusion.getBreakEnd1(), organism) : null);
        this.breakEnd2 = ((fusion.getBreakEnd2() != null) ?
                            new SvBreakEndDetails(fusion.getBreakEnd2(), organism) : null);
        
        // The list is fixed here and never changes afterwards.
        this.breakEndList = makeBreakEndList(breakEnd1, breakEnd2);
    }

    /**
     * @return the first breakend matched to this fusion.
     */
    public Optional<SvBreakEndDetails> getBreakEnd1()
    {
        return Optional.ofNullable(breakEnd1);
    }

    /**
     * @return the second breakend matched to this fusion.
     */
    public Optional<SvBreakEndDetails> getBreakEnd2()
    {
        return Optional.ofNullable(breakEnd2);
    }
    
    /**
     * @return the other breakend of the fusion paired with the given one.
     */
    public Optional<SvBreakEndDetails> getPairedBreakEnd(SvBreakEndDetails query)
    {
        // This is an identity comparison, so the query must be the same instance this object
        // holds. A breakend from another FusionDetails gives empty.
        if(breakEnd1 == query)
        {
            return Optional.ofNullable(breakEnd2);
        }
        else if(breakEnd2 == query)
        {
            return Optional.ofNullable(breakEnd1);
        }
        return Optional.empty();
    }
    
    /**
     * @return the collection of both (non-{@code null}) breakends of the fusion.
     */
    public List<SvBreakEndDetails> getBreakEnds()
    {
        return breakEndList;
    }

    public SvFusion getFusion()
    {
        return fusion;
    }
    
    /**
     * Keeps breakEnd1 before breakEnd2 when both exist. Every branch returns an unmodifiable list
     * of size 0 to 2.
     */
    private static List<SvBreakEndDetails> makeBreakEndList(
            @Nullable SvBreakEndDetails breakEnd1, @Nullable SvBreakEndDetails breakEnd2)
    {
        List<SvBreakEndDetails> result;
        if((breakEnd1 != null) && (breakEnd2 != null))
        {
            // unmodifiable Arrays.asList list.
            result = Collections.unmodifiableList(Arrays.asList(breakEnd1, breakEnd2));
        }
        else if(breakEnd1 != null)
        {
            result = Collections.singletonList(breakEnd1);
        }
        else if(breakEnd2 != null)
        {
            result = Collections.singletonList(breakEnd2);
        }
        else
        {
            result = Collections.emptyList();
        }
        return result;
    }
}
