package app.tier.shelter2

import android.content.Intent
import android.view.View
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class VehicleDetailsTest : AppTest() {
    private fun openVehicle(code: Int, allowVehicleInteractions: Boolean = true): VehicleDetailsActivity {
        var vehicle: Vehicle? = null
        GlobalContext.get().get<VehicleApiDataSource>().getVehicleByQuery(code, null, null, null).subscribe { it -> vehicle = it }
        waitUntil { vehicle != null }
        return launch(VehicleDetailsActivity::class.java, Intent().putExtra("vehicle", vehicle).putExtra("allowVehicleInteractions", allowVehicleInteractions))
    }

    @Test
    fun showsTheVehicleWithItsTabsAndActions() {
        signIn("mike.mechanic@example.com")
        val details = openVehicle(10001)
        waitUntil { texts(details).any { it.contains("10001") } }
        val repair = details.findViewById<View>(R.id.repairButton)
        waitUntil { repair.isShown }
        assertTrue(texts(details).toString(), texts(details).containsAll(listOf("Info", "Analysis", "History")))
    }
}
