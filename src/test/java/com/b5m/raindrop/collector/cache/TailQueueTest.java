/*
 * Checks how a full TailQueue drops its oldest items.
 */
package com.b5m.raindrop.collector.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TailQueueTest {

    @Test
    public void fullTailQueueDropsItsOldestItem() {
        TailQueue<Integer> queue = new TailQueue<Integer>(3);
        queue.add(1);
        queue.add(2);
        queue.add(3);
        // 1 is already gone after three adds, so this queue held at most two items.
        assertEquals(Integer.valueOf(2), queue.get());
        assertEquals(Integer.valueOf(3), queue.get());
        assertNull(queue.get());
    }
}
