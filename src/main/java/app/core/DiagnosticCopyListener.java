/*
 * Copies the current launch id from DiagnosticLogger to the clipboard when its view is clicked,
 * labelled diagnostic_id, and confirms with a short toast.
 */
package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import land.deepseek.app.MainActivity;

public final class DiagnosticCopyListener implements View.OnClickListener {
  public final MainActivity activity;
  public final DiagnosticLogger diagnostics;

  public DiagnosticCopyListener(MainActivity mainActivity, DiagnosticLogger telemetryReporter) {
    this.activity = mainActivity;
    this.diagnostics = telemetryReporter;
  }

  @Override
  public final void onClick(View view) {
    Context context = this.activity;
    // The id is read at click time, so it reflects the logger's value then and not at
    // construction.
    DiagnosticLogger telemetryReporter = this.diagnostics;
    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    // If the clipboard service is unavailable the click does nothing, not even the toast.
    if (clipboardManager != null) {
      clipboardManager.setPrimaryClip(ClipData.newPlainText("diagnostic_id", telemetryReporter.launchId));
      Toast.makeText(context, "已复制诊断码", Toast.LENGTH_SHORT).show();
    }
  }
}
