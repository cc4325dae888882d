// Stand-in for the iCatch Wi-Fi camera SDK's log levels (com.icatch.wificam.customer.type), which
// no registry serves; only the level the app sets.
package com.icatch.wificam.customer.type;

public enum ICatchLogLevel {
	ICH_LOG_LEVEL_INFO
}
