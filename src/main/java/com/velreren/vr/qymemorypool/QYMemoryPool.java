/*
 * Android service that hands every binder client the same QYMemoryPoolService instance, created
 * once with the service.
 */
package com.velreren.vr.qymemorypool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QYMemoryPool extends Service {

    private final QYMemoryPoolService mService = new QYMemoryPoolService();

    @Override
    public IBinder onBind(Intent intent) {
        return mService;
    }
}
