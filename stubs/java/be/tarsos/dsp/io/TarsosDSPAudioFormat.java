// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): the audio format (linear PCM).
package be.tarsos.dsp.io;

public class TarsosDSPAudioFormat {
    private final float sampleRate;
    private final int sampleSizeInBits, channels;
    private final boolean signed, bigEndian;

    public TarsosDSPAudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        this.sampleRate = sampleRate; this.sampleSizeInBits = sampleSizeInBits; this.channels = channels;
        this.signed = signed; this.bigEndian = bigEndian;
    }
    public float getSampleRate() { return sampleRate; }
    public int getSampleSizeInBits() { return sampleSizeInBits; }
    public int getChannels() { return channels; }
    /**
     * Rounds down, unlike TarsosDSP, which rounds each sample up to whole bytes.
     */
    public int getFrameSize() { return channels * sampleSizeInBits / 8; }
    public boolean isBigEndian() { return bigEndian; }
}
