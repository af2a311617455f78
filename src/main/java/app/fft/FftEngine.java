package app.fft;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Real-input FFT of a fixed length over JTransforms. forward works in place: the first n values
 * of the array are replaced by n / 2 complex bins, interleaved as real and imaginary parts, so
 * data[2k] is the real and data[2k + 1] the imaginary part of bin k (k = 0 .. n/2 - 1).
 */
public class FftEngine {

    private final DoubleFFT_1D fft;

    public FftEngine(long n) {
        this.fft = new DoubleFFT_1D(n);
    }

    public void forward(double[] data) {
        fft.realForward(data);
        // JTransforms packs the real part of the Nyquist bin into data[1]. The DC bin has no
        // imaginary part, so data[1] is cleared and bin 0 reads as (DC, 0) like the others.
        data[1] = 0.0;
    }
}
