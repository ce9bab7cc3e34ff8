/*
 * Shows a dialog with two check boxes, one for clearing history and one for clearing the cache.
 * When the dialog is closed with the positive button, it saves both choices as one string of two
 * comma-separated flags. For example, history checked and cache unchecked gives "1,0".
 */
package jp.co.drateren.senryaku.sqrreader.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import jp.co.drateren.senryaku.sqrreader.R;

/**
 * 設定画面： キャッシュ・閲覧履歴クリアダイアログ
 */
public class CacheClearDialogPreference extends DialogPreference {

    /**
     * These are set only when the dialog view is created. If one is still null when the dialog
     * closes, it is treated as unchecked.
     */
    private CheckBox mHistoryCheckBox;
    private CheckBox mCacheCheckBox;

    public CacheClearDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CacheClearDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater
                = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, because the dialog attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.dialog_cache_clear, null);

        mHistoryCheckBox = view.findViewById(R.id.dialog_clear_history);
        mCacheCheckBox = view.findViewById(R.id.dialog_clear_cache);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled or dismissed dialog stores nothing and keeps the earlier value.
        if(positiveResult) {
            StringBuilder builder = new StringBuilder();

            if(mHistoryCheckBox != null && mHistoryCheckBox.isChecked()) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            // The history flag always comes first and the cache flag second, so both checked gives
            // "1,1".
            builder.append(",");
            if(mCacheCheckBox != null && mCacheCheckBox.isChecked()) {
                builder.append("1");
            } else {
                builder.append("0");
            }

            persistString(builder.toString());
        }

        // The parent's close handling runs after the new value is saved.
        super.onDialogClosed(positiveResult);
    }
}
