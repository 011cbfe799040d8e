/*
 * Package-private enum with three constants, SILENT, NOTIFICATION and TOAST.
 */
package com.talromex.mway.mobilepartner.error;

enum ReportingInteractionMode {
    SILENT, NOTIFICATION, TOAST
}
