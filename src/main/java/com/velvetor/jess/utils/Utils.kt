/*
 * Comparison helpers for validation: integer and floating-point bounds checked with a
 * LengthOperator, and structural equality of two JSONInterface values. Every function lives in the
 * companion object and keeps no state.
 */
package com.velvetor.jess.utils

import com.velvetor.jess.json.JSONInterface

class Utils {
    companion object {
        /**
         * Only the inclusive operators are handled, so MAJOR and MINOR give false. count is
         * widened to Long for the comparison.
         */
        fun validateLength(lengthOperator: LengthOperator, count: Int, length: Long): Boolean {
            return when (lengthOperator) {
                LengthOperator.MAJOR_EQUAL -> count >= length
                LengthOperator.MINOR_EQUAL -> count <= length
                else -> false
            }
        }

        /**
         * When exclusive is set, both comparators must pass. For example, value 5.0 against length
         * 5.0 with MAJOR_EQUAL and exclusive MAJOR fails on 5.0 > 5.0, while without exclusive it
         * passes.
         */
        fun validateDoubleLength(comparator: LengthOperator, exclusiveComparator: LengthOperator, value: Double, length: Double, exclusive: Boolean): Boolean {
            if (exclusive) if (!getDoubleComparativeResult(exclusiveComparator, value, length)) return false
            if (!getDoubleComparativeResult(comparator, value, length)) return false
            return true
        }

        /**
         * The first kind in this order that is non-null on both sides decides the result. When the
         * sides share no non-null kind, the result is false.
         */
        fun deepEqual(lhs: JSONInterface, rhs: JSONInterface): Boolean {
            if (lhs.string != null && rhs.string != null) return lhs.string == rhs.string
            if (lhs.boolean != null && rhs.boolean != null) return lhs.boolean == rhs.boolean
            if (lhs.int != null && rhs.int != null) return lhs.int == rhs.int
            if (lhs.double != null && rhs.double != null) return lhs.double == rhs.double
            if (lhs.`null` != null && rhs.`null` != null) return true

            // Sizes must agree and every left key must exist on the right with a deeply equal
            // value; with equal sizes this makes the two key sets identical.
            if (lhs.obj != null && rhs.obj != null) {
                val lhsObj = lhs.obj!!
                val rhsObj = rhs.obj!!
                if (rhsObj.size != lhsObj.size) return false
                lhs.obj!!.forEach {
                    if (!(rhsObj.containsKey(it.key) && deepEqual(rhsObj[it.key]!!, it.value))) return false
                }
                return true
            }

            // Arrays match only when they have the same length and the elements are equal pair by
            // pair in order.
            if (lhs.array != null && rhs.array != null) {
                val lhsArray = lhs.array!!
                val rhsArray = rhs.array!!
                if (rhsArray.size != lhsArray.size) return false
                lhsArray.forEachIndexed { index, jsonInterface ->
                    if (!deepEqual(jsonInterface, rhsArray[index])) return false
                }
                return true
            }

            return false
        }

        /**
         * Strict operators compare with > and <, inclusive ones with >= and <=.
         */
        private fun getDoubleComparativeResult(comparator: LengthOperator, value: Double, length: Double): Boolean {
            return when (comparator) {
                LengthOperator.MAJOR -> value > length
                LengthOperator.MINOR -> value < length
                LengthOperator.MAJOR_EQUAL -> value >= length
                LengthOperator.MINOR_EQUAL -> value <= length
                else -> false
            }
        }
    }
}
