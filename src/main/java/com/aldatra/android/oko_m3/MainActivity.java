package com.aldatra.android.oko_m3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.board.link.BoardUtils;
import app.board.link.MainMenuHandler;

import b.b.k.f;
import b.b.k.l;
import b.b.k.n;
import b.e.h.d_2;
import b.e.l.j;

public class MainActivity extends l {
    public String version;

    public static void showMessage(MainActivity mainActivity, final String content) {
        n.r(d_2.b(content));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getApplicationContext();
        version = BoardUtils.getVersion();

        MainMenuHandler mainMenuHandler = new MainMenuHandler(this);
        j menuHost = this.f_3;
        menuHost.b.add(mainMenuHandler);
        menuHost.a.run();

        f actionBar = this.w();
        if (actionBar != null) {
            actionBar.j(this.getString(R.string.app_name)+" "+version);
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
