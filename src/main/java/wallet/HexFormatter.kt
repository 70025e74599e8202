/*
 * Formats a byte as two uppercase hex digits, so 10 gives 0A and -1 gives FF.
 */
package wallet

class HexFormatter private constructor() : (Byte) -> String {
    override fun invoke(value: Byte): String {
        return String.format(
            "%02X",
            value
        )
    }

    companion object {
        val INSTANCE = HexFormatter()
    }
}
