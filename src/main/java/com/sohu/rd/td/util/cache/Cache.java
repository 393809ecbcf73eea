/*
 * Declares a store of results keyed by an execution time and a parameter string. query returns the
 * stored data with two timestamps, update writes it, remove deletes one entry and clean deletes
 * many. Each operation has an overload that takes a DBClient.
 */
package com.sohu.rd.td.util.cache;

import com.sohu.rd.td.util.db.DBClient;
import com.sohu.rd.td.util.reference.Triple;

public interface Cache {
	public Triple<Object,Long,Long> query(String executeTime, String parameter);
	public Triple<Object,Long,Long> query(String executeTime, String parameter, DBClient dbClient);
	public int update(String executeTime, String parameter, Object data);
	public int update(String executeTime, String parameter, Object data, DBClient dbClient);
	public void remove(String executeTime, String parameter);
    public void remove(String executeTime, String parameter, DBClient dbClient);
    public void clean();
    public void clean(String executeTime);
    public void clean(String executeTime, DBClient dbClient);
}
