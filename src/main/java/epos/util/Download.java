/*
 * Copies a URL's content into a file in 8 KB chunks, notifying an optional listener after each
 * chunk and once at the end. Each DownloadEvent carries the announced size, the bytes written so
 * far and the elapsed milliseconds, from which it derives a speed.
 */
package epos.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a URL to a file and tells a listener how far it got.
 */
public class Download {

    public interface DownloadListener {
        void progress(DownloadEvent evt);

        void completed(DownloadEvent evt);
    }

    public static class DownloadEvent {
        private final long size;
        private final long progress;
        private final long millis;

        DownloadEvent(long size, long progress, long millis) {
            this.size = size;
            this.progress = progress;
            this.millis = millis;
        }

        /** Total number of bytes, -1 when unknown. */
        public long size() {
            return size;
        }

        public long progress() {
            return progress;
        }

        /** Bytes per second so far. */
        public int speed() {
            // Example: 2048 bytes after 500 ms gives 2048 * 1000 / 500 = 4096; zero elapsed
            // milliseconds yields 0 instead of a division by zero.
            return millis > 0 ? (int) (progress * 1000 / millis) : 0;
        }

        /**
         * Units step by 1024: a speed of 4096 is shown in KB/s as 4.0, while 500 stays "500 B/s".
         */
        public String speedString() {
            int speed = speed();
            if (speed >= 1024 * 1024) return String.format("%.1f MB/s", speed / (1024f * 1024f));
            if (speed >= 1024) return String.format("%.1f KB/s", speed / 1024f);
            return speed + " B/s";
        }
    }

    /** Writes the content of the URL to the target; the target is removed when it fails. */
    public static void download(URL url, File target, DownloadListener listener) throws IOException {
        URLConnection connection = url.openConnection();
        // This is -1 when the server sends no length, and it is passed unchanged into every event.
        long size = connection.getContentLengthLong();
        long start = System.currentTimeMillis();
        long done = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) listener.progress(new DownloadEvent(size, done, System.currentTimeMillis() - start));
            }
        } catch (IOException e) {
            // The output is closed before deleting so the partial file is not held open; the
            // finally block closes it again.
            out.close();
            target.delete();
            throw e;
        } finally {
            in.close();
            out.close();
        }
        // Reached only when copying ended without an exception.
        if (listener != null) listener.completed(new DownloadEvent(size, done, System.currentTimeMillis() - start));
    }
}
