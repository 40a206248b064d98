/*
 * Checks two array helpers. toArray copies a list into a new array in order. toArrayInto fills the
 * given array when it is large enough, sets the slot right after the last element to null and
 * leaves the later slots alone, and otherwise returns a new array of the given array's runtime
 * type.
 */
package app.util;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CollectionsToArrayTest {
    private final List<String> abc = Arrays.asList("a", "b", "c");

    @Test
    public void toArrayCopiesInOrder() {
        assertArrayEquals(new Object[]{"a", "b", "c"}, CollectionsToArrayKt.toArray(abc));
        assertEquals(0, CollectionsToArrayKt.toArray(Collections.emptyList()).length);
    }

    @Test
    public void toArrayIntoReusesALargeEnoughArray() {
        Object[] exact = new String[3];
        assertSame(exact, CollectionsToArrayKt.toArrayInto(abc, exact));
        assertArrayEquals(new Object[]{"a", "b", "c"}, exact);

        Object[] larger = {"x", "x", "x", "x", "x"};
        assertSame(larger, CollectionsToArrayKt.toArrayInto(abc, larger));
        // Three elements fill slots 0 to 2, slot 3 becomes null as the end marker, and slot 4
        // keeps its "x".
        assertArrayEquals(new Object[]{"a", "b", "c", null, "x"}, larger);

        Object[] forEmpty = {"x", "x"};
        CollectionsToArrayKt.toArrayInto(Collections.emptyList(), forEmpty);
        assertArrayEquals(new Object[]{null, "x"}, forEmpty);
    }

    @Test
    public void toArrayIntoReplacesAShortArrayWithOneOfItsType() {
        Object[] result = CollectionsToArrayKt.toArrayInto(abc, new String[1]);
        assertEquals(String[].class, result.getClass());
        assertArrayEquals(new Object[]{"a", "b", "c"}, result);
    }
}
