package app.tier.shelter2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the program as its host does: the stub backend (by AppTest), then ShelterApplication and
 * the manifest's launcher activity under Robolectric. It follows the app as far as it goes by
 * itself, prints the texts on the screen and writes a screenshot. Run by the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : AppTest() {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.packageName)
        val launcher = application.packageManager.queryIntentActivities(main, 0).single().activityInfo
        var intent: Intent? = main.setClassName(launcher.packageName, launcher.name)
        var screen: Activity? = null
        while (intent != null) {
            screen = launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            intent = null
            val quiet = System.currentTimeMillis() + 3_000
            // Only the app's own screens are followed; a permission request, for one, is left open.
            waitUntil(30_000) {
                shadowOf(application).nextStartedActivity?.takeIf { it.component?.packageName == application.packageName }
                    ?.also { intent = it } != null || System.currentTimeMillis() > quiet
            }
        }
        val decor = screen!!.window.decorView
        println("Screen: ${screen.javaClass.simpleName}")
        texts(decor).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
