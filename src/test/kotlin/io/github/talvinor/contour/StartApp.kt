package io.github.talvinor.contour

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.BuildChannel
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.stubs.FiioStub
import io.github.talvinor.contour.stubs.KtMicroStub
import io.github.talvinor.contour.stubs.MoondropDawnStub
import io.github.talvinor.contour.stubs.MoondropDuskStub
import io.github.talvinor.contour.stubs.ShadowDacConnection
import io.github.talvinor.contour.stubs.ShadowDacUsbManager
import io.github.talvinor.contour.stubs.WalkPlayStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app as Android does, under Robolectric with the app's manifest and Application, and
 * tells what the screen shows. Not a test (surefire runs the *Test classes); the README's start
 * command runs it by name. System properties:
 * - contour.dac: a stand-in DAC to attach first, dawn, dusk, walkplay (a Protocol Micro), trn (a
 *   WalkPlay TRN), max (a Protocol Max), ktmicro or fiio (a KA15; none by default);
 *   contour.eqIndex: the EQ index the stand-in Dawn is on (0, one of its own presets, by default);
 *   contour.dacFault: silent (it answers nothing), denied (the user refuses USB access), held
 *   (another driver holds its HID interface) or nohid (a Dawn with no HID interface)
 * - contour.text: EQ text shared with the app (SEND with EXTRA_TEXT), contour.subject its subject
 * - contour.file: a file opened with the app (VIEW)
 * - contour.clip: text on the clipboard, as if the user had copied it
 * - contour.page: the page id to start on (0 tune, 1 library, 2 DAC)
 * - contour.png: where to save the screenshot (target/screen.png); a dialog goes beside it
 * - contour.steps: what the user then does, steps split by ';': tap:<text>, tag:<test tag>,
 *   hold:<text> (long press), holdtag:<test tag> (the same on the node with that tag), swipe:left or swipe:right (the pager), drag:<tag>=<dx> (a
 *   horizontal drag of so many pixels on the node with that test tag; <dx>,<dy> also moves down,
 *   and a trailing @<fx>,<fy> starts it at those fractions of the node's width and height), slide:<text>=<dx> (the
 *   same on the node showing that text), lift:<text>=<dy> (press and hold that node, then drag it
 *   so many pixels down, as a reorder does), type:<tag>=<text>
 *   (replaces a field's text), back (the system back), pick:<path> (answers the document picker
 *   the app opened with that file: written for a save, read for an open), restart (the screen is
 *   made anew, its model loaded from the app's storage), replug (the stand-in DAC unplugged and
 *   plugged back in), readable:<file> (the file contour.unreadable wrote removed, so that the
 *   app's storage reads again), wait:<ms>
 * - contour.unreadable: a file of the app's storage (e.g. history.json) written unreadable first
 * - contour.log: set to print the app's log (the USB conversation among it)
 * - contour.screen: Robolectric qualifiers of another screen, e.g. w320dp-h470dp for a dialog with a
 *   text field (the slot rename), which never settles under Robolectric on wider screens
 * - contour.clock: manual to move Compose's clock only in wait steps, for screens that never rest
 *   (reorder mode's waves)
 * - contour.channel: the build channel, release (as built) or perf (which writes every setting the
 *   DAC has, and the factory resets not yet verified)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowDacConnection::class, ShadowDacUsbManager::class], qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        if (System.getProperty("contour.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        System.getProperty("contour.channel")?.let { Proven.channel = BuildChannel.valueOf(it.uppercase()) }
        val fault = System.getProperty("contour.dacFault", "")
        val stub = when (val dac = System.getProperty("contour.dac", "none")) {
            "dawn" -> MoondropDawnStub(if (fault == "nohid") 0 else 1, Integer.getInteger("contour.eqIndex", 0))
            "dusk" -> MoondropDuskStub()
            "walkplay" -> WalkPlayStub()
            "trn" -> DeviceProtocol.TRN.data.let { WalkPlayStub(it.productId.code, it.usbName ?: it.name) }
            "max" -> DeviceProtocol.MAX.data.let { WalkPlayStub(it.productId.code, it.usbName ?: it.name) }
            "ktmicro" -> KtMicroStub()
            "fiio" -> FiioStub(GeneratedDevices.FIIO_KA15)
            "none" -> null
            else -> error("unknown stand-in DAC $dac (dawn, dusk, walkplay, trn, max, ktmicro, fiio or none)")
        }?.apply {
            silent = fault == "silent"
            heldElsewhere = fault == "held"
            attach(hasPermission = fault != "denied")
        }
        // Text the user copied before starting the app.
        System.getProperty("contour.clip")?.let {
            context.getSystemService(android.content.ClipboardManager::class.java)!!
                .setPrimaryClip(android.content.ClipData.newPlainText("EQ", it))
        }
        // A file of the app's storage that can't be read, as a broken write would leave it.
        System.getProperty("contour.unreadable")?.let { File(context.filesDir, it).writeText("{ not json") }
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("contour.text")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
                .putExtra(Intent.EXTRA_SUBJECT, System.getProperty("contour.subject"))
        }
        System.getProperty("contour.file")?.let {
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(it).absoluteFile), "text/plain")
        }
        System.getProperty("contour.page")?.let { intent.putExtra("page", it.toInt()) }
        // Another screen than the phone's 411 x 891 dp; a text field in a dialog never settles under
        // Robolectric on screens much wider than 320 x 470 dp.
        System.getProperty("contour.screen")?.let { org.robolectric.RuntimeEnvironment.setQualifiers(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // The load, the DAC's read and the incoming read run off the main thread.
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end && (activity.model.loading || activity.device.busy)) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                Thread.sleep(20)
            }
            compose.waitForIdle()
            if (System.getProperty("contour.clock") == "manual") compose.mainClock.autoAdvance = false
            var failed = false
            System.getProperty("contour.steps")?.split(';')?.filter { it.isNotBlank() }?.forEach { step ->
                if (failed) return@forEach
                println("== step $step")
                try {
                val (verb, arg) = step.trim().split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> shown(compose.onAllNodesWithText(arg, useUnmergedTree = true)).performClick()
                    "tag" -> shown(compose.onAllNodesWithTag(arg, useUnmergedTree = true)).performClick()
                    "hold" -> shown(compose.onAllNodesWithText(arg, useUnmergedTree = true))
                        .performTouchInput { longClick() }
                    "holdtag" -> shown(compose.onAllNodesWithTag(arg, useUnmergedTree = true))
                        .performTouchInput { longClick() }
                    "drag" -> arg.split('=', limit = 2).let { (tag, spec) ->
                        val by = spec.substringBefore('@').split(',').map { it.toFloat() }
                        val from = spec.substringAfter('@', "").takeIf { it.isNotEmpty() }?.split(',')?.map { it.toFloat() }
                        shown(compose.onAllNodesWithTag(tag, useUnmergedTree = true)).performTouchInput {
                            val start = from?.let { androidx.compose.ui.geometry.Offset(width * it[0], height * it[1]) } ?: center
                            swipe(start, start + androidx.compose.ui.geometry.Offset(by[0], by.getOrElse(1) { 0f }), 400)
                        }
                    }
                    "slide" -> arg.split('=', limit = 2).let { (text, dx) ->
                        shown(compose.onAllNodesWithText(text, useUnmergedTree = true)).performTouchInput {
                            swipe(center, center + androidx.compose.ui.geometry.Offset(dx.toFloat(), 0f), 400)
                        }
                    }
                    "lift" -> arg.split('=', limit = 2).let { (text, dy) ->
                        shown(compose.onAllNodesWithText(text, useUnmergedTree = true)).performTouchInput {
                            down(center)
                            advanceEventTime(400)
                            repeat(12) { moveBy(androidx.compose.ui.geometry.Offset(0f, dy.toFloat() / 12)) }
                            advanceEventTime(200)
                            up()
                        }
                    }
                    "swipe" -> compose.onNodeWithTag("pager").performTouchInput {
                        if (arg == "left") swipeLeft() else swipeRight()
                    }
                    "type" -> arg.split('=', limit = 2).let { (tag, text) ->
                        compose.onNodeWithTag(tag).performTextReplacement(text)
                    }
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "replug" -> stub?.run { leaveBus(); attach() } ?: error("no stand-in DAC to replug")
                    // The file contour.unreadable wrote taken away again, as storage the app can read.
                    "readable" -> File(context.filesDir, arg).let { if (!it.deleteRecursively()) error("can't remove $it") }
                    "pick" -> pick(activity, File(arg).absoluteFile)
                    "restart" -> {
                        scenario.recreate()
                        scenario.onActivity { activity = it }
                        while (activity.model.loading) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                    }
                    "wait" -> {
                        // Compose's own clock (snackbar timeouts, animations) moves on as well.
                        compose.mainClock.advanceTimeBy(arg.toLong())
                        val until = System.currentTimeMillis() + arg.toLong()
                        while (System.currentTimeMillis() < until) {
                            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                            Thread.sleep(20)
                        }
                    }
                    else -> error("unknown step $step")
                }
                } catch (e: Throwable) {
                    // The screen is still told; the steps after a failed one are not run.
                    println("== step failed: ${e.message?.lineSequence()?.firstOrNull { it.isNotBlank() }}")
                    failed = true
                }
                compose.waitForIdle()
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
                compose.waitForIdle()
            }
            println("== library: " + activity.model.profiles.joinToString { it.name + if (it.archived) " (archived)" else "" })
            ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
            if (activity.model.loadError) println("== the library could not be loaded")
            println("== app storage: " + activity.filesDir.list().orEmpty().sorted().joinToString())
            // The copy a factory reset keeps of what the DAC held.
            activity.filesDir.listFiles { f -> f.name.startsWith("reset-") }.orEmpty().sorted().forEach {
                println("== ${it.name}:\n" + it.readText().trimEnd())
            }
            println("== haptics level: " + io.github.talvinor.contour.ui.kit.Haptics(activity).level +
                ", last vibration: " + shadowOf(activity.getSystemService(android.os.VibratorManager::class.java)!!.defaultVibrator).milliseconds + " ms")
            val launcher = android.content.ComponentName(activity, "io.github.talvinor.contour.UsbAttachLauncher")
            println("== USB-attach launcher: " + when (activity.packageManager.getComponentEnabledSetting(launcher)) {
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> "disabled"
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> "enabled"
                else -> "as the manifest says"
            })
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started ->
                val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
                println("== started ${inner.action}: ${inner.getStringExtra(Intent.EXTRA_TEXT) ?: inner.getStringExtra(Intent.EXTRA_TITLE) ?: inner.data ?: ""}")
            }
            activity.incoming?.let { println("== incoming: ${it.name}: ${it.payload ?: it.error?.resolve(activity)}") }
            val png = File(System.getProperty("contour.png", "target/screen.png")).absoluteFile
            png.parentFile?.mkdirs()
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
            val found = try {
                roots.fetchSemanticsNodes()
            } catch (e: IllegalStateException) {
                emptyList()
            }
            found.forEachIndexed { i, root ->
                println(if (i == 0) "== screen" else "== window $i")
                texts(root).forEach { println(it) }
                val out = if (i == 0) png else File(png.parentFile, "${png.nameWithoutExtension}-$i.png")
                out.outputStream().use { roots[i].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved $out")
            }
            if (found.isEmpty()) {
                // No Compose content: the window as the activity draws it.
                println("== screen (no Compose content)")
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
                view.draw(android.graphics.Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved $png")
            }
        }
    }

    /** Answers the document picker [activity] opened last with [file]: a content uri written to or read from it. */
    private fun pick(activity: MainActivity, file: File) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no document picker is open")
        val uri = Uri.parse("content://startapp/${file.name}")
        val resolver = shadowOf(activity.contentResolver)
        if (started.intent.action == Intent.ACTION_CREATE_DOCUMENT) {
            file.parentFile?.mkdirs()
            resolver.registerOutputStream(uri, file.outputStream())
        } else {
            resolver.registerInputStream(uri, file.inputStream())
        }
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The first of [nodes] that is on screen (the pager keeps its neighbour pages composed). */
    private fun shown(nodes: SemanticsNodeInteractionCollection): SemanticsNodeInteraction =
        (0 until nodes.fetchSemanticsNodes().size).map { nodes[it] }.firstOrNull { it.isDisplayed() }
            ?: nodes.onFirst().also { node -> runCatching { node.performScrollTo() } }

    /** The texts under [node], in drawing order: each Text and each field's text. */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })) +
            node.children.flatMap { texts(it) }
}
