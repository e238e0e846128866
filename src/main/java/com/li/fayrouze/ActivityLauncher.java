/*
 * Starts screens from a given entry activity, either from a ready Intent or from a class name
 * relative to the app's package. Both start paths call LifecycleHelper.prepare and then hand an
 * ActivityStartAction to LifecycleHelper.perform. A named class that is not an Activity is instead
 * instantiated and has its runIntent methods called by reflection.
 */
package com.li.fayrouze;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {

    public static void launchIntent(final Activity entryPoint, final Intent intent) {
        LifecycleHelper.prepare();
        LifecycleHelper.perform(entryPoint, new ActivityStartAction(entryPoint, intent));
    }

    public static void launchActivityByName(final Activity entryPoint, final String rawActivityName,
                                            final String entireIntentName) {
            // A package name of com.example.app and a raw name of Player give
            // com.example.app.Player; if no such class exists the exception is swallowed and
            // nothing starts.
            final String className = entryPoint.getPackageName() + "." + rawActivityName;
            try {
                Class<Activity> activityClass = Activity.class;
                Class targetClass = Class.forName(className);
                if (activityClass.isAssignableFrom(targetClass)) {
                    Intent activityIntent = new Intent(entryPoint, targetClass);
                    // CLEAR_TOP makes Android close the activities above an existing instance of
                    // the target rather than stacking a second copy.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LifecycleHelper.prepare();
                    LifecycleHelper.perform(entryPoint, new ActivityStartAction(entryPoint, activityIntent));
                } else {
                    // Needs an accessible no-argument constructor; otherwise the exception is
                    // caught and the call ends quietly.
                    Object instance = targetClass.newInstance();
                    // Only methods the class itself declares are listed, so inherited runIntent
                    // methods are skipped, while every overload named runIntent is tried.
                    final Method[] methods = targetClass.getDeclaredMethods();
                    final int count = methods.length;
                    for (int i = 0; i < count; ++i) {
                        final Method method = methods[i];
                        if (method.getName().equals("runIntent")) {
                            try {
                                // An exception thrown inside runIntent is dropped and the loop
                                // goes on; an IllegalAccessException ends the whole call, and a
                                // runIntent whose parameters reject the activity throws an
                                // uncaught IllegalArgumentException.
                                method.invoke(instance, entryPoint);
                            } catch (InvocationTargetException ite) {
                                // ignore
                            }
                        }
                    }
                }

            } catch (ClassNotFoundException e) {
            } catch (InstantiationException | IllegalAccessException e) {
                // ignore
            }
    }
}
