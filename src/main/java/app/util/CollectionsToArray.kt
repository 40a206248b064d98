/*
 * Copies a collection into an array by walking its iterator rather than trusting the reported
 * size, so the result holds exactly what iteration yields. Both functions presize from the
 * reported size, trim when iteration ends early, and grow by about half when iteration runs past
 * the end. toArray returns either a fresh array or the shared empty array. toArrayInto reuses the
 * caller's array when the reported size fits, and otherwise allocates a new array with the same
 * component type.
 */
package app.util

/**
 * Shared zero-length result, returned as the same instance whenever the reported size is zero or
 * the iterator yields nothing.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                // next is both the count stored after this step and the slot the following element
                // would take.
                val next = index + 1
                result[index] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection grew while iterating: enlarge by about half, capped near Int.MAX_VALUE
                    var newSize = (next * 3 + 1) ushr 1
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // Iteration ended early, so only the filled prefix is returned; a reported
                    // size of 5 with 3 elements gives a 3-element copy.
                    return result.copyOf(next)
                }
                index = next
            }
        }
    }
    return EMPTY_ARRAY
}

fun toArrayInto(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    var index = 0
    if (size == 0) {
        // An empty collection returns the caller's array itself, with slot 0 nulled to mark that
        // there are no elements.
        if (array.size > 0) {
            array[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            // The reflective allocation keeps the caller's element type, so the result has the
            // same runtime array class as the argument.
            @Suppress("UNCHECKED_CAST")
            var result: Array<Any?> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(
                array.javaClass.componentType, size
            ) as Array<Any?>
            while (true) {
                val next = index + 1
                result[index] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection grew while iterating: enlarge by about half, capped near Int.MAX_VALUE
                    var newSize = (next * 3 + 1) ushr 1
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    // After growing, result is no longer the caller's array, so a later early end
                    // trims a copy instead of writing a terminator.
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // next is below result.size here, so the index is in range. For example, an
                    // array of length 10 holding 4 elements gets array[4] = null, and slots after
                    // it are left untouched.
                    if (result === array) {
                        // Mark the end of the elements in the caller's array
                        array[next] = null
                        return array
                    }
                    return result.copyOf(next)
                }
                index = next
            }
        }
        // The reported size was nonzero but the iterator was empty, so this is handled like an
        // empty collection.
        if (array.size > 0) {
            array[0] = null
        }
    }
    return array
}
