/*
 * Robolectric tests for LoginActivity and its drop-down of saved accounts and servers. The same
 * two fields hold either the account and password or, after the settings button toggles the mode,
 * the server address and port. login() fills both modes and then clicks login. After a successful
 * login the test checks what was written to AnyvDatabase and PreferenceUtil, and the drop-down
 * tests pre-seed that database before start().
 */
package com.edu.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.edu.school.utils.AnyvDatabase;
import com.edu.school.utils.PreferenceUtil;
import com.edu.school.view.AnyvDialogConfirm;
import com.edu.school.view.AnyvDropDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login against the school server stand-in, saved accounts and servers in the drop-down. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set by start(), so every helper below needs start() to have run first.
     */
    private Activity mActivity;
    private AnyvDropDownView mAccount;
    private EditText mPwd;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private void start() {
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        mAccount = (AnyvDropDownView) mActivity.findViewById(R.id.account);
        mPwd = (EditText) mActivity.findViewById(R.id.pwd);
    }

    private void login(String user, String pwd) {
        mAccount.setText(user);
        mPwd.setText(pwd);
        // Switches the two fields to server mode, which holds the address and port.
        mActivity.findViewById(R.id.settings).performClick();
        mAccount.setText("127.0.0.1");
        mPwd.setText(String.valueOf(TestSupport.server().getPort()));
        mActivity.findViewById(R.id.settings).performClick(); // back to the account fields
        mActivity.findViewById(R.id.login).performClick();
    }

    private String toastAfterLogin(String user, String pwd) {
        // Clears earlier toasts, so the wait below sees only the one this login produces.
        ShadowToast.reset();
        login(user, pwd);
        // The wait's result is ignored, so a login that shows no toast returns null.
        TestSupport.waitFor(() -> TestSupport.toast() != null);
        return TestSupport.toast();
    }

    @Test
    public void loginFailsWithMappedErrorThenSucceedsAndSaves() {
        start();
        // An empty account is rejected before any request, so idle() is enough and no server wait
        // is needed.
        login("", "123456");
        TestSupport.idle();
        assertEquals(mActivity.getString(R.string.user_empty), TestSupport.toast());
        // A wrong password makes the server answer with an error, which shows as the matching
        // message.
        assertEquals(mActivity.getString(R.string.error_password_error), toastAfterLogin("student", "000000"));
        assertFalse(mActivity.isFinishing());
        // A failed login saves no account.
        assertTrue(AnyvDatabase.getInstance().getAccountList().isEmpty());

        login("student", "123456");
        // A successful login finishes the activity with RESULT_OK.
        assertTrue(TestSupport.waitFor(() -> mActivity.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        AnyvDatabase db = AnyvDatabase.getInstance();
        // Both the account's password and the server's port are saved, so the drop-downs can fill
        // them in later.
        assertEquals("123456", db.getAccountPassword("student"));
        assertEquals(String.valueOf(TestSupport.server().getPort()), db.getServerPort("127.0.0.1"));
        assertEquals("student", PreferenceUtil.getUserId());
        assertEquals("张三", PreferenceUtil.getNickName());
        assertEquals("1", PreferenceUtil.getUserType());
    }

    private ListView openDropList() {
        // The arrow opens a popup whose content view is the list of saved entries.
        mActivity.findViewById(R.id.anyv_drop_down_arrow).performClick();
        assertTrue(TestSupport.popup().isShowing());
        return (ListView) TestSupport.popup().getContentView();
    }

    /**
     * Returns -1 when the value is absent. clickDelete would then ask the adapter for row -1.
     */
    private int indexOf(ListView list, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (value.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private AnyvDialogConfirm clickDelete(ListView list, String value) {
        int pos = indexOf(list, value);
        // Takes a fresh row view from the adapter, clicks its delete icon and returns the dialog
        // that the click showed.
        list.getAdapter().getView(pos, null, list).findViewById(R.id.anyv_drop_down_item_delete).performClick();
        return (AnyvDialogConfirm) TestSupport.dialog();
    }

    @Test
    public void dropDownPickFillsPasswordOrPortAndDeleteAsksFirst() {
        AnyvDatabase db = AnyvDatabase.getInstance();
        // The accounts and the server are seeded before start(), so the drop-downs list them.
        db.insertAccount(null, "student", "123456");
        db.insertAccount(null, "teacher", "654321");
        db.insertServer(null, "127.0.0.1", "9091");
        // Makes teacher the current user with one play record, so the test can check that the
        // record goes when the account is removed.
        PreferenceUtil.saveUserId("teacher");
        db.createTablesForUser("teacher");
        db.addPlayRecord("cw1", "t", "http://127.0.0.1/v.mp4", null, 5, 1L);
        start();

        ListView list = openDropList();
        // Account mode lists only the two accounts, not the server.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(indexOf(list, "student"));
        assertEquals("student", mAccount.getText());
        assertEquals("123456", mPwd.getText().toString());

        // Cancel keeps the account; confirm (extra box checked by default) removes it and its play records.
        clickDelete(openDropList(), "teacher").findViewById(R.id.anyv_dialog_right).performClick();
        TestSupport.idle();
        assertTrue(db.getAccountList().contains("teacher"));
        AnyvDialogConfirm confirm = clickDelete(openDropList(), "teacher");
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.anyv_dialog_left).performClick();
        TestSupport.idle();
        assertFalse(confirm.isShowing());
        assertFalse(db.getAccountList().contains("teacher"));
        db.createTablesForUser("teacher"); // as the next login does
        assertTrue(db.getPlayRecordList().isEmpty());
        // Removing another account leaves the picked one in the field.
        assertEquals("student", mAccount.getText());

        // In server mode the drop-down lists servers, and picking one fills in its port.
        mActivity.findViewById(R.id.settings).performClick();
        list = openDropList();
        shadowOf(list).performItemClick(indexOf(list, "127.0.0.1"));
        assertEquals("127.0.0.1", mAccount.getText());
        assertEquals("9091", mPwd.getText().toString());
    }
}
