/*
 * Empty abstract base over AppCompatActivity with no members of its own.
 */
package com.nordabex.velvetor.lib;

import androidx.appcompat.app.AppCompatActivity;

public abstract class XTActivity extends AppCompatActivity {
}
