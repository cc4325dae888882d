// Stand-in for the iCatch Wi-Fi camera SDK's property client (com.icatch.wificam.customer), which
// no registry serves. The camera supports property 20497 (date and time) and keeps the values set.
package com.icatch.wificam.customer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICatchWificamProperty {
	private final Map<Integer, String> values = new HashMap<Integer, String>();

	public synchronized List<Integer> getSupportedProperties() {
		List<Integer> supported = new ArrayList<Integer>();
		supported.add(20497);
		return supported;
	}

	public synchronized boolean setStringPropertyValue(int propertyId, String value) {
		if (!getSupportedProperties().contains(propertyId)) {
			return false;
		}
		values.put(propertyId, value);
		return true;
	}

	public synchronized String getCurrentStringPropertyValue(int propertyId) {
		return values.get(propertyId);
	}
}
