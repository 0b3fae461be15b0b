/*
 * Negative error codes of the SDK; ImiDevice puts them in OpenDeviceListener's failure message,
 * and ImiNect.initialize returns one when loading fails.
 */
package com.drarelio.api.iminect;

/**
 * Error codes of the SDK, mapped to negative native integer codes.
 */
public enum ImiErrorCode
{
    IMI_INVALID_PARAM(-2),
    IMI_INVALID_OPERATION(-3),
    IMI_LOAD_LIBRARY_FAILED(-4),
    IMI_DEVICE_NOT_FOUND(-5),
    IMI_NO_PERMISSION(-6),
    IMI_OPEN_FAILED(-7);

    private final int value;

    public int toNative() {
        return this.value;
    }

    private ImiErrorCode(int value) {
        this.value = value;
    }
}
