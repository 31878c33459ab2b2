/*
 * Wraps a Runnable as a dialog cancel listener, so cancelling the dialog (back press or outside
 * touch) runs that action.
 */
package app.clockwidget;

import android.content.DialogInterface;

public final class CancelRunnable implements DialogInterface.OnCancelListener {
  public final Runnable action;

  public CancelRunnable(Runnable action) {
    this.action = action;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    action.run();
  }
}
