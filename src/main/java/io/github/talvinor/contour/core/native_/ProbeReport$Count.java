/*
 * Per-layer tallies of frames sent and replies received, both starting at zero.
 */
package io.github.talvinor.contour.core.native_;

public final class ProbeReport$Count {
   public int answered;
   public int sent;
}
