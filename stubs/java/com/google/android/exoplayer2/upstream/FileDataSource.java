/* Stand-in for ExoPlayer 2.8 (not served; 2.7/2.8 API the app calls): FileDataSource: opens a local file and reports its length. */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * No read(); open gives the whole file length, where ExoPlayer gives the bytes remaining from the
 * spec's position.
 */
public final class FileDataSource implements DataSource {
    public static final class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private RandomAccessFile file;

    public FileDataSource() {}

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() throws FileDataSourceException {
        try {
            if (file != null) file.close();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }
}
