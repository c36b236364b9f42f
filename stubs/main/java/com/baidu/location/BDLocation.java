// Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): a location service
// that no registry serves. Only the member the app reads; the stand-in client makes no fixes.
package com.baidu.location;

public class BDLocation {

    private String city;

    /** The city of the fix, e.g. "北京市"; null when the fix has no address. */
    public String getCity() {
        return city;
    }
}
