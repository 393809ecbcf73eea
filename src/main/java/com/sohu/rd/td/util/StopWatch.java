/*
 * Measures elapsed wall-clock milliseconds from a start mark, and can sum several laps in a
 * counter.
 */
package com.sohu.rd.td.util;

import java.util.Date;

/**
 * 功能：这是个秒表类
 */
public class StopWatch
{
    private long counter = 0;
    private Date date = null;

    public void start()
    {
        this.date = new Date();
    }

    public long end()
    {
        // Before any start every timing method returns -1.
        if (this.date == null)
            return -1;

        Date newDate = new Date();

        // The mark stays put, so repeated end calls all measure from the same start.
        return newDate.getTime()-this.date.getTime();
    }

    public long endAndStart()
    {
        if (this.date == null)
            return -1;

        Date newDate = new Date();
        long duration = newDate.getTime()-this.date.getTime();
        this.date = newDate;

        return duration;
    }

    public long countEnd()
    {
        if (this.date == null)
            return -1;

        Date newDate = new Date();
        // Adds the lap and moves the mark to now, so laps neither overlap nor leave gaps.
        this.counter += newDate.getTime()-this.date.getTime();
        this.date = newDate;

        return this.counter;
    }

    public void clearCounter()
    {
        this.counter = 0;
    }

    public long getCounter()
    {
        return this.counter;
    }
}
