package model

/** A stored value; [value] gives its bytes. */
data class Entry(val text: String) {
    fun value(): ByteArray = text.toByteArray()
}
