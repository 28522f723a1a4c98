package com.mideto.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    @Test
    public void timing() {
        long t0 = System.currentTimeMillis();
        server.LocalServer.start();
        server.LocalRouting.install();
        long t1 = System.currentTimeMillis();
        String a = app.common.ErrorMessages.sendRequest("https://graphical.weather.gov/xml/SOAP_server/ndfdXMLclient.php?whichClient=NDFDgen&lat=35.080000&lon=-106.650000&product=time-series&Unit=m", null, null, null, "GET");
        long t2 = System.currentTimeMillis();
        String b = app.common.ErrorMessages.sendRequest("https://graphical.weather.gov/xml/SOAP_server/ndfdXMLclient.php?whichClient=NDFDgen&lat=35.080000&lon=-106.650000&product=time-series&Unit=m", null, null, null, "GET");
        long t3 = System.currentTimeMillis();
        System.out.println("TIMING start=" + (t1 - t0) + " first=" + (t2 - t1) + " second=" + (t3 - t2) + " len=" + (a == null ? -1 : a.length()));
    }
}
