// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): shifts the pitch of each buffer by
// the given factor by resampling it with linear interpolation (read position wraps within the buffer).
package be.tarsos.dsp;

public class PitchShifter implements AudioProcessor {
    private final double factor;

    public PitchShifter(double factor, double sampleRate, int size, int overlap) {
        this.factor = factor;
    }

    @Override public boolean process(AudioEvent audioEvent) {
        float[] in = audioEvent.getFloatBuffer();
        int n = in.length;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            double pos = (i / factor) % n;
            int i0 = (int) pos;
            int i1 = (i0 + 1) % n;
            double frac = pos - i0;
            out[i] = (float) (in[i0] * (1 - frac) + in[i1] * frac);
        }
        audioEvent.setFloatBuffer(out);
        return true;
    }

    @Override public void processingFinished() {}
}
