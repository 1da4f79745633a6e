/*
 * A Timber tree that writes log lines coming from classes in the com.tellalix.chipdnamobile
 * package to files in one directory, through a java.util.logging FileHandler. On each call, under
 * a lock, it rolls to a new file if the newest .log file is missing or older than maxAgeSeconds.
 * Rolling closes the handler, renames that file with an archived marker, notifies the roll
 * listener, opens a new timestamped file and prunes the oldest .log files beyond maxFileCount.
 * Otherwise the newest file is reopened for appending on first use. close disables logging and
 * releases the handler.
 */
package com.tellalix.chipdnamobile;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

class TimberFileLogger extends Timber.Tree implements FileSource {
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * The %s is a UTC yyyyMMddHHmmss stamp, so names of this pattern sort lexically in creation
     * order, and needsNewFile parses the stamp back out of the name.
     */
    private static String FILE_NAME_PATTERN = "ChipDNAMobile-%s.log";
    /**
     * callerElement takes the frame at this depth of its own new Throwable's stack as the code
     * that called into Timber.
     */
    private static final int STACK_FRAME_INDEX = 6;
    private static final String TAG = "TimberFileLogger";
    private static final String CALL_STACK_PACKAGE = "com.tellalix.chipdnamobile.";
    /**
     * Strips trailing anonymous-class suffixes, so Foo$1 or Foo$1$2 becomes Foo.
     */
    private static final Pattern ANONYMOUS_SUFFIX = Pattern.compile("(\\$\\d+)+$");

    private File logDirectory;
    private int minLevel = Log.DEBUG;
    /**
     * 86400 seconds is one day.
     */
    private int maxAgeSeconds = 86400;
    private int maxFileCount = 90;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
    private FileHandler handler;
    private Logger logger = Logger.getLogger("com.tellalix.chipdnamobile");
    /**
     * Guards handler and file rolling across threads calling log, forceRoll and close.
     */
    private Object lock = new Object();
    private volatile Boolean enabled = true;
    private HashMap<String, String> metadata = new HashMap<>();
    private LogRollListener rollListener;

    interface LogRollListener {
        void onLogRolled(String _fileName);
    }

    /**
     * Creates the directory if it is missing and deletes leftover .lck files in it before any
     * handler is opened.
     */
    TimberFileLogger(File _directory) throws IOException {
        logDirectory = _directory;
        if (!logDirectory.exists() && !logDirectory.mkdirs()) {
            throw new IOException(String.format("Failed to create logging dir: %s", logDirectory.getAbsolutePath()));
        }
        removeStaleLocks();
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        logger.setLevel(Level.ALL);
    }

    TimberFileLogger(File _directory, HashMap<String, String> _metadata) throws IOException {
        this(_directory);
        metadata = _metadata;
    }

    @Override
    protected void log(int _level, String _tag, String _message, Throwable _throwable) {
        synchronized (lock) {
            // After close, every later call is dropped.
            if (!enabled) return;

            StackTraceElement element = callerElement();
            // Only calls from this package are written; other logs routed through this tree are
            // ignored.
            if (!element.getClassName().startsWith(CALL_STACK_PACKAGE)) {
                return;
            }

            try {
                if (needsNewFile()) {
                    rollLog();
                } else if (handler == null) {
                    handler = openExistingHandler();
                    logger.addHandler(handler);
                }
            } catch (IOException e) {
                // If a file cannot be opened, the message is lost and the next call tries again.
                Log.w(TAG, "Failed to open log", e);
                return;
            }

            String logMessage = String.format(Locale.US, "%s %d %s ChipDNAMobile %s: %s\n",
                    timestampFormat.format(new Date()), Thread.currentThread().getId(),
                    levelName(_level), callerTag(element), _message.trim());
            // With handler level ALL and a formatter that returns only the message, the line built
            // above is written verbatim.
            LogRecord record = new LogRecord(Level.ALL, logMessage);
            record.setLoggerName(logger.getName());
            logger.log(record);
        }
    }

    @Override
    public boolean isLoggable(String _tag, int _priority) {
        return enabled && _priority >= minLevel;
    }

    private FileHandler openExistingHandler() throws IOException {
        // Reuses the open handler, and otherwise appends to the newest .log file.
        if (handler != null) return handler;

        Log.i(TAG, "Attempting to open existing log file");
        File file = new File(logDirectory, getLogName());
        FileHandler handler = new FileHandler(file.getPath(), true);
        configureHandler(handler);

        return handler;
    }

    private FileHandler createNewHandler() throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String fileName = String.format(FILE_NAME_PATTERN, dateFormat.format(new Date()));
        File file = new File(logDirectory, fileName);
        // Fails if a file with the same one-second stamp already exists, for example after two
        // rolls within the same second.
        if (!file.createNewFile()) {
            throw new IOException(String.format("Failed to create file\n%s", file.getAbsolutePath()));
        }

        Log.i(TAG, String.format("Created new log file at: %s", file.getAbsolutePath()));

        FileHandler newHandler = new FileHandler(file.getPath());
        configureHandler(newHandler);
        writeMetadataHeader(newHandler);

        int failureCount = 0;
        // The count includes the file just created. The oldest names are deleted until at most
        // maxFileCount remain, so with maxFileCount 90 and 92 files the two oldest go. Three
        // failed deletes end the loop, so an undeletable file cannot keep it running.
        while (getEntryNames().size() > maxFileCount && failureCount < 3) {
            fileName = getFileName();
            Log.i(TAG, String.format("Attempting to delete expired file %s", fileName));
            if (!(new File(logDirectory, fileName).delete())) {
                Log.w(TAG, String.format("Failed to delete old log file %s", fileName));
                failureCount++;
            } else {
                Log.i(TAG, String.format("Deleted old log file %s", fileName));
            }
        }

        return newHandler;
    }

    private void rollLog() throws IOException {
        // The handler is closed before the rename, so the file being archived is no longer held
        // open by it.
        if (handler != null) {
            logger.removeHandler(handler);
            handler.close();
            handler = null;
        }

        String fileName;
        // There is only something to archive and announce when a .log file already exists; the
        // newest one is renamed.
        if (!getEntryNames().isEmpty()) {
            fileName = getLogName();
            archiveLogFile(fileName);
            if (rollListener != null) {
                rollListener.onLogRolled(fileName);
            }
        }

        handler = createNewHandler();
        logger.addHandler(handler);
    }

    private void archiveLogFile(String _fileName) {
        // The renamed name must contain .archived. for getFiles to list it.
        String newName = ChipDnaMobileUtils.insertBeforeExtension(_fileName, "archived");
        if (!(new File(logDirectory, _fileName).renameTo(new File(logDirectory, newName)))) {
            Log.w(TAG, "Failed to archive log file: " + _fileName);
        } else {
            Log.i(TAG, "Archived file: " + _fileName + " to: " + newName);
        }
    }

    /**
     * Rolls immediately regardless of the file's age; failures are only logged.
     */
    public void forceRoll() {
        try {
            synchronized (lock) {
                rollLog();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to force log file to roll", e);
        }
    }

    private class LogErrorManager extends ErrorManager {
        @Override
        public void error(String msg, Exception ex, int code) {
            Log.w(TAG, String.format("%d: %s", code, msg), ex);
        }
    }

    private void writeMetadataHeader(FileHandler _handler) {
        if (metadata == null || metadata.size() <= 0) return;

        StringBuilder builder = new StringBuilder("[");
        for (String key : metadata.keySet()) {
            builder.append(String.format("%s : %s, ", key, metadata.get(key)));
        }
        // Removes the trailing comma and space, so a single entry a=1 gives [a : 1].
        builder.delete(builder.lastIndexOf(", "), builder.length()).append("]");

        LogRecord rec = new LogRecord(Level.ALL, String.format("%s\n", builder.toString()));
        // Published straight to the new handler, so the header becomes the first line of the new
        // file.
        _handler.publish(rec);
    }

    @Override
    public ArrayList<String> getEntryNames() {
        ArrayList<String> fileNames = new ArrayList<>();
        // Matches .log case-insensitively, and sorting the names puts them oldest first for this
        // file pattern.
        FilenameFilter filter = (__, fileName) -> fileName.toUpperCase(Locale.US).endsWith(".LOG");
        String[] fileArray = logDirectory.list(filter);
        if (fileArray != null && fileArray.length > 0) {
            fileNames.addAll(Arrays.asList(fileArray));
        }
        Collections.sort(fileNames);

        return fileNames;
    }

    private boolean needsNewFile() {
        if (getEntryNames().isEmpty()) return true;

        // The text after the first dash, up to its first dot, is taken as the creation stamp.
        String[] logNameParts = getLogName().split("-");
        Date currentDate = new Date();
        Date creationDate;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            creationDate = dateFormat.parse(logNameParts[1].split("\\.")[0]);
        } catch (ParseException e) {
            Log.w(TAG, "Failed to parse creation log date. creating new log file", e);
            // An unparsable name counts as expired, so logging moves to a new, correctly named
            // file.
            return true;
        }

        // Age of the current log file in milliseconds
        long duration = currentDate.getTime() - creationDate.getTime();

        // Seconds are truncated; with maxAgeSeconds 86400 a file exactly one day old is rolled.
        return TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS) >= maxAgeSeconds;
    }

    @Override
    public String getLogName() {
        ArrayList<String> nameList = getEntryNames();
        // The newest file is last in the sorted list; null when there are none.
        if (!nameList.isEmpty()) return nameList.get(nameList.size() - 1);

        return null;
    }

    @Override
    public String getFileName() {
        ArrayList<String> nameList = getEntryNames();
        // The oldest file comes first, which makes it the next one the pruning loop deletes.
        if (!nameList.isEmpty()) return nameList.get(0);

        return null;
    }

    @Override
    public ArrayList<File> getFiles() {
        ArrayList<File> files = new ArrayList<>();
        // Lists only archived files, sorted by path.
        FilenameFilter filter = (__, name) -> name.contains(".archived.");
        File[] archivedFiles = logDirectory.listFiles(filter);
        if (archivedFiles != null && archivedFiles.length > 0) {
            files.addAll(Arrays.asList(archivedFiles));
        }
        Collections.sort(files);

        return files;
    }

    private void removeStaleLocks() {
        FilenameFilter filter = (__, fileName) -> fileName.toUpperCase(Locale.US).endsWith(".LCK");
        String[] lockFiles = logDirectory.list(filter);
        if (lockFiles != null && lockFiles.length > 0) {
            Log.i(TAG, "Removing old log file locks");
            for (String fileName : lockFiles) {
                if (!(new File(logDirectory, fileName).delete())) {
                    Log.w(TAG, String.format("Failed to delete lock: %s", fileName));
                }
            }
        }
    }

    private void configureHandler(FileHandler _handler) {
        _handler.setLevel(Level.ALL);
        // Each record's message is written as is, with no level or timestamp added by the handler.
        _handler.setFormatter(new Formatter() { @Override public String format(LogRecord  record) { return record.getMessage(); }});
        _handler.setErrorManager(new LogErrorManager());
    }

    public void setMinLevel(int _value) {
        minLevel = _value;
    }

    public void setMaxAgeSeconds(int _value) {
        maxAgeSeconds = _value;
    }

    public void setMaxFileCount(int _value) {
        maxFileCount = _value;
    }

    /**
     * No method sets enabled back to true, so logging stays off for this instance.
     */
    public void close() {
        synchronized (lock) {
            enabled = false;
            if (handler != null) {
                logger.removeHandler(handler);
                handler.close();
                handler = null;
            }
        }
        Log.i(TAG, "Closed");
    }

    @Override
    public File getFile() { return logDirectory; }

    /**
     * For example, com.tellalix.chipdnamobile.Foo$1 gives Foo; names longer than 23 characters are
     * cut to their first 23.
     */
    private String simpleClassName(StackTraceElement _element) {
        String tag = _element.getClassName();
        Matcher m = ANONYMOUS_SUFFIX.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }

        tag = tag.substring(tag.lastIndexOf('.') + 1);
        if (tag.length() <= MAX_TAG_LENGTH) {
            return tag;
        } else {
            return tag.substring(0, MAX_TAG_LENGTH);
        }
    }

    private final String callerTag(StackTraceElement element) {
        return simpleClassName(element);
    }

    // Frame of the code that called into Timber
    private final StackTraceElement callerElement() {
        final Throwable throwable = new Throwable();
        final StackTraceElement[] fullTrace = throwable.getStackTrace();

        // A trace shorter than the expected depth has no caller frame to report.
        if (fullTrace.length <= STACK_FRAME_INDEX) {
            throw new IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?"
            );
        }
        return fullTrace[STACK_FRAME_INDEX];
    }

    public void setRollListener(LogRollListener _listener) {
        rollListener = _listener;
    }

    private String levelName(int _level) {
        switch (_level) {
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
            // ERROR and ASSERT are both written as FATAL; any other level, such as VERBOSE, prints
            // UNKNOWN.
            case Log.ASSERT:
                return "FATAL";
            default:
                return "UNKNOWN";
        }
    }
}
