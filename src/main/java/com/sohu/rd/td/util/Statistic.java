package com.sohu.rd.td.util;

/**
 * 统计工具：按参照顺序给样本排位，并计算两组数据的相关系数
 */
public class Statistic
{
    /**
     * For each sample item, its position in the standard order counted from base; an item that is
     * not in the standard gets base - 1.
     */
    public static int[] arrayOrderReflector(String[] standard, String[] sample, int base)
    {
        int[] order = new int[sample.length];
        for (int i = 0; i < sample.length; i++)
        {
            // An item not found in standard keeps base - 1, one below any real position. With
            // standard {"a","b","c"}, sample {"c","x"} and base 1 the result is {3, 0}.
            order[i] = base - 1;
            for (int j = 0; j < standard.length; j++)
            {
                // The first match wins when standard holds the same item twice.
                if (standard[j].equals(sample[i]))
                {
                    order[i] = j + base;
                    break;
                }
            }
        }
        return order;
    }

    public static double[] arrayConvertor(int[] array)
    {
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++)
        {
            result[i] = array[i];
        }
        return result;
    }

    /**
     * The correlation coefficient of the first n values of x and y, n being the shorter length:
     * 1 when y rises with x in step, -1 when it falls in step, NaN when either is constant.
     */
    public static double correl(double[] x, double[] y)
    {
        int n = Math.min(x.length, y.length);
        double meanX = 0, meanY = 0;
        for (int i = 0; i < n; i++)
        {
            // With n = 0 neither loop runs and the result is 0 / 0, NaN.
            meanX += x[i] / n;
            meanY += y[i] / n;
        }
        double xy = 0, xx = 0, yy = 0;
        for (int i = 0; i < n; i++)
        {
            xy += (x[i] - meanX) * (y[i] - meanY);
            xx += (x[i] - meanX) * (x[i] - meanX);
            yy += (y[i] - meanY) * (y[i] - meanY);
        }
        // x {1,2,3}, y {2,4,6}: means 2 and 4, xy = 4, xx = 2, yy = 8, so 4 / sqrt(16) = 1.
        return xy / Math.sqrt(xx * yy);
    }
}
