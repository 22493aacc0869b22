/*
 * Three numeric accumulators, count, sum and square, that all start at zero.
 */
package com.symerex.common.logging;

public class NetStatistic {
	public int count;
	public long sum;
	public double square;
	
	public NetStatistic() {
		this.count = 0;
		this.sum = 0;
		this.square = 0;
	}
}
