/*
 * Moves a text selection handle to an edge of the word under offset, keeps both edges on the line
 * lineIndex, and returns the anchor for the result from buffer.anchorForOffset.
 */
package io.github.talvinor.contour.ui.dac

import androidx.compose.foundation.text.selection.CrossStatus
import androidx.compose.foundation.text.selection.SingleSelectionLayout
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.GapBuffer

// Snaps a selection handle to the word boundary around offset, clamped to the given line.
internal class SelectionHandleAnchor(
    private val buffer: GapBuffer,
    private val offset: Int,
    private val anchorOffset: Int,
    private val layout: SingleSelectionLayout,
    private val lazyLineIndex: Lazy<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        val layoutResult = buffer.buffer as TextLayoutResult
        val lineIndex = (lazyLineIndex.value as Number).toInt()
        val isStart = layout.isStartHandle
        val crossed = layout.crossStatus == CrossStatus.CROSSED
        val wordBoundary = layoutResult.getWordBoundary__jx7JFs(offset)
        val multiParagraph = layoutResult.multiParagraph
        // The word range comes packed in one Long with the start in the high 32 bits and the end
        // in the low 32, e.g. 0x0000000500000009 gives start 5 and end 9.
        var start = (wordBoundary shr 32).toInt()
        val lineCount = multiParagraph.lineCount
        // A word start on another line is replaced by the start of lineIndex; a lineIndex at or
        // past lineCount falls back to the last line.
        if (multiParagraph.getLineForOffset(start) != lineIndex) {
            start = if (lineIndex >= lineCount) layoutResult.getLineStart(lineCount - 1) else layoutResult.getLineStart(lineIndex)
        }
        var end = (wordBoundary and 0xffffffffL).toInt()
        // In the same way, an end on another line becomes the end of lineIndex, or of the last
        // line, without its visible-end trimming.
        if (multiParagraph.getLineForOffset(end) != lineIndex) {
            end = if (lineIndex >= lineCount) multiParagraph.getLineEnd(lineCount - 1, false) else multiParagraph.getLineEnd(lineIndex, false)
        }
        // When one edge already equals anchorOffset, the handle takes the other edge instead of
        // landing on the anchor.
        val newOffset = if (start == anchorOffset) end else if (end == anchorOffset) start else when {
            // A start handle that is not crossed, or an end handle that is crossed, goes to start
            // unless offset lies past end; the other case goes to end once offset reaches start,
            // e.g. start 5, end 9, offset 7 gives 9.
            isStart xor crossed -> if (offset > end) end else start
            offset >= start -> end
            else -> start
        }
        return buffer.anchorForOffset(newOffset)
    }
}
