/*
 * Interface that adds nothing to Measurer's single suspend-style measure method.
 */
package ui.dimension;

public interface DimensionMeasurer extends Measurer {
}
