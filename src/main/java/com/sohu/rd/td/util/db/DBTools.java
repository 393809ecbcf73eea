/*
 * Has the database compute time values through a DBClient instead of reading the local clock.
 * getBeforDay asks the server to subtract a number of days from a given timestamp, and
 * queryCurrentTimestamp reads the server's current timestamp. Both take the first row and first
 * column of the returned ResultTable.
 */
package com.sohu.rd.td.util.db;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * 数据库操作的工具类
 */
public class DBTools {

    private static Logger log = Logger.getLogger(DBTools.class.getName());

    /**
     * 返回某一天的前n天的时间
     * 
     * @param today
     *            给定的时间
     * @param befor
     *            返回time的几天之前
     * @param client
     *            DBClient
     * @return today之前的befor天的时间
     */
    public static Timestamp getBeforDay(Timestamp today, int befor, DBClient client) {
        StringBuffer sql = new StringBuffer();
        try {
            Timestamp yesterday = null;
            // The timestamp's toString is quoted as a literal for the server to parse, e.g. select
            // '<today>' - INTERVAL 3 day.
            sql.append(" select '").append(today.toString()).append("' - INTERVAL ").append(befor).append(" day ");
            ResultTable rt = client.executeQuery(sql.toString());
            // The first cell is read as text and parsed with Timestamp.valueOf; any failure is
            // logged with the SQL and yields null.
            yesterday = Timestamp.valueOf(rt.getResultObject()[0][0].toString());
            return yesterday;
        } catch (Exception e) {
            log.error(" query error , sql : " + sql.toString());
            return null;
        }
    }

    /**
     * 查询返回当前时间
     * 
     * @return DB当前时间
     */

    protected static Timestamp queryCurrentTimestamp(DBClient client) {
        Timestamp timestamp = null;
        ResultTable rt = null;
        rt = client.executeQuery("select current_timestamp ");

        // Guards against a null table and zero rows; the cell is cast straight to Timestamp.
        if (rt != null && rt.getResultObject() != null && rt.getResultObject().length != 0) {
            timestamp = (Timestamp) rt.getResultObject()[0][0];
        }

        return timestamp;
    }

}
