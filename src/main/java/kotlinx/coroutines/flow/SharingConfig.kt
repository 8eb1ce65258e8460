package kotlinx.coroutines.flow

import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.os.bundleOf
import androidx.lifecycle.LegacySavedStateHandleController
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.internal.SavedStateRegistryImpl
import io.github.talvinor.contour.MainActivity
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.native_.FiioMelodyExchange
import io.github.talvinor.contour.core.native_.NativeHidReports
import io.github.talvinor.contour.core.native_.NativePort
import io.github.talvinor.contour.usb.DacHandle
import io.github.talvinor.contour.usb.HidTransport
import kotlinx.coroutines.flow.internal.ChannelFlowTransformLatest
import kotlin.uuid.UuidKt

class SharingConfig : NativePort, Flow<Any?> {
    @JvmField
    val upstream: Any?

    @JvmField
    var context: Any? = null

    constructor(
        target: DeviceTarget,
        handle: DacHandle,
        context: HidTransport,
    ) {
        this.context = context
        upstream = set(target, context)
    }

    /**
     * Passes values on from the first one the predicate held in [context]
     * rejects.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Once a value passes, the predicate is never called again.
        var matched = false
        val predicate = context as suspend (Any?) -> Boolean
        (upstream as ChannelFlowTransformLatest<Any?, Any?>).collect { value ->
            if (matched) {
                collector.emit(value)
            } else if (!predicate(value)) {
                matched = true
                collector.emit(value)
            }
        }
    }

    fun consumeRestoredStateForKey(key: String): Bundle? {
        val registry = upstream as SavedStateRegistryImpl
        check(registry.isRestored) {
            "You can 'consumeRestoredStateForKey' only after the corresponding component has moved to the 'CREATED' state"
        }
        // Each restored entry is handed out once; the key is removed, so a second call returns
        // null.
        val restoredState = registry.restoredState ?: return null
        val bundle = if (restoredState.containsKey(key)) UuidKt.getSavedState_impl(key, restoredState) else null
        restoredState.remove(key)
        // Clearing it when empty lets later calls return null without a lookup.
        if (restoredState.isEmpty) {
            registry.restoredState = null
        }
        return bundle
    }

    fun getSavedStateProvider(key: String): SavedStateRegistry.SavedStateProvider? {
        val registry = upstream as SavedStateRegistryImpl
        synchronized(registry.lock) {
            for ((providerKey, provider) in registry.keyToProviders) {
                if (providerKey == key) {
                    return provider
                }
            }
            return null
        }
    }

    fun guard() {
        (context as HidTransport).checkSession()
    }

    /** Stored volume trim for [target], kept within -30..0; 0 if none applies. */
    @Suppress("UNCHECKED_CAST")
    fun of(target: DeviceTarget): Int {
        if (target.takesVolumeTrim) {
            val recordId = Proven.recordIdOf(target)
            if (recordId != null) {
                val trim = (context as SnapshotStateMap<String, Int>)[recordId]
                if (trim != null) {
                    // A stored 5 becomes 0 and a stored -40 becomes -30.
                    return trim.coerceIn(-30, 0)
                }
            }
        }
        return 0
    }

    fun performRestore(bundle: Bundle?) {
        val registry = upstream as SavedStateRegistryImpl
        val owner = registry.owner
        if (!registry.attached) {
            registry.performAttach()
        }
        // Restoring is allowed only before the owner reaches STARTED, and only once.
        check(owner.lifecycle.state < Lifecycle.State.STARTED) {
            "performRestore cannot be called when owner is ${owner.lifecycle.state}"
        }
        check(!registry.isRestored) { "SavedStateRegistry was already restored." }
        registry.restoredState =
            if (bundle != null && bundle.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")) {
                UuidKt.getSavedState_impl("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle)
            } else {
                null
            }
        registry.isRestored = true
    }

    fun performSave(outBundle: Bundle) {
        val registry = upstream as SavedStateRegistryImpl
        val components = bundleOf()
        // Restored entries not yet consumed are kept, and a provider with the same key overwrites
        // them.
        registry.restoredState?.let { components.putAll(it) }
        synchronized(registry.lock) {
            for ((key, provider) in registry.keyToProviders) {
                components.putBundle(key, provider.saveState())
            }
        }
        // Nothing is written when there is no state at all.
        if (!components.isEmpty) {
            outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components)
        }
    }

    fun registerSavedStateProvider(key: String, provider: SavedStateRegistry.SavedStateProvider) {
        val registry = upstream as SavedStateRegistryImpl
        synchronized(registry.lock) {
            // A duplicate key throws rather than replacing the existing provider.
            require(!registry.keyToProviders.containsKey(key)) {
                "SavedStateProvider with the given key is already registered"
            }
            registry.keyToProviders[key] = provider
        }
    }

    /**
     * A command/response on the device's vendor channel: sends
     * `payload`, then reads input reports on the same report id until
     * a response the caller accepts arrives.
     */
    override fun request(
        reportId: Int,
        payloadByteArray: ByteArray,
        textFieldPredicate: (ByteArray) -> Boolean,
    ): ByteArray {
        val exchange = upstream as FiioMelodyExchange?
        if (exchange != null) {
            val nowMs = exchange.nowMs
            val guard = exchange.guard
            lateinit var response: ByteArray
            try {
                // Pending reports are drained before sending so a leftover report is not taken as
                // this response.
                exchange.drain()
                guard.invoke()
                exchange.send.invoke(reportId, payloadByteArray)
                guard.invoke()
                // The 500 ms budget starts after the send, and each receive waits at most 50 ms so
                // the guard runs between waits. For example, with 480 ms gone, the next wait is 20
                // ms.
                val deadline = nowMs.invoke() + 500L
                // Every non-null report counts here, including ones with another report id or ones
                // the predicate rejects.
                var received = 0
                while (true) {
                    // at most 64 reports are read before giving up
                    if (received >= 64) {
                        throw exchange.timeout()
                    }
                    guard.invoke()
                    val remaining = deadline - nowMs.invoke()
                    if (remaining <= 0L) {
                        throw exchange.timeout()
                    }
                    val report = exchange.receive.invoke(minOf(remaining, 50L).toInt())
                    guard.invoke()
                    if (report != null) {
                        received++
                    }
                    // The first byte is the report id, masked to 0..255 so ids above 127 still
                    // match despite signed bytes.
                    if (report != null && report.isNotEmpty() && (report[0].toInt() and 0xff) == reportId) {
                        // A report with the right id must be exactly the payload plus its id byte.
                        // Any other length throws and marks the exchange for recovery.
                        require(report.size == exchange.inputPayloadSize + 1) {
                            "Malformed " + exchange.name + " input report length"
                        }
                        val body = report.copyOfRange(1, report.size)
                        if (textFieldPredicate.invoke(body)) {
                            response = body
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including a timeout or a guard throw, sets recovery; only a
                // completed exchange clears it.
                exchange.needsRecovery = true
                throw e
            }
            exchange.needsRecovery = false
            return response
        }
        // Without an exchange, the request goes through the transport's own native path.
        return (context as HidTransport).requestNative(reportId, payloadByteArray, textFieldPredicate)
    }

    fun runOnNextRecreation() {
        // This is not allowed once state has been saved.
        check((upstream as SavedStateRegistryImpl).isAllowingSavingState) {
            "Can not perform this action after onSaveInstanceState"
        }
        // An existing provider is reused so class names collect in one set.
        context = (context as Recreator.SavedStateProvider?) ?: Recreator.SavedStateProvider(this)
        try {
            // The class must have a no-argument constructor to be recreated; its absence becomes
            // an IllegalArgumentException.
            LegacySavedStateHandleController.OnRecreation::class.java.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException(
                "Class " + LegacySavedStateHandleController.OnRecreation::class.java.simpleName +
                    " must have default constructor in order to be automatically recreated",
                e,
            )
        }
        (context as Recreator.SavedStateProvider?)
            ?.classes
            ?.add(LegacySavedStateHandleController.OnRecreation::class.java.name)
    }

    /** Sends one report on the device's vendor channel without waiting for a response. */
    override fun send(
        reportId: Int,
        payloadByteArray: ByteArray,
    ) {
        (context as HidTransport).sendNative(reportId, payloadByteArray)
    }

    constructor(activity: MainActivity) {
        val prefs: SharedPreferences = activity.getSharedPreferences("volume_trim", 0)
        upstream = prefs
        val trims = SnapshotStateMap<String, Int>()
        // Only Int entries are loaded; values of other types in the file are skipped.
        for ((key, value) in prefs.all) {
            if (value is Int) {
                trims[key] = value
            }
        }
        context = trims
    }

    constructor(upstream: SavedStateRegistryImpl, kind: Byte) {
        when (kind) {
            // Kind 2 wraps a kind-1 instance over the same registry as its context; other kinds
            // leave context null.
            2.toByte() -> {
                this.upstream = upstream
                context = SharingConfig(upstream, 1.toByte())
            }
            else -> {
                this.upstream = upstream
            }
        }
    }

    constructor(flow: Flow<*>, context: Any?) {
        upstream = flow
        this.context = context
    }

    companion object {
        private fun set(
            target: DeviceTarget,
            transport: HidTransport,
        ): FiioMelodyExchange? {
            val fiio = target.fiio
            // Only targets with this exchange flag get an exchange; otherwise upstream stays null.
            if (fiio == null || !fiio.snowskyExchange) return null
            val reportId = requireNotNull(target.fiio).reportId
            val nativeReports = requireNotNull(transport.nativeReports)
            // The raw size counts the report id byte, so a raw size of 65 gives a 64-byte payload,
            // matching the size check in request.
            val inputPayloadSize = nativeReports.rawSize(reportId, NativeHidReports.Kind.INPUT) - 1
            val config = requireNotNull(target.fiio)
            return FiioMelodyExchange(
                inputPayloadSize,
                { transport.checkSession() },
                { SystemClock.uptimeMillis() },
                { id: Int, payload: ByteArray -> transport.sendNative(id, payload) },
                transport::receiveNative,
                config.shortName ?: config.productName,
            )
        }
    }
}
