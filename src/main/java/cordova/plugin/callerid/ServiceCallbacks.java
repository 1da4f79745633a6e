/*
 * Contract through which the bound listening service hands received text to
 * RemoteClientActivity.display.
 */
package cordova.plugin.callerid;

public interface ServiceCallbacks {
    void display(String data);
}
