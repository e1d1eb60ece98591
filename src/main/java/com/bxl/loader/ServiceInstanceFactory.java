/*
 * Builds a JavaPOS service object from a configuration entry. It logs every property, rejects
 * entries lacking any of serviceClass, deviceCategory, deviceBus or address, then loads and
 * instantiates the named class by reflection and hands the entry to it as a CommonService. Each
 * new service is appended to the static CommonService.commonServiceQueue. For any class name not
 * containing "POSPrinterService", the first queued service with the same bus and address lends its
 * connection manager, queues, reader, thread pool and printer, so services on one device share one
 * connection.
 */
package com.bxl.loader;

import com.bixolon.commonlib.log.LogService;
import com.bxl.services.CommonService;

import java.util.Enumeration;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class ServiceInstanceFactory implements JposServiceInstanceFactory {

  private static final String TAG = ServiceInstanceFactory.class.getSimpleName();

  /*
   * (non-Javadoc)
   * 
   * @see jpos.loader.JposServiceInstanceFactory#createInstance(java.lang.String,
   * jpos.config.JposEntry)
   */
  public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
    Enumeration keys = entry.getPropertyNames();

    String property = null;

    while (keys.hasMoreElements()) {
      property = (String) keys.nextElement();
      LogService.LogD(2, TAG, property + ": " + entry.getPropertyValue(property));
    }

    // All four keys must exist; one missing key fails with JPOS_E_NOSERVICE before any class is
    // loaded.
    if (!entry.hasPropertyWithName("serviceClass") || !entry.hasPropertyWithName("deviceCategory") || !entry.hasPropertyWithName("deviceBus") || !entry.hasPropertyWithName("address")) {

      throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not establish a connection to the corresponding JavaPOS Service.");
    }

    String className = (String) entry.getPropertyValue("serviceClass");
    Class<?> c;

    try {
      c = Class.forName(className);
    } catch (ClassNotFoundException e) {
      LogService.LogE(2, TAG, e.toString());
      // Loading and construction failures are all reported as JPOS_E_NOSERVICE, carrying the
      // underlying exception's message.
      throw new JposException(JposConst.JPOS_E_NOSERVICE, e.getMessage());
    }

    JposServiceInstance ptr = null;

    try {
      // Needs an accessible no-argument constructor; otherwise InstantiationException or
      // IllegalAccessException ends up as JPOS_E_NOSERVICE.
      ptr = (JposServiceInstance) c.newInstance();
    } catch (InstantiationException e) {
      LogService.LogE(2, TAG, e.toString());
      throw new JposException(JposConst.JPOS_E_NOSERVICE, e.getMessage());
    } catch (IllegalAccessException e) {
      LogService.LogE(2, TAG, e.toString());
      throw new JposException(JposConst.JPOS_E_NOSERVICE, e.getMessage());
    }

    // A class that implements JposServiceInstance but not CommonService fails here with
    // ClassCastException, which is not wrapped in a JposException.
    CommonService service = (CommonService) ptr;
    service.setJposEntry(entry);

    // The service is queued before the search below, so the search also sees this new service, and
    // later services can match it.
    CommonService.commonServiceQueue.add(service);

    if (!className.contains("POSPrinterService")) {
      // 일반 서비스는 이미 열린 서비스들과 동작을 맞춤
      String deviceBus = (String) entry.getPropertyValue("deviceBus");
      String address = (String) entry.getPropertyValue("address");

      Enumeration<CommonService> serviceList = CommonService.commonServiceQueue.elements();

      while (serviceList.hasMoreElements()) {
        CommonService commonService = serviceList.nextElement();

        if (commonService != null && deviceBus.equals(commonService.getDeviceBus()) && address.equals(commonService.getAddress())) {
          service.setConnectivityManager(commonService.getConnectivityManager());
          service.setInputQueue(commonService.getInputQueue());
          service.setPrintQueue(commonService.getPrintQueue());
          service.setEventQueue(commonService.getEventQueue());
          service.setWorkQueue(commonService.getWorkQueue());
          service.setOutputIDQueue(commonService.getOutputIDQueue());
          service.setReaderRunnable(commonService.getReaderRunnable());
          service.setThreadPool(commonService.getThreadPool());

          service.setPrinter(commonService.getPrinter());
          service.setDeviceBus(commonService.getDeviceBus());
          service.setAddress(commonService.getAddress());

          // Only the first matching service is copied from.
          break;
        }
      }
    }

    return ptr;
  }
}
