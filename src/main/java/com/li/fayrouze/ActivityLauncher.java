package com.li.fayrouze;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {

    /**
     * prepare always runs before perform, both here and in launchActivityByName.
     */
    public static void launchIntent(final Activity entryPoint, final Intent intent) {
        LifecycleHelper.prepare();
        LifecycleHelper.perform(entryPoint, new ActivityStartAction(entryPoint, intent));
    }

    public static void launchActivityByName(final Activity entryPoint, final String rawActivityName,
                                            final String entireIntentName) {
            // The name is resolved relative to the app package: package "a.b" and name "Main" give
            // "a.b.Main".
            final String intentPath4 = entryPoint.getPackageName() + "." + rawActivityName;
            try {
                Class<Activity> activityClass = Activity.class;
                Class someClass = Class.forName(intentPath4);
                // Activity subclasses start with CLEAR_TOP, so an existing instance in the task
                // comes forward and the activities above it are finished.
                if (activityClass.isAssignableFrom(someClass)) {
                    Intent activityIntent = new Intent(entryPoint, someClass);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LifecycleHelper.prepare();
                    LifecycleHelper.perform(entryPoint, new ActivityStartAction(entryPoint, activityIntent));
                } else {
                    // Any other class needs a no-argument constructor. Every declared method named
                    // runIntent is invoked with the entry activity, and exceptions thrown inside
                    // it are swallowed.
                    Object something = someClass.newInstance();
                    final Method[] realMethods = someClass.getDeclaredMethods();
                    final int count = realMethods.length;
                    for (int i = 0; i < count; ++i) {
                        final Method method = realMethods[i];
                        if (method.getName().equals("runIntent")) {
                            try {
                                method.invoke(something, entryPoint);
                            } catch (InvocationTargetException ite) {
                                // ignore
                            }
                        }
                    }
                }

            } catch (ClassNotFoundException e) {
                // An unknown class launches nothing, and the call still returns normally.
                final String message = "Unknown class '" + intentPath4 + "' for '"
                        + entireIntentName + "' activity.";
            } catch (InstantiationException | IllegalAccessException e) {
                // ignore
            }
    }
}
