/*
 * Wraps a List as a blocking FIFO queue: each List operation runs while holding the wrapped list's
 * monitor, and that same monitor carries wait and notify so that dequeue blocks until an element
 * is added or the queue is closed. An open flag controls shutdown: while closed and empty, most
 * operations skip the list and return a neutral value such as null, false or -1, while a closed
 * queue that still holds elements keeps serving them. close wakes every blocked dequeue, and
 * reOpen sets the flag again, optionally over a new list.
 */
package com.sohu.rd.td.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 功能：这是个线程安全的队列
 * 这是个基于List的线程安全的队列
 * 使用了List的操作，为了保证安全，你需要在该队列上锁
 */

public class Queue implements List
{
    /**
     * Backing store and monitor; never null after construction, since the constructor and
     * reOpen(List) reject null.
     */
    private List list = null;
    private boolean isOpen = false;

    public Queue(List list) throws NullPointerException
    {
        if (list == null)
            throw new NullPointerException();
        this.list = list;
        this.isOpen = true;
    }

    public boolean isOpen()
    {
        return this.isOpen;
    }

    /**
     * Swaps in a new backing list; later calls lock, wait and notify on the new list's monitor
     * rather than the old one.
     */
    public void reOpen(List list)
    {
        if (list == null)
            throw new NullPointerException();
        this.list = list;
        this.isOpen = true;
    }
    
    public void reOpen()
    {
        if (this.list == null)
            throw new NullPointerException();
        this.isOpen = true;
    }
    
    /**
     * The flag is cleared before notifyAll under the list's lock, so each woken dequeue re-checks
     * and returns null once the list is empty; elements still queued are handed out first.
     */
    public void close()
    {
        this.isOpen = false;
        
        //消除阻塞的线程
        synchronized (this.list) {
            this.list.notifyAll();
        }
    }

    public boolean enqueue(Object obj)
    {
        return this.add(obj);
    }

    public boolean enqueueAll(Collection c)
    {
        return this.addAll(c);
    }

    public Object dequeue()
    {
        return this.dequeue(true);
    }

    /**
     * 从队列的头部取元素
     */
    public Object dequeue(boolean isRemove)
    {
        // Fast path taken without the lock; the same test is repeated inside the lock because
        // another thread may add or close in between.
        if (this.isOpen == false && this.isEmpty())
            return null;

        // Loops because wait can return with the list still empty, for example when another
        // consumer took the element first or clear woke everyone.
        while (true) {
            synchronized (this.list) {
                if (this.isOpen == false && this.isEmpty())
                    return null;
                if (this.isEmpty() == false) {
                    // With isRemove false the head is only read, so it is left for the next
                    // dequeue.
                    if (isRemove)
                        return this.list.remove(0);
                    else
                        return this.list.get(0);
                } else {
                    try {
                        // wait releases the list's monitor so producers can add; the monitor is
                        // reacquired before the loop tests again.
                        this.list.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the wait with null, the same value a closed, empty
                        // queue gives.
                        return null;
                    }
                }
            }
        }
    }

    public void add(int index, Object element)
    {
        // A closed queue still accepts elements while it is non-empty; only closed and empty
        // rejects them, silently here.
        if (this.isOpen == false && this.isEmpty())
            return;

        synchronized (this.list) {
            this.list.add(index, element);
            // notify wakes a single waiting dequeue, enough for one new element.
            this.list.notify();
        }
    }

    public boolean add(Object o)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.add(o);
            // Only a successful add wakes a waiter.
            if (ret)
                this.list.notify();
        }

        return ret;
    }

    public boolean addAll(Collection c)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.addAll(c);
            // addAll may add many elements, so all waiters are woken.
            if (ret)
                this.list.notifyAll();
        }

        return ret;
    }

    public boolean addAll(int index, Collection c)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.addAll(index, c);
            if (ret)
                this.list.notifyAll();
        }

        return ret;
    }

    public void clear()
    {
        if (this.isOpen == false && this.isEmpty())
            return;

        synchronized (this.list) {
            this.list.clear();
            // Waiters woken here find the list empty and wait again, or return null if the queue
            // is closed.
            this.list.notifyAll();
        }
    }

    public boolean contains(Object o)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.contains(o);
        }

        return ret;
    }

    public boolean containsAll(Collection c)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.containsAll(c);
        }

        return ret;
    }

    public Object get(int index)
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        Object obj;
        synchronized (this.list) {
            obj = this.list.get(index);
        }

        return obj;
    }

    public int indexOf(Object o)
    {
        if (this.isOpen == false && this.isEmpty())
            return -1;

        int index;
        synchronized (this.list) {
            index = this.list.indexOf(o);
        }

        return index;
    }

    public boolean isEmpty()
    {
        //isEmpty()时无须判断isOpen属性。
        //因为如果list为空，本已为空的队列返回为空确实是对的。
        //如果list有数据，就应该把数据交出来

        boolean ret;
        synchronized (this.list) {
            ret = this.list.isEmpty();
        }

        return ret;
    }

    public Iterator iterator()
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        Iterator iterator;
        synchronized (this.list) {
            // Only creating the iterator is under the lock; stepping through it later runs outside
            // the list's monitor.
            iterator = this.list.iterator();
        }

        return iterator;
    }

    public int lastIndexOf(Object o)
    {
        if (this.isOpen == false && this.isEmpty())
            return -1;

        int index;
        synchronized (this.list) {
            index = this.list.lastIndexOf(o);
        }

        return index;
    }

    public ListIterator listIterator()
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        ListIterator iterator;
        synchronized (this.list) {
            iterator = this.list.listIterator();
        }

        return iterator;
    }

    public ListIterator listIterator(int index)
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        ListIterator iterator;
        synchronized (this.list) {
            iterator = this.list.listIterator(index);
        }

        return iterator;
    }

    public Object remove(int index)
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        Object obj;
        synchronized (this.list) {
            obj = this.list.remove(index);
        }

        return obj;
    }

    public boolean remove(Object o)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.remove(o);
        }

        return ret;
    }

    public boolean removeAll(Collection c)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.removeAll(c);
        }

        return ret;
    }

    public boolean retainAll(Collection c)
    {
        if (this.isOpen == false && this.isEmpty())
            return false;

        boolean ret;
        synchronized (this.list) {
            ret = this.list.retainAll(c);
        }

        return ret;
    }

    public Object set(int index, Object element)
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        Object obj;
        synchronized (this.list) {
            obj = this.list.set(index, element);
        }

        return obj;
    }

    public int size()
    {
        // Returns -1, not 0, for a closed and empty queue, so callers comparing with 0 must allow
        // for it.
        if (this.isOpen == false && this.isEmpty())
            return -1;

        int size;
        synchronized (this.list) {
            size = this.list.size();
        }

        return size;
    }

    public List subList(int fromIndex, int toIndex)
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        List newList;
        synchronized (this.list) {
            // subList returns a view backed by the list, so later reads and writes through it also
            // run outside this lock.
            newList = this.list.subList(fromIndex, toIndex);
        }

        return newList;
    }

    public Object[] toArray()
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        Object[] objects;
        synchronized (this.list) {
            objects = this.list.toArray();
        }

        return objects;
    }

    public Object[] toArray(Object[] a)
    {
        if (this.isOpen == false && this.isEmpty())
            return null;

        Object[] objects;
        synchronized (this.list) {
            objects = this.list.toArray(a);
        }

        return objects;
    }
}
