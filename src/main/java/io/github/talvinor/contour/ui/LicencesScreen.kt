/*
 * Builds the licences page as one lazy column. The app's label and the source code address fill a
 * formatted about string, and DacClientLambda13 is handed that string with the library lines and
 * the close callback; it then adds its items to the column's scope. After those items, each pair
 * in LICENCES adds a title item and a text item. LIBRARIES and LICENCES are fixed lists. A library
 * whose licence is not yet listed needs a matching title and text pair in LICENCES.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.usb.DacClientLambda13

/**
 * The licences screen: a back button, the about line, one line per library the app is built from,
 * a button that copies the source code address, then each licence's title and text.
 */
@Composable
fun LicencesScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // The label is loaded from the package manager once and remembered, so recompositions do not
    // query it again.
    val name = remember { context.applicationInfo.loadLabel(context.packageManager).toString() }
    val url = stringResource(R.string.source_code_url)
    // The about string is a format resource taking two arguments, the app's label first and the
    // address second.
    val about = stringResource(R.string.licences_about, name, url)
    Surface(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp).testTag("licences"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each library becomes one "name (licence)" line, for example "kotlinx.coroutines
            // (Apache License 2.0)". The returned builder is invoked with this list's scope, so
            // whatever items it adds come before the licence items below.
            DacClientLambda13(LIBRARIES.map { "${it.first} (${it.second})" }, emptyList<Pair<String, String>>(), onClose, about, context, url, 2)(this)
            // Each licence gives two separate items, title then text, so the text scrolls in as
            // its own item after its heading.
            for ((title, text) in LICENCES) {
                item(content = licenceTitle(title))
                item(content = licenceText(text))
            }
        }
    }
}

/** The libraries in the app, each with the licence it comes under. */
private val LIBRARIES = listOf(
    "Kotlin standard library" to "Apache License 2.0",
    "kotlinx.coroutines" to "Apache License 2.0",
    "kotlinx.serialization" to "Apache License 2.0",
    "AndroidX Jetpack Compose (runtime, ui, foundation, animation, material3, material icons)" to "Apache License 2.0",
    "AndroidX Activity, Lifecycle, SavedState, Core, Emoji2, Tracing, Arch Core, Annotation" to "Apache License 2.0",
)

/** The licence texts the libraries name. */
private val LICENCES = listOf(
    "Apache License 2.0" to """
        Licensed under the Apache License, Version 2.0 (the "License"); you may not use this file
        except in compliance with the License. You may obtain a copy of the License at

            http://www.apache.org/licenses/LICENSE-2.0

        Unless required by applicable law or agreed to in writing, software distributed under the
        License is distributed on an "AS IS" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND,
        either express or implied. See the License for the specific language governing permissions
        and limitations under the License.
    """.trimIndent(),
)
