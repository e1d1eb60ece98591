/*
 * Builds the property set of a new JposEntry for BXLConfigLoader.addEntry. That method first calls
 * verifyLogicalName, then creates a SimpleEntry with getJposRegPopulator, then calls
 * setStandardProperties and setBusProperties, and only then adds the entry to the manager. So any
 * IllegalArgumentException thrown while filling properties drops the half-built entry before it
 * reaches the list. The editor keeps no state of its own, so one shared instance serves every
 * call.
 */
package com.bxl.config.editor;

import com.bxl.config.simple.editor.JposEntryManager;

import java.util.Enumeration;
import java.util.Iterator;

import jpos.config.CompositeRegPopulator;
import jpos.config.JposEntry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.xml.XercesRegPopulator;
import jpos.loader.JposServiceLoader;

public final class PropertiesEditor {
	
	
	/**
	 * Single eager instance. It has no fields, so sharing it carries nothing from one addEntry
	 * call to the next.
	 */
	private static final PropertiesEditor instance = new PropertiesEditor();
	static PropertiesEditor getInstance() {
		return instance;
	}
	private PropertiesEditor() {}
	
	
	/**
	 * Chooses the populator passed to the new SimpleEntry. For a composite populator it walks the
	 * children and stops at the first XercesRegPopulator. If no child is one, the loop ends on the
	 * last child and that one is returned. A non-composite populator yields null.
	 */
	JposRegPopulator getJposRegPopulator()
	{
		JposRegPopulator reg_pop = JposServiceLoader.getManager().getRegPopulator();
		if (reg_pop.isComposite()) {
			CompositeRegPopulator composite_pop = (CompositeRegPopulator) reg_pop;
			Iterator<JposRegPopulator> i = composite_pop.getPopulators();
			// Takes the first child before the loop, so a composite with no children would throw
			// NoSuchElementException here.
			reg_pop = i.next();
			// Look for the XML populator among the composite's populators
			while (i.hasNext() && !(reg_pop instanceof XercesRegPopulator)) {
				reg_pop = i.next();
			}
		} else {
			reg_pop = null;
		}
		return reg_pop;
	}

	/**
	 * Rejects null, empty and duplicate names with the same message. Duplicates are found with a
	 * case-sensitive equals over every existing entry: with "printer1" present, "printer1" throws
	 * but "Printer1" is accepted.
	 */
	void verifyLogicalName(JposEntryManager manager, String newName) throws IllegalArgumentException {
		if (newName == null || newName.length() == 0) {
			throw new IllegalArgumentException("Invalid logical name.");
		}
		
		Enumeration<JposEntry> profile_names_enum = manager.getJposEntryList().getEntries();
		while (profile_names_enum.hasMoreElements()) {
			String name = profile_names_enum.nextElement().getLogicalName();
			if (name.equals(newName)) {
				throw new IllegalArgumentException("Invalid logical name.");
			}
		}
	}

	/**
	 * Order matters for failure. An unknown category throws in setCreationProperties before any
	 * property is added. A null product name throws only after the creation, JavaPOS and vendor
	 * properties are already on the entry, which addEntry then discards.
	 */
	void setStandardProperties(JposEntry entry, int deviceCategory, String productName) throws IllegalArgumentException {
		setCreationProperties(entry, deviceCategory);
		setJavaPOSProperties(entry, deviceCategory);
		setVendorProperties(entry);
		setProductProperties(entry, productName);
	}
	
	/**
	 * The bus is checked before anything is added, so an invalid bus leaves the entry unchanged.
	 * The address is not checked here.
	 */
	void setBusProperties(JposEntry entry, int deviceBus, String address, boolean secure) throws IllegalArgumentException {
		
		String device_bus = getDeviceBusString(deviceBus);
		if (device_bus == null) {
			
			throw new IllegalArgumentException("Invalid device bus.");
		}
		entry.addProperty("deviceBus", device_bus);
		// The secure flag is written as the string "true" or "false", and only for the two
		// Bluetooth buses. For example, bus 1 (Ethernet) gets no secure property at all, whatever
		// the flag.
		if (device_bus.equals("Bluetooth") || device_bus.equals("Bluetooth Low Energy")) {
			entry.addProperty("secure", Boolean.toString(secure));
		}
		entry.addProperty("address", address);
	}
	
	/**
	 * Maps a category constant to its service class. It accepts the same five constants as
	 * setJavaPOSProperties, so a new category must be added to both switches, or one of them will
	 * throw.
	 */
	private void setCreationProperties(JposEntry entry, int deviceCategory) throws IllegalArgumentException {
		
		String service_class;
		
		switch (deviceCategory) {
		
		case BXLConfigLoader.DEVICE_CATEGORY_CASH_DRAWER:
			service_class = "com.bxl.services.cashdrawer.CashDrawerService";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_MSR:
			service_class = "com.bxl.services.msr.MSRService";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER:
			service_class = "com.bxl.services.posprinter.POSPrinterService";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_SMART_CARD_RW:
			service_class = "com.bxl.services.smartcardrw.SmartCardRWService";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_LOCAL_SMART_CARD_RW:
			service_class = "com.bxl.services.localsmartcardrw.LocalSmartCardRWService";
			break;
			
		default:
			throw new IllegalArgumentException("Invalid device category.");
		}
		
		entry.addProperty("serviceClass", service_class);
		// Every category gets the same instance factory; only serviceClass varies.
		entry.addProperty("serviceInstanceFactoryClass", "com.bxl.loader.ServiceInstanceFactory");
	}

	/**
	 * These strings must match the ones BXLConfigLoader.getDeviceCategory compares against. For
	 * example, 2 is stored as "POSPrinter", which getDeviceCategory reads back as
	 * DEVICE_CATEGORY_POS_PRINTER (2). A spelling change here would make it return -1.
	 */
	private void setJavaPOSProperties(JposEntry entry, int deviceCategory) throws IllegalArgumentException {
		
		String device_category;	
		
		switch (deviceCategory) {
		
		case BXLConfigLoader.DEVICE_CATEGORY_CASH_DRAWER:
			device_category = "CashDrawer";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_MSR:
			device_category = "MSR";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_POS_PRINTER:
			device_category = "POSPrinter";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_SMART_CARD_RW:
			device_category = "SmartCardRW";
			break;
			
		case BXLConfigLoader.DEVICE_CATEGORY_LOCAL_SMART_CARD_RW:
			device_category = "LocalSmartCardRW";
			break;			
			
		default:
			throw new IllegalArgumentException("Invalid device category.");
		}
		
		entry.addProperty("deviceCategory", device_category);
		// The version string is fixed and does not depend on the category.
		entry.addProperty("jposVersion", "1.14");
	}

	/**
	 * Vendor properties take no input, so they are identical on every entry.
	 */
	private void setVendorProperties(JposEntry entry) {
		entry.addProperty("vendorName", "BIXOLON");
		entry.addProperty("vendorURL", "http://www.bixolon.com");
	}

	/**
	 * Only null is rejected. An empty or unknown name is stored as given and gets the fallback
	 * description.
	 */
	private void setProductProperties(JposEntry entry, String productName) throws IllegalArgumentException {
		
		if (productName == null) {
			
			throw new IllegalArgumentException("Invalid product name.");
		}
		
		entry.addProperty("productName", productName);
		entry.addProperty("productURL", "http://www.bixolon.com");
		entry.addProperty("productDescription", getProductDescription(productName));
	}
	
	/**
	 * Compares the name case-sensitively against a fixed chain of names. Every branch assigns the
	 * description, so the empty initial value is never returned. The literal "SPP-R200", which has
	 * no constant, shares the R200II description.
	 */
	private String getProductDescription(String productName) {
		
		String productDescription = "";
		
		if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R210) ||
			productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R215)) {
			
			productDescription = "Slim yet Rugged 2 inch Thermal Mobile Portable Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R200II) ||
				productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R200III) ||
				productName.equals("SPP-R200")) {
			
			productDescription = "Compact yet Rugged 2 inch Thermal Mobile Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R300) ||
			productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R310)) {
			
			productDescription = "Handy yet Rugged 3 inch Thermal Mobile Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R400)) {
			
			productDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R410)) {
			
			productDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_R418)) {
			
			productDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_350III)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_352III)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_380)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_382)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_383)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_Q300)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_Q302)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_QE300)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_QE302)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_E300)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_E302)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_S300)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_340II)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_342II)) {
			
			productDescription = "More Flexibility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_350PLUSIII)) {
			
			productDescription = "Seamless Mobility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_352PLUSIII)) {
			
			productDescription = "Seamless Mobility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_F310)) {
			
			productDescription = "First Real Waterproof 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_F312)) {
			
			productDescription = "First Real Waterproof 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_F310II)) {
			
			productDescription = "First Real Waterproof 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_F312II)) {
			
			productDescription = "First Real Waterproof 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_F313II)) {
			
			productDescription = "First Real Waterproof 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_STP_103III) ||
			productName.equals(BXLConfigLoader.PRODUCT_NAME_SPP_100II)) {
			
			productDescription = "2 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SRP_275III)) {
			
			productDescription = "Drop-in 3 inch Impact Dot POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_BK3_2)) {
			
			productDescription = "Seamless Mobility 2 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_BK3_3)) {
			
			productDescription = "Seamless Mobility 3 inch Thermal POS Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SLP_X_SERIES) ||
			productName.equals(BXLConfigLoader.PRODUCT_NAME_SLP_DX420)) {
			
			productDescription = "Seamless Mobility 4 inch Thermal Label Printer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_CASH_DRAWER)) {
			
			productDescription = "Cost-effective and Durable Cash Drawer";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_MSR)) {
			
			productDescription = "Optional integrated card reader (MSR)";
		} else if (productName.equals(BXLConfigLoader.PRODUCT_NAME_SMART_CARD_RW)) {
			
			productDescription = "Optional integrated card reader (SCR)";
		} else {
			
			// Fallback for any name not matched above, including some names that do have
			// constants, such as SPP-R318, SRP-330II and LocalSmartCardRW.
			productDescription = "POS Printers Products";
		}
		
		return productDescription;
	}
	
	/**
	 * Returns null for any value outside 0 to 5, which setBusProperties turns into an
	 * IllegalArgumentException. The strings must match those that BXLConfigLoader.getDeviceBus
	 * parses and modifyEntry writes. For example, 5 becomes "Bluetooth Low Energy", which
	 * getDeviceBus maps back to 5.
	 */
	private String getDeviceBusString(int deviceBus) {
		
		// Stays null when no case matches, since the switch has no default.
		String busStr = null;
		
		switch(deviceBus) {
			
		case BXLConfigLoader.DEVICE_BUS_BLUETOOTH:
			busStr = "Bluetooth";
			break;
			
		case BXLConfigLoader.DEVICE_BUS_ETHERNET:
			busStr = "Ethernet";
			break;
			
		case BXLConfigLoader.DEVICE_BUS_USB:
			busStr = "USB";
			break;
			
		case BXLConfigLoader.DEVICE_BUS_WIFI:
			busStr = "Wi-Fi";
			break;
			
		case BXLConfigLoader.DEVICE_BUS_WIFI_DIRECT:
			busStr = "Wi-Fi Direct";
			break;
			
		case BXLConfigLoader.DEVICE_BUS_BLUETOOTH_LE:
			busStr = "Bluetooth Low Energy";
			break;
		}
		
		return busStr;
	}
	
}
