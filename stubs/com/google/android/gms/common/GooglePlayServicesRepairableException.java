// Stand-in for Play services' GooglePlayServicesRepairableException.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
