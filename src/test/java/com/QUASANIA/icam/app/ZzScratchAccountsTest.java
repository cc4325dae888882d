package com.QUASANIA.icam.app;

import java.io.*;
import java.net.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchAccountsTest {
	@Test
	public void raw() throws Exception {
		final ServerSocket ss = new ServerSocket(8099, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> { try { Socket s = ss.accept(); s.setSoTimeout(2000); InputStream in = s.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n; try { while ((n = in.read(buf)) > 0) b.write(buf, 0, n); } catch (IOException e) {} System.out.println("RAW>>" + b.toString("ISO-8859-1") + "<<RAW"); s.close(); } catch (Exception e) { e.printStackTrace(); } }).start();
		File f = File.createTempFile("x", ".jpg"); try (FileOutputStream o = new FileOutputStream(f)) { o.write("JPEGDATA".getBytes()); }
		RequestParams r = new RequestParams("http://127.0.0.1:8099/editUserInfo.php");
		r.addBodyParameter("data", "{\"a\":1}");
		r.addBodyParameter("pic", f);
		final boolean[] done = {false};
		x.http().post(r, new Callback.CommonCallback<String>() {
			public void onSuccess(String s) { done[0] = true; }
			public void onError(Throwable t, boolean b) { done[0] = true; System.out.println("ERR " + t); }
			public void onCancelled(CancelledException c) {}
			public void onFinished() {}
		});
		TestSupport.waitFor(() -> done[0], 15000);
	}
}
