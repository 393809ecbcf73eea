/*
 * Keeps a pool of released UnUseListAble objects for each class name, so callers reuse them
 * instead of constructing new ones. newInstance takes a pooled object whose refCount is zero or
 * creates one by reflection. returnInstance puts back an object whose count has fallen to zero,
 * which is what UnUseListAbleImpl.release does. Three maps keyed by class name track pooled
 * objects, instances created and requests made, and dump prints them. Once more than 65536
 * instances of a class exist, callers block until a pooled one is returned.
 */
package com.sohu.rd.td.util.unuselist;

import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public final class UnUseList
{
	private static Logger log = Logger.getLogger(UnUseList.class.getName());

	/**
	 * @return 返回 instance_。
	 */
	public final static UnUseList instance()
	{
		if (UnUseList.instance_ == null)
		{
			log.debug("UnUseList::newInstance(): create instance of UnUseList.");
			UnUseList.instance_ = new UnUseList();
		}
		
		return UnUseList.instance_;
	}
	
	/**
	 * Counts the request, and may construct a new object when none is pooled.
	 */
	public final UnUseListAble newInstance(String name)
	{
		return this.newInstance(name, true);
	}
	
	/**
	 * With cannew false, only a pooled object may come back, or null when the pool is empty. The
	 * blocking loop uses this form so its retries are neither counted as requests nor allowed to
	 * create.
	 */
	private final UnUseListAble newInstance(String name, boolean cannew)
	{
		List list = null;
		UnUseListAble obj = null;
		
		try
		{
			// A class that does not implement UnUseListAble gives null. An unknown name throws
			// ClassNotFoundException, which is logged; the creation step below then fails the same
			// way and null is returned.
			if (!UnUseListAble.class.isAssignableFrom(Class.forName(name)))
			{
				return null;
			}

			if (cannew)
			{
				synchronized (this.requestMap_)
				{
					Integer requestCount = (Integer)this.requestMap_.get(name);
					
					if (requestCount == null)
					{
						this.requestMap_.put(name, new Integer(1));
					}
					else
					{
						this.requestMap_.put(name, new Integer(requestCount.intValue()+1));
					}
				}
			}
			
			Integer count = null;
			synchronized (this.newMap_)
			{
				count = (Integer)this.newMap_.get(name);
			}

			// 已经创建的类的数量大于规定的数量，只从list中获得。
			if (cannew && (count != null) && (count.intValue() > 65536))
			{
				while (true)
				{
					obj = this.newInstance(name, false);
					if (obj != null)
					{
						return obj;
					}
					
					Thread.sleep(5000);
				}
			}
			
			synchronized (this.returnMap_)
			{
				list = (List)this.returnMap_.get(name);
				if (list != null)
				{
					// On an empty list, remove(0) throws IndexOutOfBoundsException, which is
					// caught silently, leaving obj null so the creation path runs.
					obj = (UnUseListAble)list.remove(0);
				}
			}
			
			if ((obj != null) && !Class.forName(name).isInstance(obj))
			{
				log.error("UnUseList::newInstance(): get a invalid instance: instance is not " + name + "'s " + "instance.");
				obj = null;
			}
			
			if (obj != null)
			{
				int refCount = 0;
				// A pooled object must have count zero, and addref raises it to the one the caller
				// owns. Any other count means it is still referenced, so it is dropped and, when
				// cannew allows, a new one is made.
				if ((refCount = obj.refCount()) == 0)
				{
					obj.addref();
				}
				else
				{
					log.error("UnUseList::newInstance(): get a invalid instance: instance's refCount is: " + refCount);
					obj = null;
				}
				
				log.debug("UnUseList::newInstance(): get a instance of " + name + " from list is successed.");
			}
			
		}
		catch (SecurityException se)
		{
			log.error("UnUseList::newInstance(): ", se);
		}
		catch (IllegalArgumentException iae)
		{
			log.error("UnUseList::newInstance(): ", iae);
		}
		catch (ClassNotFoundException cnfe)
		{
			log.error("UnUseList::newInstance(): ", cnfe);
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		catch (InterruptedException ie)
		{
			log.error("UnUseList::newInstance(): ", ie);
		}
		
		if (obj == null)
		{
			try
			{
				if ((obj == null) && cannew)
				{
					log.debug("UnUseList::newInstance(): list of " + name + " is empty, and cannew is true, so new it.");
					Integer count = null;
					synchronized (this.returnMap_)
					{
						count = (Integer)this.newMap_.get(name);
						if (count == null)
						{
							this.newMap_.put(name, new Integer(1));
						}
						else
						{
							this.newMap_.put(name, new Integer(count.intValue() + 1));
						}
					}
					// Calls the no-argument constructor; UnUseListAbleImpl subclasses start at
					// refCount one, ready for the caller.
					obj = (UnUseListAble)Class.forName(name).newInstance();
				}
				else if ((obj == null) && !cannew)
				{
					log.debug("UnUseList::newInstance(): list of " + name + " is empty, and cannew is false, so don't new it.");
				}
			}
			catch (IllegalAccessException iae)
			{
				log.error("UnUseList::newInstance(): ", iae);
			}
			catch (InstantiationException ie)
			{
				log.error("UnUseList::newInstance(): ", ie);
			}
			catch (ClassNotFoundException cnfe)
			{
				log.error("UnUseList::newInstance(): ", cnfe);
			}
		}
		return obj;
	}

	/**
	 * Accepts obj only at refCount zero and returns true; a still-referenced object gets false.
	 * The list for a class is created on its first return, keyed by the runtime class name.
	 */
	public final boolean returnInstance(UnUseListAble obj)
	{
		List list = null;

		try
		{
			synchronized (this.returnMap_)
			{
				list = (List)this.returnMap_.get(obj.getClass().getName());
				if (list == null)
				{
					list = new LinkedList();
					this.returnMap_.put(obj.getClass().getName(), list);
				}
				
				if (obj.refCount() == 0)
				{
					list.add(obj);
				}
				else
				{
					obj = null;
					log.error("UnUseList::newInstance(): return a invalid instance: instance's refCount is not 0.");
				}
			}
			
			if (obj == null)
			{
				return false;
			}
			
			log.debug("UnUseList::returnInstance(): return a instance of " + obj.getClass().getName()
						+ " to list is successed.");
			return true;
		}
		catch (SecurityException se)
		{
			log.error("UnUseList::returnInstance(): ", se);
		}
		catch (IllegalArgumentException iae)
		{
			log.error("UnUseList::returnInstance(): ", iae);
		}

		return false;
	}
	
	/**
	 * Prints three sections between rule lines: created counts, pooled list sizes, then request
	 * counts, one line each as key(name)---newCount(n).
	 */
	public final String dump()
	{
		StringBuffer buffer = new StringBuffer();

		synchronized (this.returnMap_)
		{
			Object[] returnKeys_ = null;
			Object[] newKeys_ = null;
			Object[] requestKeys_ = null;
			
			returnKeys_ = this.returnMap_.keySet().toArray();
			newKeys_ = this.newMap_.keySet().toArray();
			requestKeys_ = this.requestMap_.keySet().toArray();
			buffer.append("======================================================================\n");
			for (int i=0; i<newKeys_.length; i++)
			{
				String key = (String)newKeys_[i];
				int newCount = (((Integer)this.newMap_.get(key)) == null) ? 0 : ((Integer)this.newMap_.get(key)).intValue();
				
				buffer.append("key("); buffer.append(key);
				buffer.append(")---newCount("); buffer.append(newCount);
				buffer.append(")\n");
			}
			buffer.append("======================================================================\n");
			for (int i=0; i<returnKeys_.length; i++)
			{
				String key = (String)returnKeys_[i];
				int returnCount = ((List)this.returnMap_.get(key)).size();
				
				buffer.append("key("); buffer.append(key);
				buffer.append(")---returnCount("); buffer.append(returnCount);
				buffer.append(")\n");
			}
			buffer.append("======================================================================\n");
			for (int i=0; i<requestKeys_.length; i++)
			{
				String key = (String)requestKeys_[i];
				int requestCount = (((Integer)this.requestMap_.get(key)) == null) ? 0 : ((Integer)this.requestMap_.get(key)).intValue();
				
				buffer.append("key("); buffer.append(key);
				buffer.append(")---requestCount("); buffer.append(requestCount);
				buffer.append(")\n");
			}
			buffer.append("======================================================================");
		}
		
		return buffer.toString();
	}

	protected UnUseList()
	{
		this.returnMap_ = new HashMap();
		this.newMap_ = new HashMap();
		this.requestMap_ = new HashMap();
	}

	/**
	 * Sends log output to System.err at INFO, so the debug messages above are not printed.
	 */
	static
	{
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender)appender).setLayout(layout);
		((ConsoleAppender)appender).setWriter(new OutputStreamWriter(System.err));
		UnUseList.log.addAppender(appender);
		UnUseList.log.setLevel(Level.INFO);
	}

	/**
	 * Maps a class name to a LinkedList of idle instances ready for reuse.
	 */
	private Map 					returnMap_ = null;
	/**
	 * Maps a class name to the number of instances constructed, compared against 65536.
	 */
	private Map 					newMap_ = null;
	/**
	 * Maps a class name to the number of counted newInstance requests.
	 */
	private Map 					requestMap_ = null;
	private static UnUseList 		instance_ = null;
}
