package com.lanrevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKReportClientTest {

    /** Reads one framed record per connection: byte 2, "<length>,", the text, then zero bytes. */
    private static String readRecord(ServerSocket server) throws Exception {
        Socket socket = server.accept();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            all.write(b);
        }
        socket.close();
        byte[] bytes = all.toByteArray();
        assertEquals(2, bytes[0]);
        String rest = new String(bytes, 1, bytes.length - 1, "UTF-8");
        int comma = rest.indexOf(',');
        int length = Integer.parseInt(rest.substring(0, comma));
        String text = rest.substring(comma + 1, comma + 1 + length);
        assertTrue(rest.substring(comma + 1 + length).matches("\u0000*"));
        return text;
    }

    @Test
    public void reportsReachTheServerFramedAndLiteLogsOnlyOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInformation.Init(context, null);
        ServerSocket server = new ServerSocket(0);
        server.setSoTimeout(20000);
        String xml = "<root reportip=\"127.0.0.1\" reportport=\"" + server.getLocalPort()
                + "\" version=\"1.2.3\" adjust=\"sand\" channel=\"local\"/>";
        SharedPreferences preferences = context.getSharedPreferences("LaunchLog", 0);
        // A sender thread of an earlier test (the launcher reports too) would take our records
        // with its own: wait for it to end; records it left queued are skipped below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("SendReportThread")) {
                thread.join();
            }
        }

        SDKReportClient.Init(preferences, new ByteArrayInputStream(xml.getBytes("UTF-8")), "Unity");
        SDKReportClient.SendLogLite("started");
        SDKReportClient.SendLogLite("started");
        SDKReportClient.SendError("boom");

        List<String> records = new ArrayList<String>();
        String record;
        do {
            record = readRecord(server);
            if (record.endsWith("|started|nil") || record.endsWith("|nil|boom")) {
                records.add(record);
            }
        } while (!record.endsWith("|nil|boom"));
        server.close();
        assertEquals(2, records.size());

        String[] lite = records.get(0).split("\\|", -1);
        assertEquals(13, lite.length);
        assertEquals("1", lite[0]);
        assertEquals("123", lite[1]);
        assertEquals("1", lite[2]);
        assertEquals("unity2017_launch_log", lite[4]);
        assertEquals(DeviceInformation.GetParams("android_id"), lite[7]);
        assertEquals("Unity&local", lite[8]);
        assertEquals(DeviceInformation.GetParams("device_name") + "&"
                + DeviceInformation.GetParams("device_manufacturer"), lite[10]);
        assertEquals("started", lite[11]);
        assertEquals("nil", lite[12]);
        String[] error = records.get(1).split("\\|", -1);
        assertEquals(13, error.length);
        assertEquals("0", error[2]);
        assertEquals("nil", error[11]);
        assertEquals("boom", error[12]);
        assertTrue(SDKReportClient.mIsDebugMode);
        assertEquals(1, preferences.getInt("started", 0));
    }
}
