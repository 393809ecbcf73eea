package com.sohu.rd.td.util.flowcontroller;

/**
 * Objects passed to FlowController.send are grouped by the key this returns; equal keys share one
 * interval and one timer entry.
 */
public interface FlowControlAble {
    
    /**
     * get flow control key which will be use to find out if the object will be controller
     * */
    public Object getFlowControlKey();
    
}
