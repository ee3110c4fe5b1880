/*
 * Wraps a ZXing scanner view that starts its camera as soon as this object is built, with a custom
 * view finder and every barcode format enabled. Each decoded result goes to onScanSuccess as text,
 * and the preview resumes 1600 ms later. Callers put scannerView into their layout and drive the
 * camera and flash through the other methods, which do nothing when the view is null.
 */
package app.tier.shelter2.ui.scanner

import android.content.Context
import android.view.View
import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ShelterScanner(context: Context) {

    companion object {
        private const val SCANNER_RESULT_DELAY_IN_MILLIS = 1600L
    }

    var onScanSuccess: ((barcodeNumber: String) -> Unit)? = null

    private var _scannerView: ZXingScannerView? = object : ZXingScannerView(context) {
        override fun createViewFinderView(context: Context): IViewFinder = ShelterViewFinderView(context)
    }.apply {
        setFormats(ZXingScannerView.ALL_FORMATS)
        setAutoFocus(true)
        setResultHandler(scannerResultHandler)
        startCamera()
    }

    val scannerView: View?
        get() = _scannerView

    /**
     * This is a getter, so each read builds a new handler. The delayed resume registers a fresh
     * one, which keeps scanning going after every result.
     */
    private val scannerResultHandler: ZXingScannerView.ResultHandler
        get() = ZXingScannerView.ResultHandler { rawResult ->
            onScanSuccess?.invoke(rawResult.text)
            // Wait a brief moment before resuming the camera preview to avoid multiple scans
            // of the same barcode
            _scannerView?.postDelayed(
                {
                    _scannerView?.resumeCameraPreview(scannerResultHandler)
                },
                SCANNER_RESULT_DELAY_IN_MILLIS
            )
        }

    fun resumeCameraPreview() {
        _scannerView?.startCamera()
    }

    fun pauseCameraPreview() {
        _scannerView?.stopCameraPreview()
    }

    fun shutdownCamera() {
        _scannerView?.stopCamera()
    }

    fun isFlashTurnedOn(): Boolean {
        return _scannerView?.flash ?: false
    }

    fun toggleFlash() {
        _scannerView?.toggleFlash()
    }
}
