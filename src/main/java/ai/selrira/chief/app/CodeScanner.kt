package ai.selrira.chief.app

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * The in-app QR reader, built on Google's code scanner.
 */
object CodeScanner {

    /** Only where Google Play services is available. */
    fun available(context: Context): Boolean =
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * Launch the scanner and report what the camera read: a read value, a cancel, or a failure in
     * her words. Each result is handed on at the [Boundary]: a throw the Boundary owns ends the
     * work instead of escaping the callback.
     */
    fun scan(context: Context, done: (ScanResult) -> Unit) {
        // Callers check available first; without Play services this breaks the precondition
        // instead of reporting a failure.
        pre(available(context)) { "the scanner runs only where Google Play services does" }
        // Only QR codes are asked for; other barcode formats are not read.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        // All three listeners wrap done alike, so a success, a cancel and a failure each end at
        // the Boundary the same way.
        GmsBarcodeScanning.getClient(context, options).startScan()
            .addOnSuccessListener { barcode ->
                val value = barcode.rawValue
                // A null or empty raw value becomes Failed, never Read, so Read always carries
                // text.
                try {
                    done(
                        if (value.isNullOrEmpty()) ScanResult.Failed(
                            "That code didn't say anything Chief can read. Show a new code on your Mac.",
                        ) else ScanResult.Read(value),
                    )
                } catch (e: Throwable) {
                    // Only throws the Boundary owns are absorbed; anything else is rethrown out of
                    // the listener.
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            }
            .addOnCanceledListener {
                try {
                    done(ScanResult.Cancelled)
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            }
            .addOnFailureListener { error ->
                try {
                    // The wording comes from failureWords, so only error code 14 gets the
                    // try-again message.
                    done(ScanResult.Failed(failureWords(error)))
                } catch (e: Throwable) {
                    if (!Boundary.contains(e)) throw e
                    Boundary.workEnded()
                }
            }
    }

    /**
     * Her words for why the scanner could not open. ML Kit error code 14 means the scanner is
     * still being set up on the phone, so she is told to try again; any other failure sends her
     * to paste the code's link.
     */
    fun failureWords(error: Exception): String =
        if (error is MlKitException && error.errorCode == 14) {
            "Google's code scanner is still being set up on this phone. Try again in a moment, or paste the code's link."
        } else {
            "Google's code scanner couldn't open. Paste the code's link instead."
        }
}
