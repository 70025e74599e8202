/*
 * Formats a byte as eight binary digits.
 */
package wallet

internal class BinaryFormatter : (Byte) -> String {
    /**
     * Masking with 0xff maps the signed byte into 0..255, so -1 gives 11111111 instead of
     * thirty-two ones.
     */
    override fun invoke(value: Byte): String {
        // Eight binary digits, left-padded with zeros
        return String.format(
            "%8s",
            java.lang.Integer.toBinaryString(value.toInt() and 0xff)
        ).replace(' ', '0')
    }
    companion object {
        val INSTANCE = BinaryFormatter()
    }
}
