package download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.example.webviewapp.MainActivity;
import com.example.webviewapp.R$string;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final int type;
    public final Object target;

    public DownloadCompleteReceiver(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.type) {
            case 0:
                ((BroadcastHandler) this.target).handleBroadcast();
                return;
            default:
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                MainActivity activity = (MainActivity) this.target;
                if (activity.downloadIds.remove(id)) {
                    try {
                        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
                        Cursor cursor = dm.query(query);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                    String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                                    String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));

                                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        Toast.makeText(activity, activity.getString(R$string.download_complete, title), Toast.LENGTH_LONG).show();
                                        if (title != null && title.toLowerCase().endsWith(".apk")) {
                                            activity.installDownloadedApk(uri);
                                        }
                                    } else if (status == DownloadManager.STATUS_FAILED) {
                                        Toast.makeText(activity, activity.getString(R$string.download_failed, reason), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } catch (Exception e) { }
                }
                return;
        }
    }
}
