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

    public static void setLanguage(MainActivity mainActivity, final String languageTags) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageTags));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        version = BoardUtils.getVersion();

        MainMenuHandler mainMenuHandler = new MainMenuHandler(this);
        addMenuProvider(mainMenuHandler);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.getString(R.string.app_name)+" "+version);
        }
    }

    public void configureInitiator(View view) {
        this.startActivity(new Intent(this, SetBoardConfigActivity.class));
    }

    public void presetsActivity(View view) {
        this.startActivity(new Intent(this, PresetsActivity.class));
    }
}
