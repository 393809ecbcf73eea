/*
 * Starts a ServiceTaskBasedAcceptorService on port 8888 driving a ConsoleControllerServiceTask;
 * main blocks in join and closes the service only after join returns.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.service.ConsoleControllerServiceTask;
import com.sohu.rd.td.util.service.ControllerServiceTaskBase;
import com.sohu.rd.td.util.service.ServiceTaskBasedAcceptorService;

public class ControllerServiceTester
{
    public static void main(String[] args) throws InterruptedException
    {
        ControllerServiceTaskBase controllerServiceTask = new ConsoleControllerServiceTask();
        ServiceTaskBasedAcceptorService controllerService = new ServiceTaskBasedAcceptorService(controllerServiceTask,8888);
        controllerService.join();
        controllerService.close();
    }
}
