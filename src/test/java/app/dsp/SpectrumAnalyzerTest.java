package app.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SpectrumAnalyzer's 16 bands over FftEngine, as the main screen's audio loop uses them. */
public class SpectrumAnalyzerTest {

    private static final float RATE = 44100.0F;

    private static float[] bandsDb(double[] input) {
        SpectrumAnalyzer analyzer = new SpectrumAnalyzer(1024, RATE);
        analyzer.processInput(input);
        analyzer.updateBands(0.0F, analyzer.getNyquist(), 16);
        assertEquals(16, analyzer.getBandCount());
        float[] db = new float[16];
        for (int band = 0; band < 16; band++) {
            db[band] = SpectrumAnalyzer.toDecibels(analyzer.getMagnitude(band));
        }
        return db;
    }

    @Test
    public void loudSineRaisesItsOwnBandAndSilenceStaysLow() {
        // 16 bands over 0..22050 Hz are 1378 Hz wide: 5000 Hz lies in band 3.
        double[] sine = new double[1024];
        for (int i = 0; i < sine.length; i++) {
            sine[i] = 0.5 * Math.sin(2 * Math.PI * 5000.0 * i / RATE);
        }
        float[] loud = bandsDb(sine);
        float[] quiet = bandsDb(new double[1024]);

        assertTrue("sine band " + loud[3] + " dB", loud[3] > 0.0F);
        for (int band = 0; band < 16; band++) {
            assertTrue("silence band " + band + ": " + quiet[band] + " dB", quiet[band] < -100.0F);
            if (band != 3) {
                assertTrue("band " + band + ": " + loud[band] + " dB vs " + loud[3],
                        loud[band] < loud[3] - 20.0F);
            }
        }
    }
}
