/*
 * Runs a full-screen, one-shot QR scan and hands the outcome back to the calling activity.
 * onCreate asks the BarcodeView for a single decode, delivered to barcodeResult, and onResume and
 * onPause start and stop the camera along with a timeout. The caller gets RESULT_OK with the text
 * in EXTRA_QR_RESULT, or RESULT_CODE_QR_NO_DATA on a null result or a timeout. The cancel button
 * finishes without a result, so the caller sees RESULT_CANCELED.
 */
package com.belsavia.chutapp.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton

import com.belsavia.chutapp.R
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView

/**
 * Timeout in milliseconds: 60 * 1000 = 60000, one minute.
 */
private const val TIME_OUT_SCAN : Long = 60 * 1000

class QRCaptureActivity : AppCompatActivity(), BarcodeCallback {

    /**
     * Created during construction on the main thread, so the timeout runnable runs on the UI
     * thread.
     */
    private val timeOutHandler = Handler()

    companion object {
        const val RESULT_CODE_QR_NO_DATA = 1806
        const val EXTRA_QR_RESULT = "EXTRA_QR_RESULT"

        fun getIntent(context: Context): Intent {
            return Intent(context, QRCaptureActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_qr_capture)
        setClickEvents()

        // Any failure while starting the decode closes the screen.
        try {
            findViewById<BarcodeView>(R.id.bcScanner)?.decodeSingle(this)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            findViewById<BarcodeView>(R.id.bcScanner)?.resume()

            // The timer restarts on every resume, so each visible period gets a full minute.
            timeOutHandler.postDelayed({
                setResult(RESULT_CODE_QR_NO_DATA)
                finish()
            }, TIME_OUT_SCAN)

        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every pending callback. This stops a timeout from finishing the
        // activity while it is paused.
        timeOutHandler.removeCallbacksAndMessages(null)
        try {
            findViewById<BarcodeView>(R.id.bcScanner)?.pause()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    private fun setClickEvents() {
        // No setResult here, so the caller gets Activity.RESULT_CANCELED.
        findViewById<AppCompatImageButton>(R.id.btnCancel)?.setOnClickListener {
            finish()
        }
    }

    override fun barcodeResult(result: BarcodeResult?) {
        try {
            if (result == null) {
                setResult(RESULT_CODE_QR_NO_DATA)
            } else {
                val data = Intent()
                // The string form of the BarcodeResult is returned as the scanned text.
                data.putExtra(EXTRA_QR_RESULT, result.toString())
                setResult(Activity.RESULT_OK, data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // finish runs in finally, so the screen closes even if building the result throws.
            finish()
        }
    }

    override fun possibleResultPoints(resultPoints: List<ResultPoint?>?) {

    }
}
