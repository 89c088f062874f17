package com.almefen.to.text;

import android.app.Application;

import java.io.File;

import rxhttp.wrapper.param.RxHttp;

/** The application: holds the instance and the app's folders, and points RxHttp at the account server. */
public class App extends Application {
    private static App instance;
    private String audioPath;
    private String saveDir;

    public static App getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        audioPath = dir(new File(getExternalFilesDir(null), "audio"));
        saveDir = dir(new File(getFilesDir(), "music"));
        RxHttp.setBaseUrl(getString(R.string.server_url));
    }

    /** The app's own audio (records, cuts, mixes, conversions, imports), listed by the 文件 tab. */
    public String getAudioPath() {
        return audioPath;
    }

    /** Background tracks copied out of assets/music. */
    public String getSaveDir() {
        return saveDir;
    }

    private static String dir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
