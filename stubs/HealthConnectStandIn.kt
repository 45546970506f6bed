// A stand-in for a device's Health Connect, kept in memory.
package com.mireza.fitnesstrackers.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import java.lang.reflect.Proxy

/**
 * Every client member not overridden here throws UnsupportedOperationException, whereas the real
 * client serves it.
 */
class HealthConnectStandIn : HealthConnectClient by (Proxy.newProxyInstance(
    HealthConnectClient::class.java.classLoader, arrayOf(HealthConnectClient::class.java)
) { _, method, _ -> throw UnsupportedOperationException(method.name) } as HealthConnectClient) {
    val records = mutableListOf<Record>()
    val grantedPermissions = mutableSetOf<String>()
    private val changesTokens = mutableListOf<Pair<ChangesTokenRequest, Int>>()

    override val permissionController = object : PermissionController {
        override suspend fun getGrantedPermissions() = grantedPermissions

        override suspend fun revokeAllPermissions() = grantedPermissions.clear()
    }

    // Returns all matches in one page with a null page token, while the real client can split
    // results across pages.
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>) = ReadRecordsResponse(
        records.filterIsInstance(request.recordType.java).filter {
            val start = (it as? StepsRecord)?.startTime ?: (it as ExerciseSessionRecord).startTime
            start in request.timeRangeFilter.run { startTime!!..endTime!! }
        },
        null
    )

    override suspend fun getChangesToken(request: ChangesTokenRequest) =
        "${changesTokens.size}".also { changesTokens.add(request to records.size) }

    override suspend fun getChanges(changesToken: String): ChangesResponse {
        val (request, count) = changesTokens[changesToken.toInt()]
        val added = records.drop(count).filter { record -> request.recordTypes.any { it.isInstance(record) } }
        return ChangesResponse(added.map { UpsertionChange(it) }, getChangesToken(request), false, false)
    }
}
