package com.soltefen.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.ListIterator;

public class CircularBufferTest {

    @Test
    public void iteratorRemovesAndSetsTheElementItReturnedInTheBufferItself() {
        CircularBuffer<String> buffer = new CircularBuffer<>(3, String.class);
        buffer.addAll(Arrays.asList("a", "b", "c", "d")); // "a" overwritten: oldest first is b, c, d
        ListIterator<String> iterator = buffer.listIterator();
        assertEquals("b", iterator.next());
        iterator.remove();
        assertEquals("c", iterator.next());
        iterator.set("C");
        assertEquals(new HashSet<>(Arrays.asList("C", "d")), new HashSet<>(Arrays.asList(buffer.toArray())));
    }
}
