package com.motorola.ptt.call;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Tells whether the app is in the foreground. execute(context).get() runs the check off the
 * calling thread; isAppOnForeground answers at once.
 */
public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Context... params) {
        return Boolean.valueOf(isAppOnForeground(params[0], false));
    }

    /**
     * With topTaskOnly, true only while one of this package's activities is on top of the
     * running tasks (the same check MainService makes). Otherwise true while this package's
     * process has foreground importance.
     */
    public static boolean isAppOnForeground(Context context, boolean topTaskOnly) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        if (topTaskOnly) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && packageName.equals(tasks.get(0).topActivity.getPackageName());
        }

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && packageName.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
