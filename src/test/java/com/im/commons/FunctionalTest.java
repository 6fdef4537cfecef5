package com.im.commons;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FunctionalTest {

    private static final CombiningFunction<String, String> CONCAT = (previous, next) -> previous + next;

    private static final List<String> XS = Arrays.asList("a", null, "b");

    @Test
    public void foldlAppliesEveryElementInOrder() {
        assertEquals(">anullb", Functional.foldl(CONCAT, ">", XS));
        assertEquals(">", Functional.foldl(CONCAT, ">", null));
    }

    @Test
    public void foldlNullSkipsNullElements() {
        assertEquals(">ab", Functional.foldlNull(CONCAT, ">", XS));
    }

    @Test
    public void constantReturnsTheValueForAnyArgument() {
        assertEquals("v", Functional.constant("v").apply(1));
    }
}
