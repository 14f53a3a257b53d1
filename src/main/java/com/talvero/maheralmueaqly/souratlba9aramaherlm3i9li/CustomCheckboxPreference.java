/*
 * A checkbox preference that binds like the support library's CheckBoxPreference, then lets its
 * title text wrap over several lines instead of being cut to one.
 */
package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The superclass binds first so the title view holds its text before single-line mode is
     * turned off; the method is final so subclasses cannot drop this step.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // allow multi-line titles
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The title is found by the platform id; a layout without such a view is left as it is.
        if (title != null)
            title.setSingleLine(false);
    }
}
