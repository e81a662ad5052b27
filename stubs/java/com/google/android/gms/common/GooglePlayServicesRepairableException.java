// Stand-in for Google Play services' exception (see GoogleApiAvailability); nothing throws it here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
