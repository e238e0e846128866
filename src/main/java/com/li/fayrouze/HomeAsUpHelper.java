package com.li.fayrouze;

import android.app.Activity;

public final class HomeAsUpHelper
{
    private boolean checked;
    private boolean useHomeAsUp;

    public final boolean shouldUseHomeAsUp( Activity activity, String s )
    {
        // The answer is computed once per instance. Later calls return it whatever activity or s
        // they pass.
        if (!checked )
        {
            (new StringBuilder()).append( "shouldUseHomeAsUp called from " ).append( activity ).toString();
            boolean flag;
            // True unless s is "none" and the activity declares no parent.
            if (!"none".equals( s ) || ActivityUtils.getParentActivityName( activity ) != null )
            {
                flag = true;
            } else
            {
                flag = false;
            }
            useHomeAsUp = flag;
            checked = true;
        }
        return useHomeAsUp;
    }
}
