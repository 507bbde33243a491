package com.lanlelin.cardgames.engine.utils;

import java.math.BigDecimal;

public class Random {

    /**
     * Параметр для генератора случайных чисел
     */
    private static long m_seed = 0;

    public static int random(int range) {
        return random(range, System.currentTimeMillis());
    }

    /**
     * Метод генерирует случайное целое число в переданном диапазоне.
     * 0 <= x < max
     * max > 0
     * @param max          Максимальное значение
     * @param millisecounds Заранее заданный параметр(например System.currentTimeMillis())
     * @return Целочисленное число
     */

    public static int random(int max, long millisecounds) {
        // A non-positive max returns 0 without advancing the seed.
        if (max <= 0) return 0;

        // The seed carries over between calls, so two calls with the same time value still give
        // different numbers.
        m_seed = (m_seed + millisecounds) * 214013L + 2531011L;

        // The low 16 bits are dropped. The seed can go negative, which makes the remainder
        // negative, so it is flipped to stay in 0..max-1.
        int r = (int) ((m_seed >> 16) % max);
        if (r<0) r = -r;


        return r;
    }

    public static double round(double dbl, int scale) {
        // Going through the decimal string rounds the printed value, so round(2.675, 2) gives 2.68
        // rather than 2.67.
        BigDecimal result = new BigDecimal(Double.toString(dbl));
        return result.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

}
