/*
 * Home launcher activity that, after the base class loads its preferences, sets
 * toggle_application_mode to 0 and writes it synchronously with commit.
 */
package me.fenvoza.simplephone;

import android.content.SharedPreferences;

import me.fenvoza.simplephone.library.HomeLauncherActivity;

public class Launcher extends HomeLauncherActivity
{
   @Override
   protected void onPreferencesLoaded(SharedPreferences prefs)
   {
      super.onPreferencesLoaded(prefs);
      prefs.edit().putInt("toggle_application_mode", 0).commit();
   }
}
