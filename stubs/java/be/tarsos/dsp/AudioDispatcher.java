// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): reads the stream buffer by buffer (16-bit PCM) and hands each to its processors, in order,
// on the thread that runs it, until the stream ends or stop() is called.
package be.tarsos.dsp;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioDispatcher implements Runnable {
    private final TarsosDSPAudioInputStream stream;
    private final int bufferSize, overlap;
    private final List<AudioProcessor> processors = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    public AudioDispatcher(TarsosDSPAudioInputStream stream, int audioBufferSize, int bufferOverlap) {
        this.stream = stream; this.bufferSize = audioBufferSize; this.overlap = bufferOverlap;
    }

    public TarsosDSPAudioFormat getFormat() { return stream.getFormat(); }
    public void addAudioProcessor(AudioProcessor processor) { processors.add(processor); }
    public void removeAudioProcessor(AudioProcessor processor) { processors.remove(processor); processor.processingFinished(); }
    public boolean isStopped() { return stopped; }

    public void stop() {
        stopped = true;
        for (AudioProcessor p : processors) p.processingFinished();
        try { stream.close(); } catch (IOException | RuntimeException ignored) { }
    }

    @Override public void run() {
        float[] samples = new float[bufferSize];
        byte[] bytes = new byte[bufferSize * 2];
        boolean first = true;
        AudioEvent event = new AudioEvent(getFormat());
        try {
            while (!stopped) {
                int from = first ? 0 : overlap;
                if (!first) System.arraycopy(samples, bufferSize - overlap, samples, 0, overlap);
                int want = (bufferSize - from) * 2, got = 0;
                while (got < want) {
                    int n = stream.read(bytes, got, want - got);
                    if (n <= 0) break;
                    got += n;
                }
                if (got < 2) break;
                int count = from + got / 2;
                for (int i = 0; i < got / 2; i++) {
                    // Every sample is decoded as signed 16-bit little-endian here, whatever
                    // getFormat() reports, whereas TarsosDSP's dispatcher converts bytes according
                    // to the stream's format.
                    samples[from + i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8)) / 32768f;
                }
                float[] buffer = count == bufferSize ? samples.clone() : java.util.Arrays.copyOf(samples, count);
                event.setFloatBuffer(buffer);
                event.setOverlap(first ? 0 : overlap);
                first = false;
                for (AudioProcessor p : processors) if (!p.process(event)) break;
                if (got < want) break;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!stopped) stop();
    }
}
