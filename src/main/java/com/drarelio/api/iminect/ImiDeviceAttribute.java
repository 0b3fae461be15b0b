/*
 * Holds the serial number read from the opened USB device; ImiDevice builds one on each successful
 * open.
 */
package com.drarelio.api.iminect;

/**
 * What is known of the open camera.
 */
public class ImiDeviceAttribute
{
    private final String serialNumber;

    public ImiDeviceAttribute(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
