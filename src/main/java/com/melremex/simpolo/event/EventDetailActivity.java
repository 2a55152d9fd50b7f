package com.melremex.simpolo.event;

import android.os.Bundle;

import com.melremex.simpolo.BaseAppCompactActivity;

/** The events screen; the first commit gives it no content beyond its title. */
public class EventDetailActivity extends BaseAppCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpActionBar("Events");
    }
}
