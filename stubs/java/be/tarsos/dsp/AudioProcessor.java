// Stand-in for TarsosDSP (be.tarsos.dsp, not served by Maven here): a step in the dispatcher's chain.
package be.tarsos.dsp;

public interface AudioProcessor {
    boolean process(AudioEvent audioEvent);
    void processingFinished();
}
