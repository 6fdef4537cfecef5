package com.im.commons.base;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class IJCPreconditionsTest {

    @Test
    public void checkNonNullValuesOfAMap() {
        Map<String, String> map = Collections.singletonMap("k", "v");
        assertSame(map, IJCPreconditions.checkNonNullValues(map, "msg"));
        NullPointerException e = assertThrows(NullPointerException.class,
            () -> IJCPreconditions.checkNonNullValues(Collections.singletonMap("k", null), "msg"));
        assertEquals("msg", e.getMessage());
    }

    @Test
    public void checkNonNullValuesOfAnIterable() {
        List<String> list = Arrays.asList("a", "b");
        assertSame(list, IJCPreconditions.checkNonNullValues(list, "msg"));
        NullPointerException e = assertThrows(NullPointerException.class,
            () -> IJCPreconditions.checkNonNullValues(Arrays.asList("a", null), "msg"));
        assertEquals("msg: [a, null]", e.getMessage());
    }
}
