/*
 * Stores a context and an output string given to its constructor; exposes neither.
 */
package com.melbevio.keylink;

import android.content.Context;

public class ProcessOutput
{
    private Context context;
    private String output;

    public ProcessOutput(Context context, String output)
    {
        this.context = context;
        this.output = output;
    }
}
