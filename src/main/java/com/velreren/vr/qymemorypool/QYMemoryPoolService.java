/*
 * Keeps a name-keyed pool of shared MemoryFile regions with reference counts behind the
 * IQYMemoryPool.Stub interface. attachShareMemory creates a region on first request or adds a
 * reference to an existing one, getMemoryHandler hands out its file descriptor, and
 * detachShareMemory drops a reference, closing and removing the region at the last one. Every
 * method takes this instance's lock, so the map and counts change together.
 */
package com.velreren.vr.qymemorypool;

import android.os.MemoryFile;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class QYMemoryPoolService extends IQYMemoryPool.Stub {

    private final String TAG = "QYMemoryPoolService";

    /**
     * Returned by attachShareMemory both for bad arguments and for a failed creation.
     */
    private final int STATE_ERROR_PARA = -1;

    /**
     * Guarded by this object's lock, which every method takes before touching it.
     */
    final HashMap<String, MemoryItem> mMemoryPoolMap = new HashMap<>();

    public QYMemoryPoolService() {
        Debug.LLog("new QYMemoryPoolService");
    }

    @Override
    public synchronized FileDescriptor getMemoryHandler(String name) {
        Debug.LLog("calling getMemoryHandler");
        // Unknown names, including fully detached ones, give null rather than an exception.
        if (mMemoryPoolMap.containsKey(name)) {
            try {
                Debug.LLog("size = " + mMemoryPoolMap.size() + ",return FileDescriptor success!!!");
                return mMemoryPoolMap.get(name).file.getFileDescriptor();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized int attachShareMemory(String name, int size) {
        if (name == null || size <= 0) {
            Debug.LLog("ShareMemory name should not be null, size should be greater than zero");
            return STATE_ERROR_PARA;
        }

        // Reusing a region returns its actual length, not the request: asking for 8192 against an
        // existing 4096-byte region returns 4096.
        if (mMemoryPoolMap.containsKey(name)) {
            Debug.LLog("request size : " + size + ", exist one size : " + mMemoryPoolMap.get(name).file.length());
            mMemoryPoolMap.get(name).refs++;
            return mMemoryPoolMap.get(name).file.length();
        }

        MemoryItem item = new MemoryItem();

        try {
            item.file = new MemoryFile(name, size);

            // Keeps the contents from being purged while the region sits in the pool.
            item.file.allowPurging(false);
            OutputStream output = item.file.getOutputStream();
            Debug.LLog("Writting initial Hi");
            output.write("Hi!".getBytes());

            // The item enters the map only after creation and the write succeed, so a failure
            // leaves no entry.
            item.refs = 1;
            mMemoryPoolMap.put(name, item);
        } catch (IOException ex) {
            Debug.LLog("Failed to create memory file.");
            ex.printStackTrace();
            // file is still null if the MemoryFile constructor itself threw.
            if (item.file != null) {
                item.file.close();
            }
            return STATE_ERROR_PARA;
        }
        return size;
    }

    @Override
    public synchronized int detachShareMemory(String name) {

        if (mMemoryPoolMap.containsKey(name)) {
            // A count of 1 means this is the last holder, so removal lets a later attach create a
            // fresh region under the same name.
            if (mMemoryPoolMap.get(name).refs == 1) {
                mMemoryPoolMap.get(name).file.close();
                mMemoryPoolMap.get(name).refs = 0;
                mMemoryPoolMap.remove(name);
            } else {
                mMemoryPoolMap.get(name).refs--;
            }
        }
        // Returns 0 whether or not the name was known.
        return 0;
    }

    @Override
    public int dump() {
        synchronized (this) {
            Debug.LLog("***QYMemoryPool***");
            Map<String, MemoryItem> map = mMemoryPoolMap;
            for (Map.Entry<String, MemoryItem> entry : map.entrySet()) {
                Debug.LLog(entry.getKey() + " : " + entry.getValue().file.length());
            }
            return 0;
        }
    }

    /**
     * refs counts attaches not yet matched by a detach.
     */
    class MemoryItem {
        MemoryFile file;
        int refs;
    }
}
