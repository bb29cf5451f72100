package com.brivolor.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Array helpers. Each returns a new array of the same component type as the one given.
 */
public class ArrayUtility
{
    public static InputStream byteArrayToInputStream(byte[] bytes)
    {
        return new ByteArrayInputStream(bytes);
    }

    /**
     * @return A copy truncated or extended with nulls to the given size.
     */
    public static Object[] changeArraySizeTo(Object[] array, int size)
    {
        return Arrays.copyOf(array, size);
    }

    /**
     * @return A copy one slot longer; the last slot is null.
     */
    public static Object[] incrementArraySize(Object[] array)
    {
        return Arrays.copyOf(array, array.length + 1);
    }

    /**
     * @return A copy without the element at the index.
     */
    public static Object[] removeFromArray(Object[] array, int index)
    {
        Object[] res = Arrays.copyOf(array, array.length - 1);
        System.arraycopy(array, index + 1, res, index, array.length - index - 1);
        return res;
    }

    /**
     * @return A copy sorted in natural order.
     */
    public static Object[] sortArray(Object[] array)
    {
        Object[] res = array.clone();
        Arrays.sort(res);
        return res;
    }
}
