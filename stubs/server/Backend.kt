// Stand-in for the app's backend API server, for tests and local runs.
// What each endpoint does to the in-memory state, and how records are rendered as JSON.
package stubs.server

import java.time.Duration
import java.time.OffsetDateTime

/** An error answer: HTTP [status] with body {"errors":[{"code":code,"message":message}]}. */
internal class ApiException(val status: Int, val code: Int, message: String) : RuntimeException(message)

internal fun notFound(what: String): Nothing = throw ApiException(404, 404, "$what not found")
internal fun badRequest(message: String): Nothing = throw ApiException(400, 400, message)
internal fun conflict(message: String): Nothing = throw ApiException(409, 409, message)

/** What a handler answers: a JSON value, or no body at all (204). */
internal class Reply(val status: Int, val body: Any?, val empty: Boolean = false) {
    companion object {
        fun ok(body: Any?) = Reply(200, body)
        fun noContent() = Reply(204, null, empty = true)
    }
}

/** One authenticated API call as a handler sees it. */
internal class Call(
    val user: User,
    val params: List<String>,
    val query: Map<String, String>,
    private val bodyText: String,
) {
    fun param(i: Int): String = params[i]

    fun intParam(i: Int, what: String): Int = params[i].toIntOrNull() ?: notFound("$what ${params[i]}")

    /** The request body as a JSON object; 400 when it is missing or not an object. */
    val body: Obj by lazy {
        if (bodyText.isBlank()) badRequest("request body missing")
        try {
            Obj.asObj(Json.parse(bodyText), "body")
        } catch (e: BadInput) {
            badRequest(e.message ?: "bad body")
        }
    }

    /** The body if there is one, else an empty object. */
    val optionalBody: Obj get() = if (bodyText.isBlank()) Obj(emptyMap(), "body") else body
}

/** Turns a [BadInput] raised while reading a body into a 400 answer. */
internal inline fun <T> checked(block: () -> T): T =
    try {
        block()
    } catch (e: BadInput) {
        badRequest(e.message ?: "bad request")
    }

internal class Backend(val data: Data, private val baseUrl: String) {

    // ---------------------------------------------------------------- lookups

    fun userByEmail(email: String): User? = data.users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun vehicle(id: String): Vehicle = data.vehicles.firstOrNull { it.vehicleId == id } ?: notFound("vehicle $id")

    private fun warehouse(id: Int): Warehouse = data.warehouses.firstOrNull { it.id == id } ?: notFound("warehouse $id")

    private fun issue(id: Int): Issue = data.issues.firstOrNull { it.issueId == id } ?: notFound("issue $id")

    private fun mechanic(id: Int): User = data.users.firstOrNull { it.id == id && it.role == "mechanic" } ?: notFound("mechanic $id")

    private fun absolute(url: String?): String? = url?.let { if (it.startsWith("/")) baseUrl + it else it }

    private fun isOpen(issue: Issue) = issue.status == "open" || issue.status == "missing_parts"

    private fun setState(v: Vehicle, state: String, now: OffsetDateTime) {
        if (v.state != state) {
            v.state = state
            v.lastStateChange = now
        }
    }

    private fun addHistory(v: Vehicle, event: String, now: OffsetDateTime, user: User?, place: SymptomPlace? = null, maintenanceId: Int? = null) {
        data.history += HistoryEntry(
            v.vehicleId, event, now, place?.subcategory?.name,
            place?.symptom?.name?.takeIf { it in Values.historySymptoms }, user?.fullName, maintenanceId,
        )
    }

    // ---------------------------------------------------------------- rendering

    private fun warehouseJson(w: Warehouse) = linkedMapOf<String, Any?>(
        "id" to w.id, "name" to w.name, "address" to w.address, "city" to w.city, "lng" to w.lng, "lat" to w.lat,
    )

    fun userJson(u: User) = linkedMapOf<String, Any?>(
        "id" to u.id,
        "fullName" to u.fullName,
        "email" to u.email,
        "warehouses" to u.warehouseIds.mapNotNull { id -> data.warehouses.firstOrNull { it.id == id } }.map(::warehouseJson),
        "role" to u.role,
        "status" to u.status,
        "accessExpiry" to Dates.format(u.accessExpiry),
        "activeWarehouseId" to u.activeWarehouseId,
        "lastAccess" to Dates.format(u.lastAccess),
    )

    private fun linkJson(l: Link) = linkedMapOf<String, Any?>("id" to l.id, "title" to l.title, "url" to absolute(l.url))

    /** Work orders that still wait for this vehicle: active, not deleted, not yet submitted for it. */
    private fun pendingWorkOrders(v: Vehicle, now: OffsetDateTime): List<WorkOrder> = data.workOrders.filter { w ->
        !w.deleted && v.vehicleCode.toLong() in w.vehicleCodes && !w.startDate.isAfter(now) &&
            (w.endDate == null || w.endDate.isAfter(now)) &&
            data.submissions.none { it.workOrderId == w.id && it.vehicleCode == v.vehicleCode }
    }

    private fun workOrderSummaryJson(w: WorkOrder) = linkedMapOf<String, Any?>(
        "id" to w.id,
        "title" to w.title,
        "description" to w.description,
        "startDate" to Dates.format(w.startDate),
        "endDate" to Dates.format(w.endDate),
        "imageUrl" to absolute(w.imageUrl),
        "blockDeploy" to w.blockDeploy,
        "cityId" to w.cityId,
        "models" to w.models,
        "deleted" to w.deleted,
        "vehicleCodes" to w.vehicleCodes,
    )

    fun vehicleJson(v: Vehicle) = linkedMapOf<String, Any?>(
        "vehicleId" to v.vehicleId,
        "vehicleCode" to v.vehicleCode,
        "externalState" to v.externalState,
        "externalStateActor" to v.externalStateActor,
        "externalStateDate" to Dates.format(v.externalStateDate),
        "state" to v.state,
        "model" to v.model,
        "iotVendor" to v.iotVendor,
        "iotId" to v.iotId,
        "vin" to v.vin,
        "lastLocationUpdate" to Dates.format(v.lastLocationUpdate),
        "lastGsmUpdate" to Dates.format(v.lastGsmUpdate),
        "lastStateChange" to Dates.format(v.lastStateChange),
        "batteryLevel" to v.batteryLevel,
        "unlocked" to v.unlocked,
        "location" to linkedMapOf("lat" to v.lat, "lng" to v.lng),
        "licensePlate" to v.licensePlate,
        "damageReason" to v.damageReason,
        "workOrders" to pendingWorkOrders(v, Dates.now()).map(::workOrderSummaryJson),
        "errors" to v.errors,
        "warnings" to v.warnings,
        "mileage" to v.mileage,
        "maintenance" to v.maintenance,
        "frontForkId" to v.frontForkId,
        "lastMaintenance" to v.lastMaintenance?.let {
            linkedMapOf("date" to Dates.format(it.date), "mileage" to it.mileage, "rideMin" to it.rideMin)
        },
        "rideMin" to v.rideMin,
        "helmetBox" to v.helmetBox,
        "type" to v.type,
    )

    private fun issueJson(i: Issue) = linkedMapOf<String, Any?>(
        "issueId" to i.issueId,
        "issueStatus" to i.status,
        "vehicleSymptomId" to i.symptomId,
        "vehicleSparePartIdList" to i.sparePartIds,
    )

    private fun processJson(p: Process) = linkedMapOf<String, Any?>(
        "id" to p.id,
        "name" to p.item.name,
        "description" to p.item.description,
        "requirement" to p.item.requirement,
        "type" to p.item.type,
        "status" to p.status,
        "value" to p.value,
        "min" to p.item.min,
        "max" to p.item.max,
    )

    /** Processes grouped as the app reads them; progress is the share of answered processes in percent. */
    private fun maintenanceJson(m: Maintenance): Map<String, Any?> {
        fun of(vararg types: String) = m.processes.filter { it.item.type in types }.map(::processJson)
        val answered = m.processes.count { it.status != null }
        val progress = if (m.processes.isEmpty()) 100.0 else Math.round(answered * 1000.0 / m.processes.size) / 10.0
        return linkedMapOf(
            "id" to m.id,
            "progress" to progress,
            "automated" to of("automated"),
            "functional" to of("functional"),
            "manual" to of("manual_check", "manual_value", "manual_select"),
            "final" to of("final"),
            "vehicleId" to m.vehicleId,
        )
    }

    private fun outfleetingJson(o: OutfleetingRequest) = linkedMapOf<String, Any?>(
        "id" to o.id,
        "warehouseId" to o.warehouseId,
        "warehouseName" to o.warehouseName,
        "issueId" to o.issueId,
        "issueCategoryId" to o.issueCategoryId,
        "issueSubcategoryId" to o.issueSubcategoryId,
        "vehicleSymptomId" to o.vehicleSymptomId,
        "vehicleId" to o.vehicleId,
        "vehicleCode" to o.vehicleCode,
        "vehicleModel" to o.vehicleModel,
        "accepted" to o.accepted,
        "createdById" to o.createdById,
        "createdByName" to o.createdByName,
        "createdAt" to Dates.format(o.createdAt),
    )

    // ---------------------------------------------------------------- /me

    fun getMe(c: Call) = Reply.ok(userJson(c.user))

    fun patchActiveDevice(c: Call): Reply {
        val deviceId = checked { c.body.string("activeDeviceId") }
        if (deviceId.isBlank()) badRequest("activeDeviceId is blank")
        c.user.activeDeviceId = deviceId
        // An invited mechanic becomes active with the first sign-in.
        if (c.user.status == "pending") c.user.status = "active"
        return Reply.ok(userJson(c.user))
    }

    fun patchActiveWarehouse(c: Call): Reply {
        val id = checked { c.body.int("activeWarehouseId") }
        if (id !in c.user.warehouseIds) badRequest("warehouse $id is not one of the user's warehouses")
        c.user.activeWarehouseId = id
        return Reply.ok(userJson(c.user))
    }

    // ---------------------------------------------------------------- vehicles

    fun findVehicle(c: Call): Reply {
        val iotId = c.query["iotId"]?.takeIf { it.isNotBlank() }
        val vin = c.query["vin"]?.takeIf { it.isNotBlank() }
        val plate = c.query["licensePlate"]?.takeIf { it.isNotBlank() }
        val codeText = c.query["vehicleCode"]?.takeIf { it.isNotBlank() }
        val code = codeText?.let { it.toIntOrNull() ?: badRequest("vehicleCode must be a number") }
        if (iotId == null && vin == null && plate == null && code == null) {
            badRequest("one of iotId, vehicleCode, vin, licensePlate is required")
        }
        val v = data.vehicles.firstOrNull { v ->
            (iotId == null || v.iotId == iotId) &&
                (vin == null || v.vin.equals(vin, ignoreCase = true)) &&
                (plate == null || v.licensePlate.replace(" ", "").equals(plate.replace(" ", ""), ignoreCase = true)) &&
                (code == null || v.vehicleCode == code)
        } ?: notFound("vehicle")
        if (v.iotId.isBlank() && v.iotVendor.isBlank()) {
            throw ApiException(400, 11, "vehicle ${v.vehicleId} has no IoT id")
        }
        return Reply.ok(vehicleJson(v))
    }

    fun getVehicle(c: Call) = Reply.ok(vehicleJson(vehicle(c.param(0))))

    fun getVehicleStats(c: Call): Reply {
        val v = vehicle(c.param(0))
        return Reply.ok(v.stats ?: notFound("usage statistics of vehicle ${v.vehicleId}"))
    }

    fun getBatteryStats(c: Call) = Reply.ok(vehicle(c.param(0)).batteryStats)

    fun getHistory(c: Call): Reply {
        val v = vehicle(c.param(0))
        val entries = data.history.withIndex().filter { it.value.vehicleId == v.vehicleId }
            .sortedWith(compareByDescending<IndexedValue<HistoryEntry>> { it.value.date }.thenByDescending { it.index })
            .map { it.value }
        return Reply.ok(entries.map { h ->
            linkedMapOf(
                "event" to h.event, "date" to Dates.format(h.date), "damageType" to h.damageType,
                "symptom" to h.symptom, "userName" to h.userName, "maintenanceId" to h.maintenanceId,
            )
        })
    }

    fun iotAction(c: Call): Reply {
        val v = vehicle(c.param(0))
        val action = c.param(1)
        if (action !in Values.iotActions) notFound("action $action")
        checked { c.optionalBody.boolOrNull("autoUnlock") }
        when (action) {
            "lock" -> v.unlocked = false
            "unlock" -> v.unlocked = true
            "helmetUnlock" -> if (v.helmetBox?.get("hasHelmetBox") != true) badRequest("vehicle ${v.vehicleId} has no helmet box")
        }
        return Reply.ok(vehicleJson(v))
    }

    fun patchState(c: Call): Reply {
        val v = vehicle(c.param(0))
        val state = checked { c.body.oneOf("state", Values.internalStates) }
        val now = Dates.now()
        val changed = v.state != state
        setState(v, state, now)
        if (changed && (state == "registered" || state == "ready_to_deploy")) addHistory(v, state, now, c.user)
        return Reply.ok(vehicleJson(v))
    }

    fun patchLocation(c: Call): Reply {
        val v = vehicle(c.param(0))
        val (lat, lng) = checked { c.body.double("lat") to c.body.double("lng") }
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) badRequest("coordinates out of range")
        v.lat = lat
        v.lng = lng
        v.lastLocationUpdate = Dates.now()
        return Reply.ok(vehicleJson(v))
    }

    fun putFirmware(c: Call): Reply {
        val v = vehicle(c.param(0))
        data.firmwareUpdates += FirmwareUpdate(v.vehicleId, c.user.id, Dates.now())
        return Reply.noContent()
    }

    fun putFrontForkId(c: Call): Reply {
        val code = c.intParam(0, "vehicle code")
        val v = data.vehicles.firstOrNull { it.vehicleCode == code } ?: notFound("vehicle with code $code")
        val id = checked { c.body.string("frontForkId") }.trim()
        if (id.isEmpty()) badRequest("frontForkId is blank")
        v.frontForkId = id
        return Reply.noContent()
    }

    fun patchHardware(c: Call): Reply {
        val v = vehicle(c.param(0))
        val hw = checked { c.body.string("hardwareId") }.trim()
        if (hw.length != 15 || !hw.all { it in '0'..'9' }) badRequest("hardwareId must be 15 digits")
        val other = data.vehicles.firstOrNull { it !== v && it.iotId == hw }
        if (other != null) conflict("hardware id $hw is used by vehicle ${other.vehicleId}")
        v.iotId = hw
        return Reply.noContent()
    }

    // ---------------------------------------------------------------- maintenance

    private fun openMaintenance(v: Vehicle): Maintenance? =
        data.maintenances.lastOrNull { it.vehicleId == v.vehicleId && !it.closed }

    fun createMaintenance(c: Call): Reply {
        val v = vehicle(c.param(0))
        openMaintenance(v)?.let { return Reply.ok(maintenanceJson(it)) }
        val template = data.templates[v.type] ?: badRequest("no scheduled maintenance for vehicle type ${v.type}")
        val m = Maintenance(data.newId(), v.vehicleId, false, Dates.now(), null,
            template.map { Process(data.newId(), it, it.autoStatus, null) })
        data.maintenances += m
        v.maintenance = "IN_PROGRESS"
        return Reply.ok(maintenanceJson(m))
    }

    fun getMaintenance(c: Call): Reply {
        val v = vehicle(c.param(0))
        return Reply.ok(maintenanceJson(openMaintenance(v) ?: notFound("maintenance in progress for vehicle ${v.vehicleId}")))
    }

    fun closeMaintenance(c: Call): Reply {
        val v = vehicle(c.param(0))
        val m = openMaintenance(v) ?: notFound("maintenance in progress for vehicle ${v.vehicleId}")
        val now = Dates.now()
        m.closed = true
        m.closedAt = now
        v.maintenance = "NOT_REQUIRED"
        v.lastMaintenance = LastMaintenance(now, v.mileage, v.rideMin)
        addHistory(v, "maintenance_finished", now, c.user, maintenanceId = m.id)
        return Reply.ok(maintenanceJson(m))
    }

    fun patchProcess(c: Call): Reply {
        val id = c.intParam(0, "maintenance process")
        val m = data.maintenances.firstOrNull { m -> m.processes.any { it.id == id } } ?: notFound("maintenance process $id")
        val p = m.processes.first { it.id == id }
        if (m.closed) badRequest("maintenance ${m.id} is closed")
        val (status, value) = checked {
            val s = c.body.stringOrNull("status")
            if (s != null && s !in Values.processStates) throw BadInput("body.status: '$s' is not one of ${Values.processStates}")
            s to c.body.doubleOrNull("value")
        }
        p.status = status
        p.value = value
        return Reply.ok(linkedMapOf(
            "maintenanceProcessId" to p.id,
            "maintenanceId" to m.id,
            "maintenanceItemId" to p.item.itemId,
            "maintenanceProcessStatus" to p.status,
            "value" to p.value,
        ))
    }

    fun getMaintenanceHistory(c: Call): Reply {
        val id = c.intParam(0, "maintenance")
        return Reply.ok(maintenanceJson(data.maintenances.firstOrNull { it.id == id } ?: notFound("maintenance $id")))
    }

    // ---------------------------------------------------------------- issues

    fun getCategories(@Suppress("UNUSED_PARAMETER") c: Call): Reply = Reply.ok(data.catalogues.flatMap { cat ->
        val categories = cat.categories.map { category ->
            linkedMapOf(
                "id" to category.id,
                "name" to category.name,
                "subcategories" to category.subcategories.map { sub ->
                    linkedMapOf(
                        "id" to sub.id,
                        "name" to sub.name,
                        "vehicleSymptoms" to sub.symptoms.map { s ->
                            linkedMapOf(
                                "id" to s.id, "subcategoryId" to s.subcategoryId, "name" to s.name,
                                "outOfOrder" to s.outOfOrder, "needsPart" to s.needsPart,
                                "outfleeting" to s.outfleeting, "archived" to s.archived,
                                "vehicleSpareParts" to s.parts.map { p ->
                                    linkedMapOf("vehicleSparePartId" to p.id, "vehicleSymptomId" to p.symptomId,
                                        "name" to p.name, "code" to p.code)
                                },
                            )
                        },
                        "links" to sub.links.map(::linkJson),
                        "imageUrl" to absolute(sub.imageUrl),
                        "archived" to sub.archived,
                    )
                },
            )
        }
        cat.models.map { model -> linkedMapOf("vehicleModel" to model, "categories" to categories) }
    })

    fun getIssues(c: Call): Reply {
        val v = vehicle(c.param(0))
        return Reply.ok(data.issues.filter { it.vehicleId == v.vehicleId }.map(::issueJson))
    }

    fun addIssue(c: Call): Reply {
        val v = vehicle(c.param(0))
        val (symptomId, parts) = checked { c.body.int("vehicleSymptomId") to c.body.intList("vehicleSparePartIdList") }
        val place = data.findSymptom(symptomId, v.model) ?: badRequest("symptom $symptomId is not in the catalogue of model ${v.model}")
        if (place.symptom.archived || place.subcategory.archived) badRequest("symptom $symptomId is archived")
        val known = place.symptom.parts.map { it.id }
        parts.firstOrNull { it !in known }?.let { badRequest("spare part $it does not belong to symptom $symptomId") }
        val now = Dates.now()
        val issue = Issue(data.newId(), v.vehicleId, "open", symptomId, parts.distinct(), now, c.user.id, null, null)
        data.issues += issue
        if (v.state != "outfleeted" && v.state != "outfleeting_requested") setState(v, "need_to_repair", now)
        addHistory(v, "issue_added", now, c.user, place)
        return Reply.ok(issueJson(issue))
    }

    fun patchIssueState(c: Call): Reply {
        val issue = issue(c.intParam(0, "issue"))
        val state = checked { c.body.oneOf("state", Values.issueStates) }
        val v = vehicle(issue.vehicleId)
        val place = data.findSymptom(issue.symptomId)
        val now = Dates.now()
        if (state == issue.status) return Reply.ok(issueJson(issue))
        when (state) {
            "closed" -> {
                issue.status = "closed"
                issue.closedAt = now
                issue.closedById = c.user.id
                addHistory(v, "issue_resolved", now, c.user, place)
            }
            "reason_to_outfleet" -> {
                if (place == null || !place.symptom.outfleeting) badRequest("symptom ${issue.symptomId} does not allow outfleeting")
                if (issue.status == "closed") badRequest("issue ${issue.issueId} is closed")
                val warehouse = warehouse(v.warehouseId)
                issue.status = "reason_to_outfleet"
                data.outfleetingRequests += OutfleetingRequest(
                    data.newId(), warehouse.id, warehouse.name, issue.issueId, place.category.id, place.subcategory.id,
                    issue.symptomId, v.vehicleId, v.vehicleCode, v.model, null, c.user.id, c.user.fullName, now, null, null,
                )
                setState(v, "outfleeting_requested", now)
                addHistory(v, "outfleeting_requested", now, c.user, place)
            }
            else -> {
                issue.status = state
                issue.closedAt = null
                issue.closedById = null
            }
        }
        return Reply.ok(issueJson(issue))
    }

    fun deleteIssue(c: Call): Reply {
        val issue = issue(c.intParam(0, "issue"))
        data.issues.remove(issue)
        // Retrofit hands a 204 to a ResponseBody call as null, which RxJava rejects: answer with a body.
        return Reply.ok(linkedMapOf<String, Any?>())
    }

    // ---------------------------------------------------------------- warehouses

    private fun closedWithin(issues: List<Issue>, days: Long, now: OffsetDateTime) =
        issues.filter { it.status == "closed" && it.closedAt != null && it.closedAt!!.isAfter(now.minusDays(days)) }

    private fun meanHours(issues: List<Issue>): Double? {
        if (issues.isEmpty()) return null
        val hours = issues.map { Duration.between(it.createdAt, it.closedAt).seconds / 3600.0 }
        return Math.round(hours.average() * 100.0) / 100.0
    }

    private fun issuesOf(warehouseId: Int): List<Issue> {
        val ids = data.vehicles.filter { it.warehouseId == warehouseId }.map { it.vehicleId }.toSet()
        return data.issues.filter { it.vehicleId in ids }
    }

    fun getWarehouseStat(c: Call): Reply {
        val w = warehouse(c.intParam(0, "warehouse"))
        val now = Dates.now()
        val issues = issuesOf(w.id)
        val open = issues.filter(::isOpen)
        val day = closedWithin(issues, 1, now)
        val week = closedWithin(issues, 7, now)
        val month = closedWithin(issues, 30, now)
        return Reply.ok(linkedMapOf(
            "fixingRate" to linkedMapOf("dailyCount" to day.size, "weeklyCount" to week.size, "monthlyCount" to month.size),
            "meanTime" to linkedMapOf("dailyAvg" to meanHours(day), "weeklyAvg" to meanHours(week), "monthlyAvg" to meanHours(month)),
            "remainingIssues" to open.size,
            "remainingScooters" to open.map { it.vehicleId }.distinct().size,
            "waitListSize" to data.vehicles.count { it.warehouseId == w.id && (it.state == "registered" || it.state == "need_to_repair") },
        ))
    }

    fun getLeaderboard(@Suppress("UNUSED_PARAMETER") c: Call): Reply {
        val now = Dates.now()
        val entries = data.warehouses.map { w -> w to closedWithin(issuesOf(w.id), 30, now).size }
            .sortedWith(compareByDescending<Pair<Warehouse, Int>> { it.second }.thenBy { it.first.name })
        return Reply.ok(entries.map { (w, n) ->
            linkedMapOf("warehouseId" to w.id, "warehouseName" to w.name, "fixedIssueCount" to n)
        })
    }

    fun getFleet(c: Call): Reply {
        val w = warehouse(c.intParam(0, "warehouse"))
        val vehicles = data.vehicles.filter { it.warehouseId == w.id }
        fun of(state: String) = vehicles.filter { it.state == state }.map {
            linkedMapOf("vehicleId" to it.vehicleId, "vehicleCode" to it.vehicleCode, "date" to Dates.format(it.lastStateChange))
        }
        return Reply.ok(linkedMapOf(
            "registered" to of("registered"),
            "inRepair" to of("need_to_repair"),
            "readyToDeploy" to of("ready_to_deploy"),
        ))
    }

    // ---------------------------------------------------------------- work orders

    fun getWorkOrder(c: Call): Reply {
        val id = c.intParam(0, "work order")
        val w = data.workOrders.firstOrNull { it.id == id && !it.deleted } ?: notFound("work order $id")
        return Reply.ok(linkedMapOf(
            "id" to w.id,
            "title" to w.title,
            "description" to w.description,
            "imageUrl" to absolute(w.imageUrl),
            "blockDeploy" to w.blockDeploy,
            "inputFeedbacks" to w.inputFeedbacks.map {
                linkedMapOf("id" to it.id, "title" to it.title, "description" to it.description, "placeholder" to it.placeholder)
            },
            "checkFeedbacks" to w.checkFeedbacks.map {
                linkedMapOf("id" to it.id, "title" to it.title, "description" to it.description, "label" to it.label)
            },
            "links" to w.links.map(::linkJson),
        ))
    }

    fun submitWorkOrder(c: Call): Reply {
        val id = c.intParam(0, "work order")
        val w = data.workOrders.firstOrNull { it.id == id && !it.deleted } ?: notFound("work order $id")
        class Form(val vehicleId: String, val code: Int, val checks: List<Pair<Int, Boolean>>, val inputs: List<Pair<Int, String>>)
        val f = checked {
            val b = c.body
            Form(
                b.string("vehicleId"), b.int("vehicleCode"),
                b.objList("checkResults").map { it.int("workOrderFeedbackCheckId") to it.bool("value") },
                b.objList("inputResults").map { it.int("workOrderFeedbackInputId") to it.string("value") },
            )
        }
        val vehicleId = f.vehicleId
        val code = f.code
        val checks = f.checks
        val inputs = f.inputs
        val v = vehicle(vehicleId)
        if (v.vehicleCode != code) badRequest("vehicleCode $code does not belong to vehicle $vehicleId")
        if (code.toLong() !in w.vehicleCodes) badRequest("work order $id does not apply to vehicle $code")
        if (checks.map { it.first }.toSet() != w.checkFeedbacks.map { it.id }.toSet()) badRequest("checkResults must answer every check feedback once")
        if (inputs.map { it.first }.toSet() != w.inputFeedbacks.map { it.id }.toSet()) badRequest("inputResults must answer every input feedback once")
        if (data.submissions.any { it.workOrderId == id && it.vehicleCode == code }) conflict("work order $id was already submitted for vehicle $code")
        val s = Submission(data.newId(), id, vehicleId, code, checks, inputs, Dates.now(), c.user.id)
        data.submissions += s
        return Reply.ok(linkedMapOf("workOrderSubmissionId" to s.id))
    }

    // ---------------------------------------------------------------- outfleeting

    fun getOpenOutfleeting(@Suppress("UNUSED_PARAMETER") c: Call) =
        Reply.ok(data.outfleetingRequests.filter { it.accepted == null }.map(::outfleetingJson))

    fun patchOutfleeting(c: Call): Reply {
        val id = c.intParam(0, "outfleeting request")
        val o = data.outfleetingRequests.firstOrNull { it.id == id } ?: notFound("outfleeting request $id")
        val accepted = checked { c.body.bool("accepted") }
        if (o.accepted != null) conflict("outfleeting request $id was already decided")
        val now = Dates.now()
        o.accepted = accepted
        o.updatedAt = now
        o.updatedBy = c.user.id
        data.vehicles.firstOrNull { it.vehicleId == o.vehicleId }?.let { v ->
            setState(v, if (accepted) "outfleeted" else "need_to_repair", now)
        }
        // A rejected request sends the issue back to the repair list.
        if (!accepted) data.issues.firstOrNull { it.issueId == o.issueId && it.status == "reason_to_outfleet" }?.status = "open"
        return Reply.ok(linkedMapOf(
            "outfleetingRequestId" to o.id,
            "issueId" to o.issueId,
            "createdAt" to Dates.format(o.createdAt),
            "createdBy" to o.createdById,
            "accepted" to o.accepted,
            "updatedAt" to Dates.format(o.updatedAt),
            "updatedBy" to o.updatedBy,
        ))
    }

    // ---------------------------------------------------------------- mechanics

    fun getMechanics(c: Call): Reply {
        val w = warehouse(c.intParam(0, "warehouse"))
        return Reply.ok(data.users.filter { it.role == "mechanic" && w.id in it.warehouseIds }.map { u ->
            linkedMapOf(
                "userId" to u.id, "userName" to u.fullName, "userEmail" to u.email, "userStatus" to u.status,
                "warehouseName" to w.name, "accessExpiry" to Dates.format(u.accessExpiry), "lastAccess" to Dates.format(u.lastAccess),
            )
        })
    }

    fun getMechanic(c: Call) = Reply.ok(userJson(mechanic(c.intParam(0, "mechanic"))))

    fun putMechanic(c: Call): Reply {
        class Form(val id: Int?, val email: String, val name: String, val status: String, val warehouseIds: List<Int>, val days: Int)
        val f = checked {
            val b = c.body
            Form(b.intOrNull("id"), b.string("email").trim(), b.string("name").trim(), b.oneOf("status", Values.userStates),
                b.intList("warehouseIds").distinct(), b.int("accessDays"))
        }
        if (f.name.isEmpty()) badRequest("name is blank")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(f.email)) badRequest("email is not an e-mail address")
        if (f.warehouseIds.isEmpty()) badRequest("warehouseIds is empty")
        f.warehouseIds.forEach { id -> if (data.warehouses.none { it.id == id }) badRequest("unknown warehouse $id") }
        if (f.days < 0) badRequest("accessDays is negative")
        val now = Dates.now()
        val expiry = if (f.days > 0) now.plusDays(f.days.toLong()) else null
        val sameEmail = userByEmail(f.email)
        if (f.id == null) {
            if (sameEmail != null) conflict("a user with e-mail ${f.email} already exists")
            // An invitation stays pending until the mechanic signs in for the first time.
            val user = User(data.newId(), f.name, f.email, "mechanic", if (f.status == "active") "pending" else f.status,
                f.warehouseIds, f.warehouseIds.first(), expiry, null, null)
            data.users += user
            return Reply.ok(userJson(user))
        }
        val user = mechanic(f.id)
        if (sameEmail != null && sameEmail !== user) conflict("a user with e-mail ${f.email} already exists")
        user.fullName = f.name
        user.email = f.email
        // Re-activating a mechanic who never signed in keeps the invitation pending.
        user.status = if (f.status == "active" && user.status == "pending") "pending" else f.status
        user.warehouseIds = f.warehouseIds
        if (user.activeWarehouseId !in f.warehouseIds) user.activeWarehouseId = f.warehouseIds.first()
        // accessDays 0 (sent when suspending) leaves the expiry as it was.
        if (expiry != null) user.accessExpiry = expiry
        return Reply.ok(userJson(user))
    }

    fun deleteMechanic(c: Call): Reply {
        val user = mechanic(c.intParam(0, "mechanic"))
        data.users.remove(user)
        return Reply.ok(linkedMapOf<String, Any?>())
    }

    // ---------------------------------------------------------------- batteries

    fun getBatteryDamages(c: Call): Reply {
        val id = c.query["batteryId"]?.takeIf { it.isNotBlank() } ?: badRequest("batteryId is required")
        return Reply.ok(if (id in data.batteries) {
            data.batteryDamages.map { linkedMapOf("batteryDamageId" to it.id, "name" to it.name) }
        } else {
            emptyList()
        })
    }

    fun reportBattery(c: Call): Reply {
        val id = c.param(0)
        if (id !in data.batteries) notFound("battery $id")
        val (damageId, other) = checked { c.body.int("batteryDamageId") to c.body.stringOrNull("otherDamage") }
        val damage = data.batteryDamages.firstOrNull { it.id == damageId } ?: notFound("battery damage $damageId")
        if (damage.name == "Other" && other.isNullOrBlank()) badRequest("otherDamage is required for damage \"Other\"")
        data.batteryReports += BatteryReport(id, damage.id, other?.takeIf { damage.name == "Other" }, c.user.id, Dates.now())
        return Reply.noContent()
    }
}
