// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): PCM bytes read from an Android AudioRecord.
package be.tarsos.dsp.io.android;

import android.media.AudioRecord;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;

public class AndroidAudioInputStream implements TarsosDSPAudioInputStream {
    private final AudioRecord record;
    private final TarsosDSPAudioFormat format;

    public AndroidAudioInputStream(AudioRecord record, TarsosDSPAudioFormat format) {
        this.record = record; this.format = format;
    }
    @Override public int read(byte[] b, int off, int len) { return record.read(b, off, len); }
    @Override public void close() { record.stop(); record.release(); }
    @Override public TarsosDSPAudioFormat getFormat() { return format; }
}
