// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): writes the samples that reach it to a WAV file (16-bit PCM), header filled in when
// processing finishes.
package be.tarsos.dsp.writer;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WriterProcessor implements AudioProcessor {
    private static final int HEADER_LENGTH = 44;
    private final TarsosDSPAudioFormat format;
    private final RandomAccessFile output;
    private int audioLen;
    private boolean finished;

    public WriterProcessor(TarsosDSPAudioFormat audioFormat, RandomAccessFile output) {
        this.format = audioFormat; this.output = output;
        try { output.write(new byte[HEADER_LENGTH]); } catch (IOException e) { throw new RuntimeException(e); }
    }

    @Override public synchronized boolean process(AudioEvent audioEvent) {
        if (finished) return false;
        try {
            byte[] bytes = audioEvent.getByteBuffer();
            // Unlike TarsosDSP's WriterProcessor, which writes every byte buffer whole, this stub
            // skips the overlap at the start of each buffer, counting two bytes per overlapping
            // sample.
            int skip = audioEvent.getOverlap() * 2;
            output.write(bytes, skip, bytes.length - skip);
            audioLen += bytes.length - skip;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override public synchronized void processingFinished() {
        if (finished) return;
        finished = true;
        try {
            int rate = (int) format.getSampleRate(), channels = format.getChannels();
            int byteRate = rate * channels * 2;
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(HEADER_LENGTH).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + audioLen).put("WAVE".getBytes()).put("fmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate).putInt(byteRate)
                    .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(audioLen);
            output.seek(0);
            output.write(h.array());
            output.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
