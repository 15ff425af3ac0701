/*
 * Behaves exactly as RedirectActivity, adding nothing to its creation.
 */
package com.learn.lib.app;

import android.os.Bundle;

public class RedirectDevActivity extends RedirectActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

}
