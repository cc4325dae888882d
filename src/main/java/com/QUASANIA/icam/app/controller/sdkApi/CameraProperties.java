package com.QUASANIA.icam.app.controller.sdkApi;

import com.icatch.wificam.customer.ICatchWificamProperty;

/**
 * The properties of the camera whose session is open.
 */
public class CameraProperties {
	/** The camera's date and time, "yyyyMMddTHHmmss.0". */
	public static final int PROPERTY_DATE = 20497;
	private ICatchWificamProperty propertyClient;

	public CameraProperties() {
		propertyClient = SDKSession.getSession().getPropertyClient();
	}

	public boolean hasFuction(int propertyId) {
		return propertyClient.getSupportedProperties().contains(propertyId);
	}

	public boolean setCameraDate(String date) {
		return propertyClient.setStringPropertyValue(PROPERTY_DATE, date);
	}
}
