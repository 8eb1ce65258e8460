/*
 * Renders the edit sheet for one profile and writes each change straight into AppModel as it
 * happens. The name, headphones, iconBoardOpen and iconProgress states are owned by the caller, so
 * the caller sets their starting values and keeps them across recompositions. Picking an icon
 * stores it in the model and then replays the icon card's animation on the caller's coroutine
 * scope. Share and save-as-text are enabled only when shareValue is non-null. Duplicate and clear
 * change the model first and then call onDismiss to close the sheet.
 */
package io.github.talvinor.contour.ui.sheets

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.github.talvinor.contour.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.AppButton
import io.github.talvinor.contour.ui.kit.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the "Edit profile" sheet: name and headphones fields, the icon card with its picker,
 *  share / save-as-text, and duplicate / clear actions. */
@Composable
internal fun EditProfileSheetContent(
    name: MutableState<String>,
    model: AppModel,
    profileId: String,
    fallbackName: String,
    headphones: MutableState<String>,
    iconProgress: Animatable<Float, AnimationVector1D>,
    iconBoardOpen: MutableState<Boolean>,
    haptics: Haptics,
    scope: CoroutineScope,
    shareValue: Double?,
    context: Context,
    onSaveTxt: (AppModel, String) -> Unit,
    onDismiss: () -> Unit,
) {
    SheetTitle(stringResource(R.string.edit_title))
    // The field shows name.value rather than the model's name. If the user clears "Bass", the
    // field stays empty while the model renames the profile to fallbackName.
    OutlinedTextField(
        value = name.value,
        onValueChange = {
            name.value = it
            model.rename(profileId, it.ifBlank { fallbackName })
        },
        modifier = Modifier.fillMaxWidth().testTag("edit_name"),
        label = { Text(stringResource(R.string.edit_name)) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        singleLine = true,
        shape = FIELD,
    )
    // Unlike the name, the headphones text goes to the model exactly as typed, blank included.
    OutlinedTextField(
        value = headphones.value,
        onValueChange = {
            headphones.value = it
            model.setHeadphones(profileId, it)
        },
        modifier = Modifier.fillMaxWidth().testTag("edit_headphones"),
        label = { Text(stringResource(R.string.edit_headphones)) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        singleLine = true,
        shape = FIELD,
    )

    // "" stands for the standard app icon.
    val icon = model.byId(profileId)?.icon ?: ""
    // Progress is passed as a lambda, so the animating value is read wherever IconCard calls it,
    // not at this point in composition.
    IconCard(icon, { iconProgress.value }, { iconBoardOpen.value = true })
    if (iconBoardOpen.value) {
        // The board is composed only while iconBoardOpen is true. Picking an icon leaves it open,
        // and only its second callback closes it.
        IconBoard(
            icon,
            { picked ->
                model.setIcon(profileId, picked)
                haptics.click()
                // Inside the launched coroutine, snapTo(0f) runs before animateTo(1f), so each
                // pick restarts the animation from the beginning, even if an earlier one is still
                // running.
                scope.launch {
                    iconProgress.snapTo(0f)
                    iconProgress.animateTo(1f)
                }
            },
            { iconBoardOpen.value = false },
        )
    }

    // Sharing and saving as text need a shareable value; without one both are disabled.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton(
            stringResource(R.string.edit_share),
            { model.share(context, profileId) },
            Modifier.weight(1f).testTag("edit_share"),
            shareValue != null,
        )
        AppButton(
            stringResource(R.string.edit_save_txt),
            { onSaveTxt(model, profileId) },
            Modifier.weight(1f).testTag("edit_save_txt"),
            shareValue != null,
        )
    }
    // This note appears in exactly the case where both buttons above are disabled.
    if (shareValue == null) {
        Text(stringResource(R.string.edit_cannot_share))
    }

    // A missing profile counts as already clear.
    val isClear = model.byId(profileId)?.let { AppModel.isClear(it) } ?: true
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppButton(
            stringResource(R.string.edit_duplicate),
            {
                // The model is changed before onDismiss, so the copy already exists when the sheet
                // closes.
                model.duplicate(profileId)
                onDismiss()
            },
            Modifier.weight(1f).testTag("edit_duplicate"),
        )
        // This button is enabled only when the profile exists and AppModel.isClear reports it as
        // not clear. A missing profile therefore leaves it disabled.
        AppButton(
            stringResource(R.string.action_clear_eq),
            {
                model.clearEq(profileId)
                onDismiss()
            },
            Modifier.weight(1f).testTag("edit_clear"),
            !isClear,
        )
    }
    Text(
        stringResource(R.string.edit_clear_note),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
