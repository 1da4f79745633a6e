/*
 * Static helpers for locale checks, hex conversion and MD5 hashing, and for loading the DAL
 * implementation at run time. writeFile rebuilds a dex file from hex strings held in fields of a
 * reflectively created DALCore and deletes the file if its MD5 differs from the expected one.
 * loadDalDex then loads that file with DexClassLoader, builds DALManager and returns its IDAL,
 * removing the file afterwards. Other helpers check whether the platform package is installed and
 * whether its service is running.
 */
package com.pax.multilane.dal.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.pax.multilane.dal.IDAL;
import com.pax.multilane.dal.IDALManager;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class Utils {
    private final static String MULTILANE_PLATFORM = "com.pax.phoenix.platform";
    private final static String ACTION_NAME  = "com.pax.multilane_dalservice";
    private final static String PACKAGE_NAME = "com.pax.phoenix.platform";
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private final static String DALPROXY_CLASS_NAME = "com.pax.multilane.dal.impl.DALManager";

    private final static String LIBNAME = "MultilaneDALImpl.dex";

    public Utils() {
    }

    /**
     * Returns true when the default locale's language code ends in "zh", so for example a "zh"
     * locale selects the Chinese messages in the exception enums.
     */
    public static boolean isZh() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }

    /**
     * An empty array yields the empty string; only the encoding exception is caught, so a null
     * array throws NullPointerException at the length check.
     */
    public static String bytes2String(byte[] dataBytes) {
        String ret = "";

        try {
            if (dataBytes.length > 0) {
                ret = new String(dataBytes, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Runs writeFile to produce the dex in the app's files directory, then loads it with the
     * private "dex" directory for optimised output, the "lib" directory as native path and the
     * app's class loader as parent.
     */
    public static IDAL loadDalDex(Context cxt) throws Exception {

        IDAL dal = null;
        String xls2DexDirString = cxt.getFilesDir().getAbsolutePath() + File.separator;
        try {
            File dex_path = cxt.getDir("dex", 0);
            File lib_path = cxt.getDir("lib", 0);

            writeFile(cxt, xls2DexDirString, LIBNAME);
            File desFile = new File(xls2DexDirString + LIBNAME);
            Log.d("load dex", "file:" + desFile.exists());
            // writeFile deletes the file when its MD5 does not match, so absence here covers a
            // checksum mismatch as well as a failed write.
            if (!desFile.exists()) {
                throw new Exception("load dal dex error ,reacquire please");
            }
            DexClassLoader dexClassLoader = new DexClassLoader(desFile.getAbsolutePath(), dex_path.getAbsolutePath(), lib_path.getAbsolutePath(), cxt.getClassLoader());
            Class<?> clazz = dexClassLoader.loadClass(DALPROXY_CLASS_NAME);
            // DALManager must have a public constructor taking a Context, and its result must be
            // castable to IDALManager.
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            IDALManager dalManager = (IDALManager) constructor.newInstance(cxt);
            dal = dalManager.getDAL();
            // The source file is removed once the class is loaded; the finally block deletes it
            // again on every path, including failures.
            desFile.delete();
        } catch (Exception e) {
            // Every failure, including the missing-file exception above, is replaced by a generic
            // "LOAD DAL ERR" exception, so the original cause appears only in the printed stack
            // trace.
            e.printStackTrace();
            throw new Exception("LOAD DAL ERR");
        } finally {
            File file = new File(xls2DexDirString + LIBNAME);
            if (file.exists()) {
                file.delete();
            }
        }
        return dal;
    }

    /**
     * Returns true for null, empty or all-whitespace strings, and false at the first
     * non-whitespace character.
     */
    private static boolean isSpace(String s) {
        if (s == null) {
            return true;
        } else {
            int i = 0;

            for (int len = s.length(); i < len; ++i) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * First asks PackageManager for MULTILANE_PLATFORM directly. Only if that throws
     * NameNotFoundException does it scan all installed packages, lowercasing each name before
     * comparing. Returns false for a null context or a null package list.
     */
    public static boolean isInstallApp(Context context) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();

            try {
                if(pm.getPackageInfo(MULTILANE_PLATFORM, 0)!= null ){
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages != null) {
                for (int i = 0; i < packages.size(); ++i) {
                    if (packages.get(i).packageName.toLowerCase(Locale.ENGLISH).equals(MULTILANE_PLATFORM)) {
                        return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Removes LIBNAME from the private "dex" directory before throwing, so no cached library stays
     * there when the platform is absent.
     */
    public static void checkMultilanePlatform(Context cxt) throws Exception {
        if (!isInstallApp(cxt)) {
            deleteFile(cxt);
            throw new Exception("PLS INSTALL PLATFORM");
        }
    }

    /**
     * Resolves the action ACTION_NAME within PACKAGE_NAME to one component through
     * getExplicitIntent. If resolution fails, target stays null and the loop can only return
     * false.
     */
    public static boolean isServiceRunning(Context mContext) {
        boolean IsRunning = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        Log.d("runningServices", list.toString());
        Intent implicitIntent = new Intent(ACTION_NAME);
        implicitIntent.setPackage(PACKAGE_NAME);
        Intent explicitIntent = getExplicitIntent(mContext, implicitIntent);
        ComponentName target = explicitIntent == null ? null : explicitIntent.getComponent();
        for (ActivityManager.RunningServiceInfo info : list) {
            // Matches the running service's component against the service resolved from the action string.
            if (target != null && target.equals(info.service)) {
                IsRunning = true;
                break;
            }
        }
        return IsRunning;
    }

    /**
     * Returns null unless exactly one service matches, so zero and several matches are treated
     * alike. The copy keeps the action and package and adds the resolved component.
     */
    private static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if ((resolveInfo == null) || (resolveInfo.size() != 1)) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    private static void startDALService(Context context) {
        Intent intentService = new Intent();
        intentService.setAction(ACTION_NAME);
        intentService.setPackage(PACKAGE_NAME);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent match a package in stopped state.
        // startForegroundService requires API level 26 or later.
        int flag = Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
        intentService.addFlags(flag);
        context.startForegroundService(intentService);
    }

    /**
     * Reaches the hidden android.os.ServiceManager by reflection and asks for the binder
     * registered as "DALService". Any reflection failure or missing service gives null.
     */
    private static IBinder getDALService() {
        Class<?> serviceManager = null;
        try {
            serviceManager = Class.forName("android.os.ServiceManager");

            Method getService = serviceManager.getMethod("getService", String.class);
            Object obj = getService.invoke(null, "DALService");

            if (obj != null) {
                return (IBinder) obj;
            }
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks for LIBNAME inside the private "dex" directory and deletes it if present.
     */
    public static void deleteFile(Context cxt) {

        File dir = cxt.getDir("dex", 0);
        File desFile = new File(dir, LIBNAME);

        if (desFile.exists()) {
            desFile.delete();
        }
    }

    /**
     * Returns true when any running process is named PACKAGE_NAME; a null process list gives
     * false.
     */
    private static boolean getProcessName(Context cxt) {
        ActivityManager am = ((ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.processName.equals(PACKAGE_NAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the declared fields for the given name and reads that field as a String, making it
     * accessible first so private fields can be read. Returns null when no field matches or the
     * read fails; a non-String value throws ClassCastException out of the method.
     */
    private static String getFieldValue(Class<?> clz, Object obj, String name) {

        String filed = null;
        Field[] fileds = clz.getDeclaredFields();
        for (Field field : fileds) {
            if (name.equals(field.getName())) {
                field.setAccessible(true);
                try {
                    filed = (String) field.get(obj);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return filed;
    }

    /**
     * Synchronized on the class so two callers cannot write the same file at once. DALCore must
     * expose public fields count and MD5, and declared String fields line0 up to line(count-1),
     * each holding hex text.
     */
    private synchronized static void writeFile(Context cxt, String path, String fileName) throws IOException {

        int count = 0;
        String md5 = "";
        FileOutputStream fileOutputStream = null;
        File desFile = null;
        try {
            /** 写文件 **/
            desFile = new File(path + fileName);
            // Removes any previous copy so the output holds only this write.
            if (desFile.exists()) {
                desFile.delete();
            }
            fileOutputStream = new FileOutputStream(desFile);

            // Reflection errors here are only printed. The file may then be empty or partial, and
            // the MD5 check below decides whether it is kept.
            Class<?> clz = Class.forName("com.pax.multilane.dal.utils.DALCore");
            Object obj = clz.newInstance();
            count = (Integer) clz.getField("count").get(obj);
            md5 = (String) clz.getField("MD5").get(obj);

            // Absent line fields are skipped, so the file is the concatenation of the decoded
            // fields that exist, in index order.
            for (int i = 0; i < count; i++) {
                String filed = Utils.getFieldValue(clz, obj, "line" + i);
                if (filed != null) {
                    byte[] dataBytes = Utils.strToBcd(filed);
                    fileOutputStream.write(dataBytes, 0, dataBytes.length);
                }
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After the normal close these calls do nothing; they matter when an exception skipped
            // the close in the try block.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        desFile = new File(path + fileName);
        // getFileMD5 closes this stream through its DigestInputStream wrapper. If the file was
        // never created, FileInputStream throws FileNotFoundException out of this method.
        String fileMd5 = getFileMD5ToString(new FileInputStream(desFile));

        Log.e("md5 equals", fileMd5);
        Log.e("md5 equals", md5);

        // A mismatch deletes the file instead of throwing, and loadDalDex detects that by the
        // file's absence.
        if (!fileMd5.equals(md5)) {
            desFile.delete();
        }
    }

    /**
     * Returns the digest as upper-case hex, so 16 MD5 bytes become 32 characters.
     */
    public static String getFileMD5ToString(InputStream fis) {
        Log.d("File", "md5 start：" + System.currentTimeMillis());
        byte[] bytes = getFileMD5(fis);
        String s = bytes2HexString(bytes);
        Log.d("File", "md5 end：" + System.currentTimeMillis());
        return s;
    }

    /**
     * Each byte gives two digits, high nibble first, and the mask 15 strips sign extension from
     * the shift. For example, byte 0xAB (-85) gives -6 & 15 = 10 ('A'), then 11 ('B').
     */
    private static String bytes2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            int len = bytes.length;
            if (len <= 0) {
                return "";
            } else {
                char[] chars = new char[len << 1];
                int j = 0;

                for (int i = 0; i < len; ++i) {
                    chars[j++] = HEX_DIGITS[bytes[i] >> 4 & 15];
                    chars[j++] = HEX_DIGITS[bytes[i] & 15];
                }

                return new String(chars);
            }
        }
    }

    /**
     * Reads the whole stream in 256 KiB chunks through a DigestInputStream, which updates the
     * digest as bytes pass, until read returns -1. The stream is closed in every case. Returns
     * null for a null stream or for a read or algorithm failure.
     */
    public static byte[] getFileMD5(InputStream is) {
        if (is == null) {
            return null;
        } else {
            MessageDigest digest;
            DigestInputStream dis = null;

            try {
                digest = MessageDigest.getInstance("MD5");
                dis = new DigestInputStream(is, digest);
                byte[] buffer = new byte[262144];
                while(dis.read(buffer) > 0) {
                    continue;
                }
                digest = dis.getMessageDigest();
                return digest.digest();
            } catch (NoSuchAlgorithmException | IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Packs each pair of hex characters into one byte, high digit first, padding an odd length
     * with a trailing '0'. For example, "A1F" becomes "A1F0", giving 0xA1 and 0xF0. Letters map
     * upward from 10 in either case, and any other character is taken as its code minus '0'
     * without validation.
     */
    private static byte[] strToBcd(String strValue) {
        int len = strValue.length();
        if (len % 2 != 0) {
            strValue = strValue + "0";
            len = strValue.length();
        }

        byte[] buffer = new byte[len];
        int temp;
        // After padding, only a length of 0 reaches the else branch, which produces an empty
        // array.
        if (len >= 2) {
            temp = len / 2;
        } else {
            temp = len;
        }

        byte[] value = new byte[temp];
        byte[] ch = strValue.getBytes();

        for (int i = 0; i < strValue.length() / 2; ++i) {
            int tmp = ch[2 * i];
            byte v1;
            if (tmp >= 97 && tmp <= 122) {
                v1 = (byte) (tmp - 97 + 10);
            } else if (tmp >= 65 && tmp <= 90) {
                v1 = (byte) (tmp - 65 + 10);
            } else {
                v1 = (byte) (tmp - 48);
            }

            tmp = ch[2 * i + 1];
            byte v2;
            if (tmp >= 97 && tmp <= 122) {
                v2 = (byte) (tmp - 97 + 10);
            } else if (tmp >= 65 && tmp <= 90) {
                v2 = (byte) (tmp - 65 + 10);
            } else {
                v2 = (byte) (tmp - 48);
            }

            // The high nibble is shifted left four bits and the low nibble added, so "7F" gives v1
            // = 7 and v2 = 15, which is 0x7F.
            int v = v1 << 4;
            value[i] = (byte) (v + v2);
        }

        return value;
    }
}
