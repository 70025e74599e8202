/*
 * Maps sp to dp and back by handing a value and two paired tables to CommonUtils.interpolate,
 * swapping which table is searched and which is read for the reverse direction. Construction
 * rejects tables of unequal or zero length, and equality, hashing and the string form all go by
 * table contents rather than array identity.
 */
package font.scale

import app.network.CommonUtils

/**
 * Converts between sp and dp values by interpolating over two paired value tables.
 */
internal class FontScaleConverter internal constructor (
        private val fromSpValues: FloatArray,
        private val toDpValues: FloatArray
    ) : ScaleConverter {

        /**
         * Throws IllegalArgumentException when, for example, three sp values come with two dp
         * values, or both arrays are empty.
         */
        init {
            require(
                fromSpValues.size == toDpValues.size && fromSpValues.isNotEmpty()
            ) { "Array lengths must match and be nonzero" }
        }

        override fun spToDp(sp: Float): Float {
            return CommonUtils.interpolate(sp, fromSpValues, toDpValues)
        }

        override fun dpToSp(dp: Float): Float {
            return CommonUtils.interpolate(dp, toDpValues, fromSpValues)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || other !is FontScaleConverter) return false
            return fromSpValues.contentEquals(other.fromSpValues) &&
                    toDpValues.contentEquals(other.toDpValues)
        }

        override fun hashCode(): Int {
            var hash = fromSpValues.contentHashCode()
            // Folds both content hashes together, so converters that equals treats as equal also
            // hash alike.
            hash = 31 * hash + toDpValues.contentHashCode()
            return hash
        }

        override fun toString(): String {
            return "FontScaleConverter{" +
                    "fromSpValues=" + fromSpValues.contentToString() +
                    ", toDpValues=" + toDpValues.contentToString() + '}'
        }
    }
