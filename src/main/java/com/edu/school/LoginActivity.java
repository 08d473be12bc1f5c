/*
 * Shows a login screen whose two input fields hold either account credentials or a server address
 * and port, switched by the settings control, and drives a login through the shared LoginHelper.
 * Text watchers copy what is typed into mUser and mPwd or into mIp and mPort, depending on
 * mTextId. The login button posts a message, so login() runs from the UI handler; login() checks
 * the four values, saves them and starts the helper. The helper's callback reaches loginResult,
 * which on success stores the account and server, creates per-user tables and finishes with
 * RESULT_OK. Deleting an entry from the drop-down goes through a confirmation dialog and is
 * applied to the current mode's list in AnyvDatabase.
 */
package com.edu.school;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edu.school.utils.AnyvDatabase;
import com.edu.school.utils.DataUtil;
import com.edu.school.utils.ErrorString;
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.view.AnyvDialogConfirm;
import com.edu.school.view.AnyvDropDownView;
import com.edu.school.view.AnyvProgressDialog;

public class LoginActivity extends Activity {
    
    private String mUser;

    private String mPwd;

    private String mIp;

    private String mPort;

    /**
     * String resource id shown on the settings toggle, naming the mode a click switches to:
     * R.string.server_settings means the fields hold account and password, and
     * R.string.account_settings means they hold server IP and port.
     */
    private int mTextId;

    /**
     * Shared first field: user name in account mode, server IP in server mode, with a drop-down of
     * stored accounts or servers to match.
     */
    private AnyvDropDownView mAccountEdit;

    /**
     * Second field: password in account mode, port in server mode.
     */
    private EditText mPwdEdit;

    private TextView mSettingsText;

    private ImageView mSettingsImg;

    private LinearLayout mSettings;

    private LoginHelper mLoginHelper;

    /**
     * True from the start of a login request until its result is handled or the progress dialog is
     * cancelled; loginResult ignores any result that arrives while it is false.
     */
    protected boolean mOnHandling;

    protected AnyvDialogConfirm mConfirmDialog;

    protected AnyvProgressDialog mProgressDialog;

    private LoginHelper.LoginResultListener mLoginResultListener;

    private static final String TAG = "LoginActivity";

    private static final int LOGIN = 1;

    /**
     * Login clicks go through this handler, so login() runs as a queued message rather than inside
     * the click callback.
     */
    protected Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN:
                    login();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        initView();
        initLoginHelper();
        // Default result until a successful login replaces it with RESULT_OK, so leaving the
        // screen any other way reports a cancellation to the caller.
        setResult(RESULT_CANCELED);
        // Clears the saved logged-in flag; only a successful loginResult sets it back to true.
        PreferenceUtil.setLoginStateAtLast(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity's listener from the LoginHelper singleton, so the helper no longer
        // holds a callback into this destroyed activity.
        mLoginHelper.setLoginResultListener(null);
    }

    /**
     * Checks the values in order and stops with a toast at the first failure: user, password, IP
     * present, IP format through DataUtil.validIPAddr, then port present; the port's format is not
     * checked. It reads the cached members, which keep the last text typed in either mode, not
     * just the visible fields.
     */
    protected void login() {
        if(mUser.isEmpty()) {
            toastToUser(R.string.user_empty);
        }else if(mPwd.isEmpty()) {
            toastToUser(R.string.pwd_empty);
        }else if(mIp.isEmpty()) {
            toastToUser(R.string.server_ip_empty);
        }else if(!DataUtil.validIPAddr(mIp)) {
            toastToUser(R.string.invalid_ip);
        }else if(mPort.isEmpty()) {
            toastToUser(R.string.server_port_empty);
        }else {
            // Set before the helper starts, so even a result delivered during mLoginHelper.login()
            // is accepted by loginResult.
            mOnHandling = true;
            initProgressDialog();
            mProgressDialog.show();
            // All four values are saved before the attempt, so they reappear on the next launch
            // even if the login fails.
            PreferenceUtil.saveServerAddress(mIp);
            PreferenceUtil.savePortAddress(mPort);
            PreferenceUtil.saveUserName(mUser);
            PreferenceUtil.savePwd(mPwd);
            mLoginHelper.setUserInfo(mUser, mPwd);
            mLoginHelper.setServerInfo(mIp, mPort);
            // A false return is reported through loginResult, the same path a server error takes,
            // so the progress dialog closes and a message is shown.
            if(!mLoginHelper.login()) {
                // the login request could not be started
                loginResult(4097);
            }
        }
    }

    /**
     * Handles at most one result per attempt: the mOnHandling guard drops a result that arrives
     * after the user cancelled the progress dialog or after a result was already handled. Zero
     * means success; any other code is turned into a message through ErrorString.
     */
    protected void loginResult(int errorCode) {
        if(mOnHandling) {
            mOnHandling = false;
            // Cancelling runs the listener from initProgressDialog, which stops the animation and
            // clears mProgressDialog; mOnHandling is reset just before, so that listener has
            // nothing more to reset.
            mProgressDialog.cancel();
            if(errorCode == 0) {
                PreferenceUtil.setLoginStateAtLast(true);
                AnyvDatabase.getInstance().insertAccount(null, mUser, mPwd);
                AnyvDatabase.getInstance().insertServer(null, mIp, mPort);
                PreferenceUtil.saveUserId(mUser);
                // A failed table creation is shown as full storage, but the login still completes
                // and the screen closes.
                if(!AnyvDatabase.getInstance().createTablesForUser(mUser)) {
                    toastToUserLong(R.string.storage_is_full);
                }
                setResult(RESULT_OK);
                finish();
            }else {
                Toast.makeText(this, ErrorString.getLoginErrorStringId(errorCode),
                        Toast.LENGTH_SHORT).show();
            }
        }
        
    }

    /**
     * Switches between account and server modes. It first saves the current mode's values to
     * preferences, then loads the other mode's saved values and drop-down list into the shared
     * fields. Example: while the toggle reads server_settings (account mode), a click saves user
     * and password, loads IP and port, makes the second field numeric and relabels the toggle
     * account_settings.
     */
    protected void clickSetting() {
        int accountHint;
        int pwdHint;
        int bgId;
        int imgId;
        int color;
        Resources res = getResources();
        if(R.string.server_settings == mTextId) {
            mTextId = R.string.account_settings;
            accountHint = R.string.server_ip_hint;
            pwdHint = R.string.server_port_hint;
            mPwdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            bgId = R.mipmap.ic_account_setting_bg;
            imgId = R.mipmap.ic_account_setting_img;
            color = res.getColor(R.color.color_white);
            PreferenceUtil.saveUserName(mUser);
            PreferenceUtil.savePwd(mPwd);
            mAccountEdit.setDropData(AnyvDatabase.getInstance().getServerList());
            // mTextId is already updated above, so the text watchers fired by these setText calls
            // write into mIp and mPort rather than the account members.
            mAccountEdit.setText(PreferenceUtil.getServerAddress());
            mPwdEdit.setText(PreferenceUtil.getPortAddress());
        }else {
            mTextId = R.string.server_settings;
            accountHint = R.string.account_hint;
            pwdHint = R.string.pwd_hint;
            // Leaving server mode restores masked password input on the second field.
            mPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            bgId = R.mipmap.ic_server_setting_bg;
            imgId = R.mipmap.ic_server_setting_img;
            color = res.getColor(R.color.color_blue);
            PreferenceUtil.saveServerAddress(mIp);
            PreferenceUtil.savePortAddress(mPort);
            mAccountEdit.setDropData(AnyvDatabase.getInstance().getAccountList());
            mAccountEdit.setText(PreferenceUtil.getUserName());
            mPwdEdit.setText(PreferenceUtil.getPwd());
        }
        mSettings.setBackgroundResource(bgId);
        mSettingsImg.setImageResource(imgId);
        mSettingsText.setTextColor(color);
        mSettingsText.setText(mTextId);
        mAccountEdit.setHint(accountHint);
        mPwdEdit.setHint(pwdHint);
    }

    /**
     * Runs after every edit of the second field and stores the text as the password in account
     * mode or as the port in server mode.
     */
    protected void pwdTextChanged() {
        String text = mPwdEdit.getText().toString();
        if(R.string.server_settings == mTextId) {
            mPwd = text;
        }else {
            mPort = text;
        }
    }

    /**
     * Builds a new confirmation dialog for deleting one drop-down entry; in account mode it also
     * shows a checkbox whose state is passed on as delCourseware.
     */
    protected void showConfirmDialog(final String account) {
        mConfirmDialog = new AnyvDialogConfirm(this,R.style.dialog_exit_tyle);
        Resources res = getResources();
        if(mTextId == R.string.server_settings) {
            mConfirmDialog.setTitle(R.string.delete_account);
            String fmt = res.getString(R.string.delete_account_confirm);
            mConfirmDialog.setMessage(String.format(fmt, account));
            mConfirmDialog.setExtraMsg(R.string.delete_account_extra, true);
        }else {
            mConfirmDialog.setTitle(R.string.delete_server);
            String fmt = res.getString(R.string.delete_server_confirm);
            mConfirmDialog.setMessage(String.format(fmt, account));
        }
        mConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                mConfirmDialog = null;
            }
        });
        
        mConfirmDialog.setLeftBtn(R.string.confirm, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The checkbox is read before cancel, because cancel runs the listener that sets
                // mConfirmDialog to null.
                boolean delCourseware = mConfirmDialog.isExtraMsgChecked();
                mConfirmDialog.cancel();
                doDeleteAccount(account,delCourseware);
            }
        });
        mConfirmDialog.show();
    }
    
    protected void doDeleteAccount(String account,boolean delCourseware) {
        // If the deleted entry is the one shown, both fields are cleared, and through the watchers
        // so are the cached values for the current mode.
        if(mAccountEdit.getText().equals(account)) {
            mAccountEdit.setText("");
            mPwdEdit.setText("");
        }
        AnyvDatabase database = AnyvDatabase.getInstance();
        if(mTextId == R.string.server_settings) {
            // The drop-down is reloaded from the database after each deletion so the removed entry
            // no longer appears.
            database.deleteAccount(account,delCourseware);
            mAccountEdit.setDropData(database.getAccountList());
        }else {
            database.deleteServer(account);
            mAccountEdit.setDropData(database.getServerList());
        }
    }

    /**
     * Runs after every edit of the first field and stores the text as the user in account mode or
     * as the IP in server mode.
     */
    protected void accountTextChanged() {
        String text = mAccountEdit.getText();
        if(R.string.server_settings == mTextId) {
            mUser = text;
        }else {
            mIp = text;
        }
    }

    /**
     * Registers this activity's single listener on the helper singleton; onDestroy removes it.
     */
    private void initLoginHelper() {
        mLoginHelper = LoginHelper.getInstance();
        mLoginHelper.setLoginResultListener(new LoginHelper.LoginResultListener() {
            
            @Override
            public void onLoginResult(int errorCode) {
                loginResult(errorCode);
            }
        });
    }

    /**
     * A new dialog is built for each login attempt. Its cancel listener runs both when the user
     * backs out and when loginResult cancels it; clearing mOnHandling there makes any later result
     * be ignored.
     */
    private void initProgressDialog() {
        mProgressDialog = new AnyvProgressDialog(this,R.style.dialog_exit_tyle);
        mProgressDialog.setText(R.string.logining);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mOnHandling) {
                    mOnHandling = false;
                }
                mProgressDialog.stopLoading();
                mProgressDialog = null;
            }
        });
    }
    
    /**
     * Looks up the views, starts in account mode and fills both fields from preferences. IP and
     * port are loaded into members here, although they are shown only after the mode is switched.
     */
    private void initView() {
        mAccountEdit = (AnyvDropDownView)findViewById(R.id.account);
        mPwdEdit = (EditText)findViewById(R.id.pwd);
        mSettings = (LinearLayout)findViewById(R.id.settings);
        mSettingsImg = (ImageView)findViewById(R.id.settings_img);
        mSettingsText = (TextView)findViewById(R.id.settings_text);
        Button loginBtn = (Button)findViewById(R.id.login);
        
        mTextId = R.string.server_settings;
        Resources res = getResources();
        mAccountEdit.setHint(res.getText(R.string.account_hint));
        mAccountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,  
                res.getDimensionPixelSize(R.dimen.font_size_small));
        mAccountEdit.setHintColor(res.getColor(R.color.color_light_gray));
        mAccountEdit.setTextColor(res.getColor(R.color.color_black));
        
        mUser = PreferenceUtil.getUserName();
        mPwd = PreferenceUtil.getPwd();
        mIp = PreferenceUtil.getServerAddress();
        mPort = PreferenceUtil.getPortAddress();
        // The text watchers are attached further down, so these calls do not change the members
        // just read from preferences.
        mAccountEdit.setText(mUser);
        mPwdEdit.setText(mPwd);
        
        mAccountEdit.setDropData(AnyvDatabase.getInstance().getAccountList());
        mAccountEdit.setOnItemClickListener(new AnyvDropDownView.ItemClickLisener() {
            
            @Override
            public void onItemClicked(int position, String value) {
                AnyvDatabase database = AnyvDatabase.getInstance();
                String pwdText;
                if(mTextId == R.string.server_settings) {
                    // Choosing an entry fills the second field with that entry's stored password
                    // or port.
                    pwdText = database.getAccountPassword(value);
                }else {
                    pwdText = database.getServerPort(value);
                }
                mPwdEdit.setText(pwdText);
            }

            @Override
            public void onItemDelete(int position, String value) {
                showConfirmDialog(value);
            }

            @Override
            public void onShowDropList() {
                if(mTextId == R.string.server_settings) {
                    mAccountEdit.setDropData(AnyvDatabase.getInstance().getAccountList());
                }else {
                    mAccountEdit.setDropData(AnyvDatabase.getInstance().getServerList());
                }
            }
        });
        mAccountEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                accountTextChanged();
            }
        });
        mPwdEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                pwdTextChanged();
            }
        });
        mSettings.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                clickSetting();
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mUIHandler.sendEmptyMessage(LOGIN);
            }
        });
    }
    
    private void toastToUser(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }
    
    private void toastToUserLong(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }
    
}
