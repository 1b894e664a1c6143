/*
 * Displays the comment layout and adds no behaviour of its own; LOG_TAG is its logging tag.
 */
package com.alvolio.patchapp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alvolio.patchapp.R;

public class CommentActivity extends Activity
{
  public static final String LOG_TAG = "PatchApp-Comments";
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.comment);
  }
}
