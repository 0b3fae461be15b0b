/*
 * Loads the driver library on first successful call and keeps a static flag of that success;
 * ImiDevice's native methods throw UnsatisfiedLinkError if called before the library is loaded.
 */
package com.drarelio.api.iminect;

/**
 * Loads the camera's native driver library, which ImiDevice's native methods live in.
 */
public class ImiNect
{
    private static final String DRIVER_LIBRARY = "iminect";
    private static boolean bInitialized = false;

    /**
     * Returns 0 once the driver library is loaded, or IMI_LOAD_LIBRARY_FAILED.
     */
    public static int initialize() {
        if (!bInitialized) {
            try {
                System.loadLibrary(DRIVER_LIBRARY);
            } catch (UnsatisfiedLinkError e) {
                ImiLog.d("ImiNect", "cannot load " + DRIVER_LIBRARY + ": " + e.getMessage());
                return ImiErrorCode.IMI_LOAD_LIBRARY_FAILED.toNative();
            }
            // Set only after the load succeeds, so a failed load is tried again on the next call.
            bInitialized = true;
        }
        return 0;
    }

    public static boolean isInitialized() {
        return bInitialized;
    }

    public static void destroy() {
        bInitialized = false;
    }
}
