/*
 * Base activity that plays a quick fade-in and fade-out animation whenever it starts another
 * activity, with or without a result, and whenever it finishes.
 */
package pl.wm.snapclub.modules.media;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import pl.wm.snapclub.R;

public abstract class FadeActivity extends AppCompatActivity{
  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
    overridePendingTransition(R.anim.faster_fade_in, R.anim.faster_fade_out);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
    overridePendingTransition(R.anim.faster_fade_in, R.anim.faster_fade_out);
  }

  @Override
  public void finish() {
    // The transition is set right after finish so it replaces the default exit animation.
    super.finish();
    overridePendingTransition(R.anim.faster_fade_in, R.anim.faster_fade_out);
  }
}
