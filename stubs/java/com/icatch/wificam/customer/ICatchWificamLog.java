// Stand-in for the iCatch Wi-Fi camera SDK's log settings (com.icatch.wificam.customer), which no
// registry serves. The settings are kept; there is no native logger behind them.
package com.icatch.wificam.customer;

import com.icatch.wificam.customer.type.ICatchLogLevel;

public class ICatchWificamLog {
	private static final ICatchWificamLog instance = new ICatchWificamLog();

	private String fileLogPath;
	private boolean systemLogOutput;
	private boolean fileLogOutput;
	private boolean rtpLog;
	private boolean ptpLog;
	private ICatchLogLevel rtpLogLevel;
	private ICatchLogLevel ptpLogLevel;

	public static ICatchWificamLog getInstance() {
		return instance;
	}

	public void setFileLogPath(String path) {
		fileLogPath = path;
	}

	public void setSystemLogOutput(boolean output) {
		systemLogOutput = output;
	}

	public void setFileLogOutput(boolean output) {
		fileLogOutput = output;
	}

	public void setRtpLog(boolean enable) {
		rtpLog = enable;
	}

	public void setPtpLog(boolean enable) {
		ptpLog = enable;
	}

	public void setRtpLogLevel(ICatchLogLevel level) {
		rtpLogLevel = level;
	}

	public void setPtpLogLevel(ICatchLogLevel level) {
		ptpLogLevel = level;
	}
}
