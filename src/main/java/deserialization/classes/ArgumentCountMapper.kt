/*
 * Maps a package proto to the size of its d collection.
 */
package deserialization.classes

object ArgumentCountMapper : Function1<sd.e0_2, Int> {
    override fun invoke(packageProto: sd.e0_2): Int {
        return packageProto.d.size
    }
}
