package com.soltefen.mobile.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The device filter of the configuration ("device" node) as the config loader runs it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilterTest {

    public DeviceInfo device;

    @Before
    public void setUp() {
        device = DeviceFactory.create(RuntimeEnvironment.getApplication());
        device.setManufacturer("Acme");
        device.setModel("Phone 7 Pro");
        device.setOsVersion("14.1");
        device.setRam(4096);
    }

    public boolean matches(String filter) throws JSONException {
        ConfigNode config = new MapConfig(JsonUtils.parseJsonMap("{\"device\": {\"filter\": " + filter + "}}"), 0);
        return new QueryParser().parse(config.subConfig("device").asMap()).matches(device, Collections.<String>emptySet());
    }

    public static String operand(String field, String operation, String value) {
        return "{\"field\": \"" + field + "\", \"operation\": \"" + operation + "\", \"value\": " + value + "}";
    }

    public static String query(String operator, String... operands) {
        return "{\"logicalOperator\": \"" + operator + "\", \"operands\": [" + String.join(",", operands) + "]}";
    }

    @Test
    public void andNeedsEveryOperandOrOneAndNegation() throws JSONException {
        assertTrue(matches(query("and", operand("osName", "eq", "\"ANDROID\""), operand("manufacturer", "nq", "\"Other\""))));
        assertFalse(matches(query("and", operand("osName", "eq", "\"android\""), operand("manufacturer", "!eq", "\"acme\""))));
        assertTrue(matches(query("or", operand("osName", "eq", "\"iOS\""), operand("model", "s", "\"Phone\""))));
        assertFalse(matches(query("or", operand("osName", "eq", "\"iOS\""), operand("model", "!c", "\"7\""))));
    }

    @Test
    public void comparesNumbersAndVersionsByTheDeviceValue() throws JSONException {
        assertTrue(matches(query("and", operand("ram", "gt", "2048"), operand("ram", "lt", "8192"))));
        assertFalse(matches(query("and", operand("ram", "gt", "4096"))));
        assertTrue(matches(query("and", operand("osVersion", "gt", "\"14.0.9\""), operand("osVersion", "eq", "\"14.1\""))));
        assertFalse(matches(query("and", operand("osVersion", "lt", "\"13\""))));
    }

    @Test
    public void nestedQueriesAndExcludedFields() throws JSONException {
        String nested = query("or", operand("manufacturer", "eq", "\"Other\""), query("and", operand("osName", "eq", "\"Android\""), operand("ram", "gt", "1024")));
        assertTrue(matches(nested));
        ConfigNode config = new MapConfig(JsonUtils.parseJsonMap("{\"filter\": " + query("and", operand("performanceGrade", "eq", "9")) + "}"), 0);
        assertTrue(new QueryParser().parse(config.asMap()).matches(device, Collections.singleton("performanceGrade")));
    }
}
