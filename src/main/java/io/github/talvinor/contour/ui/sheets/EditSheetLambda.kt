package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.Composable

import io.github.talvinor.contour.model.AppModel

import kotlin.Unit
import androidx.compose.runtime.Updater
import kotlin.jvm.functions.Function2

/**
 * Wraps an EditSheet call as a composable function. The unused constructor argument
 * is not stored.
 */
internal class EditSheetLambda(
	private val model: AppModel,
	private val title: String,
	private val function: Function0<Unit>,
	private val body: (AppModel, String) -> Unit,
	unused: Int,
	private val classId: Byte
)
{
	/**
	 * Both classId branches make the same EditSheet call.
	 */
	@Composable
	operator fun invoke(): Unit
	{
		when (classId) {
			0x0.toByte() -> {
				EditSheet(
					model,
					title,
					function,
					body
				)
			}
			else -> {
				EditSheet(
					model,
					title,
					function,
					body
				)
			}
		}
	}
}
