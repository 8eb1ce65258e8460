/*
 * Renders one of three screen pieces, picked by an integer tag. Two public constructors pack their
 * arguments into the same five untyped slots (`subject`, `flag`, `detail`, `extra`), and `invoke`
 * casts them back according to the tag. Tag 0 shows an import summary line. Tag 1 forces
 * left-to-right layout and then re-enters with tag 2, which draws the response graph with its
 * overlays. `ContourAppRoot` only captures values and forwards them unchanged to `ContourApp`.
 */
package io.github.talvinor.contour.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.model.Sender
import io.github.talvinor.contour.ui.tune.AbButton
import io.github.talvinor.contour.ui.tune.GraphNotice
import io.github.talvinor.contour.ui.sheets.Sheet
import io.github.talvinor.contour.ui.tune.ResponseGraph
import io.github.talvinor.contour.usb.DeviceController

/** Content chosen by [tag]: the incoming summary text (0), the response graph laid out
 *  left-to-right (1), and the response graph with its A/B button and notice (2). */
internal class ContourAppContent private constructor(
    private val tag: Int,
    private val subject: Any?,
    private val flag: Boolean,
    private val detail: Any?,
    private val extra: Any?,
) {
    /**
     * Always builds tag 0 and stores the parsed EQ as `subject`, `applicable` as `flag`,
     * `incoming` as `detail` and `report` as `extra`.
     */
    constructor(parsed: ImportedEq?, applicable: Boolean, incoming: Incoming, report: UiText?) :
        this(0, parsed, applicable, incoming, report)

    /**
     * Stores the model as `subject`, the profile as `detail` and the sender as `extra`; the
     * caller's `tag` picks the branch, so 1 and any value other than 0 or 1 reach the graph code.
     */
    constructor(model: AppModel, profile: Profile, sender: Sender, flag: Boolean, tag: Int) :
        this(tag, model, flag, profile, sender)

    @Composable
    operator fun invoke() {
        when (tag) {
            0 -> {
                // These casts undo the summary constructor's slot layout; a slot holding another
                // type throws `ClassCastException` during composition.
                val parsed = subject as ImportedEq?
                val incoming = detail as Incoming
                val report = extra as UiText?
                val text =
                    if (parsed != null && flag) {
                        // The band count both selects the plural form and fills the format: for 3
                        // bands and the name "Foo", the form for 3 is used with the arguments
                        // "Foo" and 3.
                        val filters = parsed.bands.size
                        val name =
                            incoming.name ?: stringResource(R.string.incoming_default_name)
                        // With a report, the report's string becomes a third format argument in
                        // the report variant of the plural.
                        if (report == null) {
                            pluralStringResource(R.plurals.incoming_summary, filters, name, filters)
                        } else {
                            pluralStringResource(R.plurals.incoming_summary_report, filters, name, filters, report.asString())
                        }
                    } else {
                        (incoming.error ?: report ?: UiText.Res(R.string.import_error_no_filters)).asString()
                    }
                Text(text = text)
            }
            // Forces left-to-right layout for everything inside, then composes a new instance with
            // tag 2 built from the same slots, so tag 1 is tag 2 wrapped in LTR.
            1 -> CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                ContourAppContent(subject as AppModel, detail as Profile, extra as Sender, flag, 2)()
            }
            else -> Box(Modifier) {
                val model = subject as AppModel
                val profile = detail as Profile
                val sender = extra as Sender
                // Passes the device's `abBypassed` state and this instance's `flag` through to the
                // graph, which fills the whole `Box`.
                ResponseGraph(model, profile, Modifier.fillMaxSize(), sender.device.abBypassed, flag)
                // Later children of a `Box` draw on top, so the A/B button overlays the graph's
                // top-end corner, and it is added only when `canAb` accepts this profile.
                if (sender.canAb(profile)) {
                    AbButton(sender, profile, Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp))
                }
                // The notice overlays the bottom centre with 12dp insets on both sides and the
                // bottom, and is composed after the button, so it sits above both.
                GraphNotice(model, Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 12.dp))
            }
        }
    }
}

/**
 * Composes [ContourApp] with the captured state and callbacks: [onBack] takes the sheet request,
 * [onSettings] the incoming text, [onAction] saves a profile as text, [onLoad] restores a backup
 * and [onSave] writes one.
 */
internal class ContourAppRoot(
    private val model: AppModel,
    private val controller: DeviceController,
    private val sender: Sender,
    private val editor: DacEditor,
    private val initialPage: Int?,
    private val sheet: Sheet?,
    private val onBack: () -> Unit,
    private val incoming: Incoming?,
    private val onSettings: () -> Unit,
    private val onAction: (String, String) -> Unit,
    private val onLoad: () -> Unit,
    private val onSave: () -> Unit,
) {
  @Composable
  fun Content() {
    // Every captured value is forwarded; the callbacks take ContourApp's names. A new ContourApp parameter needs a
    // constructor field and a line here.
    ContourApp(
        model = model,
        controller = controller,
        sender = sender,
        editor = editor,
        initialPage = initialPage,
        sheet = sheet,
        onSheetShown = onBack,
        incoming = incoming,
        onIncomingDone = onSettings,
        onSaveTxt = onAction,
        onBackup = onSave,
        onRestore = onLoad,
    )
  }
}
