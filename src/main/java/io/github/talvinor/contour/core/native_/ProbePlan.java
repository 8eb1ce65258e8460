/*
 * Static probe settings and string helpers: the FiiO and WalkPlay command lists to try, the FiiO
 * commands to avoid, and a FiiO run order built from the FiiO list. The helpers turn names and
 * labels into tokens for log lines and work out the gap between FiiO probes.
 */
package io.github.talvinor.contour.core.native_;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import java.util.ArrayList;
import kotlin.uuid.UuidKt;

public abstract class ProbePlan {
   public static final List FIIO_COMMANDS;
   public static final Set FIIO_FORBIDDEN;
   public static final List<Integer> FIIO_SEQUENCE;
   public static final List<Integer> WALKPLAY_COMMANDS;

   static {
      Integer[] fiioCommands = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 29, 30, 32, 34, 50, 51, 52};
      List commands = CollectionsKt.listOf(fiioCommands);
      FIIO_COMMANDS = commands;
      WALKPLAY_COMMANDS = CollectionsKt.listOf(new Integer[]{17, 22, 25, 27, 29, 2});
      Integer[] forbidden = new Integer[]{0, 25, 26, 27, 28, 33, 48, 79};
      FIIO_FORBIDDEN = ArraysKt.toSet(forbidden);
      Integer marker = 22;
      // The command list is bracketed by the same command on both ends.
      FIIO_SEQUENCE = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.listOf(marker), commands), marker);
   }

   /**
    * Trims, then turns each run of whitespace into one hyphen, so "  my  dac " becomes "my-dac".
    */
   public static String deviceToken(String name) {
      String trimmed = StringsKt.trim(name).toString();
      Pattern pattern = Pattern.compile("\\s+");
      String token = pattern.matcher(trimmed).replaceAll("-");
      return token;
   }

   /**
    * A null probe gap means no gap; otherwise the larger of probe and write gap wins, so probe 50
    * with write 120 gives 120.
    */
   public static Integer fiioGapMs(FiioConfig config) {
      Number probeGapMs = config.probeGapMs;
      Integer gap;
      if (probeGapMs == null) {
         gap = null;
      } else {
         gap = Math.max(probeGapMs.intValue(), config.writeGapMs);
      }

      return gap;
   }

   /**
    * Each character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
    * then the result is cut to 60 characters; "a b/c" gives "a_b_c", and an empty label gives
    * "probe".
    */
   public static String safeLabel(String label) {
      Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
      String replaced = pattern.matcher(label).replaceAll("_");
      String result = StringsKt.take(replaced, 60);
      if (result.length() == 0) {
         result = "probe";
      }

      return result;
   }
}
