/*
 * Wraps each AnnotToPaint in an AnnealEntity that holds a trial offset, then moves the
 * annotations' outline boxes in place. Each of the 1000 steps gives every box a random offset of
 * length 2 at once and scores the trial layout as squared distance from each box corner to its
 * anchor plus the padded overlap area of every pair. Lower energy is always accepted, higher
 * energy with probability exp(-rise/temperature) under a temperature falling linearly. Outline
 * boxes and anchor points must be set before optimizing; the caller reads the moved boxes
 * afterwards.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;

/**
 * Uses simulated annealing to optimize positions of annotation text boxes to avoid overlaps.
 */
class AnnotLayoutOptimizer {    
    
    /**
     * The offsets are a trial move, overwritten every step and added to the outline box only when
     * the move is accepted.
     */
    private static class AnnealEntity {
        private final AnnotToPaint annotToPaint;
        // increments to position
        private double posIncX;
        private double posIncY;

        AnnealEntity(AnnotToPaint annotToPaint) {
            this.annotToPaint = annotToPaint;
        }
        
        public AnnotToPaint getAnnotToPaint() {
            return annotToPaint;
        }
        
        public double getPosIncX() {
            return posIncX;
        }
        
        public double getPosIncY() {
            return posIncY;
        }
    }

    /**
     * Overlaps need at least two annotations; with fewer, optimization is skipped.
     */
    private static final int MIN_ENTITIES_FOR_ANY_OVERLAP = 2;
    
    // number of optimization steps to perform
    private static final int N_OPTIMIZATION_STEPS = 1000;
    // temperature variables used for simulated annealing
    private static final double STARTING_TEMPERATURE = 1.0;
    /**
     * Temperature falls from 1.0 at step 0 to 0.001 at step 999 and never reaches zero; if the
     * steps times the decrement exceeded 1, temperature would go negative and every uphill move
     * would be accepted.
     */
    private static final double TEMPERATURE_DECREMENT = 0.001;
    // step size for changes in X / Y position
    private static final double STEP_RADIUS = 2.0f;
    // Bump apart text boxes to prevent text from overlapping.
    private static final double OVERLAP_PAD_X = 5.0;
    /**
     * With the pads, two boxes separated by less than 10 units horizontally and less than 6
     * vertically still add overlap energy.
     */
    private static final double OVERLAP_PAD_Y = 3.0;
    
    private static final double TWO_PI = 2.0 * Math.PI;
    
    private final Random random = new Random();
    
    private final List<AnnealEntity> annealEntities;
    
    AnnotLayoutOptimizer(List<AnnotToPaint> allAnnotToPaint) {
        annealEntities = new ArrayList<AnnealEntity>(allAnnotToPaint.size());
        
        for (AnnotToPaint annotToPaint : allAnnotToPaint) {
            annealEntities.add(new AnnealEntity(annotToPaint));
        }
    }
    
    void optimizeLayoutIfNeeded() {
        if (annealEntities.size() >= MIN_ENTITIES_FOR_ANY_OVERLAP) {
            optimizeLayout();
        }
    }

    private void optimizeLayout() {
        // A fixed seed makes the same input always produce the same layout, so repeated paints do
        // not jitter.
        random.setSeed(2);

        // Energy is tracked rather than recomputed, since boxes only change when a move is
        // accepted.
        double currentEnergy = calcCurrentEnergy();
        
        for (int step = 0; step < N_OPTIMIZATION_STEPS; ++step) {
            double currentTemperature = (STARTING_TEMPERATURE - 
                    step * TEMPERATURE_DECREMENT);

            // pick change in position
            chooseRandomPosInc();
            // Scores the trial offsets without moving any box.
            double directionEnergy = calcDirectionEnergy();
            
            double energyDifference = directionEnergy - currentEnergy;
            
            double acceptProb = calcAcceptProb(currentTemperature, energyDifference);

            // The short-circuit means downhill moves consume no random number; a rise of 0.5 at
            // temperature 0.5 is accepted with probability exp(-1), about 0.37.
            if (acceptProb >= 1.0 || (random.nextDouble() < acceptProb)) {
                // accept this move
                applyDirection();
                currentEnergy = directionEnergy;
            }
        }
    }

    

    /**
     * Every entity moves on every step, so the whole layout is one move; sine and cosine of a
     * uniform angle give a direction anywhere on a circle of radius 2.
     */
    private void chooseRandomPosInc() {
        for (AnnealEntity entity : annealEntities) {
            double randomAngle = TWO_PI * random.nextDouble();
            entity.posIncX = STEP_RADIUS * Math.sin(randomAngle);
            entity.posIncY = STEP_RADIUS * Math.cos(randomAngle);
        }
    }

    /**
     * Mutates the shared AnnotToPaint rectangles directly, so the result is visible to the painter
     * without any copy.
     */
    private void applyDirection() {
        for (AnnealEntity entity : annealEntities) {
            Rectangle2D.Double outlineBox = entity.getAnnotToPaint().getOutlineBox();
            outlineBox.x += entity.posIncX;
            outlineBox.y += entity.posIncY;
        }
    }

    private double calcAcceptProb(double currentTemperature, double energyDifference) {
        return ((energyDifference <= 0.0) ? 
            1.0 : Math.exp(-energyDifference / currentTemperature));
    }

    /**
     * Zero offsets score the layout as it currently stands.
     */
    private double calcCurrentEnergy() {
        return calcEnergy(entity -> 0.0, entity -> 0.0);
    }

    private double calcDirectionEnergy() {
        return calcEnergy(AnnealEntity::getPosIncX, AnnealEntity::getPosIncY);
    }

    private double calcEnergy(ToDoubleFunction<AnnealEntity> entityPosIncX, 
            ToDoubleFunction<AnnealEntity> entityPosIncY) {
        
        // penalize change in distance to the anchor point
        double anchorEnergy = calcAnchorEnergy(entityPosIncX, entityPosIncY);
        
        // penalize area of overlap
        double overlapEnergy = calcOverlapEnergy(entityPosIncX, entityPosIncY);
        
        return anchorEnergy + overlapEnergy;
    }

    /**
     * Measures from the box's x,y corner, not its centre; a box at (10,4) with anchor (7,0) adds
     * 3*3 + 4*4 = 25.
     */
    private double calcAnchorEnergy(ToDoubleFunction<AnnealEntity> entityPosIncX, 
            ToDoubleFunction<AnnealEntity> entityPosIncY) {
        double anchorEnergy = 0.0;
        
        for (AnnealEntity entity : annealEntities) {
            AnnotToPaint annotToPaint = entity.getAnnotToPaint();
            Point2D.Double anchorPoint = annotToPaint.getAnchorPoint();
            
            Rectangle2D.Double outlineBox = annotToPaint.getOutlineBox();
            
            double boxX = outlineBox.x + entityPosIncX.applyAsDouble(entity);
            double boxY = outlineBox.y + entityPosIncY.applyAsDouble(entity);

            double difX = boxX - anchorPoint.x;
            double difY = boxY - anchorPoint.y;
            anchorEnergy += difX * difX + difY * difY;
        }
        return anchorEnergy;
    }
    
    /**
     * Each unordered pair is scored once because the inner index starts past the outer one, so
     * cost grows with the square of the count; padded boxes spanning x 0..20 and 15..40 and y
     * 0..10 and 4..14 add 5*6 = 30.
     */
    private double calcOverlapEnergy(ToDoubleFunction<AnnealEntity> entityPosIncX, 
            ToDoubleFunction<AnnealEntity> entityPosIncY) {
        double overlapEnergy = 0.0;
        
        // edges of regions around boxes with bumped-out bounds
        
        for (int indexA = 0; indexA < annealEntities.size(); ++indexA) {
            AnnealEntity entityA = annealEntities.get(indexA);
            Rectangle2D.Double outlineBoxA = entityA.getAnnotToPaint().getOutlineBox();
            
            double aPosIncX = entityPosIncX.applyAsDouble(entityA);
            double aPosIncY = entityPosIncY.applyAsDouble(entityA);

            double aMinX = outlineBoxA.getMinX() + aPosIncX - OVERLAP_PAD_X;
            double aMaxX = outlineBoxA.getMaxX() + aPosIncX + OVERLAP_PAD_X;
            double aMinY = outlineBoxA.getMinY() + aPosIncY - OVERLAP_PAD_Y;
            double aMaxY = outlineBoxA.getMaxY() + aPosIncY + OVERLAP_PAD_Y;

            for (int indexB = indexA + 1; indexB < annealEntities.size(); ++indexB) {
                AnnealEntity entityB = annealEntities.get(indexB);
                Rectangle2D.Double outlineBoxB = entityB.getAnnotToPaint().getOutlineBox();
                
                double bPosIncX = entityPosIncX.applyAsDouble(entityB);
                double bPosIncY = entityPosIncY.applyAsDouble(entityB);
    
                double bMinX = outlineBoxB.getMinX() + bPosIncX - OVERLAP_PAD_X;
                double bMaxX = outlineBoxB.getMaxX() + bPosIncX + OVERLAP_PAD_X;
                double bMinY = outlineBoxB.getMinY() + bPosIncY - OVERLAP_PAD_Y;
                double bMaxY = outlineBoxB.getMaxY() + bPosIncY + OVERLAP_PAD_Y;

                double widthMaxStart = Math.max(aMinX, bMinX);
                double widthMinEnd = Math.min(aMaxX, bMaxX);
                double overlapWidth = widthMinEnd - widthMaxStart;
                double heightMaxStart = Math.max(aMinY, bMinY);
                double heightMinEnd = Math.min(aMaxY, bMaxY);
                double overlapHeight = heightMinEnd - heightMaxStart;
                
                // Boxes that only touch or are apart give a non-positive width or height and add
                // nothing.
                if (overlapWidth > 0 && overlapHeight > 0) {
                    overlapEnergy += overlapWidth * overlapHeight; 
                }
            }
        }
        return overlapEnergy;
    }
}
