/*
 * Keeps a single partial wake lock for the process, created on the first getLock call and acquired
 * whenever it is not already held. release frees it only if it is held.
 */
package com.leaf.app.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * MyWakeLock manages PowerManager.WakeLock instance
 */
public class MyWakeLock {
    // make it singleton but should be thread-safe
    private volatile static PowerManager.WakeLock lockStatic = null;
    /**
     * The package name serves as the wake lock tag.
     */
    private static final String NAME = MyWakeLock.class.getPackage().getName();

    public synchronized static PowerManager.WakeLock getLock(Context appContext) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
            lockStatic.setReferenceCounted(true);
        }
        // Acquiring only when the lock is not held keeps the reference count at one, so a single
        // release call frees it however many times getLock ran.
        if(!lockStatic.isHeld()) {
            if(F.isAdmin()) {
                F.log("WakeLock acquired.");
            }
            lockStatic.acquire();
        }
        return(lockStatic);
    }
    public static void release(){
        try {
            if (lockStatic != null && lockStatic.isHeld()) {
                if(F.isAdmin()) {
                    F.log("WakeLock released.");
                }
                lockStatic.release();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
