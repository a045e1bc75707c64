package de.tellalin.TellaLin_android;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens: an AppCompatActivity (support action bar, toolbar).
 * Screens override onPause, setTitle(CharSequence) and the menu callbacks themselves. Several
 * setTitle overrides look up views of their own layout, so this class calls setTitle nowhere
 * (it would run before the subclass's setContentView).
 */
public class MemoStep6Base extends AppCompatActivity {
}
