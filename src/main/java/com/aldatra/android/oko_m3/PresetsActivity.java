/*
 * Shows the stored preset names in String sort order. Tapping one opens SetBoardConfigActivity
 * with that name as EXTRA_PRESET, and its onCreate loads the preset into the form.
 */
package com.aldatra.android.oko_m3;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lists the saved presets; picking one opens the board screen with it in the form. */
public class PresetsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presets);
        // The names are the keys of the presets SharedPreferences, copied into a list so they can
        // be sorted. With no presets the list is empty.
        List<String> names = new ArrayList<>(getSharedPreferences(SetBoardConfigActivity.PRESETS, MODE_PRIVATE).getAll().keySet());
        Collections.sort(names);
        ListView list = findViewById(R.id.presets_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position indexes names directly because the adapter shows this same sorted list.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, SetBoardConfigActivity.class).putExtra(SetBoardConfigActivity.EXTRA_PRESET, names.get(position))));
    }
}
