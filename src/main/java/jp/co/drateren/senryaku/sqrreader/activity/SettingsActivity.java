package jp.co.drateren.senryaku.sqrreader.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.drateren.senryaku.sqrreader.R;
import jp.co.drateren.senryaku.sqrreader.util.SettingsPrefUtil;

/**
 * 設定画面： URLとキャッシュ・閲覧履歴クリア
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are kept in the file that SettingsPrefUtil reads.
        getPreferenceManager().setSharedPreferencesName(SettingsPrefUtil.PREF_FILE_NAME);
        addPreferencesFromResource(R.xml.settings);
        // MainActivity acts on the settings when this screen returns RESULT_OK.
        setResult(RESULT_OK);
    }
}
