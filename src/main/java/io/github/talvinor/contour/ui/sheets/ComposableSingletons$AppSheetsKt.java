/*
 * Holds three composable lambdas as static fields, each built once when the class loads, so every
 * caller shares the same instance rather than making a new one.
 */
package io.github.talvinor.contour.ui.sheets;

import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.text.SaversKt$$ExternalSyntheticLambda5;

public abstract class ComposableSingletons$AppSheetsKt {
  /**
   * Each key matches the number in its field's name, with a leading underscore standing for a
   * minus sign.
   */
  public static final ComposableLambdaImpl _lambda$_216322396 = new ComposableLambdaImpl(-216322396, false,
    new SaversKt$$ExternalSyntheticLambda5((byte) 21)
  );

  public static final ComposableLambdaImpl lambda$760833582 = new ComposableLambdaImpl(760833582, false,
    new SaversKt$$ExternalSyntheticLambda5((byte) 22)
  );

  public static final ComposableLambdaImpl _lambda$_2019264155 = new ComposableLambdaImpl(-2019264155, false,
    new SaversKt$$ExternalSyntheticLambda5((byte) 23)
  );
}
