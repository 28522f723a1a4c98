/*
 * Shows the options of one of two catalog tables in a list and hands the user's selection back to
 * the calling screen. onCreate reads the title, the choice flag, the table index, the config and
 * the starting selection from the intent extras. A selection saved in the instance state replaces
 * the one from the extras. Leaving by back or up returns RESULT_OK with the selection when choice
 * mode is on, and RESULT_CANCELED otherwise.
 */
package com.mideto.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.auth.SettingOption;

import app.menu.ItemListAdapter;

import app.data.ParkCatalog;

import ui.ItemClickListener;

public class SelectTypeActivity extends AppCompatActivity {

  public SettingOption selection;
  public SettingOption config;
  /**
   * When true, leaving the screen reports the current selection; when false, it only cancels.
   */
  public boolean choiceMode;

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow ends the screen the same way onBackPressed does, so both exits give the same
    // result.
    if(item.getItemId() == android.R.id.home) {
      if(choiceMode)
        finishWithResult(selection.getLongValue(),selection.getValues());
      else {
        setResult(RESULT_CANCELED);
        finish();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onBackPressed() {
    if(choiceMode)
      finishWithResult(selection.getLongValue(),selection.getValues());
    else {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.select_type_activity);

    Bundle extras=getIntent().getExtras();
    String title=extras.getString("title");
    choiceMode=extras.getBoolean("choice");
    int select=extras.getInt("select");
    config=extras.getParcelable("config");

    // The saved selection wins over the extras, so changes the user made survive the activity
    // being recreated.
    if(savedInstanceState!=null)
      selection=savedInstanceState.getParcelable("data");
    else {
      long value=extras.getLong("value");
      int[] values=extras.getIntArray("data");
      // Without an array, split the long into its low and high 32 bits
      if(values==null)
        values = new int[] { (int)(value & 0x0FFFFFFFF),
                             (int)(value >> 32) };
      selection=new SettingOption(values,null);
    }

    ItemListAdapter adapter=new ItemListAdapter(this,
        new int[] {R.layout.select_type_header,R.layout.select_type_switch,
                   R.layout.select_type_button});

    // Index 0 lists typeTable and 1 lists amenityTable; any other value leaves the adapter with no
    // rows.
    switch(select) {
    case 0:
      adapter.addOptions(ParkCatalog.typeTable,selection,config,choiceMode);
      adapter.removeEmptyHeaders();
      break;
    case 1:
      adapter.addOptions(ParkCatalog.amenityTable,selection,config,choiceMode);
      adapter.removeEmptyHeaders();
      break;
    }

    ListView list=(ListView)findViewById(R.id.select_type_list);
    list.setOnItemClickListener(new ItemClickListener(this));
    list.setAdapter(adapter);

    final ActionBar bar=getSupportActionBar();
    if(bar!=null) {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setTitle(title);
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putParcelable("data",selection);
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Writes the same "value" and "data" keys that onCreate reads, so a caller can pass this result
   * straight back in as the next starting selection.
   */
  public final void finishWithResult(long result,int[] data) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putLong("value",result);
    bundle.putIntArray("data",data);
    intent.putExtras(bundle);
    setResult(RESULT_OK,intent);
    finish();
  }

}
