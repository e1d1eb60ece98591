package com.bxl.config.editor;

import android.content.Context;

import com.bixolon.commonlib.log.LogService;
import com.bxl.config.simple.editor.JposEntryManager;
import com.bxl.printer.Printer;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import jpos.JavaPOSContext;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.util.JposEntryUtility;

/**
 * 프로젝트 내에 BXL 디바이스 연동을 위한 Config 클래스로서 해당 디바이스의 경우 XML 형태의 설정 정보를 정의하기 위한 형태를 제공한다.<br> 
 */
public class BXLConfigLoader {
	
	/**
	 * Device Bus: Bluetooth
	 */
	public static final int DEVICE_BUS_BLUETOOTH = 0;
	
	/**
	 * Device Bus: Ethernet
	 */
	public static final int DEVICE_BUS_ETHERNET = 1;
	
	/**
	 * Device Bus: USB
	 */
	public static final int DEVICE_BUS_USB = 2;
	
	/**
	 * Device Bus: WiFi
	 */
	public static final int DEVICE_BUS_WIFI = 3;
	
	/**
	 * Device Bus: WiFi Direct(P2P)
	 */
	public static final int DEVICE_BUS_WIFI_DIRECT = 4;
	
	/**
	 * Device Bus: Bluetooth Low Energy
	 */
	public static final int DEVICE_BUS_BLUETOOTH_LE = 5;
	
	/**
	 * Device Category: CashDrawer
	 */
	public static final int DEVICE_CATEGORY_CASH_DRAWER = 0;
	
	/**
	 * Device Category: MSR
	 */
	public static final int DEVICE_CATEGORY_MSR = 1;
	
	/**
	 * Device Category: PosPrinter
	 */
	public static final int DEVICE_CATEGORY_POS_PRINTER = 2;
	
	/**
	 * Device Category: Smart Card Rw
	 */
	public static final int DEVICE_CATEGORY_SMART_CARD_RW = 3;
	
	/**
	 * Device Category: Local Smart Card Rw
	 */
	public static final int DEVICE_CATEGORY_LOCAL_SMART_CARD_RW = 4;
	
	private static final String TAG = BXLConfigLoader.class.getSimpleName();

	/**
	 * Each loader owns its own manager. Every lookup and edit below scans that manager's current
	 * entry list, so call openFile or newFile first.
	 */
	private final JposEntryManager jposEntryManager = new JposEntryManager();
	
	static {
		
		// Skips loading the native library when Printer already reports it as loaded. A failure is
		// only printed, so the class still initializes.
		try {
			
			if(!Printer.isLoadLibrary)
				System.loadLibrary("bxl_common");			
			
		} catch(Throwable e) {
			// Only Exception subclasses reach this handler. The stack trace is the only trace of a
			// failed load.
			e.printStackTrace();
		}
		
	}
	
	// Product Name
	public static final String PRODUCT_NAME_SPP_R210 = "SPP-R210";           // Slim yet Rugged 2 inch Thermal Mobile Portable Printer
	public static final String PRODUCT_NAME_SPP_R215 = "SPP-R215";
	public static final String PRODUCT_NAME_SPP_R200II = "SPP-R200II";       // Compact yet Rugged 2 inch Thermal Mobile Printer
	public static final String PRODUCT_NAME_SPP_R200III = "SPP-R200III";
	public static final String PRODUCT_NAME_SPP_R300 = "SPP-R300";           // Handy yet Rugged 3 inch Thermal Mobile Printer
	public static final String PRODUCT_NAME_SPP_R310 = "SPP-R310";
	public static final String PRODUCT_NAME_SPP_R318 = "SPP-R318";
	public static final String PRODUCT_NAME_SPP_R400 = "SPP-R400";           // Robust and Powerful 4 inch Thermal Mobile Printer
	public static final String PRODUCT_NAME_SPP_R410 = "SPP-R410";
	public static final String PRODUCT_NAME_SPP_R418 = "SPP-R418";
	public static final String PRODUCT_NAME_SRP_350III = "SRP-350III";       // More Flexibility 3 inch Thermal POS Printer
	public static final String PRODUCT_NAME_SRP_352III = "SRP-352III";
	public static final String PRODUCT_NAME_SRP_380 = "SRP-380";
	public static final String PRODUCT_NAME_SRP_382 = "SRP-382";
	public static final String PRODUCT_NAME_SRP_383 = "SRP-383";
	public static final String PRODUCT_NAME_SRP_Q300 = "SRP-Q300";
	public static final String PRODUCT_NAME_SRP_Q302 = "SRP-Q302";
	public static final String PRODUCT_NAME_SRP_QE300 = "SRP-QE300";
	public static final String PRODUCT_NAME_SRP_QE302 = "SRP-QE302";
	public static final String PRODUCT_NAME_SRP_E300 = "SRP-E300";
	public static final String PRODUCT_NAME_SRP_E302 = "SRP-E302";
	public static final String PRODUCT_NAME_SRP_S300 = "SRP-S300";
	public static final String PRODUCT_NAME_SRP_340II = "SRP-340II";
	public static final String PRODUCT_NAME_SRP_342II = "SRP-342II";
	public static final String PRODUCT_NAME_SRP_350PLUSIII = "SRP-350plusIII";    // Seamless Mobility 3 inch Thermal POS Printer
	public static final String PRODUCT_NAME_SRP_352PLUSIII = "SRP-352plusIII";
	public static final String PRODUCT_NAME_SRP_F310 = "SRP-F310";           // First Real Waterproof 3 inch Thermal POS Printer
	public static final String PRODUCT_NAME_SRP_F312 = "SRP-F312";
	public static final String PRODUCT_NAME_SRP_F310II = "SRP-F310II";
	public static final String PRODUCT_NAME_SRP_F312II = "SRP-F312II";
	public static final String PRODUCT_NAME_SRP_F313II = "SRP-F313II";
	public static final String PRODUCT_NAME_STP_103III = "STP-103III";       // 2 inch Thermal POS Printer
	public static final String PRODUCT_NAME_SPP_100II = "SPP-100II";
	public static final String PRODUCT_NAME_SRP_275III = "SRP-275III";       // Drop-in 3 inch Impact Dot POS Printer
	public static final String PRODUCT_NAME_SRP_330II = "SRP-330II";
	public static final String PRODUCT_NAME_SRP_332II = "SRP-332II";
	public static final String PRODUCT_NAME_BK3_2 = "BK3-2";                 // Seamless Mobility 2 inch Thermal POS Printer
	public static final String PRODUCT_NAME_BK3_3 = "BK3-3";                 // Seamless Mobility 3 inch Thermal POS Printer
	public static final String PRODUCT_NAME_SLP_X_SERIES = "SLP X-Series";   // Seamless Mobility 4 inch Thermal Label Printer
	public static final String PRODUCT_NAME_SLP_DX420 = "SLP-DX420";
	public static final String PRODUCT_NAME_CASH_DRAWER = "CashDrawer";      // Cost-effective and Durable Cash Drawer
	public static final String PRODUCT_NAME_MSR = "MSR";                     // Magnetic Stripe Card Reader
	public static final String PRODUCT_NAME_SMART_CARD_RW = "SmartCardRW";   // Smart Card Reader
	public static final String PRODUCT_NAME_LOCAL_SMART_CARD_RW = "LocalSmartCardRW";   // Local Smart Card Reader

    
	/**
	 * @param context 		Application Context
	 */
	public BXLConfigLoader(Context context) {
		
		LogService.LogI(2, TAG, "BXLConfigLoader(" + context + ")");
		
		// The context is handed to the process-wide JavaPOSContext singleton, not kept in this
		// object, so every later JavaPOS lookup uses it.
		JavaPOSContext.getInstance().setContext(context);
	}
	
	
	/**
	 * Opens the configuration file.<br>
	 * @throws Exception 	Open file exception
	 */
	public void openFile() throws Exception {
		
		LogService.LogI(2, TAG, "openFile()");
		
		jposEntryManager.openFile();
	}
	
	
	/**
	 * Clears the JposEntry list.<br>
	 */
	public void newFile() {
		
		LogService.LogI(2, TAG, "newFile()");
		
		jposEntryManager.newFile();
	}
	
	
	/**
	 * Saves the configuration file.<br>
	 * @throws Exception 	Save file exception
	 */
	public void saveFile() throws Exception {
		
		LogService.LogI(2, TAG, "saveFile()");
		
		jposEntryManager.saveFile();
	}
	
	
	/**
	 * Obtain the device type value of logical name registered in the config file.<br>
	 * @param logicalName 	Logical name registered in the config file
	 * @return  			Device type value
	 */
	public int getDeviceCategory(String logicalName) {
		
		LogService.LogI(2, TAG, "getDeviceCategory(" + logicalName + ")");
		
	    // Entries are matched by exact, case-sensitive logical name. A null logicalName matches
	    // nothing, so the method returns -1.
	    Enumeration infoIter = jposEntryManager.getJposEntryList().getEntries();
	    
		while(infoIter.hasMoreElements()) {
			
	        JposEntry entry = (JposEntry)infoIter.nextElement();
	        
	        // Only the first entry with this name can produce a value. If its category text is not
	        // one of the five below, scanning continues to any later entry with the same name.
	        if(entry.getLogicalName().equals(logicalName)){
	        	
	            String deviceCategory = (String)entry.getPropertyValue("deviceCategory");
	            
	            // These texts must stay identical to the ones setJavaPOSProperties writes.
	            // Otherwise a stored entry reads back as -1.
	            if (deviceCategory.equals("CashDrawer")) return BXLConfigLoader.DEVICE_CATEGORY_CASH_DRAWER;
	            if (deviceCategory.equals("MSR")) return BXLConfigLoader.DEVICE_CATEGORY_MSR;
	            if (deviceCategory.equals("POSPrinter")) return BXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER;
	            if (deviceCategory.equals("SmartCardRW")) return BXLConfigLoader.DEVICE_CATEGORY_SMART_CARD_RW;
	            if (deviceCategory.equals("LocalSmartCardRW")) return BXLConfigLoader.DEVICE_CATEGORY_LOCAL_SMART_CARD_RW;
	        }
	    }
		
		// -1 means no entry has this name, or its category text is unknown. It never collides with
		// a category constant, because those run from 0 to 4.
		return -1;
	}
	
	
	/**
	 * Obtain the product name of logical name registered in the config file.<br>
	 * @param logicalName 	Logical name registered in the config file
	 * @return  			String type for the product name
	 */
	public String getProductName(String logicalName) {
		
		LogService.LogI(2, TAG, "getProductName(" + logicalName + ")");
		
		// Returns the first match's productName as stored, or null when no entry has this name.
		Enumeration infoIter = jposEntryManager.getJposEntryList().getEntries();
		
	    while(infoIter.hasMoreElements()) {
	    	
	        JposEntry entry = (JposEntry)infoIter.nextElement();
	        
	        if(entry.getLogicalName().equals(logicalName)) {
	        	
	            return (String)entry.getPropertyValue("productName");
	        }
	    }
	    
	    return null;
	}
	
	
	/**
	 * Obtain the interface type value of logical name registered in the config file.<br>
	 * @param logicalName 	Logical name registered in the config file
	 * @return  			Interface type value
	 */
	public int getDeviceBus(String logicalName) {
		
		LogService.LogI(2, TAG, "getDeviceBus(" + logicalName + ")");
		
	    Enumeration infoIter = jposEntryManager.getJposEntryList().getEntries();
	    
		while(infoIter.hasMoreElements()) {
			
	        JposEntry entry = (JposEntry)infoIter.nextElement();
	        
	        if(entry.getLogicalName().equals(logicalName)) {
	        	
	            // The whole string must match the text getDeviceBusString writes. "Bluetooth" and
	            // "Bluetooth Low Energy" are therefore told apart even though one is a prefix of
	            // the other.
	            String address = (String)entry.getPropertyValue("deviceBus");
	            
	            if (address.equals("Bluetooth")) return BXLConfigLoader.DEVICE_BUS_BLUETOOTH;
	            if (address.equals("Bluetooth Low Energy")) return BXLConfigLoader.DEVICE_BUS_BLUETOOTH_LE;
	            if (address.equals("Ethernet")) return BXLConfigLoader.DEVICE_BUS_ETHERNET;
	            if (address.equals("USB")) return BXLConfigLoader.DEVICE_BUS_USB;
	            if (address.equals("Wi-Fi")) return BXLConfigLoader.DEVICE_BUS_WIFI;
	            if (address.equals("Wi-Fi Direct")) return BXLConfigLoader.DEVICE_BUS_WIFI_DIRECT;
	        }
	    }
	    
		// -1 means no entry has this name, or its bus text is unknown. Bus constants run from 0 to
		// 5.
		return -1;
	}
	
	
	/**
	 * Obtain the address of logical name registered in the config file.<br>
	 * @param logicalName 	Logical name registered in the config file
	 * @return  			Address(Bluetooth Mac Address, IP Address, USB URL)
	 */
	public String getAddress(String logicalName) {
		
		LogService.LogI(2, TAG, "getAddress(" + logicalName + ")");
		
		Enumeration infoIter = jposEntryManager.getJposEntryList().getEntries();
		
	    while(infoIter.hasMoreElements()) {
	    	
	        JposEntry entry = (JposEntry)infoIter.nextElement();
	        
	        if(entry.getLogicalName().equals(logicalName)) {
	        	
	            // Returns the address text exactly as it was stored, or null when no entry has
	            // this name.
	            return (String)entry.getPropertyValue("address");
	        }
	        
	    }
	    
	    return null;
	}
	
	
	/**
	 * Obtain the JposEntry List registered in the config file.<br>
	 * @return                 		JposEntry List Information
	 * @throws Exception 			Entry list exception
	 */
	public List<JposEntry> getEntries() throws Exception {
		
		LogService.LogI(2, TAG, "getEntries()");
		
		Enumeration infoIter = jposEntryManager.getJposEntryList().getEntries();
		
		// This is a new list, so adding to or removing from it leaves the manager's list
		// untouched. The elements are the same entry objects, though, so changing one changes the
		// configuration.
		LinkedList<JposEntry> list = new LinkedList<JposEntry>();
		
		while(infoIter.hasMoreElements()) {
			
			list.add((JposEntry) infoIter.nextElement());			
		}
		
		return list;
	}
	
	
	/**
	 * Adds a Jpos Entry to the entry list.<br>
	 * @param logicalName      		The logical Name of Jpos Entry to be added (used to identify as the POS application uses).
	 * @param deviceCategory       	Jpos Entry Device Category (DEVICE_CATEGORY_CASH_DRAWER = 0, DEVICE_CATEGORY_MSR = 1, DEVICE_CATEGORY_POS_PRINTER = 2, DEVICE_CATEGORY_SMART_CARD_RW = 3, DEVICE_CATEGORY_LOCAL_SMART_CARD_RW = 4).
	 * @param productName      		Jpos Entry product name.
	 * @param deviceBus        		Jpos Entry Device Bus (DEVICE_BUS_BLUETOOTH = 0, DEVICE_BUS_ETHERNET = 1, DEVICE_BUS_USB = 2, DEVICE_BUS_WIFI = 3, DEVICE_BUS_WIFI_DIRECT = 4, DEVICE_BUS_BLUETOOTH_LE = 5).
	 * @param address          		Jpos Entry device bus address(<u>Bluetooth Mac Address, IP Address, USB URL</u>).
	 * @throws IllegalArgumentException    IllegalArgument Exception
	 */
	public void addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) throws IllegalArgumentException {
		
		
		LogService.LogI(2, TAG, "addEntry(" + logicalName + ", " + deviceCategory + ", " + productName + ", " + deviceBus + ", " + address + ")");
		
		// Secure defaults to false. It is stored only when the bus is Bluetooth or Bluetooth Low
		// Energy.
		addEntry(logicalName, deviceCategory, productName, deviceBus, address, false);
		
	}
	
	
	/**
	 * Adds a Jpos Entry to the entry list.<br>
	 * @param logicalName      		The logical Name of Jpos Entry to be added (used to identify as the POS application uses).
	 * @param deviceCategory       	Jpos Entry Device Category (DEVICE_CATEGORY_CASH_DRAWER = 0, DEVICE_CATEGORY_MSR = 1, DEVICE_CATEGORY_POS_PRINTER = 2, DEVICE_CATEGORY_SMART_CARD_RW = 3, DEVICE_CATEGORY_LOCAL_SMART_CARD_RW = 4).
	 * @param productName      		Jpos Entry product name.
	 * @param deviceBus        		Jpos Entry Device Bus (DEVICE_BUS_BLUETOOTH = 0, DEVICE_BUS_ETHERNET = 1, DEVICE_BUS_USB = 2, DEVICE_BUS_WIFI = 3, DEVICE_BUS_WIFI_DIRECT = 4, DEVICE_BUS_BLUETOOTH_LE = 5).
	 * @param address          		Jpos Entry device bus address(<u>Bluetooth Mac Address, IP Address, USB URL</u>).
	 * @param secure          		Secure connection flag, stored for Bluetooth and Bluetooth Low Energy buses<br>
	 * @throws IllegalArgumentException    IllegalArgument Exception
	 */
	public void addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address, boolean secure) throws IllegalArgumentException {
		
		
		LogService.LogI(2, TAG, "addEntry(" + logicalName + ", " + deviceCategory + ", " + productName + ", " + deviceBus + ", " + address + ", " + secure + ")");
		
		PropertiesEditor pe = PropertiesEditor.getInstance();
		// The name is checked before anything is built. A null, empty or already used logical name
		// fails without creating an entry.
		pe.verifyLogicalName(jposEntryManager, logicalName);
		
		// The entry is tied to the XML populator found by getJposRegPopulator. That value is null
		// when the registry populator is not composite.
		SimpleEntry entry = new SimpleEntry(logicalName, pe.getJposRegPopulator());
		
		// Category is validated before product name, and both before the bus. An invalid value
		// throws IllegalArgumentException partway through filling this entry.
		pe.setStandardProperties(entry, deviceCategory, productName);
		pe.setBusProperties(entry, deviceBus, address, secure);
		
		// Runs after the explicit properties are set, so it supplies only the required properties
		// still absent.
		JposEntryUtility.addMissingRequiredProps(entry);
		
		// Every check above throws before this line. A rejected entry is never added, and the list
		// is unchanged.
		jposEntryManager.addJposEntry(entry);
		
	}
	
	
	/**
	 * Removes the entry with the given logical name.<br>
	 * @param logicalName           Deleting device logical name
	 * @return Whether it is success or not (true : success, false : failure)
	 */
	public boolean removeEntry(String logicalName) {
		
		LogService.LogI(2, TAG, "removeEntry(" + logicalName + ")");
		
		Enumeration infoIter = jposEntryManager.getJposEntryList().getEntries();
		
		while(infoIter.hasMoreElements()) {
			
	        JposEntry entry = (JposEntry)infoIter.nextElement();
	        
	        // Only the first entry with this name is removed, even if more share it.
	        if(entry.getLogicalName().equals(logicalName)) {
	        	
	        	// The method returns right after removing, so the enumeration is never advanced
	        	// over a list that has just changed.
	        	jposEntryManager.removeJposEntry(entry);
	        	
	        	return true;
	        }
	        
	    }
		
		return false;
		
	}
	
	
	/**
	 * Removes all entries.<br>
	 */
	public void removeAllEntries() {
		
		LogService.LogI(2, TAG, "removeAllEntries()");
		
		// The count is taken once because the list shrinks on every pass. With 3 entries there are
		// 3 passes, and each removes whatever is at index 0.
		int i, size = jposEntryManager.getJposEntryList().size();
		for(i=0; i<size; i++) {
			
        	// Removes by the name of entry 0. Since removeEntry deletes the first entry with that
        	// name, that is entry 0 itself.
        	removeEntry(jposEntryManager.getJposEntryList().getEntries(0).getLogicalName());
			
		}
	}
	
	
	/**
	 * Modifies the device bus and address of the entry with the given logical name.<br>
	 * @param logicalName		Logical name of modifying device
	 * @param nDeviceBus		Jpos Entry Device Bus (DEVICE_BUS_BLUETOOTH = 0, DEVICE_BUS_ETHERNET = 1, DEVICE_BUS_USB = 2, DEVICE_BUS_WIFI = 3, DEVICE_BUS_WIFI_DIRECT = 4, DEVICE_BUS_BLUETOOTH_LE = 5).
	 * @param address 			Jpos Entry device bus address(<u>Bluetooth Mac Address, IP Address, USB URL</u>).
	 * @return 		Whether it is success or not (true : success, false : failure)
	 */
	public boolean modifyEntry(String logicalName, int nDeviceBus, String address){
		
		LogService.LogI(2, TAG, "modifyEntry(" + logicalName + ", " + nDeviceBus + ", " + address + ")");
		
		// Passing bExists as false leaves any stored secure value as it was.
		return modifyEntry(logicalName, nDeviceBus, address, false, false);
		
	}
	
	
	/**
	 * Modifies the device bus, address and secure flag of the entry with the given logical name.<br>
	 * @param logicalName		Logical name of modifying device
	 * @param nDeviceBus		Jpos Entry Device Bus (DEVICE_BUS_BLUETOOTH = 0, DEVICE_BUS_ETHERNET = 1, DEVICE_BUS_USB = 2, DEVICE_BUS_WIFI = 3, DEVICE_BUS_WIFI_DIRECT = 4, DEVICE_BUS_BLUETOOTH_LE = 5).
	 * @param address 			Jpos Entry device bus address(<u>Bluetooth Mac Address, IP Address, USB URL</u>).
	 * @param secure          	Secure connection flag<br>
	 * @return 		Whether it is success or not (true : success, false : failure)
	 */
	public boolean modifyEntry(String logicalName, int nDeviceBus, String address, boolean secure){
		
		LogService.LogI(2, TAG, "modifyEntry(" + logicalName + ", " + nDeviceBus + ", " + address + ", " + secure + ")");
		
		// Passing bExists as true writes the secure flag whatever the bus is.
		return modifyEntry(logicalName, nDeviceBus, address, true, secure);
		
	}
	
	
	/**
	 * Modifies the device bus and address of the entry with the given logical name.<br>
	 * @param logicalName		Logical name of modifying device
	 * @param nDeviceBus		Jpos Entry Device Bus (DEVICE_BUS_BLUETOOTH = 0, DEVICE_BUS_ETHERNET = 1, DEVICE_BUS_USB = 2, DEVICE_BUS_WIFI = 3, DEVICE_BUS_WIFI_DIRECT = 4, DEVICE_BUS_BLUETOOTH_LE = 5).
	 * @param address 			Jpos Entry device bus address(<u>Bluetooth Mac Address, IP Address, USB URL</u>).
	 * @param bExists			Whether the secure flag is updated (true : update, false : leave as is)
	 * @param secure          	Secure connection flag<br>
	 * @return 		Whether is success or not (true : success, false : failure)
	 */
	public boolean modifyEntry(String logicalName, int nDeviceBus, String address, boolean bExists, boolean secure){
		
		LogService.LogI(2, TAG, "modifyEntry(" + logicalName + ", " + nDeviceBus + ", " + address + ", " + bExists + ", " + secure + ")");
		
		Enumeration infoIter = jposEntryManager.getJposEntryList().getEntries();
		
		while(infoIter.hasMoreElements()) {
			
	        JposEntry entry = (JposEntry)infoIter.nextElement();
	        
	        if(entry.getLogicalName().equals(logicalName)) {
	        	
	        	// Each bus number is written back as the same text getDeviceBusString produces. A
	        	// number outside 0 to 5 matches no case, so deviceBus keeps its old value.
	        	switch(nDeviceBus) {
                
	        	case DEVICE_BUS_BLUETOOTH:
	        		
	        		entry.modifyPropertyValue("deviceBus", "Bluetooth");
	                break;
	                
	        	case DEVICE_BUS_ETHERNET:
                	
                	entry.modifyPropertyValue("deviceBus", "Ethernet");
                    break;
                    
	        	case DEVICE_BUS_USB:
                	
                	entry.modifyPropertyValue("deviceBus", "USB");
                    break;
                    
	        	case DEVICE_BUS_WIFI:
                	
                	entry.modifyPropertyValue("deviceBus", "Wi-Fi");
                    break;
                    
	        	case DEVICE_BUS_WIFI_DIRECT:
                	
                	entry.modifyPropertyValue("deviceBus", "Wi-Fi Direct");
                    break;
                    
	        	case DEVICE_BUS_BLUETOOTH_LE:
                	
                	entry.modifyPropertyValue("deviceBus", "Bluetooth Low Energy");
                    break;
                }
	        	
	        	// The address is replaced even when the bus number matched no case. No format
	        	// check is made, and null is passed through.
	        	entry.modifyPropertyValue("address", address);
	        	
	        	// Unlike addEntry, this writes secure for every bus, not just the Bluetooth ones.
	        	if(bExists) entry.modifyPropertyValue("secure", secure);
	        	
	        	// True only means an entry with this name was found. It does not mean the bus
	        	// number was recognized.
	        	return true;
	        	
	        }
	        
	    }
		
		// False means no entry has this name, and nothing was changed.
		return false;
		
	}
}
