/*
 * Writes probe progress as single text lines through the out function and counts, per layer, the
 * frames sent and the replies received. Every line carries "PROBE", the sanitized label and the
 * device token. Layers are created on their first tx or rx and kept in insertion order. The start
 * time is taken once from nowMs at construction.
 */
package io.github.talvinor.contour.core.native_;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ProbeReport {
   public final String device;
   public final LinkedHashMap<String, Count> layers;
   public final Function0<Long> nowMs;
   public final Function1 out;
   public final String label;
   public final long start;

   public ProbeReport(String label, String device, Function1 out, Function0<Long> nowMs) {
      this.out = out;
      this.nowMs = nowMs;
      this.label = ProbePlan.safeLabel(label);
      this.device = ProbePlan.deviceToken(device);
      this.start = ((Number)nowMs.invoke()).longValue();
      this.layers = new LinkedHashMap<>();
   }

   /**
    * Always tagged with the layer "uac", and it updates no counter.
    */
   public final void error(String step, String message) {
      StringBuilder builder = new StringBuilder(this.device);
      builder.append(" uac ");
      builder.append(step);
      builder.append(" err ");
      // Newlines become spaces so one error stays one output line; "time\nout" is printed as "time
      // out".
      builder.append(message.replace('\n', ' '));
      this.line(builder.toString());
   }

   public final void line(String text) {
      StringBuilder builder = new StringBuilder("PROBE ");
      builder.append(this.label);
      builder.append(' ');
      builder.append(text);
      // Every other method ends here, so all output shares this prefix; label "x" with text "d L
      // s" prints "PROBE x d L s".
      this.out.invoke(builder.toString());
   }

   public final void noReply(String layer, String step) {
      StringBuilder builder = new StringBuilder(this.device);
      builder.append(' ');
      builder.append(layer);
      builder.append(' ');
      builder.append(step);
      builder.append(" no reply");
      this.line(builder.toString());
   }

   /**
    * Like noReply without the suffix; neither one touches the counters.
    */
   public final void note(String layer, String step) {
      StringBuilder builder = new StringBuilder(this.device);
      builder.append(' ');
      builder.append(layer);
      builder.append(' ');
      builder.append(step);
      this.line(builder.toString());
   }

   public final void rx(String layer, String step, String data) {
      // Gets or creates the layer's counter. A new counter starts at zero for both counts, so an
      // rx before any tx leaves sent at 0.
      Count count = this.layers.get(layer);
      if (count == null) {
         count = new Count();
         this.layers.put(layer, count);
      }

      count.answered++;
      StringBuilder builder = new StringBuilder(this.device);
      builder.append(' ');
      builder.append(layer);
      builder.append(' ');
      builder.append(step);
      builder.append(" RX ");
      builder.append(data);
      this.line(builder.toString());
   }

   public final void tx(String layer, String step, String data) {
      Count count = this.layers.get(layer);
      if (count == null) {
         count = new Count();
         this.layers.put(layer, count);
      }

      // Same lookup as rx, but this bumps sent instead of answered.
      count.sent++;
      StringBuilder builder = new StringBuilder(this.device);
      builder.append(' ');
      builder.append(layer);
      builder.append(' ');
      builder.append(step);
      builder.append(" TX ");
      builder.append(data);
      this.line(builder.toString());
   }

   /*
    * Per-layer tallies of frames sent and replies received, both starting at zero.
    */
   public static final class Count {
      public int answered;
      public int sent;
   }
}
