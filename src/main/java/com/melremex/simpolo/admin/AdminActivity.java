package com.melremex.simpolo.admin;

import android.os.Bundle;

import com.melremex.simpolo.BaseAppCompactActivity;

/** The admin screen; the first commit gives it no content beyond its title. */
public class AdminActivity extends BaseAppCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpActionBar("Admin");
    }
}
