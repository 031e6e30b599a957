/*
 * Single shared holder that finishes the activity a deep link opened. The broadcast activity is
 * finished with RESULT_OK, and the intent activity with the code and string stored by setResult,
 * sent back under the "data" extra. Each activity must be set through its setter before the
 * matching finish call, or that call does nothing.
 */
package com.ixbeto.glideapp.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;

import com.ixbeto.glideapp.BroadcastActivity;
import com.ixbeto.glideapp.IntentListenerActivity;

public class DeepLinksManager {
  private int resultCode;
  private String resultData;
  private static DeepLinksManager instance = new DeepLinksManager();

  private BroadcastActivity broadcastActivity;
  private IntentListenerActivity intentActivity;

  public static DeepLinksManager getInstance(){
    return instance;
  }

  public void finishBroadcastActivity(){
    if (this.broadcastActivity != null) {
      this.broadcastActivity.setResult(Activity.RESULT_OK);
      this.broadcastActivity.finish();
      // Cleared so a second call does nothing.
      this.broadcastActivity = null;
    }
  }

  @TargetApi(21)
  public void finishIntentActivity(){
    if (this.intentActivity != null){
      Intent resultData = new Intent();
      resultData.putExtra("data",this.resultData);
      this.intentActivity.setResult(this.resultCode,resultData);
      this.intentActivity.finish();
      // The stored result is reset after use, so a later finish without a new setResult returns
      // code 0 with no data.
      this.resultCode = 0;
      this.resultData = null;
    }
  }

  public void setBroadcastActivity(BroadcastActivity broadcastActivity){
    this.broadcastActivity = broadcastActivity;
  }

  public void setIntentActivity(IntentListenerActivity intentActivity){
    this.intentActivity = intentActivity;
  }

  public void setResult(int resultCode,String result){
    this.resultCode = resultCode;
    this.resultData = result;
  }

}
