/*
 * Holds the framework's fixed version numbers and a request-type enum, plus five
 * device-registration key strings that start with preset names. Public static setters can replace
 * those keys at run time. They are process-wide static state, so a setter call changes what every
 * later getter returns, and nothing checks the new value.
 */
package renbedor.ZenlaNo;

public final class LiFrameworkConstants {

     /**
      * These are doubles, so a version written as 3.10 is the same value as 3.1.
      */
     public static final  double FRAMEWORK_SERIES = 3.2;
     public static final  double SDK_MINIMUM_VERSION = 3.1;
     public enum RequestType {SYNC, A_SYNC}

     /**
      * These keys are not final, and protected access includes the package, so code in this
      * package can overwrite them directly without the setters.
      */
     protected static String DEVICE_REGISTRATION_MODEL = "MODEL";
     protected static String DEVICE_REGISTRATION_BRAND = "BRAND";
     protected static String DEVICE_REGISTRATION_MANUFACTURER = "MANUFACTURER";
     protected static String DEVICE_REGISTRATION_RELEASE = "RELEASE";
     protected static String DEVICE_REGISTRATION_USER = "USER";



    public static String getDEVICE_REGISTRATION_MODEL() {
        return DEVICE_REGISTRATION_MODEL;
    }

    public static void setDEVICE_REGISTRATION_MODEL(String dEVICE_REGISTRATION_MODEL) {
        DEVICE_REGISTRATION_MODEL = dEVICE_REGISTRATION_MODEL;
    }

    public static String getDEVICE_REGISTRATION_BRAND() {
        return DEVICE_REGISTRATION_BRAND;
    }

    public static void setDEVICE_REGISTRATION_BRAND(String dEVICE_REGISTRATION_BRAND) {
        DEVICE_REGISTRATION_BRAND = dEVICE_REGISTRATION_BRAND;
    }

    public static String getDEVICE_REGISTRATION_MANUFACTURER() {
        return DEVICE_REGISTRATION_MANUFACTURER;
    }

    public static void setDEVICE_REGISTRATION_MANUFACTURER(
            String dEVICE_REGISTRATION_MANUFACTURER) {
        DEVICE_REGISTRATION_MANUFACTURER = dEVICE_REGISTRATION_MANUFACTURER;
    }

    public static String getDEVICE_REGISTRATION_RELEASE() {
        return DEVICE_REGISTRATION_RELEASE;
    }

    public static void setDEVICE_REGISTRATION_RELEASE(String dEVICE_REGISTRATION_RELEASE) {
        DEVICE_REGISTRATION_RELEASE = dEVICE_REGISTRATION_RELEASE;
    }

    public static String getDEVICE_REGISTRATION_USER() {
        return DEVICE_REGISTRATION_USER;
    }

    public static void setDEVICE_REGISTRATION_USER(String dEVICE_REGISTRATION_USER) {
        DEVICE_REGISTRATION_USER = dEVICE_REGISTRATION_USER;
    }

}
