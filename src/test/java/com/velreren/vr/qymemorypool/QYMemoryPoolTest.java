/*
 * Robolectric tests that start one QYMemoryPool per test and reach it through IQYMemoryPool
 * proxies made from its onBind binder. They check attach and detach counting per name, the refusal
 * of bad input, the bytes seen through the returned file descriptors, and the log lines that dump
 * writes.
 */
package com.velreren.vr.qymemorypool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QYMemoryPoolTest {

    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty pool.
     */
    private final QYMemoryPool mPool = Robolectric.setupService(QYMemoryPool.class);

    /** Every bind must reach the same pool. */
    private IQYMemoryPool client() {
        return IQYMemoryPool.Stub.asInterface(mPool.onBind(new Intent()));
    }

    private List<String> dump() throws Exception {
        // Cleared first so that the returned list holds only the lines from this dump, in logged
        // order.
        ShadowLog.clear();
        assertEquals(0, client().dump());
        return ShadowLog.getLogsForTag("QYMemoryPoolService").stream().map(item -> item.msg).toList();
    }

    @Test
    public void attachMakesRegionOnceAndRefusesBadInput() throws Exception {
        assertEquals(1024, client().attachShareMemory("a", 1024));
        // A repeat attach keeps the first size, 1024, and ignores the requested 16.
        assertEquals(1024, client().attachShareMemory("a", 16));
        assertEquals(-1, client().attachShareMemory(null, 16));
        assertEquals(-1, client().attachShareMemory("c", 0));
        // The refused attach of "c" left no region behind.
        assertNull(client().getMemoryHandler("c"));
    }

    @Test
    public void handlerReadsHiFirst() throws Exception {
        client().attachShareMemory("a", 1024);
        byte[] head = new byte[3];
        FileChannel region = new FileInputStream(client().getMemoryHandler("a")).getChannel();
        region.read(ByteBuffer.wrap(head), 0);
        assertEquals("Hi!", new String(head));
        // This writes through a second descriptor, and the earlier channel must then read Yo!, so
        // both descriptors reach the same bytes.
        new FileOutputStream(client().getMemoryHandler("a")).write("Yo!".getBytes());
        client().attachShareMemory("a", 1024);
        region.read(ByteBuffer.wrap(head), 0);
        assertEquals("Yo!", new String(head));
    }

    @Test
    public void lastDetachFreesRegion() throws Exception {
        client().attachShareMemory("a", 1024);
        client().attachShareMemory("a", 1024);
        // After two attaches, the first detach leaves the region in place and only the second one
        // frees it.
        assertEquals(0, client().detachShareMemory("a"));
        assertNotNull(client().getMemoryHandler("a"));
        assertEquals(0, client().detachShareMemory("a"));
        assertNull(client().getMemoryHandler("a"));
        // Detaching a name that has no region still returns 0.
        assertEquals(0, client().detachShareMemory("a"));
    }

    @Test
    public void dumpListsEachRegion() throws Exception {
        client().attachShareMemory("a", 1024);
        client().attachShareMemory("b", 64);
        assertEquals(List.of("***QYMemoryPool***", "a : 1024", "b : 64"), dump());
    }
}
