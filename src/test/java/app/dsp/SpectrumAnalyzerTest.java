/*
 * Feeds a 5000 Hz sine, or silence, into SpectrumAnalyzer, splits the spectrum into 16 equal bands
 * and converts each band's magnitude to decibels. The tests check that the sine's band stands out
 * from the rest. Cases cover 1024 and 2048 point inputs, a Hamming window, and a band range
 * narrower than half the sample rate.
 */
package app.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SpectrumAnalyzer's 16 bands over FftEngine, as the main screen's audio loop uses them. */
public class SpectrumAnalyzerTest {

    private static final float RATE = 44100.0F;

    private static float[] bandsDb(double[] input) {
        // The analyzer size is the input length, and the bands span 0 up to half the rate, 22050
        // Hz.
        return bandsDb(new SpectrumAnalyzer(input.length, RATE), input, RATE / 2);
    }

    private static float[] bandsDb(SpectrumAnalyzer analyzer, double[] input, float endFrequency) {
        analyzer.processInput(input);
        // processInput runs first, and updateBands then groups its spectrum into the asked number
        // of bands.
        analyzer.updateBands(0.0F, endFrequency, 16);
        assertEquals(16, analyzer.getBandCount());
        float[] db = new float[16];
        for (int band = 0; band < 16; band++) {
            db[band] = SpectrumAnalyzer.toDecibels(analyzer.getMagnitude(band));
        }
        return db;
    }

    private static double[] sine(int length) {
        double[] sine = new double[length];
        for (int i = 0; i < sine.length; i++) {
            // Amplitude 0.5 at 5000 Hz: with 1024 points each FFT bin is about 43.1 Hz wide, so
            // the tone lands near bin 116.
            sine[i] = 0.5 * Math.sin(2 * Math.PI * 5000.0 * i / RATE);
        }
        return sine;
    }

    @Test
    public void loudSineRaisesItsOwnBandAndSilenceStaysLow() {
        // 16 bands over 0..22050 Hz are 1378 Hz wide: 5000 Hz lies in band 3.
        float[] loud = bandsDb(sine(1024));
        float[] quiet = bandsDb(new double[1024]);

        assertTrue("sine band " + loud[3] + " dB", loud[3] > 0.0F);
        for (int band = 0; band < 16; band++) {
            // All-zero input gives near-zero magnitudes, so every band must be below -100 dB.
            assertTrue("silence band " + band + ": " + quiet[band] + " dB", quiet[band] < -100.0F);
            if (band != 3) {
                // Every other band must sit at least 20 dB below the sine's band.
                assertTrue("band " + band + ": " + loud[band] + " dB vs " + loud[3],
                        loud[band] < loud[3] - 20.0F);
            }
        }
    }

    @Test
    public void a2048PointAnalyzerPutsTheSineInItsOwnBand() {
        // Doubling the size halves the bin width to about 21.5 Hz but leaves the band edges
        // unchanged, so the sine stays in band 3.
        float[] loud = bandsDb(sine(2048));
        assertTrue("sine band " + loud[3] + " dB", loud[3] > 0.0F);
        for (int band = 0; band < 16; band++) {
            if (band != 3) assertTrue("band " + band + ": " + loud[band] + " dB vs " + loud[3], loud[band] < loud[3] - 20.0F);
        }
    }

    @Test
    public void theHammingWindowKeepsTheSine() {
        SpectrumAnalyzer analyzer = new SpectrumAnalyzer(1024, RATE);
        // The window is set before processInput so that the Hamming window applies to this input.
        analyzer.window = SpectrumAnalyzer.WindowType.HAMMING;
        float[] loud = bandsDb(analyzer, sine(1024), RATE / 2);
        assertTrue("sine band " + loud[3] + " dB", loud[3] > 0.0F);
        for (int band = 0; band < 16; band++) {
            // Only a plain ordering is required here, with no 20 dB gap.
            if (band != 3) assertTrue("band " + band + ": " + loud[band] + " dB vs " + loud[3], loud[band] < loud[3]);
        }
    }

    @Test
    public void bandsSpanOnlyTheAskedRange() {
        // 16 bands over 0..5512.5 Hz are 345 Hz wide: 5000 Hz lies in band 14, and band 3 ends at 1378 Hz.
        float[] loud = bandsDb(new SpectrumAnalyzer(1024, RATE), sine(1024), RATE / 8);
        assertTrue("sine band " + loud[14] + " dB", loud[14] > 0.0F);
        // Band 3 spans about 1034 to 1378 Hz here, far from the tone, so it must stay at least 20
        // dB lower.
        assertTrue("band 3: " + loud[3] + " dB vs " + loud[14], loud[3] < loud[14] - 20.0F);
    }
}
