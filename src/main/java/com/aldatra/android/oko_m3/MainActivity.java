package com.aldatra.android.oko_m3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.board.link.BoardUtils;
import app.board.link.MainMenuHandler;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

public class MainActivity extends AppCompatActivity {
    public String version;

    public static void showMessage(MainActivity mainActivity, final String content) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(content));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getApplicationContext();
        version = BoardUtils.getVersion();

        MainMenuHandler mainMenuHandler = new MainMenuHandler(this);
        addMenuProvider(mainMenuHandler);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.getString(R.string.app_name)+" "+version);
        }
    }

    public void configureInitiator(View view) {
        Intent registrationActivity = new Intent(this, SetBoardConfigActivity.class);
        this.startActivity(registrationActivity);
    }

    public void presetsActivity(View view) {
        Intent registrationActivity = new Intent(this, PresetsActivity.class);
        this.startActivity(registrationActivity);
    }
}
