/*
 * Checks that Logger.formatFields pairs keys with values and keys a leftover odd field as unknown.
 */
package com.lormevio.onemq.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LoggerTest {
    @Test
    void anOddFieldIsKeyedUnknown() {
        assertEquals("{\"a\" : \"1\", \"unknown\" : \"b\"}", Logger.formatFields(List.of("a", "1", "b")));
    }
}
