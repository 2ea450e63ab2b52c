// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): one buffer of samples (floats in -1..1) passed along the chain.
package be.tarsos.dsp;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;

public class AudioEvent {
    private final TarsosDSPAudioFormat format;
    private float[] floatBuffer;
    private int overlap;

    public AudioEvent(TarsosDSPAudioFormat format) { this.format = format; }
    public TarsosDSPAudioFormat getFormat() { return format; }
    public float[] getFloatBuffer() { return floatBuffer; }
    public void setFloatBuffer(float[] floatBuffer) { this.floatBuffer = floatBuffer; }
    public int getOverlap() { return overlap; }
    public void setOverlap(int overlap) { this.overlap = overlap; }
    public int getBufferSize() { return floatBuffer.length; }
    public float getSampleRate() { return format.getSampleRate(); }

    /** The samples as 16-bit little-endian PCM. */
    public byte[] getByteBuffer() {
        byte[] out = new byte[floatBuffer.length * 2];
        for (int i = 0; i < floatBuffer.length; i++) {
            int v = (int) Math.max(-32768, Math.min(32767, floatBuffer[i] * 32768f));
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }
}
