/*
 * Builds a composable text button, tagged import_cancel for tests, that wraps onCancel in a
 * FalseFlagAction. It also provides an adapter that turns done and total counts into a float
 * fraction.
 */
package io.github.talvinor.contour.usb

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import io.github.talvinor.contour.ui.FalseFlagAction
import io.github.talvinor.contour.ui.cancelLabel

/**
 * The FalseFlagAction is kept across recompositions and rebuilt only when a different onCancel is
 * passed.
 */
fun ImportCancelButton(onCancel: (Any?) -> Unit): @Composable () -> Unit = {
    TextButton(
        onClick = remember(onCancel) { FalseFlagAction(1, onCancel) },
        modifier = Modifier.testTag("import_cancel"),
        content = cancelLabel,
    )
}

// Reports progress as the fraction done / total.
fun UploadProgress(function: (Float) -> Unit): (Int, Int) -> Unit = { done, total ->
    function(done.toFloat() / total)
}
