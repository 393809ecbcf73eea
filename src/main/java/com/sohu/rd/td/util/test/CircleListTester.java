/*
 * Adds Integers 0 to 99 to a CircleList built with 10, printing the list to System.err after each
 * add.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.CircleList;

import java.util.List;

public class CircleListTester
{
    public static void main(String[] args)
    {
        List list = new CircleList(10);
        for(int i=0;i<100;++i)
        {
            list.add(new Integer(i));
            System.err.println(list);
        }
    }
}
