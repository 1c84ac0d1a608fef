/*
 * Checks app helpers that need no network: the RegularUtils validators and MD5, SPUtil's defaults
 * and its "share_data" preferences file, UserInfo's stored rows, and the page transformers' scale,
 * pivot and alpha at given positions. Each test uses the Robolectric application context, and the
 * assertions on defaults and on empty data rely on preferences and the database starting empty for
 * each test.
 */
package com.ixnera.idai.pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.ixnera.idai.pa.db.UserInfo;
import com.ixnera.idai.pa.model.User;
import com.ixnera.idai.pa.utils.MD5;
import com.ixnera.idai.pa.utils.RegularUtils;
import com.ixnera.idai.pa.utils.SPUtil;
import com.ixnera.idai.pa.utils.transformer.ScaleInOutTransformer;
import com.ixnera.idai.pa.utils.transformer.ZoomInTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void regularUtilsRules() {
        assertTrue(RegularUtils.isMobileExact("13912345678"));
        // A number whose second digit is 2 fails, and so does one of only ten digits.
        assertFalse(RegularUtils.isMobileExact("12912345678"));
        assertFalse(RegularUtils.isMobileExact("1391234567"));
        assertTrue(RegularUtils.isUsername("zhangsan01"));
        assertTrue(RegularUtils.isUsername("张三丰_abc"));
        // Usernames fail when shorter than six characters, when they end in an underscore, when
        // they run to 21 characters, or when they hold a hyphen.
        assertFalse(RegularUtils.isUsername("abcde"));
        assertFalse(RegularUtils.isUsername("abcdef_"));
        assertFalse(RegularUtils.isUsername("abcdefghijklmnopqrstu"));
        assertFalse(RegularUtils.isUsername("abc-def"));
        assertTrue(RegularUtils.isIDCard18("11010119900101123X"));
        // Both ID card checks reject a date with month 13, so they look at the date part and not
        // only at length and digits.
        assertFalse(RegularUtils.isIDCard18("110101199013011234"));
        assertTrue(RegularUtils.isIDCard15("110101900101123"));
        assertFalse(RegularUtils.isIDCard15("110101901301123"));
        assertTrue(RegularUtils.isChz("张三"));
        assertFalse(RegularUtils.isChz("张3"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.stringToMD5("abc"));
    }

    @Test
    public void spUtilGivesTheDefaultUntilPutInShareData() {
        assertEquals("上海市", SPUtil.get(context, "Address_Locality", "上海市"));
        assertFalse(SPUtil.get(context, "isLogin", false));
        SPUtil.put(context, "isLogin", true);
        SPUtil.put(context, "Address_Locality", "北京市");
        assertTrue(SPUtil.get(context, "isLogin", false));
        // Reads the raw preferences file to show that SPUtil.put writes to "share_data", the file
        // the other tests' keys live in.
        assertEquals("北京市", context.getSharedPreferences("share_data", Context.MODE_PRIVATE)
                .getString("Address_Locality", null));
    }

    @Test
    public void userInfoReadsTheLastRow() {
        UserInfo info = new UserInfo(context);
        assertFalse(info.hasData());
        // With no rows, getUser returns a User whose fields are null, not null itself.
        assertNull(info.getUser().getName());
        for (String name : new String[]{"甲", "乙"}) {
            User user = new User();
            user.setName(name);
            info.saveData(user);
        }
        assertTrue(info.hasData());
        // After two saves, getUser gives the row saved last.
        assertEquals("乙", info.getUser().getName());
        info.deleteTable();
        assertFalse(info.hasData());
    }

    @Test
    public void transformersScaleByPosition() {
        View page = new View(context);
        // Laying the view out gives it a width of 100, so the pivot can be checked against the
        // right edge.
        page.layout(0, 0, 100, 50);
        // The expected numbers fit scale 1 - |position|: -0.25 gives 0.75 pivoted at the left
        // edge, and 0.5 gives 0.5 pivoted at the right edge (100).
        new ScaleInOutTransformer().transformPage(page, -0.25f);
        assertEquals(0.75f, page.getScaleX(), 0.001f);
        assertEquals(0f, page.getPivotX(), 0.001f);
        new ScaleInOutTransformer().transformPage(page, 0.5f);
        assertEquals(0.5f, page.getScaleY(), 0.001f);
        assertEquals(100f, page.getPivotX(), 0.001f);
        new ZoomInTransformer().transformPage(page, 1.5f);
        // At 1.5, more than a page away, ZoomInTransformer hides the page fully.
        assertEquals(0f, page.getAlpha(), 0.001f);
    }
}
