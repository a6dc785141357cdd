/*
 * Checks and requests Android runtime permissions through two PermissionHandler implementations
 * that share one static logger. createPermissionChecker always builds the activity-based variant,
 * bound to the given context and the ActivityTracker singleton. The context-based variant only
 * reads the grant state from the PackageManager. The activity-based variant asks the currently
 * tracked activity to show the system request, and reads the grant state through
 * checkSelfPermission.
 */
package com.soltefen.mobile.viewelement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public class PermissionChecker {

    public static final Logger logger = LogFactory.getLogger(PermissionChecker.class);

    /**
     * The factory ignores ContextPermissionChecker, so callers always get a handler that can
     * actually raise a request.
     */
    public static PermissionHandler createPermissionChecker(Context context) {
        return new ActivityPermissionChecker(context,ActivityTracker.getInstance());
    }

    public static class ContextPermissionChecker implements PermissionHandler {

        public Context context;

        public ContextPermissionChecker(Context context) {
            this.context = context;
        }

        @Override
        public boolean requestPermission(String permission) {
            // No request is issued: this returns the current grant state, so an ungranted
            // permission stays ungranted.
            return hasPermission(permission);
        }

        /**
         * Checks the permission through the package manager of the given context.
         *
         * @param permission the permission to check if supported
         * @return true if supported false otherwise.
         */
        @Override
        public boolean hasPermission(String permission) {
            // Starts as false, so a missing PackageManager or a caught NullPointerException
            // reports the permission as not granted.
            boolean supported = false;
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    supported = pm.checkPermission(permission,
                            context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                }
            } catch (NullPointerException e) {
                // The exception is logged and swallowed, and the method still returns false.
                logger.log('e', "exception %s when trying to check for permission %s access", e.getMessage(),permission);
            }
            logger.log('i', "Permission %s supported %b", permission, supported);
            return supported;
        }
    }
    
    public static class ActivityPermissionChecker implements PermissionHandler {

        public Context context;
        public ActivityTracker activityTracker;

        public ActivityPermissionChecker(Context context, ActivityTracker activityTracker) {
            this.context = context;
            this.activityTracker = activityTracker;
        }

        @Override
        public boolean requestPermission(String permission) {
            // Without a tracked activity, nothing is requested and false is returned.
            Activity a = activityTracker.getCurrentActivity();
            if (a != null) {
                // Request code 0 is fixed. The user's answer goes to the activity's
                // onRequestPermissionsResult, so true only means the request was issued, not
                // granted.
                a.requestPermissions(new String[] {permission},0);
                return true;
            }
            return false;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Reads the state at call time, so a request still pending is reported as not granted.
            boolean supported = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            logger.log('i', "Permission %s supported %b", permission, supported);
            return supported;
        }
    }

    public static Logger getLogger() {
        return logger;
    }
}
