/*
 * Sends one scan result to the scanner's event sink as a "barcode" event holding the barcode list,
 * the image bytes, and width and height as Double. The barcode list must be non-null, while the
 * image, width and height may each be null.
 */
package app.bridge

import functions.Callback4

class BarcodeResultMapper(val scanner: BarcodeScanner2) : Callback4 {

    override fun invoke(barcodes: Any?, image: Any?, width: Any?, height: Any?): Any {
        val barcodeList = barcodes as List<*>
        val bytes = image as ByteArray?
        val widthValue = width as Int?
        val heightValue = height as Int?
        scanner.eventSink.send(mapOf("name" to "barcode", "data" to barcodeList,
            "image" to mapOf(
                "bytes" to bytes, "width" to widthValue?.toDouble(),
                "height" to heightValue?.toDouble(),
            ),
        ))
        return Unit
    }

}
