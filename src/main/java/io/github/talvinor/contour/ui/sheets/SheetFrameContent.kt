/*
 * Packs SheetFrame's dismiss callback, expanded and visible flags and column content into one
 * object, which passes them on when invoked.
 */
package io.github.talvinor.contour.ui.sheets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class SheetFrameContent(
    val onDismiss: () -> Unit,
    val expanded: Boolean,
    val visible: Boolean,
    val content: @Composable ColumnScope.() -> Unit,
) {
    /**
     * Marked composable, so it can only be invoked from within composition.
     */
    @Composable
    operator fun invoke() {
        // Calls SheetFrame again with the stored arguments.
        SheetFrame(this.onDismiss, this.expanded, this.visible, this.content)
    }
}
