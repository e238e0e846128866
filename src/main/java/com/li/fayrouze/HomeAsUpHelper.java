package com.li.fayrouze;

import android.app.Activity;

public final class HomeAsUpHelper
{
    private boolean checked;
    private boolean useHomeAsUp;

    public final boolean shouldUseHomeAsUp( Activity activity, String themeStyle )
    {
        // The answer is computed once per instance. Later calls return it whatever activity or
        // themeStyle they pass.
        if (!checked )
        {
            // True unless themeStyle is "none" and the activity declares no parent.
            if (!"none".equals( themeStyle ) || ActivityUtils.getParentActivityName( activity ) != null )
            {
                useHomeAsUp = true;
            } else
            {
                useHomeAsUp = false;
            }
            checked = true;
        }
        return useHomeAsUp;
    }
}
