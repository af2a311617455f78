/*
 * Turns blocks of time samples into averaged frequency bands. processInput optionally windows a
 * block, runs FftEngine.forward on it, and keeps the result as interleaved real and imaginary
 * floats in samples. updateBands then averages bin magnitudes into bandCount bands, which
 * getMagnitude reads. The order matters: updateBands does nothing and getMagnitude returns 0 until
 * processInput has set ready, and getMagnitude also needs updateBands to have filled bands.
 */
package app.dsp;

import app.fft.FftEngine;

import java.util.ArrayList;

public class SpectrumAnalyzer {

	public final ArrayList bands = new ArrayList();

	public WindowType window = WindowType.HANNING;

	final float sampleRate;

	final ArrayList samples = new ArrayList();

	float firstBin;

	float lastBin;

	final ArrayList bins = new ArrayList();

	int size;
	
	private boolean ready = false;
	
	boolean dirty = false;
	
	private double[] windowCoefficients = null;

    FftEngine fft;

    public SpectrumAnalyzer(int size, float sampleRate) {
		this.sampleRate = sampleRate;
		// Rejects sizes that are not powers of two. For example, 1024 passes because 1023 & 1024
		// is 0, while 1000 fails because 999 & 1000 is 992.
		if (size == 0 || (size - 1 & size) != 0) {
			throw new RuntimeException("Size must be power of two");
		}

        this.size = size;
        this.fft = new FftEngine(size);
    }

    /**
     * Computes 10 times log10 of power, with inputs below 1e-12 clamped so that 0 gives -120 dB
     * instead of negative infinity; a power of 1 gives 0 dB.
     */
    public static float toDecibels(float power) {
        return (float) Math.log10(Math.max(power, 1e-12)) * 10.0F;
    }

	public void updateBands(float startFrequency, float endFrequency, int bandCount) {
		if (!this.ready)
			return;
		
		// An end frequency above Nyquist is cut down to it; at 44100 Hz, a request up to 30000 Hz
		// stops at 22050 Hz.
		endFrequency = Math.min(this.getNyquist(), endFrequency);
		
		// bands and bins are rebuilt as zeros only when the band count changes, so bands this pass
		// does not reach keep their previous values.
		if (this.bands.size() != bandCount) {
			this.bands.clear();
			this.bins.clear();
			// kasalari baslat
			for (int t = 0; t < bandCount; t++) {
				this.bands.add(0.0F);
				this.bins.add(0.0F);
			}
		}
		
		float scale;
		int binsPerBand;
		float sum;
		
		int band = 0;
		int count = 0;
		
		// samples holds interleaved real and imaginary values, so half its size is the bin count.
		// For example 1024 values and 16 bands from 0 Hz to the Nyquist frequency give 32 bins per
		// band.
		binsPerBand = (int) Math.floor(this.samples.size() * 0.5 * (endFrequency - startFrequency) / this.getNyquist() / bandCount);
		// If the range holds fewer bins than bandCount, binsPerBand is 0 and count never matches
		// it after its first increment, so no band is written. A bandCount of 0 leaves bins empty,
		// and bins.get(0) below throws IndexOutOfBoundsException.
		scale = 1.0F / binsPerBand;
		sum = 0.0F;
		
		// The start index maps startFrequency to a bin; with 1024 values at 44100 Hz, 11025 Hz
		// starts at bin 256. Bins still being summed when the loop ends, which do not complete a
		// band, are dropped.
		for (int i = (int) (this.samples.size() * 0.5F * startFrequency / this.getNyquist()); i < Math.floor(this.samples.size() * 0.5F); i++) {
			if (!(band < bandCount)) {
				break;
			}

			float real = (float) this.samples.get(i * 2); // gercek
			float imaginary = (float) this.samples.get(i * 2 + 1); // hayali

			// Each bin contributes the length of its complex value, so every band ends up holding
			// the mean magnitude of its binsPerBand bins.
			float magnitude = (float) Math.sqrt(real * real + imaginary * imaginary);
			sum += magnitude;
			
			count += 1;
			// count == binsPerBand ise
			if (!(count != binsPerBand)) {
				// toplam degeri ort.
				this.bands.set(band, sum * scale);
				
				band += 1; // sonraki banda gec
				sum = 0.0F;
				
				count = 0;
			}
		}
		
		this.firstBin = (float) this.bins.get(0);
        this.lastBin = (float) this.bins.get(this.bins.size() - 1);
	}

	public void processInput(double[] input) {
		// With a window selected, the windowed block is built in windowCoefficients and then
		// copied over input, so input must hold exactly size values. With fewer, the copy loop
		// runs past the end of input; with more, the window pass writes past the end of
		// windowCoefficients.
		if (this.window != WindowType.NONE) {
			if (this.windowCoefficients == null || this.windowCoefficients.length != this.size) {
				this.windowCoefficients = new double[this.size];
			}
			if (this.window == WindowType.HANNING) {
				this.applyHanningWindow(this.windowCoefficients, input, 0, input.length);
			} else if (this.window == WindowType.HAMMING) {
				for (int i = 0; i < input.length; i++) {
					// This is the Hamming weight 0.54 - 0.46 cos(2πi/N), where 6.283185307179586
					// is 2π.
					this.windowCoefficients[i] = input[i] * (0.54 - 0.46 * Math.cos(i * 6.283185307179586 / input.length));
				}
			}
			
			int i;
			for (i = 0; i < this.size; i++) {
				input[i] = this.windowCoefficients[i];
			}
		}
		this.fft.forward(input);
		
		// samples is reused in place when its length matches, and cleared and refilled otherwise.
		// For example, the first 1024-value block fills the empty list with add, and later
		// 1024-value blocks overwrite it with set.
		if (this.samples.size() != input.length)
			this.samples.clear();
		
		// FFT ciktisi: ardisik reel ve sanal degerler
		for (int i = 0; i < input.length; i++) {
			
			if (this.samples.size() == input.length) {
				this.samples.set(i, (float) input[i]);
			} else {
				this.samples.add((float) input[i]);
			}
		}
		
		this.ready = true;
		this.dirty = true;
	}

	
	/**
	 * Writes Hanning-weighted copies of input over offset to offset+length-1 into output at the
	 * same indices. The weight 0.5(1 - cos(2π(i-offset)/length)) is 0 at the first sample and 1
	 * halfway through, at index 512 of a 1024-value block.
	 */
	public void applyHanningWindow(final double[] output, final double[] input, final int offset, final int length) {
		for (int i = offset; i < offset + length; i++) {
			output[i] = input[i] * 0.5 * (1.0 - Math.cos((i - offset) * 6.283185307179586 / length));
		}
	}
	
	/**
	 * Returns 0 before any processInput; after that, index must be below the band count set by
	 * updateBands.
	 */
	public float getMagnitude(final int index) {
		if (!this.ready)
			return 0.0F;
		
		return (float) this.bands.get(index);
	}
	
	/**
	 * Reports the band count only while bands and bins have equal sizes, and 0 otherwise.
	 */
	public int getBandCount() {
		if (this.bands.size() != this.bins.size()) {
			return 0;
		}
		return this.bands.size();
	}
	
	public float getNyquist() {
		return this.sampleRate / 2.0F;
	}
	
	public enum WindowType
	{
		NONE,
		HANNING,
		HAMMING	
	}
	
}
