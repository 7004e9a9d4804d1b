package com.tordenex.main;

import androidx.appcompat.app.AppCompatActivity;

/** Common base of the app's activities: an AppCompatActivity with the support action bar and fragment manager. */
public class BaseActivity extends AppCompatActivity {
}
