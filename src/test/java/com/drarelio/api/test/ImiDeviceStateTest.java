/*
 * Checks ImiDeviceState's mapping to native codes both ways: DISCONNECT is 1, CONNECT is 0, and
 * fromNative throws NoSuchElementException for an unknown code such as 2.
 */
package com.drarelio.api.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.drarelio.api.iminect.ImiDeviceState;

import org.junit.Test;

import java.util.NoSuchElementException;

public class ImiDeviceStateTest
{
    @Test
    public void nativeCodesMapBothWays() {
        assertEquals(1, ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT.toNative());
        assertEquals(0, ImiDeviceState.IMI_DEVICE_STATE_CONNECT.toNative());
        assertEquals(ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT, ImiDeviceState.fromNative(1));
        assertEquals(ImiDeviceState.IMI_DEVICE_STATE_CONNECT, ImiDeviceState.fromNative(0));
        assertThrows(NoSuchElementException.class, () -> ImiDeviceState.fromNative(2));
    }
}
