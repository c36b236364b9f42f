/*
 * Callback for a chosen date and time, with optional cancel hook.
 */
package com.zalvavex.phone.run.view.datepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel()
    {
        // Override if needed
    }
}
