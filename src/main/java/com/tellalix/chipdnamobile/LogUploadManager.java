/*
 * Uploads log files whose file-name timestamps fall inside a capture window, on one background
 * thread. Setting both capture dates queues an UploadTask in a queue that holds at most one task,
 * replacing any task not yet started. The worker started by the constructor takes tasks one at a
 * time and runs them. A task lists files from the FileSource, keeps those not yet marked uploaded
 * whose UTC timestamp lies in the window, sends them through the LogUploader, then renames each to
 * mark it uploaded. After construction the shared SimpleDateFormat is only used while holding this
 * object's monitor, because setCaptureDates and the worker both use it.
 */
package com.tellalix.chipdnamobile;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

class LogUploadManager
{
    /**
     * The worker blocks on take() until a task arrives; an interrupt while waiting is logged and
     * the loop goes back to waiting, since running stays true.
     */
    private Runnable processor = () ->
    {
        this.running = true;
        while (this.running)
        {
            try
            {
                Runnable task = this.taskQueue.take();
                task.run();
            }
            catch (InterruptedException e)
            {
                Timber.w(e, "Processing thread interrupted while waiting for task");
            }
        }
    };

    private boolean running;
    private FileSource logSource;
    private LogUploader uploader;
    private Date captureBegin;
    private Date captureEnd;
    private Thread workerThread;
    private LinkedBlockingQueue<Runnable> taskQueue;
    /**
     * The pattern for file-name timestamps; the constructor sets it to UTC, so file timestamps and
     * logged dates are both read as UTC.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    LogUploadManager(FileSource logSource, LogUploader uploader, ChipDnaMobileProperties properties, Date begin, Date end)
    {
        this.logSource = logSource;
        this.uploader = uploader;
        // The time zone is set before setCaptureDates formats dates and before the worker starts
        // parsing.
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // At most one upload task is pending at a time, handled by a single worker thread.
        this.taskQueue = new LinkedBlockingQueue<>(1);

        // Called before the worker starts; a task queued here waits in the queue until the thread
        // takes it.
        setCaptureDates(begin, end, properties);

        workerThread = new Thread(processor);
        workerThread.start();
    }

    synchronized void setCaptureDates(Date begin, Date end, ChipDnaMobileProperties properties)
    {
        Timber.i("Setting log capture dates to [from:%s to:%s]",
                begin == null ? "" : timestampFormat.format(begin), end == null ? "" : timestampFormat.format(end));

        if(begin != null && end != null)
        {
            // A begin after end is only logged; the task is still queued and, since the range
            // check is inclusive on both ends, matches no file.
            if(begin.after(end))
            {
                Timber.wtf("LogCaptureBeginUTC is set to a date after LogCaptureEndUTC");
            }

            try
            {
                // This method is synchronized and is the only one that puts tasks, so clearing
                // first leaves room in the one-slot queue and put does not block; a pending older
                // window is discarded, while a task the worker has already taken keeps running.
                if(!taskQueue.isEmpty())
                {
                    taskQueue.clear();
                }

                taskQueue.put(new UploadTask(begin, end, properties));
            }
            catch (InterruptedException e)
            {
                Timber.w(e, "Failed to added upload log task to queue");
            }
        }

        // The dates are stored even when one is null; in that case no task is queued.
        captureBegin = begin;
        captureEnd = end;
    }

    private ArrayList<File> filterFilesByDate(Date start, Date end, ArrayList<File> files)
    {
        ArrayList<File> filteredFiles = new ArrayList<>();
        if(files.isEmpty() == false)
        {
            for(File currentFile : files)
            {
                // Names already carrying the "uploaded" marker are skipped, so a renamed file is
                // not sent again.
                if(currentFile.getName().contains("uploaded"))
                {
                    continue;
                }

                try
                {
                    Date fileTimestamp = parseFileDate(currentFile);
                    if(fileTimestamp == null)
                    {
                        continue;
                    }

                    // Both bounds are inclusive and compared in milliseconds.
                    if(fileTimestamp.getTime() >= start.getTime() && fileTimestamp.getTime() <= end.getTime())
                    {
                        filteredFiles.add(currentFile);
                    }
                }
                catch (ParseException e)
                {
                    Timber.w(e, "Failed to convert filename %s to date", currentFile.getName());
                }
            }
        }
        return filteredFiles;
    }

    private Date parseFileDate(File input) throws ParseException
    {
        // The timestamp is the text between the first and second dash of the part before the first
        // dot: "name-<14 digits>.log" yields the 14 digits. A name with no dash gives an empty
        // string, which makes parse throw; null comes back only when split yields no parts, as for
        // a name made only of dots.
        String[] seperateDateAndExt = input.getName().split("\\.");
        if(seperateDateAndExt.length > 0)
        {
            String[] dateParts = seperateDateAndExt[0].split("-");
            String fileTimestampString = dateParts.length > 1 ? dateParts[1] : "";
            // SimpleDateFormat keeps parse state in the instance, so parsing here takes the same
            // monitor that setCaptureDates holds while formatting.
            synchronized (this)
            {
                return timestampFormat.parse(fileTimestampString);
            }
        }
        return null;
    }

    Date getCaptureBegin()
    {
        return captureBegin;
    }

    Date getCaptureEnd()
    {
        return captureEnd;
    }

    private class UploadTask implements Runnable
    {
        ArrayList<File> matchingFiles = new ArrayList<>();
        ChipDnaMobileProperties properties;
        private Date fromDate;
        private Date toDate;

        UploadTask(Date from, Date to, ChipDnaMobileProperties properties)
        {
            fromDate = from;
            toDate = to;
            this.properties = properties;
        }

        @Override
        public void run()
        {
            // setCaptureDates only queues tasks with both dates, so this check matters only for a
            // task built some other way.
            if(fromDate == null || toDate == null)
            {
                return;
            }

            Timber.i("Starting log file uploads");
            ArrayList<File> files = logSource.getFiles();
            matchingFiles = filterFilesByDate(fromDate, toDate, files);

            if(matchingFiles.isEmpty() == false)
            {
                Timber.i("Found %d log files in date range", matchingFiles.size());
                try
                {
                    // Files are renamed only after uploadFiles returns; if it throws
                    // TmsUpdateException no file is marked, so the same files match again the next
                    // time a window covering them is set.
                    uploader.uploadFiles(properties, matchingFiles);
                    for(File uploadedFile : matchingFiles)
                    {
                        String newName = ChipDnaMobileUtils.appendToFileName(uploadedFile.getName(), "uploaded");
                        // The new name, in the same directory, carries the "uploaded" marker that
                        // filterFilesByDate skips; a failed rename leaves the file unmarked and
                        // eligible for a later upload.
                        boolean result = uploadedFile.renameTo(new File(uploadedFile.getParentFile(), newName));
                        if(!result)
                        {
                            Timber.w("Failed to mark log file (%s) as uploaded", uploadedFile.getName());
                            continue;
                        }

                        Timber.i("Log file (%s) completed upload process", uploadedFile.getName());
                    }
                }
                catch(TmsUpdateException e)
                {
                    Timber.w(e, "Failed to upload log files.");
                }
            }
            else
            {
                Timber.i("No log files found within date range");
            }
        }

    }
}
