/*
 * Files each painted shape under the MouseSector it was drawn in, and answers hit tests by
 * scanning only the sector that contains the query point. The add methods merge split shapes, ask
 * MouseSectors for a sector and append the matching PaintedEntity subtype. findForPoint asks
 * MouseSectors for the sector at (x, y) and chooses among that sector's entities whose shape meets
 * a small box around the point. Chromosome, CN and sequence-variant sectors are found by lookups
 * only once an add method has created them.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Registers the locations of entities painted on the canvas and enables the
 * lookup of entities searching by (x,y) location.
 * 
 */
class PaintedEntityManager {
    
    /**
     * Side of the square hit box around the query point, in the same units as x and y, so thin
     * shapes can be picked without exact aim.
     */
    private static final double QUERY_SIZE = 4.0;
    
    private static final double QUERY_HALF_SIZE = QUERY_SIZE / 2.0;
    
    private static final List<PaintedEntity> NO_PAINTED_ENTITIES = Collections.emptyList();

    /**
     * Reused by every findForPoint call, which changes only x and y. With QUERY_SIZE 4, a query at
     * (100, 50) tests the box from (98, 48) to (102, 52).
     */
    private final Rectangle2D.Double queryRect = new Rectangle2D.Double(0, 0, QUERY_SIZE, QUERY_SIZE);
    
    /**
     * Keys are the cached MouseSector instances from mouseSectors, so findSectorContaining returns
     * the same key that an add method used to fill the list.
     */
    private final HashMap<MouseSector, List<PaintedEntity>> entitiesBySector = new HashMap<>();
    
    private final MouseSectors mouseSectors;

    PaintedEntityManager(ChromosomeInfo[] visibleChromosomes, PlotDim plotDim) {
        mouseSectors = new MouseSectors(visibleChromosomes, plotDim);
    }

    /**
     * Recomputes the sector geometry for the new chromosomes and dimensions and drops every
     * registered entity, so all entities must be added again afterwards.
     */
    void reset(ChromosomeInfo[] visibleChromosomes, PlotDim plotDim) {
        mouseSectors.reset(visibleChromosomes, plotDim);
        entitiesBySector.clear();
    }
    
    void addChromosome(List<? extends Shape> shapes, 
            Integer visChromIndex, 
            Integer absChromIndex) {
        
        // join the possibly split chromosome painting into a single shape
        Shape shape = addShapesTogether(shapes);

        // Add the combined chromosome paint to its chromosome sector
        MouseSector sector = mouseSectors.getChromSector(visChromIndex);
        // Lists are created lazily, one per sector, in registration order; that order decides
        // distance ties in findForPoint.
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedChromosome(shape, visChromIndex, absChromIndex));
    }
    
    void addCnEvent(List<? extends Shape> shapes, 
            Point2D.Double pixCenterPt, 
            Integer visChromIndex, 
            Integer absChromIndex, 
            Integer callIndex) {
        
        // join the possibly split wedge painting into a single shape
        Shape shape = addShapesTogether(shapes);
        
        // CN wedges are matched when the query radius lies between the chromosome outer radius and
        // the CN stripes outer radius.
        MouseSector sector = mouseSectors.getCnSector(visChromIndex);
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedCnEvent(shape, 
                pixCenterPt, visChromIndex, absChromIndex, callIndex));
    }
    
    void addSnpEvent(List<? extends Shape> shapes, 
            Point2D.Double pixCenterPt, 
            Integer visChromIndex, 
            Integer absChromIndex, 
            Integer snpCallIndex) {
        
        // join the possibly split wedge painting into a single shape
        Shape shape = addShapesTogether(shapes);
        
        // SNP events go under the chromosome sector, so they are found only when the mouse is in
        // the chromosome radial band.
        MouseSector sector = mouseSectors.getChromSector(visChromIndex);
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedSnpEvent(shape, 
                pixCenterPt, visChromIndex, absChromIndex, snpCallIndex));
    }
    
    void addSeqVarEvent(Shape path, 
            Point2D.Double pixCenterPt, 
            Integer visChromIndex, 
            Integer absChromIndex, 
            Integer callIndex) {

        // Sequence-variant paths are matched in the band between the CN stripes and the
        // sequence-variant outer edge; the path is stored unmerged.
        MouseSector sector = mouseSectors.getSeqVarSector(visChromIndex);
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedSeqVarEvent(path, 
                pixCenterPt, visChromIndex, absChromIndex, callIndex));
    }
    
    void addBreakend(Shape shape, 
            Point2D.Double pixCenterPt, 
            Integer visChromIndex, 
            BreakendId breakendId, 
            ChromosomeRegion confidenceRegion) {

        // The breakends are painted on within the chromosome radial band
        MouseSector sector = mouseSectors.getChromSector(visChromIndex);
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedBreakend(shape, 
            pixCenterPt, breakendId, confidenceRegion));
    }

    void addTranslocHalf(Shape shape, 
            Point2D.Double pixCenterPt, 
            UUID svEventId, 
            TranslocHalfSide halfSide, 
            ChromosomeRegion breakEndConfRegion) {

        // All translocation halves share one sector regardless of chromosome, matched for any
        // point inside the chromosome inner radius.
        MouseSector sector = mouseSectors.getTranslocSector();
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedTranslocHalf(
                shape, pixCenterPt, svEventId, halfSide, breakEndConfRegion));
    }

    void addAnnotation(Shape shape, Point2D.Double pixCenterPt, 
            Integer visChromIndex, CircosAnnotation annotation) {
        
        // Annotations and deletion markers share one sector, matched for any point beyond the
        // sequence-variant outer edge.
        MouseSector sector = mouseSectors.getAnnotationSector();
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedAnnotation(
                shape, pixCenterPt, visChromIndex, annotation));
    }
    
    void addAnnotDelX(Shape shape, Point2D.Double pixCenterPt, 
            Integer visChromIndex, CircosAnnotation annotation) {
        
        MouseSector sector = mouseSectors.getAnnotationSector();
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedAnnotDelX(
                shape, pixCenterPt, visChromIndex, annotation));
    }

    private Shape addShapesTogether(List<? extends Shape> shapes) {
        
        Shape resultShape;
        // A single shape is stored as given, avoiding the cost of building an Area.
        if (shapes.size() == 1) {
            resultShape = shapes.get(0);
        } 
        else {
            // Several pieces, such as a chromosome drawn as two arcs, are unioned into one Area so
            // one entity covers them all. An empty list also lands here and yields an empty Area
            // that never intersects the query box.
            Area area = new Area();
            for (Shape shape : shapes) {
                area.add(new Area(shape));
            }
            resultShape = area;
        }
        return resultShape;
    }

    Optional<PaintedEntity> findForPoint(int x, int y) {

        queryRect.x = x - QUERY_HALF_SIZE;
        queryRect.y = y - QUERY_HALF_SIZE;
        
        // If the chromosome sector for this band was never created, the result is
        // UNSPECIFIED_SECTOR, which no add method fills, so the scan sees nothing.
        MouseSector sector = mouseSectors.findSectorContaining(x, y);
        // The entities sometimes overlap, so prefer the one on the highest
        // layer, then the one whose center is closest to the point.
        List<PaintedEntity> sectorEntities = 
                entitiesBySector.getOrDefault(sector, NO_PAINTED_ENTITIES);
        PaintedEntity bestEntity = null;
        // LOWEST is only a starting value; the bestEntity == null test lets the first intersecting
        // entity win whatever its layer.
        MouseLayer highestLayer = MouseLayer.LOWEST;
        double closestDistance = Double.POSITIVE_INFINITY;
        for (PaintedEntity entity : sectorEntities) {
            if (entity.getShape().intersects(queryRect)) {
                MouseLayer entityLayer = entity.getLayer();
                // Entities could be above, below or the same height as a
                // previous highest layer.
                if (bestEntity == null || entityLayer.isAbove(highestLayer)) {
                    // The candidate entity is above the previous candidate,
                    // clearly better
                    bestEntity = entity;
                    highestLayer = entityLayer;
                    // The distance is reset even when it is larger, because a higher layer beats
                    // any distance.
                    closestDistance = entity.distanceSquared(x, y);
                }
                else if (entityLayer.isSameHeight(highestLayer)) {
                    // The candidate is the same height but must be closer
                    double distance = entity.distanceSquared(x, y);
                    // The strict comparison keeps the earlier-registered entity on equal distance.
                    // Squared distances 9 then 4 pick the second entity; 4 then 4 keep the first.
                    if (distance < closestDistance) {
                        bestEntity = entity;
                        closestDistance = distance;
                    }
                }
            }
        }
       
        // Empty when no entity in the sector intersects the query box.
        return Optional.ofNullable(bestEntity);
    }

}
