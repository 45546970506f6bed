/*
 * Wraps an optional Health Connect client for a React Native module. It combines an enabled flag
 * kept in shared preferences, a client created on resume when the SDK is available, and a cached
 * flag for whether both read permissions are held. Reads return React arrays of maps, and these
 * stay empty unless all three hold. Change checks keep one token per record type, so the first
 * check for a type only sets a baseline. resume must run before reads, since it creates the client
 * and refreshes the permission flag.
 */
package com.mireza.fitnesstrackers.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.Instant
import kotlin.reflect.KClass

class HealthConnectManager(
    private val context: ReactApplicationContext,
    private val scope: CoroutineScope,
    private val isAppInForeground: LiveData<Boolean>
) {
    companion object {
        /**
         * Requesting and checking use this same set, and both permissions must be held to count as
         * connected.
         */
        val PERMISSIONS = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class)
        )
    }

    private val preferences = context.getSharedPreferences("HealthConnectSource", Context.MODE_PRIVATE)
    internal var healthConnectClient: HealthConnectClient? = null
    /**
     * Cached result of the last permission check; reads and change checks rely on it without
     * asking Health Connect again.
     */
    private var permissionsGranted = false
    /**
     * One changes token per record type, marking where the next change check for that type starts.
     */
    private val changesTokens = mutableMapOf<KClass<out Record>, String>()

    private val enabledState get() = preferences.getBoolean("enabled", false)

    fun isEnabled() = enabledState && healthConnectClient != null

    /**
     * && binds tighter than ||, so this is true when enabled with a client, or when enabled and
     * Health Connect only needs a provider update.
     */
    fun isAvailable() = isEnabled() || enabledState &&
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED

    fun isConnected() = isEnabled() && permissionsGranted

    fun updateEnabledState(enabled: Boolean, restartAppIfNeeded: Boolean): Boolean {
        // An unchanged value returns false without writing or recreating; true means the stored
        // flag changed.
        if (enabled == enabledState) return false
        preferences.edit().putBoolean("enabled", enabled).apply()
        if (restartAppIfNeeded) context.currentActivity?.recreate()
        return true
    }

    /**
     * A client is created once, and only when the SDK reports it available; the permission flag
     * updates in a coroutine, so it can be stale right after this returns.
     */
    fun resume() {
        if (healthConnectClient == null &&
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        ) {
            healthConnectClient = HealthConnectClient.getOrCreate(context)
        }
        scope.launch { permissionsGranted = allPermissionsGranted() }
    }

    private suspend fun allPermissionsGranted() =
        healthConnectClient?.permissionController?.getGrantedPermissions()?.containsAll(PERMISSIONS) == true

    suspend fun requestConnect(): Boolean {
        val activity = context.currentActivity ?: return false
        // With no current activity this returns false and shows nothing. asFlow emits the current
        // value first, which is true while the app is showing, so waiting for true alone would
        // return at once; waiting for false first means the check runs after the app has left for
        // the permission screen and come back.
        activity.startActivity(
            PermissionController.createRequestPermissionResultContract().createIntent(activity, PERMISSIONS)
        )
        // The permission screen's answer is readable once this app is back from it.
        isAppInForeground.asFlow().first { !it }
        isAppInForeground.asFlow().first { it }
        permissionsGranted = allPermissionsGranted()
        return permissionsGranted
    }

    fun disconnect() {
        // The flag drops at once, so reads stop even before the revoke in the coroutine finishes.
        permissionsGranted = false
        scope.launch { healthConnectClient?.permissionController?.revokeAllPermissions() }
    }

    suspend fun readSteps(numberOfDays: Int) = readRecords(StepsRecord::class, numberOfDays) {
        putString("startDate", it.startTime.toString())
        putString("endDate", it.endTime.toString())
        putDouble("count", it.count.toDouble())
    }

    suspend fun readWorkouts(numberOfDays: Int) = readRecords(ExerciseSessionRecord::class, numberOfDays) {
        putString("startDate", it.startTime.toString())
        putString("endDate", it.endTime.toString())
        // An exercise type absent from the map gives null, so "type" is then null.
        putString("type", ExerciseSessionRecord.EXERCISE_TYPE_INT_TO_STRING_MAP[it.exerciseType])
    }

    private suspend fun <T : Record> readRecords(type: KClass<T>, numberOfDays: Int, toMap: WritableMap.(T) -> Unit) =
        Arguments.createArray().apply {
            val client = healthConnectClient?.takeIf { isConnected() } ?: return@apply
            val now = Instant.now()
            // The window ends now and reaches back numberOfDays days of 86400 seconds each (7 days
            // is 604800 seconds); the Long literal keeps the product in Long.
            val timeRange = TimeRangeFilter.between(now.minusSeconds(numberOfDays * 86400L), now)
            var pageToken: String? = null
            // Keeps requesting until a response has no page token, appending every page to the
            // same array.
            do {
                val response = client.readRecords(ReadRecordsRequest(type, timeRange, pageToken = pageToken))
                response.records.forEach { pushMap(Arguments.createMap().apply { toMap(it) }) }
                pageToken = response.pageToken
            } while (pageToken != null)
        }

    suspend fun stepsDataChanged() = dataChanged(StepsRecord::class)

    suspend fun workoutsDataChanged() = dataChanged(ExerciseSessionRecord::class)

    private suspend fun dataChanged(type: KClass<out Record>): Boolean {
        val client = healthConnectClient?.takeIf { isConnected() } ?: return false
        val response = changesTokens[type]?.let { client.getChanges(it) }
        // The response's next token, or a fresh one when none was stored, becomes the start of the
        // next check; so call 1 for a type returns false, and call 2 returns true only if records
        // changed after call 1.
        changesTokens[type] = response?.nextChangesToken ?: client.getChangesToken(ChangesTokenRequest(setOf(type)))
        return response?.changes?.isNotEmpty() == true
    }

    /**
     * After clearing, the next check for each type only sets a baseline again and returns false.
     */
    fun release() = changesTokens.clear()
}
