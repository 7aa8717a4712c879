package com.mivitra.alfacomputer;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity that the app's list screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}
