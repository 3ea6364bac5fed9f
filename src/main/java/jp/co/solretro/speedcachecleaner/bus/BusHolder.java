/*
 * Holds one static Otto Bus instance, which get() returns.
 */
package jp.co.solretro.speedcachecleaner.bus;

import com.squareup.otto.Bus;

public class BusHolder {
    public static Bus sBus = new Bus();

    public static Bus get() {
        return sBus;
    }
}
