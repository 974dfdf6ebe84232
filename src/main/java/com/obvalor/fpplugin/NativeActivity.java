/*
 * Opens an APK file in the system package installer on behalf of Unity code, reached through one
 * lazily created shared instance. Once the installer starts, the current Unity activity is
 * finished; on any exception the file is deleted instead.
 */
package com.obvalor.fpplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Unity에서 호출하는 Native 기능을 제공한다.
 */
public class NativeActivity {
    /**
     * Created on the first instance() call and reused after that.
     */
    private static NativeActivity m_instance = null;

    public static NativeActivity instance() {
        if (m_instance == null) {
            m_instance = new NativeActivity();
        }
        return m_instance;
    }

    /**
     * APK 파일을 열어주는 기능을 합니다.
     *
     * @param strPath 설치할 apk 파일의 전체경로
     */
    public void AppExecute(String strPath) {
        Log.d("native", "AppExecute");
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            Context act = currentActivity.getApplicationContext();
            File apkFile = new File(strPath);
            Uri apkUri = Uri.fromFile(apkFile);
            // From Android N on, a file URI shared with another app raises
            // FileUriExposedException, so a content URI is built with the package name as the
            // FileProvider authority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(act,
                        act.getPackageName(), apkFile);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, apkUri);

            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // This replaces the data set in the constructor and adds the APK MIME type, so the
            // installer can match the intent.
            intent.setDataAndType(apkUri,
                    "application/vnd.android.package-archive");

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            currentActivity.startActivity(intent);
            currentActivity.finish();
        } catch (Exception ex) {
            // Any exception here deletes the file at strPath, and delete's result is ignored.
            Log.d("native", "AppExecute" + ex.getMessage());
            File file = new File(strPath);
            file.delete();
        }
    }
}
