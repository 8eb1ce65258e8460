/*
 * Receives a document Uri from an activity result and, by classId, starts one of three jobs: 0
 * finishes a text save, 1 writes a backup, and any other id restores. A null Uri starts nothing.
 * Each job is launched on MainActivity.persistenceScope, not run inline in the callback.
 */
package io.github.talvinor.contour

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

public class MainActivityExternalSyntheticLambda5(
    public final val activity: MainActivity,
    public final val classId: Byte
) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(value: Uri?) {
        val applicationContext: Context
        when (this.classId.toInt()) {
            0 -> {
                val callback: MainActivity = this.activity
                val pendingSaveId: String? = callback.pendingSaveId
                // pendingSaveId is read and cleared before the null check. A null result therefore
                // still drops the pending id, and a later save cannot pick it up.
                callback.pendingSaveId = null
                if (value != null) {
                    val resolver: ContentResolver = callback.contentResolver
                    // The work runs on the shared MainActivity.persistenceScope, with the resolver
                    // captured before launch.
                    MainActivity.persistenceScope.launch {
                        finishSaveTxt(pendingSaveId, callback, resolver, value)
                    }
                }
            }

            1 -> {
                val callback2: MainActivity = this.activity
                if (value != null) {
                    val resolver: ContentResolver = callback2.contentResolver
                    // The resolver and the application context are both read here, on the
                    // callback's thread, before the job launches.
                    applicationContext = callback2.applicationContext
                    MainActivity.persistenceScope.launch {
                        MainActivityFinishBackup1(callback2, applicationContext, resolver, value).runBackup()
                    }
                }
            }

            else -> {
                val callback3: MainActivity = this.activity
                if (value != null) {
                    val resolver: ContentResolver = callback3.contentResolver
                    MainActivity.persistenceScope.launch {
                        finishRestore(callback3, resolver, value)
                    }
                }
            }
        }
    }
}
