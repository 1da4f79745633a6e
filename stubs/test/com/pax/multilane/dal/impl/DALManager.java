package com.pax.multilane.dal.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pax.multilane.dal.IDAL;
import com.pax.multilane.dal.IDALManager;
import com.pax.multilane.dal.printer.IPrinter;
import com.pax.multilane.dal.system.ISystem;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the terminal's device service (DAL) that com.pax.multilane.dal.api.DALManager loads
 * by name: it gives the terminal's serial number (SERIAL) and a printer that takes the bitmap
 * (LAST keeps the last one printed, and the log names its size). Any other member of the DAL
 * throws UnsupportedOperationException.
 */
public class DALManager implements IDALManager {

    public static final String SERIAL = "1850123456";
    public static Bitmap LAST;

    public DALManager(Context context) {
    }

    @Override
    public IDAL getDAL() {
        IPrinter printer = (bitmap, listener) -> {
            if (bitmap == null || bitmap.isRecycled()) {
                listener.onError(-1, "no bitmap to print");
                return;
            }
            LAST = bitmap;
            Log.i("DAL", "printed " + bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap");
            listener.onSucc();
        };
        ISystem system = only(ISystem.class, "getSn", SERIAL);
        return only(IDAL.class, "getPrinter", printer, "getSystem", system);
    }

    /** An implementation of type whose methods named in pairs answer the value after the name. */
    private static <T> T only(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(method.getName())) {
                    return answers[i + 1];
                }
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }
}
