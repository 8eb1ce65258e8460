package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

import io.github.talvinor.contour.model.AppModel

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Wraps an EditSheet call as a two-argument composable function. The unused constructor argument
 * is not stored.
 */
internal class EditSheetLambda(
	private val model: AppModel,
	private val title: String,
	private val function: Function0<Unit>,
	private val body: Function2<*, *, *>,
	unused: Int,
	private val classId: Byte
) : Function2<GapComposer, Int, Unit>
{
	/**
	 * Both classId branches make the same EditSheet call. changedArg is never read, and
	 * updateChangedFlags(393) goes in its place.
	 */
	override fun invoke(composerArg: GapComposer, changedArg: Int): Unit
	{
		when (classId) {
			0x0 -> {
				composerArg as GapComposer
				changedArg as Int
				EditSheet(
					model,
					title,
					function,
					body,
					composerArg,
					Updater.updateChangedFlags(393)
				)
			}
			else -> {
				composerArg as GapComposer
				changedArg as Int
				EditSheet(
					model,
					title,
					function,
					body,
					composerArg,
					Updater.updateChangedFlags(393)
				)
			}
		}
	}
}
