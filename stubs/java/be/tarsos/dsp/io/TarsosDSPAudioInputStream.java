// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): a source of PCM bytes.
package be.tarsos.dsp.io;

import java.io.IOException;

public interface TarsosDSPAudioInputStream {
    int read(byte[] b, int off, int len) throws IOException;
    void close() throws IOException;
    TarsosDSPAudioFormat getFormat();
}
