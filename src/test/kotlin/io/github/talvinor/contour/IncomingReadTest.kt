/*
 * Checks that fromUri reads a file through the content resolver and says why when it cannot: a
 * small file gives its text and no error, the same file made large gives an error and no text, and
 * a missing file gives UNREADABLE.
 */
package io.github.talvinor.contour

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.ui.UiText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IncomingReadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun anOpenedFileGivesItsTextOrWhyNot() {
        val file = File(context.filesDir, "eq.txt").apply { writeText("Preamp: -3 dB") }
        val read = fromUri(context.contentResolver, Uri.fromFile(file))
        assertEquals("Preamp: -3 dB", read.payload)
        assertNull(read.error)
        // At 262145 characters the file is refused, so the payload is null and the too-big error
        // is set instead.
        file.writeText("x".repeat(262145))
        val big = fromUri(context.contentResolver, Uri.fromFile(file))
        assertNull(big.payload)
        assertEquals(UiText.Res(R.string.import_error_too_big), big.error)
        val missing = fromUri(context.contentResolver, Uri.fromFile(File(context.filesDir, "none.txt")))
        assertEquals(UNREADABLE, missing.error)
    }
}
