/*
 * Drives a FlowController built with a null first argument and a plugin that prints the current
 * time in milliseconds when called. main registers one key with value 100, marks it continuous and
 * sends 1000 items that all report that key. It then waits on a private object that nothing
 * notifies, so the process keeps running.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.ConditionWait;
import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.flowcontroller.FlowControlAble;
import com.sohu.rd.td.util.flowcontroller.FlowController;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.Reactor;

import java.nio.channels.SelectableChannel;

public class FlowControllerTester
{
    /**
     * Every instance returns the same string, matching the key registered in main.
     */
    protected static final class MyFlowControlAble implements FlowControlAble
    {
        public Object getFlowControlKey()
        {
            return "my flow control key";
        }
    }
    /**
     * Every callback returns 0; only handleTimeout does anything, printing the current time.
     */
    protected static final class MyEventHandler implements EventHandler
    {
        public int handleAccept(SelectableChannel channel, Object attachment, Reactor reactor)
        {
            return 0;
        }

        public int handleClose(SelectableChannel channel, Object attachment, Reactor reactor)
        {
            return 0;
        }

        public int handleConnection(SelectableChannel channel, Object attachment, Reactor reactor)
        {
            return 0;
        }

        public int handleRead(SelectableChannel channel, Object attachment, Reactor reactor)
        {
            return 0;
        }

        public int handleTimeout(TimeValue tv, Object attachment, Reactor reactor)
        {
            System.err.println(System.currentTimeMillis());
            return 0;
        }

        public int handleWrite(SelectableChannel channel, Object attachment, Reactor reactor)
        {
            return 0;
        }
    }
    /**
     * Its condition always reports false.
     */
    protected static final class MyConditionWait extends ConditionWait
    {
        public boolean condition()
        {
            return false;
        }
    }
    public static void main(String[] args) throws InterruptedException
    {
        Reactor reactor = null;
        Object o = new Object();
        PluginMethod method = new PluginMethod()
        {
            public Object method(Object arg)
            {
                System.out.println(System.currentTimeMillis());
                return null;
            }
        };
        FlowController controller = new FlowController(null,method);
        controller.addKey("my flow control key",100l);
        controller.setContinuous("my flow control key",true);
        // All 1000 sends fall under the one registered key, so the printed timestamps show when
        // the plugin gets called for them.
        for(int i=0;i<1000;++i)
        {
            controller.send(new MyFlowControlAble());
        }
        // Nothing notifies o, so this wait blocks until the thread is interrupted or wakes
        // spuriously.
        synchronized(o)
        {
            o.wait();
        }
    }
}
