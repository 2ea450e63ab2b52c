// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): measures each buffer's sound pressure level in dB and, when asked, stops the
// chain for buffers quieter than the threshold.
package be.tarsos.dsp;

public class SilenceDetector implements AudioProcessor {
    public static final double DEFAULT_SILENCE_THRESHOLD = -70.0;
    private final double threshold;
    private final boolean breakProcessingQueueOnSilence;
    private double currentSPL;

    public SilenceDetector() { this(DEFAULT_SILENCE_THRESHOLD, false); }

    public SilenceDetector(double silenceThreshold, boolean breakProcessingQueueOnSilence) {
        this.threshold = silenceThreshold;
        this.breakProcessingQueueOnSilence = breakProcessingQueueOnSilence;
    }

    public double currentSPL() { return currentSPL; }

    @Override public boolean process(AudioEvent audioEvent) {
        float[] buffer = audioEvent.getFloatBuffer();
        double power = 0;
        for (float s : buffer) power += s * s;
        double rms = buffer.length == 0 ? 0 : Math.sqrt(power / buffer.length);
        currentSPL = 20.0 * Math.log10(rms);
        boolean silent = currentSPL < threshold;
        return !(breakProcessingQueueOnSilence && silent);
    }

    @Override public void processingFinished() { }
}
