/*
 * Static helpers shared across the package: first-letter case changes, polling and time-sliced
 * waiting on several ConditionWait objects, joining arrays into strings, parsing separated id
 * lists, bit-mask tests, boxing primitive arrays and averaging a numeric series into fewer points.
 * waitForMultiObjects and testForMultiObjects share the private overload that polls every object
 * with a zero timeout and marks the ones whose wait returns without an exception. The other
 * helpers are independent and keep no state.
 */
package com.sohu.rd.td.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class Utility {
    public static final String DEFAULT_THREAD_GROUP_NAME = "ace_thread_group";

    public static final int DEFAULT_SERVER_PORT = 10002;

    /**
     * @param proxyListURL
     *            : URL to proxy list
     * @return : InputStream to proxy list to parse
     * @throws IOException
     */
    public static final InputStream getProxyListStream(URL proxyListURL)
            throws IOException {
        return proxyListURL.openStream();
    }

    /**
     * A one-character string takes the whole-string path, so characters whose upper case is longer
     * than one character still convert fully.
     */
    public static String toUpperCaseFirst(String str) {
        if (str.length() == 0)
            return new String("");
        if (str.length() == 1)
            return str.toUpperCase();

        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String toLowerCaseFirst(String str) {
        if (str.length() == 0)
            return new String("");
        if (str.length() == 1)
            return str.toLowerCase();

        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Splits the remaining time evenly over the objects not yet waited on, waiting on them in
     * array order. For example, 3000 ms over three objects gives the first 1000 ms; if that wait
     * uses 400 ms, the second gets 2600 / 2 = 1300 ms. An exception from conditionWait leaves that
     * entry false but still charges the elapsed time. An empty array returns an empty result.
     */
    public static boolean[] waitForMultiObjects(ConditionWait[] objects,
            TimeValue timeout) {
        long milliSecond = timeout.getMilliTime();
        boolean result[] = new boolean[objects.length];
        for (int i = 0; i < result.length; i++)
            result[i] = false;
        for (int i = 0; i < result.length; i++) {
            long waitTimeForSingleObject = milliSecond / (objects.length - i);
            // Once a share drops to 1 ms or less, waiting stops and all objects are polled once,
            // keeping entries already marked true.
            if (waitTimeForSingleObject <= 1) {
                return testForMultiObjects(objects, result);
            }
            long start = System.currentTimeMillis();
            try {
                long sec = waitTimeForSingleObject / 1000;
                // The leftover milliseconds are passed as nanoseconds; for example, 2500 ms gives
                // sec 2 and 500000000.
                int nano = (int) (waitTimeForSingleObject % 1000) * 1000000;

                TimeValue temp = new TimeValue(sec, nano);
                System.out.println("will sleep: " + temp);
                objects[i].conditionWait(temp);
            } catch (Exception e) {
                milliSecond -= System.currentTimeMillis() - start;
                continue;
            }
            result[i] = true;
            milliSecond -= System.currentTimeMillis() - start;
        } // end of for (int i = 0; i < result.length; i++)
        // A final zero-time poll can still turn earlier failures into true, but never clears a
        // true entry.
        return testForMultiObjects(objects, result);
    }

    public static boolean[] testForMultiObjects(ConditionWait[] objects) {
        return testForMultiObjects(objects, null);
    }

    /**
     * Fills baseResult in place and returns it; a null baseResult starts all false. An entry
     * becomes true only when its zero-timeout wait returns normally.
     */
    private static boolean[] testForMultiObjects(ConditionWait[] objects,
            boolean[] baseResult) {
        if (baseResult == null) {
            baseResult = new boolean[objects.length];
            for (int i = 0; i < baseResult.length; i++)
                baseResult[i] = false;
        }

        for (int i = 0; i < objects.length; i++) {
            try {
                objects[i].conditionWait(TimeValue.zero);
            } catch (Exception e) {
                continue;
            }
            baseResult[i] = true;
        }

        return baseResult;
    }

    /**
     * A null separator counts as empty, and a null or empty array gives "". Elements go through
     * append(Object), so {1, 2} with "," gives "1,2", and a null element prints as "null".
     */
    public static final String arrayToString(Object[] array, String separator) {
        StringBuffer str = new StringBuffer();
        if (separator == null)
            separator = "";
        if (array == null || array.length == 0)
            return str.toString();
        str.append(array[0]);
        for (int i = 1; i < array.length; i++)
            str.append(separator).append(array[i]).append("");
        return str.toString();
    }

    public static final long[] parseIdArray(String idArrayString,
            String separator) {
        // split takes a regular expression, so separators such as "." or "|" need escaping.
        String strArray[] = idArrayString.split(separator);
        List<Long> idList = new ArrayList<Long>();
        // Blank and unparsable pieces are dropped silently; " 1, x,,3" split on "," yields [1, 3].
        for (String str : strArray) {
            try {
                str = str.trim();
                if (str.length() > 0)
                    idList.add(new Long(str));
            } catch (Exception e) {
                // NOTHING - Expect for parsing error
            }
        }

        long[] idArray = new long[idList.size()];
        for (int i = 0; i < idArray.length; i++)
            idArray[i] = idList.get(i);

        return idArray;
    }

    /**
     * The array needs at least one element, since index 0 is read before any length check.
     */
    public static final String StringArrayToString(String[] stringArray,
            String sep) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(stringArray[0]);
        for (int i = 1; i < stringArray.length; i++) {
            buffer.append(sep).append(stringArray[i]);
        }

        return buffer.toString();
    }

    public static final void FLUSH() {
        System.out.flush();
    }

    /**
     * Bit helpers on long masks: SET_BITS(0b0101, 0b0010) gives 0b0111, and BIT_ENABLED is true
     * when any bit of the mask is set.
     */
    public static final long SET_BITS(long WORD, long BITS) {
        return (WORD | BITS);
    }

    public static final long CLR_BITS(long WORD, long BITS) {
        return (WORD & ~BITS);
    }

    public static final boolean BIT_ENABLED(long WORD, long BIT) {
        if ((WORD & BIT) != 0)
            return true;
        return false;
    }

    public static final boolean BIT_DISABLED(long WORD, long BIT) {
        if ((WORD & BIT) == 0)
            return true;
        return false;
    }

    /*
     * Boxes a primitive array into an array of wrapper objects.
     */
    public static Object[] arrayConvertor(byte[] array) {
        // The array is created with the wrapper type, so the result can be cast to Byte[]; each
        // overload below does the same for its own wrapper.
        Object[] result = new Byte[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = new Byte(array[i]);
        return result;
    }

    public static Object[] arrayConvertor(char[] array) {
        Object[] result = new Character[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = new Character(array[i]);
        return result;
    }

    public static Object[] arrayConvertor(double[] array) {
        Object[] result = new Double[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = new Double(array[i]);
        return result;
    }

    public static Object[] arrayConvertor(float[] array) {
        Object[] result = new Float[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = new Float(array[i]);
        return result;
    }

    public static Object[] arrayConvertor(int[] array) {
        Object[] result = new Integer[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = new Integer(array[i]);
        return result;
    }

    public static Object[] arrayConvertor(long[] array) {
        Object[] result = new Long[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = new Long(array[i]);
        return result;
    }

    public static Object[] arrayConvertor(short[] array) {
        Object[] result = new Short[array.length];
        for (int i = 0; i < array.length; i++)
            result[i] = new Short(array[i]);
        return result;
    };

    /**
     * Merges the list into pressureNum buckets of width size / pressureNum and outputs each
     * bucket's sum times 100 divided by that width. For [1,2,3,4,5] and 2, the width is 2.5,
     * giving (1+2+3)*100/2.5 = 240 and then (4+5)*100/2.5 = 360. A list no longer than pressureNum
     * comes back as the same object, unscaled. With pressureNum 1, everything sums into a single
     * value.
     */
    public static List<Number> compressData(List<Number> dataList,
            int pressureNum) {
        if (dataList.size() <= pressureNum)
            return dataList;

        List<Number> returnList = new ArrayList<Number>();
        float increment = (float) dataList.size() / pressureNum;
        int account = 1;
        float iTemp = 0;
        for (int j = 0; j < dataList.size(); j++) {
            // The last bucket takes everything that remains, scaled by the same bucket width.
            if (returnList.size() == pressureNum - 1) {
                for (; j < dataList.size(); j++) {
                    iTemp += dataList.get(j).floatValue();
                }
                returnList.add(iTemp * 100 / increment);
                return returnList;
            }

            // Bucket k takes indices below k * increment, so with fractional widths, buckets can
            // hold different numbers of elements.
            if (j < (account * increment)) {
                iTemp += dataList.get(j).floatValue();
                if (j == dataList.size() - 1)
                    returnList.add(iTemp * 100 / increment);
            } else {
                returnList.add(iTemp * 100 / increment);
                iTemp = 0;
                account++;
                j--; // start from current one in the next round
            }
        }

        return returnList;
    }
}
