/*
 * Keeps one process-wide DALManager, which holds one IDAL. getDAL loads it through
 * Utils.loadDalDex on its first call and returns the cached instance afterwards.
 */
package com.pax.multilane.dal.api;

import android.content.Context;
import android.util.Log;

import com.pax.multilane.dal.IDAL;
import com.pax.multilane.dal.utils.Utils;

/**
 * DALManager提供取得IDAL interface的对象
 */
public class DALManager {

    private static DALManager dalManager = null;
    private IDAL dal = null;

    private DALManager() {

    }

    public static synchronized DALManager getInstance() {
        if (dalManager == null) {
            dalManager = new DALManager();
            Log.d("Dalmaanger", "pid" + android.os.Process.myPid());
        }
        return dalManager;
    }

    /**
     * Synchronized so concurrent first calls load only once. If loading throws, dal stays null and
     * the next call retries.
     */
    public synchronized IDAL getDAL(Context context) throws Exception {
        long start = System.currentTimeMillis();
        if (dal != null) {
            return dal;
        }
        dal = Utils.loadDalDex(context);
        Log.e("getDAL", "time:" + ((System.currentTimeMillis()) - start));
        return dal;
    }
}
