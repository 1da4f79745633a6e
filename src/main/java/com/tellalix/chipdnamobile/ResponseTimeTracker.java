package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks response times from the PinPad device and can attempt to estimate
 * an averaged response time for the future. Not intended for use outside this
 * package.
 *
 */
class ResponseTimeTracker {

	private final List<Integer> rawSamples;
	private final List<Integer> smoothedSamples;
	private final static int defaultEstimate = 100;
	private final static double scalingFactor = 1.25;
	private final static double maxSampleDifference = 3;
	private final static int maxSamplesToAverage = 7;

	// to handle the added delay when returning a response from a command, we track the total
	// added delay and use that when estimating
	private int total;
	private int maximum;
	
	/**
	 * Constructor
	 */
	public ResponseTimeTracker() {
		rawSamples = new ArrayList<Integer>();
		smoothedSamples = new ArrayList<Integer>();
		total = 0;
		// maximum starts at 100 and estimate() only lowers it, so later estimates never exceed an
		// earlier one.
		maximum = defaultEstimate;
	}
	
	/**
	 * Adds a response time sample that has firmware delay removed
	 * from it, so it has a best-effort estimate of the length of 
	 * time that the firmware actually took to execute the command.
	 * @param sample Response time sample in ms
	 */
	public void addSample(int sample) {
		int average = 0;
		if(!rawSamples.isEmpty()) {
			int previous = rawSamples.get(rawSamples.size() - 1); 
			// Each smoothed value stays within 3 ms of the previous raw sample. For example,
			// previous 40 and sample 50 give 43; sample 38 gives 38.
			int difference = previous - sample;
			if ((difference) > maxSampleDifference)
				average = previous - (int)maxSampleDifference;
			else {
				difference = sample - previous;
				if ((difference) > maxSampleDifference)
					average = previous + (int)maxSampleDifference;
				else
					average = sample;
			}
		}
		else {
			average = sample;
		}
		smoothedSamples.add(average);
		rawSamples.add(sample);
	}
	
	/**
	 * If a command took a particularly long time to execute on our side,
	 * we want to factor this time in to our estimates of how long the
	 * PinPad device will take on future commands. This method facilitates
	 * that.
	 * @param ms Time in ms to add to the total delay
	 */
	public void addToTotal(int ms) {
		// Only accumulates; nothing in this class resets it.
		total += ms;
	}

	/**
	 * Attempts to estimate an averaged response time. Not yet suitable to use outside of
	 * this package.
	 * @return Response time estimate in ms
	 */
	public int estimate() {
		if (rawSamples.isEmpty()) {
			return defaultEstimate;
		}
		else if (rawSamples.size() == 1) {
			int response = rawSamples.get(0);
			// The compound assignment truncates back to int, e.g. 40 becomes 50. This
			// single-sample path does not update maximum.
			response += response * 0.25; // up the estimate by 25% to allow for some wiggle room
			return response > 100 ? 99 : response;
		}
		
		int estimate = 100;

		// from is how many of the last smoothed samples are averaged (at most 7), and count is the
		// first index. With 10 samples, indexes 3 to 9 are averaged.
		int from = Math.min(maxSamplesToAverage, smoothedSamples.size()) ;
		int count = smoothedSamples.size() - from;
		
		// This local shadows the field total.
		double total = 0;
		for (int i = count ; i < smoothedSamples.size() ; i++) {
			total += smoothedSamples.get(i);
		}
		
		double average = total / from;
		// Scales by 1.25, e.g. 40 becomes 50. The result is then clamped to 1..99.
		average += (average * (scalingFactor - 1));
		
		if (average > 100) {
			average = 99;
		}
		else if (average < 1) {
			average = 1;
		}
		
		// For example, with maximum 60 an average of 70 still returns 60, while 50 returns 50 and
		// lowers maximum to 50.
		if (average > maximum) {
			estimate = maximum;
		}
		else {
			estimate = (int)average;
			maximum = estimate;
		}
		
		return estimate;
	}
	
	
	/**
	 * Smooths a collection of response time samples, removing major outliers.
	 * Not intended for use outside of this class.
	 * @param samples Samples to smooth.
	 * @return List<Integer> collection of sample values.
	 */
	public static List<Integer> smooth(List<Integer> samples) {
		
		// A list shorter than 2 is returned as the same instance, not a copy.
		if (samples.size() < 2) {
			return samples;
		}
		
		List<Integer> smoothedSamples = new ArrayList<Integer>();
		smoothedSamples.add(samples.get(0));
		
		for (int i = 1 ; i < samples.size() ; i++) {
			// Steps are clamped against the previous smoothed value, with a limit of 5. For
			// example, 10, 30, 12 becomes 10, 15, 12.
			int previous = smoothedSamples.get(i-1);
			int current = samples.get(i);
			
			if ((current-previous) > 5) {
				current = previous + 5;
			}
			else if ((previous-current) > 5) {
				current = previous - 5;
			}
			
			smoothedSamples.add(current);
		}
		
		return smoothedSamples;
	}
	
	public int sampleCount() {
		return rawSamples.size();
	}
	
	public int getTotal() {
		return total;
	}
}
