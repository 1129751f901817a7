package com.lantaro.core.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the core library's activities.
 */
public class CoreActivity extends AppCompatActivity {
}
