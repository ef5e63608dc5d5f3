/*
 * Immutable holder for the rendered images a report can embed, built through a Lombok builder with
 * generated getters; two of the images may be null.
 */
package bd.nexus.admin.templateReport;

import java.awt.image.BufferedImage;

import lombok.Builder;
import lombok.Data;

import org.jetbrains.annotations.Nullable;

@Builder
@Data
public final class TemplateImages {
    private final BufferedImage circosImage;
    @Nullable
    private final BufferedImage genomicScarsImage;
    private final BufferedImage ideogramImage;
    @Nullable
    private final BufferedImage wholeGenomeImage;
}
