package com.edu.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.edu.school.utils.CoursewareEntity;
import com.edu.school.utils.DataParser;
import com.edu.school.utils.LoginHelper;
import com.edu.school.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own LoginHelper against the school server stand-in: MD5 login codes and courseware paging. */
@RunWith(RobolectricTestRunner.class)
public class SchoolServerTest {

    private LoginHelper mHelper;
    private final Object[] mResult = new Object[1];

    @Before
    public void setUp() {
        TestSupport.reset();
        mHelper = LoginHelper.getInstance();
        mHelper.setServerInfo("127.0.0.1", String.valueOf(TestSupport.server().getPort()));
        mHelper.setLoginResultListener(ret -> mResult[0] = ret);
        mHelper.setMiniCoursewareResultListener(json -> mResult[0] = DataParser.parseCoursewareListByJson(json));
    }

    private Object await() {
        assertTrue(TestSupport.waitFor(() -> mResult[0] != null));
        Object result = mResult[0];
        mResult[0] = null;
        return result;
    }

    private int login(String user, String pwd) {
        mHelper.setUserInfo(user, pwd);
        assertTrue(mHelper.login());
        return (Integer) await();
    }

    @SuppressWarnings("unchecked")
    private List<CoursewareEntity> page(long createTime) {
        mHelper.reqCourseware(0, 20, createTime);
        return (List<CoursewareEntity>) await();
    }

    @Test
    public void loginChecksUserAndMd5Password() {
        assertEquals(3, login("student", "654321"));
        assertEquals(2, login("nobody", "123456"));
        assertEquals(0, login("student", "123456"));
        assertEquals("张三", PreferenceUtil.getNickName());
        assertEquals("1", PreferenceUtil.getUserType());
    }

    @Test
    public void coursewarePagesNewestFirstByCreateTime() throws Exception {
        JSONArray all = TestSupport.server().getData().getJSONArray("coursewares");
        int total = 0;
        for (int i = 0; i < all.length(); i++) {
            total += all.getJSONObject(i).getInt("cwtype") == 0 ? 1 : 0;
        }
        List<CoursewareEntity> list = new ArrayList<CoursewareEntity>(page(0));
        assertEquals(20, list.size());
        List<CoursewareEntity> rest = page(list.get(19).getCrateTime());
        assertEquals(total - 20, rest.size());
        list.addAll(rest);
        for (int i = 1; i < list.size(); i++) {
            assertTrue(list.get(i).getCrateTime() < list.get(i - 1).getCrateTime());
        }
        assertTrue(page(list.get(list.size() - 1).getCrateTime()).isEmpty());
    }
}
