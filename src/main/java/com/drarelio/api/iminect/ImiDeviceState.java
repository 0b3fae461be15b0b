/*
 * Device connection states with their native integer codes; fromNative scans the constants to map
 * a code back and throws NoSuchElementException for any other code.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiDeviceState
{
    IMI_DEVICE_STATE_DISCONNECT(1),
    IMI_DEVICE_STATE_CONNECT(0);

    private final int value;

    public int toNative() {
        return this.value;
    }

    public static ImiDeviceState fromNative(int value)
    {
        for (ImiDeviceState state : values()) {
            if(state.value == value) {
                return state;
            }
        }

        throw new NoSuchElementException();
    }

    private ImiDeviceState(int value) {
        this.value = value;
    }
}
