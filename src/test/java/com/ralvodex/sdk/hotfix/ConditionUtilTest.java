/*
 * Pins the condition grammar of ConditionUtil.check against fixed device values put into Constant
 * before each test. A term is field_in or field_out followed by a comma list of values or numeric
 * a-b ranges. Terms joined by $$ must all hold, and alternatives joined by || need only one to
 * hold.
 */
package com.ralvodex.sdk.hotfix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionUtilTest {

    @Before
    public void device() {
        Constant.vcode = 15;
        Constant.oscode = 30;
        Constant.gameLevel = 7;
        Constant.language = "en";
        Constant.devicemodel = "Pixel";
        // An empty net stands for a device with no network connection.
        Constant.net = "";
    }

    @Test
    public void emptyConditionPasses() {
        // A blank or null condition places no restriction.
        assertTrue(ConditionUtil.check(""));
        assertTrue(ConditionUtil.check(null));
    }

    @Test
    public void inAndOutListsAndRanges() {
        assertTrue(ConditionUtil.check("vcode_in:3,15"));
        assertTrue(ConditionUtil.check("vcode_in:1,10-20"));
        // vcode 15 is neither 1 nor inside 16-20, so the _in term fails.
        assertFalse(ConditionUtil.check("vcode_in:1,16-20"));
        // oscode 30 falls inside 21-35, so the _out term fails.
        assertFalse(ConditionUtil.check("oscode_out:21-35"));
        assertTrue(ConditionUtil.check("oscode_out:21-29"));
        assertTrue(ConditionUtil.check("level_in:5-9"));
        assertTrue(ConditionUtil.check("language_in:fr,en"));
        assertFalse(ConditionUtil.check("language_out:fr,en"));
        assertFalse(ConditionUtil.check("devicemodel_in:Nexus"));
    }

    @Test
    public void alternativesAndTerms() {
        assertTrue(ConditionUtil.check("vcode_in:1||language_in:en"));
        assertFalse(ConditionUtil.check("vcode_in:1||language_in:de"));
        assertTrue(ConditionUtil.check("vcode_in:15$$level_in:7$$devicemodel_in:Pixel"));
        assertFalse(ConditionUtil.check("vcode_in:15$$level_in:8"));
    }

    @Test
    public void valueTheDeviceDoesNotHave() {
        // The empty net value matches neither listed value.
        assertFalse(ConditionUtil.check("net_in:wifi,mobile"));
        assertTrue(ConditionUtil.check("net_out:wifi"));
    }

    @Test
    public void unparsableNumbersAndOpenRangesMatchNothing() {
        // A value that does not parse as a number matches nothing. Here level 7 matches neither
        // "x" nor 8. The open range "21-" contains nothing, so the _out term holds.
        assertFalse(ConditionUtil.check("vcode_in:abc"));
        assertFalse(ConditionUtil.check("level_in:x,8"));
        assertTrue(ConditionUtil.check("oscode_out:21-"));
    }
}
