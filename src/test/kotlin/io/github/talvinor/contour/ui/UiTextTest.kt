/*
 * Resolves UiText values against app resources. A Res with a nested Plain argument must format
 * like getString does, and a Joined of three parts must drop the empty one and join the rest with
 * list_separator.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTextTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resolvesResourcesWithNestedArgsAndJoinsNonEmptyParts() {
        val res = UiText.Res(R.string.edit_title, listOf(UiText.Plain("Bass")))
        assertEquals(context.getString(R.string.edit_title, "Bass"), res.resolve(context))
        val joined = UiText.Joined(listOf(UiText.Plain("a"), UiText.Plain(""), UiText.Core("GAIN")))
        assertEquals("a" + context.getString(R.string.list_separator) + "GAIN", joined.resolve(context))
    }
}
