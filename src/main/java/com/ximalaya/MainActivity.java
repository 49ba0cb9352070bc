/*
 * Entry screen that adds nothing of its own; onCreate only defers to BaseActivity.
 */
package com.ximalaya;

import android.os.Bundle;

import com.zalderix.multylamp.ui.activity.BaseActivity;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
