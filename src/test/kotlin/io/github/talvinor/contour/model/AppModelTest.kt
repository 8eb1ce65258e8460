/*
 * Exercises AppModel on Robolectric app storage. Each model comes from session, which loads the
 * library from a ProfileStore, runs the given edits inside runTest and returns once the model's
 * coroutines on the test scope have finished. Most tests then load a second model from the same
 * files to prove the change persisted. They cover seeding examples on a first start, creating,
 * renaming, reordering and archiving, undoable and tombstone-gated deletes, duplicates with new
 * band ids, clearing, band-targeted edits, preamp limits, share and import, undo steps across
 * gestures, the last-sent state, and how loading treats unreadable or inconsistent files.
 */
package io.github.talvinor.contour.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.ContourAppUndoAction
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * store and names are built once per test instance. Every session call in a test reads and
     * writes the same files unless another store is passed.
     */
    private val store = ProfileStore(context.filesDir)
    private val names = ProfileNames(context)

    /** Loads the library on app storage into a fresh model, runs [block], and waits for its writes. */
    private fun session(on: ProfileStore = store, block: suspend AppModel.() -> Unit = {}): AppModel {
        // The model is created inside runTest with the test scope as its scope. runTest waits for
        // the coroutines the model launched, so the files are written when the model is returned.
        lateinit var model: AppModel
        runTest {
            model = AppModel(on, names, this)
            model.load()
            model.block()
        }
        return model
    }

    /**
     * Each call draws a fresh id from AppModel.bandId, so two bands built here never share one.
     */
    private fun band(gain: Double) = Band(AppModel.bandId(), FilterType.PEAK, 1000.0, gain, 0.71, true)

    @Test
    fun newLibrarySeedsTheExamplesOnce() {
        val first = session()
        // A new library holds one profile per example, named from names.matcher in order, with
        // icons from EXAMPLES. All of them count as original seeds, and the first one is current.
        assertEquals(names.matcher, first.profiles.map { it.name })
        assertEquals(AppModel.EXAMPLES.map { it.first }, first.profiles.map { it.icon })
        assertTrue(first.profiles.all { first.isOriginalSeed(it) })
        assertEquals(first.profiles[0], first.current)
        // The state now exists, so a second start keeps the same profiles rather than seeding again.
        val again = session()
        assertEquals(first.profiles.toList(), again.profiles.toList())
    }

    @Test
    fun createdEditedReorderedAndArchivedProfilesSurviveARestart() {
        lateinit var seeds: List<String>
        lateinit var created: String
        session {
            seeds = profiles.map { it.id }
            created = create(listOf(band(0.0)), null).id
            // A created profile takes the name names.input(1) and becomes current.
            assertEquals(names.input(1), current!!.name)
            rename(created, "Desk")
            update(created) { it.copy(bands = listOf(band(-3.0))) }
            update(seeds[0]) { it.copy(archived = true) }
            // Among the active profiles the new one goes first; the archived one keeps its place.
            moveActive(created, 0)
        }
        val model = session()
        // The full order keeps the archived seed first and puts the moved profile next. For seeds
        // [s0, s1, s2] that gives [s0, created, s1, s2], while active drops s0.
        assertEquals(listOf(seeds[0], created) + seeds.drop(1), model.profiles.map { it.id })
        assertEquals(listOf(created) + seeds.drop(1), model.active.map { it.id })
        assertEquals("Desk", model.current!!.name)
        assertEquals(-3.0, model.current!!.bands.single().gainDb, 0.0)
    }

    @Test
    fun deletionIsUndoneWithinItsWindowAndFinalAfterIt() {
        lateinit var gone: String
        lateinit var kept: String
        session {
            gone = profiles[0].id
            kept = profiles[1].id
            finishDelete(gone)
            finishDelete(kept)
            // Deleting the current profile moves current to the first one left.
            assertEquals(profiles[0].id, currentId)
            // Undo takes the entry that deleted holds for kept and puts kept back at the front.
            ContourAppUndoAction(this, deleted.getValue(kept).first).invoke()
            assertEquals(kept, profiles[0].id)
        }
        // Once the session's writes finish, the profile not undone has lost its file. After a
        // restart only kept remains, one fewer than the seeded examples.
        assertFalse(store.profileFile(gone).exists())
        val model = session()
        assertEquals(listOf(kept), model.profiles.map { it.id }.filter { it == kept || it == gone })
        assertEquals(names.matcher.size - 1, model.profiles.size)
    }

    @Test
    fun aLibraryDeleteWaitsForItsTombstoneToBeWritten() {
        lateinit var id: String
        val model = session {
            id = profiles[0].id
            // As the library's delete does: the profile goes once the state naming it is written.
            pendingDeletes[id] = { finishDelete(id) }
            deleting = true
            // Saving the state does not delete the profile at once: it is still first right after
            // the call. It is gone, with deleting cleared, only once the session's writes finish.
            saveStateNow()
            assertEquals(id, profiles[0].id)
        }
        assertNull(model.byId(id))
        assertFalse(model.deleting)
        assertNull(session().byId(id))
    }

    @Test
    fun aDuplicateFollowsItsSourceWithNewIdsAndTheSameSentEq() {
        lateinit var copy: String
        session {
            val source = profiles[0]
            update(source.id) { it.copy(preampDb = -2.0) }
            // The duplicate is placed right after its source. It takes the source's name plus " 2"
            // and the edited preamp, and it shares no band id with the source.
            duplicate(source.id)
            val made = profiles[1]
            copy = made.id
            assertEquals(source.name + " 2", made.name)
            assertEquals(-2.0, made.preampDb!!, 0.0)
            assertTrue(made.bands.none { b -> source.bands.any { it.id == b.id } })
            // The copy's sent EQ is the source's, keyed to the copy's band ids.
            val sent = history.getValue(copy).sent!!
            // The copy's sent EQ has the source's gains but the copy's band ids, in the same
            // order.
            assertEquals(EqState(source).bands.map { it.gainDb }, sent.bands.map { it.gainDb })
            assertEquals(made.bands.map { it.id }, sent.bands.map { it.id })
        }
        assertEquals(copy, session().profiles[1].id)
    }

    @Test
    fun clearEqLeavesOneFlatBandAndAnUndoStep() {
        session {
            val before = EqState(current!!)
            // Band 1 is selected first so the test can see that clearEq resets the selection to 0.
            selectedBand = 1
            clearEq(currentId!!)
            assertTrue(AppModel.isClear(current!!))
            assertEquals(listOf(0.0), bands.map { it.gainDb })
            assertEquals(0, selectedBand)
            // The state before the clear is the last undo step, so one undo brings the old bands
            // back.
            assertEquals(before, history.getValue(currentId!!).undo.last())
        }
    }

    @Test
    fun bandEditsApplyOnlyToTheBandTheyStartedOnAndThePreampKeepsToTheDevice() {
        session {
            val id = currentId!!
            val band = current!!.bands[0]
            val toPass = { b: Band -> b.copy(type = FilterType.HIGH_PASS) }
            // Given an id that no band has, the edit leaves band 0 unchanged. Given band 0's id,
            // it applies.
            update(id, AppModelLambda8(0, 0, this, id, "another band", toPass))
            assertEquals(band, current!!.bands[0])
            update(id, AppModelLambda8(0, 0, this, id, band.id, toPass))
            // A pass filter carries no gain.
            assertEquals(band.copy(type = FilterType.HIGH_PASS, gainDb = 0.0), current!!.bands[0])
            // A preamp above protocol.preampMax is refused with false. -3.4 is accepted and stored
            // as Preamp.floorTo gives it for the protocol's step.
            assertFalse(setPreamp(protocol.preampMax + 1.0))
            assertTrue(setPreamp(-3.4))
            assertEquals(Preamp.floorTo(-3.4, protocol.preampStep), current!!.preampDb!!, 0.0)
        }
    }

    @Test
    fun aSharedProfileImportsBackFromItsFile() {
        val model = session()
        val profile = model.profiles[0]
        // The edit sheet shares from the activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        model.share(activity, profile.id)
        val chooser = shadowOf(activity).nextStartedActivity
        // share starts a chooser. The shared text is the EXTRA_TEXT of the intent wrapped inside
        // it, and it is written to a file so it can be imported back.
        val text = (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val file = File(context.filesDir, "shared.txt").apply { writeText(text) }
        lateinit var read: Pair<ImportedEq, UiText?>
        runTest { read = model.importFrom(context, Uri.fromFile(file)) }
        assertEquals(profile.bands.map { it.copy(id = "") }, read.first.bands.map { it.copy(id = "") })
        // Bands match apart from ids, and the second value is null for this import.
        assertNull(read.second)
        // Of one PK band and one band of unknown type, only the PK band is imported, with its gain
        // of 2.
        file.writeText("""{"bands":[{"type":"PK","fc":100,"gain":2},{"type":"??","fc":1}]}""")
        runTest { read = model.importFrom(context, Uri.fromFile(file)) }
        assertEquals(listOf(2.0), read.first.bands.map { it.gainDb })
    }

    @Test
    fun undoStepsFollowEditsAndGesturesAndSurviveARestart() {
        lateinit var id: String
        session {
            id = currentId!!
            val original = EqState(current!!)
            update(id) { it.copy(preampDb = -1.0) }
            // An open gesture with its record cleared turns the two preamp edits into one undo
            // step, and endGesture closes it.
            gestureOpen = true
            gestureRecorded.clear()
            update(id) { it.copy(preampDb = -2.0) }
            update(id) { it.copy(preampDb = -3.0) }
            endGesture()
            update(id) { it.copy(name = "Renamed") }
            val undo = history.getValue(id).undo
            // Two steps: before the first edit and before the gesture; a rename is not an EQ step.
            assertEquals(listOf(original, original.copy(preampDb = -1.0)), undo)
            // This undoes by hand: the last step is dropped, the current state goes on redo, and
            // the earlier state is applied.
            history[id] = history.getValue(id).copy(undo = undo.dropLast(1), redo = listOf(EqState(current!!)))
            applyEq(id, undo.last())
            assertEquals(-1.0, current!!.preampDb!!, 0.0)
        }
        val model = session()
        assertEquals(-1.0, model.byId(id)!!.preampDb!!, 0.0)
        // The redo step with preamp -3.0 survives the restart.
        assertEquals(listOf(-3.0), model.history.getValue(id).redo.map { it.preampDb })
    }

    @Test
    fun lastSentSurvivesARestartAndAStaleRevertIsIgnored() {
        lateinit var id: String
        session {
            id = currentId!!
            update(id) { it.copy(bands = listOf(band(4.0))) }
            // Changing the bands makes the profile differ from what was sent, so a revert is
            // offered.
            assertTrue(canRevertToSent(current!!))
            val prior = history.getValue(id).sent
            setSent(id, EqState(current!!))
            val revision = sentRevision[id]
            lastSentId = id
            saveStateNow()
            // The second setSent leaves revision stale, so revertSent with it is ignored and the
            // profile still matches the sent state.
            setSent(id, EqState(current!!))
            revertSent(id, revision, prior)
            assertFalse(canRevertToSent(current!!))
        }
        val model = session()
        assertEquals(id, model.lastSentId)
        // The saved profile keeps the 4 dB band, and lastSentId survives the restart.
        assertEquals(4.0, model.savedProfile(model.byId(id)!!).bands.single().gainDb, 0.0)
    }

    @Test
    fun anUnreadableStateStopsTheLoadAndIsNotOverwritten() {
        session()
        store.stateFile.writeText("{ not json")
        // A session on a corrupt state file still tries to save and schedule. The file text must
        // stay as it was, the load must report an error, and no profiles are held.
        val model = session { saveStateNow(); scheduleState() }
        assertTrue(model.loadError)
        assertFalse(model.loading)
        assertTrue(model.profiles.isEmpty())
        assertEquals("{ not json", store.stateFile.readText())
    }

    @Test
    fun anUnreadableHistoryIsCopiedAndSalvagedProfileByProfile() {
        val ids = session().profiles.map { it.id }
        val kept = ProfileHistory(undo = listOf(EqState(emptyList(), -6.0)))
        val good = store.json.encodeToString(ProfileHistory.serializer(), kept)
        // The first profile's entry is valid; the second has a number where a list of undo steps
        // belongs.
        val text = """{"profiles":{"${ids[0]}":$good,"${ids[1]}":{"undo":7}}}"""
        store.historyFile.writeText(text)
        val salvaged = session()
        assertEquals(kept.undo, salvaged.history.getValue(ids[0]).undo)
        assertTrue(salvaged.history.getValue(ids[1]).undo.isEmpty())
        // The valid entry is kept, the broken one starts empty, and the unreadable text is copied
        // whole to history.unreadable.json.
        assertEquals(text, File(store.root, "history.unreadable.json").readText())
        // Not JSON at all: the history starts empty and the load goes on.
        store.historyFile.writeText("{ not json")
        val model = session()
        assertFalse(model.loadError)
        assertTrue(model.history.values.all { it.undo.isEmpty() })
    }

    @Test
    fun theLoadStopsOnStorageItCannotTrust() {
        val cases = listOf<(ProfileStore, List<String>) -> Unit>(
            { s, ids -> s.editState { it.copy(order = ids + ids[0]) } },
            { s, ids -> s.profileFile(ids[1]).delete() },
            { s, ids -> s.profileFile(ids[0]).copyTo(s.profileFile("stray")) },
            { s, _ -> s.editState { it.copy(lastOpen = "../elsewhere") } },
            { s, _ -> s.root.deleteRecursively(); s.root.writeText("") },
        )
        for ((i, breakIt) in cases.withIndex()) {
            // Each case gets its own directory. It is seeded by one session, broken, and then a
            // second load must report loadError.
            val s = ProfileStore(File(context.filesDir, "case$i").apply { mkdirs() })
            breakIt(s, session(s).profiles.map { it.id })
            assertTrue("case $i", session(s).loadError)
        }
    }

    /**
     * Decodes the state file with the store's json, applies change and writes the result back.
     */
    private fun ProfileStore.editState(change: (SavedState) -> SavedState) =
        stateFile.writeText(json.encodeToString(SavedState.serializer(), change(json.decodeFromString(SavedState.serializer(), stateFile.readText()))))
}
