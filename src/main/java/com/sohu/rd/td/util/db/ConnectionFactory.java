/*
 * Adapts DBClient to a commons-pool object factory. Each pool lifecycle hook casts the pooled
 * object to DBClient and calls the matching method, and validateObject hands its result back to
 * the pool.
 */
package com.sohu.rd.td.util.db;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class ConnectionFactory extends BasePoolableObjectFactory {
	
	private ConnectionPool pool = null;
	public ConnectionFactory(ConnectionPool pool) {
		this.pool = pool;
	}
	
	/**
	 * Connection settings are read from the owning pool each time a client is created, so setter
	 * calls affect only clients made afterwards.
	 */
	public Object makeObject() throws Exception {
		DBClient client = new DBClient(pool.getConnectString(), pool
				.getDriverName(), pool.getUsername(), pool.getPassword(), pool);

		return client;
	}

	public void activateObject(Object object) throws Exception {
		((DBClient) object).activate();
	}

	public void destroyObject(Object object) throws Exception {
		((DBClient) object).destroy();
	}

	public void passivateObject(Object object) throws Exception {
		((DBClient) object).passivate();
	}

	public boolean validateObject(Object object) {
		return ((DBClient) object).validate();
	}
}
