// Stand-in for the app's backend API server, for tests and local runs.
// The in-memory records the server keeps, and their loading from data.json.
package stubs.server

import java.time.OffsetDateTime

internal object Values {
    val roles = listOf("mechanic", "mr_manager", "admin", "super_admin")
    val managerRoles = listOf("mr_manager", "admin", "super_admin")
    val userStates = listOf("active", "suspended", "pending")
    val internalStates = listOf(
        "unregistered", "registered", "scheduled_maintenance", "need_to_repair",
        "outfleeted", "outfleeting_requested", "ready_to_deploy",
    )
    val vehicleTypes = listOf("escooter", "emoped", "ebicycle", "unknown")

    /** Vehicle.maintenance is read by the default enum adapter, so constant names. */
    val maintenanceStates = listOf("REQUIRED", "NOT_REQUIRED", "IN_PROGRESS")
    val issueStates = listOf("open", "closed", "missing_parts", "reason_to_outfleet")
    val historyEvents = listOf(
        "issue_added", "registered", "issue_resolved", "ready_to_deploy",
        "outfleeting_requested", "maintenance_finished",
    )
    val historySymptoms = listOf(
        "missing", "destroyed", "destroyed_germany_only", "empty_battery", "loose", "cosmetic",
        "damaged", "not_charging", "error_code", "none", "too_high", "too_low", "unexpected",
        "not_working", "not_unlocking", "not_locking", "not_updating", "wrong", "not_going_off",
        "not_going_on", "rumbling", "faulty_on_delivery", "stuck", "tight", "repair", "replace",
        "needs_inspection", "corrosion", "frank", "brass_dust", "deformed_frame", "unknown",
    )
    val itemTypes = listOf("automated", "functional", "manual_check", "manual_value", "manual_select", "final")
    val processStates = listOf("no_issue", "replace", "fail", "adjusted")
    val iotActions = listOf("honk", "lock", "unlock", "mechLock", "mechUnlock", "helmetUnlock")
}

internal class Warehouse(
    val id: Int, val name: String, val address: String?, val city: String?, val lat: Double, val lng: Double,
)

internal class User(
    val id: Int,
    var fullName: String,
    var email: String,
    var role: String?,
    var status: String,
    var warehouseIds: List<Int>,
    var activeWarehouseId: Int,
    var accessExpiry: OffsetDateTime?,
    var lastAccess: OffsetDateTime?,
    var activeDeviceId: String?,
)

internal class LastMaintenance(val date: OffsetDateTime, val mileage: Long?, val rideMin: Int?)

internal class Vehicle(
    val vehicleId: String,
    val vehicleCode: Int,
    var externalState: String,
    var externalStateActor: String,
    var externalStateDate: OffsetDateTime,
    var state: String,
    val model: String,
    val type: String,
    var iotVendor: String,
    var iotId: String,
    val vin: String,
    var lastLocationUpdate: OffsetDateTime,
    var lastGsmUpdate: OffsetDateTime,
    var lastStateChange: OffsetDateTime,
    var batteryLevel: Int,
    var unlocked: Boolean,
    var lat: Double,
    var lng: Double,
    var licensePlate: String,
    var damageReason: Map<String, Any?>?,
    var errors: List<Any?>,
    var warnings: List<Any?>,
    var mileage: Long,
    var maintenance: String,
    var frontForkId: String?,
    var lastMaintenance: LastMaintenance?,
    var rideMin: Int?,
    var helmetBox: Map<String, Any?>?,
    /** Server-side only: the warehouse the vehicle belongs to. */
    var warehouseId: Int,
    val stats: Map<String, Any?>?,
    val batteryStats: List<Any?>,
)

internal class Issue(
    val issueId: Int,
    val vehicleId: String,
    var status: String,
    val symptomId: Int,
    val sparePartIds: List<Int>,
    val createdAt: OffsetDateTime,
    val createdById: Int?,
    var closedAt: OffsetDateTime?,
    var closedById: Int?,
)

internal class HistoryEntry(
    val vehicleId: String,
    val event: String,
    val date: OffsetDateTime,
    val damageType: String?,
    val symptom: String?,
    val userName: String?,
    val maintenanceId: Int?,
)

internal class Link(val id: Int, val title: String, val url: String)
internal class SparePart(val id: Int, val symptomId: Int, val name: String, val code: String)
internal class Symptom(
    val id: Int, val subcategoryId: Int, val name: String, val outOfOrder: Boolean, val needsPart: Boolean,
    val outfleeting: Boolean, val archived: Boolean, val parts: List<SparePart>,
)
internal class Subcategory(
    val id: Int, val name: String, val symptoms: List<Symptom>, val links: List<Link>, val imageUrl: String?,
    val archived: Boolean,
)
internal class Category(val id: Int, val name: String, val subcategories: List<Subcategory>)

/** One repair catalogue, shared by several vehicle models. */
internal class Catalogue(val models: List<String>, val categories: List<Category>)

internal class SymptomPlace(val category: Category, val subcategory: Subcategory, val symptom: Symptom)

internal class MaintenanceItem(
    val itemId: Int, val name: String, val description: String?, val requirement: String?, val type: String,
    val min: Double?, val max: Double?,
    /** Automated items are answered by the server itself when a maintenance starts. */
    val autoStatus: String?,
)

internal class Process(val id: Int, val item: MaintenanceItem, var status: String?, var value: Double?)

internal class Maintenance(
    val id: Int,
    val vehicleId: String,
    var closed: Boolean,
    val createdAt: OffsetDateTime,
    var closedAt: OffsetDateTime?,
    val processes: List<Process>,
)

internal class InputFeedback(val id: Int, val title: String, val description: String, val placeholder: String)
internal class CheckFeedback(val id: Int, val title: String, val description: String, val label: String)

internal class WorkOrder(
    val id: Int,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val blockDeploy: Boolean,
    val startDate: OffsetDateTime,
    val endDate: OffsetDateTime?,
    val cityId: Int?,
    val models: List<String>,
    val deleted: Boolean,
    val vehicleCodes: List<Long>,
    val inputFeedbacks: List<InputFeedback>,
    val checkFeedbacks: List<CheckFeedback>,
    val links: List<Link>,
)

internal class Submission(
    val id: Int, val workOrderId: Int, val vehicleId: String, val vehicleCode: Int,
    val checkResults: List<Pair<Int, Boolean>>, val inputResults: List<Pair<Int, String>>,
    val createdAt: OffsetDateTime, val userId: Int?,
)

internal class OutfleetingRequest(
    val id: Int,
    val warehouseId: Int,
    val warehouseName: String,
    val issueId: Int,
    val issueCategoryId: Int,
    val issueSubcategoryId: Int,
    val vehicleSymptomId: Int,
    val vehicleId: String,
    val vehicleCode: Int,
    val vehicleModel: String,
    var accepted: Boolean?,
    val createdById: Int,
    val createdByName: String,
    val createdAt: OffsetDateTime,
    var updatedAt: OffsetDateTime?,
    var updatedBy: Int?,
)

internal class BatteryDamage(val id: Int, val name: String)

internal class BatteryReport(
    val batteryId: String, val damageId: Int, val otherDamage: String?, val userId: Int, val createdAt: OffsetDateTime,
)

internal class FirmwareUpdate(val vehicleId: String, val userId: Int, val requestedAt: OffsetDateTime)

/** Everything the server knows; guarded by the lock in [Backend]. */
internal class Data(
    val warehouses: MutableList<Warehouse>,
    val users: MutableList<User>,
    val vehicles: MutableList<Vehicle>,
    val catalogues: List<Catalogue>,
    val issues: MutableList<Issue>,
    val history: MutableList<HistoryEntry>,
    val templates: Map<String, List<MaintenanceItem>>,
    val maintenances: MutableList<Maintenance>,
    val workOrders: MutableList<WorkOrder>,
    val submissions: MutableList<Submission>,
    val outfleetingRequests: MutableList<OutfleetingRequest>,
    val batteries: MutableList<String>,
    val batteryDamages: List<BatteryDamage>,
    val batteryReports: MutableList<BatteryReport> = mutableListOf(),
    val firmwareUpdates: MutableList<FirmwareUpdate> = mutableListOf(),
) {
    private var nextId = 0

    /** A fresh id, above every id loaded from the data file. */
    fun newId(): Int = ++nextId

    fun raiseIdFloor(id: Int) {
        if (id > nextId) nextId = id
    }
}

internal object Loader {

    private val batteryIdRegex = Regex("^[A-Za-z]+-[A-Za-z\\d]+-\\d+-[A-Za-z\\d.]+-[A-Za-z\\d.]+-[A-Za-z\\d]+$")

    fun load(text: String): Data {
        val now = Dates.now()
        val root = Obj.asObj(Dates.resolveTree(Json.parse(text), now), "data")

        val warehouses = root.objList("warehouses").map {
            Warehouse(it.int("id"), it.string("name"), it.stringOrNull("address"), it.stringOrNull("city"),
                it.double("lat"), it.double("lng"))
        }
        val warehouseIds = warehouses.map { it.id }.toSet()
        fun checkWarehouse(id: Int, where: String) {
            if (id !in warehouseIds) throw BadInput("$where: unknown warehouse $id")
        }

        val users = root.objList("users").map {
            val role = it.stringOrNull("role")
            if (role != null && role !in Values.roles) throw BadInput("user ${it.int("id")}: unknown role $role")
            val whs = it.intList("warehouses")
            whs.forEach { w -> checkWarehouse(w, "user ${it.int("id")}") }
            val active = it.intOrNull("activeWarehouseId") ?: whs.firstOrNull() ?: 0
            if (whs.isNotEmpty() && active !in whs) throw BadInput("user ${it.int("id")}: activeWarehouseId $active is not one of its warehouses")
            User(it.int("id"), it.string("fullName"), it.string("email"), role,
                it.oneOf("status", Values.userStates), whs, active, it.dateOrNull("accessExpiry"),
                it.dateOrNull("lastAccess"), it.stringOrNull("activeDeviceId"))
        }

        if (users.map { it.id }.toSet().size != users.size) throw BadInput("duplicate user id")
        if (users.map { it.email.lowercase() }.toSet().size != users.size) throw BadInput("duplicate user e-mail")

        val vehicles = root.objList("vehicles").map { v ->
            val where = "vehicle ${v.string("vehicleId")}"
            val location = v.obj("location")
            val damage = v.objOrNull("damageReason")?.also { d -> d.string("reason"); d.string("reportedBy"); d.date("reportedAt") }
            val iotErrors = v.objList("errors") + v.objList("warnings")
            iotErrors.forEach { e -> e.string("errorCode"); e.string("errorMessage") }
            val stats = v.objOrNull("stats")?.also { s ->
                s.date("lastShelteringAt"); s.int("ridesSinceLastSheltering"); s.int("shortRidesSinceLastSheltering")
            }
            val lm = v.objOrNull("lastMaintenance")?.let { LastMaintenance(it.date("date"), it.longOrNull("mileage"), it.intOrNull("rideMin")) }
            val warehouseId = v.int("warehouseId").also { checkWarehouse(it, where) }
            Vehicle(
                vehicleId = v.string("vehicleId"),
                vehicleCode = v.int("vehicleCode"),
                externalState = v.string("externalState"),
                externalStateActor = v.string("externalStateActor"),
                externalStateDate = v.date("externalStateDate"),
                state = v.oneOf("state", Values.internalStates),
                model = v.string("model"),
                type = v.oneOf("type", Values.vehicleTypes),
                iotVendor = v.string("iotVendor"),
                iotId = v.string("iotId"),
                vin = v.string("vin"),
                lastLocationUpdate = v.date("lastLocationUpdate"),
                lastGsmUpdate = v.date("lastGsmUpdate"),
                lastStateChange = v.date("lastStateChange"),
                batteryLevel = v.int("batteryLevel"),
                unlocked = v.boolOrNull("unlocked") ?: false,
                lat = location.double("lat"),
                lng = location.double("lng"),
                licensePlate = v.string("licensePlate"),
                damageReason = damage?.map,
                errors = v.listOrEmpty("errors"),
                warnings = v.listOrEmpty("warnings"),
                mileage = v.long("mileage"),
                maintenance = v.oneOf("maintenance", Values.maintenanceStates),
                frontForkId = v.stringOrNull("frontForkId"),
                lastMaintenance = lm,
                rideMin = v.intOrNull("rideMin"),
                helmetBox = v.objOrNull("helmetBox")?.map,
                warehouseId = warehouseId,
                stats = stats?.map,
                batteryStats = v.listOrEmpty("batteryStats"),
            ).also { if (v.string("vehicleId").isBlank()) throw BadInput("$where: blank vehicleId") }
        }
        val vehicleIds = vehicles.map { it.vehicleId }.toSet()
        if (vehicleIds.size != vehicles.size) throw BadInput("duplicate vehicleId")
        if (vehicles.map { it.vehicleCode }.toSet().size != vehicles.size) throw BadInput("duplicate vehicleCode")
        fun checkVehicle(id: String, where: String) {
            if (id !in vehicleIds) throw BadInput("$where: unknown vehicle $id")
        }

        val catalogues = root.objList("catalogues").map { c ->
            Catalogue(c.stringList("models"), c.objList("categories").map { cat ->
                Category(cat.int("id"), cat.string("name"), cat.objList("subcategories").map { sub ->
                    val subId = sub.int("id")
                    Subcategory(subId, sub.string("name"), sub.objList("vehicleSymptoms").map { s ->
                        val sid = s.int("id")
                        Symptom(sid, subId, s.string("name"), s.boolOrNull("outOfOrder") ?: false,
                            s.boolOrNull("needsPart") ?: false, s.boolOrNull("outfleeting") ?: false,
                            s.boolOrNull("archived") ?: false, s.objList("vehicleSpareParts").map { p ->
                                SparePart(p.int("vehicleSparePartId"), sid, p.string("name"), p.string("code"))
                            })
                    }, links(sub), sub.stringOrNull("imageUrl"), sub.boolOrNull("archived") ?: false)
                })
            })
        }
        val symptomIds = catalogues.flatMap { c -> c.categories.flatMap { cat -> cat.subcategories.flatMap { s -> s.symptoms.map { it.id } } } }
        if (symptomIds.size != symptomIds.toSet().size) throw BadInput("duplicate symptom id in catalogues")

        val issues = root.objList("issues").map { i ->
            val vid = i.string("vehicleId").also { checkVehicle(it, "issue ${i.int("issueId")}") }
            val sid = i.int("vehicleSymptomId")
            if (sid !in symptomIds) throw BadInput("issue ${i.int("issueId")}: unknown symptom $sid")
            Issue(i.int("issueId"), vid, i.oneOf("issueStatus", Values.issueStates), sid,
                i.intList("vehicleSparePartIdList"), i.date("createdAt"), i.intOrNull("createdById"),
                i.dateOrNull("closedAt"), i.intOrNull("closedById"))
        }

        if (issues.map { it.issueId }.toSet().size != issues.size) throw BadInput("duplicate issueId")

        val history = root.objList("history").map { h ->
            val symptom = h.stringOrNull("symptom")
            if (symptom != null && symptom !in Values.historySymptoms) throw BadInput("history: unknown symptom $symptom")
            HistoryEntry(h.string("vehicleId").also { checkVehicle(it, "history") }, h.oneOf("event", Values.historyEvents),
                h.date("date"), h.stringOrNull("damageType"), symptom, h.stringOrNull("userName"), h.intOrNull("maintenanceId"))
        }

        val templatesObj = root.obj("maintenanceTemplates")
        val templates = templatesObj.map.keys.associateWith { type ->
            if (type !in Values.vehicleTypes) throw BadInput("maintenanceTemplates: unknown vehicle type $type")
            templatesObj.objList(type).map { m ->
                val auto = m.stringOrNull("autoStatus")
                if (auto != null && auto !in Values.processStates) throw BadInput("template item: bad autoStatus $auto")
                MaintenanceItem(m.int("itemId"), m.string("name"), m.stringOrNull("description"),
                    m.stringOrNull("requirement"), m.oneOf("type", Values.itemTypes), m.doubleOrNull("min"),
                    m.doubleOrNull("max"), auto)
            }
        }

        val data = Data(
            warehouses.toMutableList(), users.toMutableList(), vehicles.toMutableList(), catalogues,
            issues.toMutableList(), history.toMutableList(), templates, mutableListOf(), mutableListOf(),
            mutableListOf(), mutableListOf(), mutableListOf(), root.objList("batteryDamages").map {
                BatteryDamage(it.int("batteryDamageId"), it.string("name"))
            },
        )
        (users.map { it.id } + issues.map { it.issueId }).forEach { data.raiseIdFloor(it) }

        val maintenanceObjs = root.objList("maintenances")
        maintenanceObjs.forEach { m -> data.raiseIdFloor(m.int("id")); m.objList("processes").forEach { p -> p.intOrNull("id")?.let(data::raiseIdFloor) } }
        maintenanceObjs.forEach { m ->
            val vid = m.string("vehicleId").also { checkVehicle(it, "maintenance ${m.int("id")}") }
            val type = vehicles.first { it.vehicleId == vid }.type
            val template = templates[type] ?: throw BadInput("maintenance ${m.int("id")}: no template for $type")
            val given = m.objList("processes").associateBy { it.int("itemId") }
            val processes = template.map { item ->
                val p = given[item.itemId]
                val status = p?.stringOrNull("status")
                if (status != null && status !in Values.processStates) throw BadInput("maintenance ${m.int("id")}: bad status $status")
                Process(p?.intOrNull("id") ?: data.newId(), item, status ?: item.autoStatus, p?.doubleOrNull("value"))
            }
            val closed = m.oneOf("status", listOf("in_progress", "closed")) == "closed"
            data.maintenances += Maintenance(m.int("id"), vid, closed, m.date("createdAt"),
                if (closed) m.dateOrNull("closedAt") ?: m.date("createdAt") else null, processes)
        }

        root.objList("workOrders").forEach { w ->
            data.raiseIdFloor(w.int("id"))
            data.workOrders += WorkOrder(
                w.int("id"), w.string("title"), w.string("description"), w.stringOrNull("imageUrl"),
                w.bool("blockDeploy"), w.date("startDate"), w.dateOrNull("endDate"), w.intOrNull("cityId"),
                w.stringList("models"), w.boolOrNull("deleted") ?: false, w.longList("vehicleCodes"),
                w.objList("inputFeedbacks").map { InputFeedback(it.int("id"), it.string("title"), it.string("description"), it.string("placeholder")) },
                w.objList("checkFeedbacks").map { CheckFeedback(it.int("id"), it.string("title"), it.string("description"), it.string("label")) },
                links(w),
            )
        }
        root.objList("workOrderSubmissions").forEach { s ->
            data.raiseIdFloor(s.int("id"))
            if (data.workOrders.none { it.id == s.int("workOrderId") }) throw BadInput("submission ${s.int("id")}: unknown work order")
            val vehicle = vehicles.firstOrNull { it.vehicleCode == s.int("vehicleCode") }
                ?: throw BadInput("submission ${s.int("id")}: unknown vehicle code")
            data.submissions += Submission(s.int("id"), s.int("workOrderId"), vehicle.vehicleId, vehicle.vehicleCode,
                emptyList(), emptyList(), s.dateOrNull("createdAt") ?: now, s.intOrNull("userId"))
        }

        root.objList("outfleetingRequests").forEach { o ->
            val id = o.int("id")
            data.raiseIdFloor(id)
            val issue = issues.firstOrNull { it.issueId == o.int("issueId") } ?: throw BadInput("outfleeting request $id: unknown issue")
            val vehicle = vehicles.first { it.vehicleId == issue.vehicleId }
            val place = data.findSymptom(issue.symptomId) ?: throw BadInput("outfleeting request $id: unknown symptom")
            val warehouse = warehouses.first { it.id == vehicle.warehouseId }
            val creator = users.firstOrNull { it.id == o.int("createdById") } ?: throw BadInput("outfleeting request $id: unknown creator")
            data.outfleetingRequests += OutfleetingRequest(
                id, warehouse.id, warehouse.name, issue.issueId, place.category.id, place.subcategory.id,
                issue.symptomId, vehicle.vehicleId, vehicle.vehicleCode, vehicle.model, o.boolOrNull("accepted"),
                creator.id, creator.fullName, o.date("createdAt"), o.dateOrNull("updatedAt"), o.intOrNull("updatedBy"),
            )
        }

        root.stringList("batteries").forEach { id ->
            if (!batteryIdRegex.matches(id)) throw BadInput("battery id '$id' does not match the battery QR format")
            data.batteries += id
        }
        data.batteryDamages.forEach { data.raiseIdFloor(it.id) }
        return data
    }

    private fun links(o: Obj): List<Link> =
        o.objList("links").map { Link(it.int("id"), it.string("title"), it.string("url")) }
}

/** The place of a symptom in any catalogue. */
internal fun Data.findSymptom(symptomId: Int): SymptomPlace? {
    for (c in catalogues) for (cat in c.categories) for (sub in cat.subcategories) for (s in sub.symptoms)
        if (s.id == symptomId) return SymptomPlace(cat, sub, s)
    return null
}

/** The place of a symptom in the catalogue of one vehicle model. */
internal fun Data.findSymptom(symptomId: Int, model: String): SymptomPlace? {
    for (c in catalogues.filter { model in it.models }) for (cat in c.categories) for (sub in cat.subcategories)
        for (s in sub.symptoms) if (s.id == symptomId) return SymptomPlace(cat, sub, s)
    return null
}
