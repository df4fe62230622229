package com.mivelix.android.ebrtsp2livelib;

/**
 * 随机偶数生成器 Class for generating random even numbers from 0 to 15058
 */
public final class RandomEvenGenerator {
	/**
	 * 生成并返回一个随机偶数 Gets a random even number from 0 to 15058
	 */
	public static int nextEven() {
		int returnValue = (int)(10 * Math.random() * 1506);
		return (returnValue % 2 == 0) ? returnValue : returnValue - 1;
	}

}
